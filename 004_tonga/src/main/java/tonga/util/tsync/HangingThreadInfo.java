package tonga.util.tsync;

import java.util.Vector;

/**
 *
 * <p>Title: Tonga</p>
 * <p>Description: With this class storage info that can of the thread
 * that is wait by some argument</p>
 *
 */
class HangingThreadInfo {
    boolean holdFlag = false;

    /**
     * Objects handed to the waiting thread, kept FIFO; an object can be queued before anyone
     * waits.
     */
    final Vector exchangeObjects;


    HangingThreadInfo() {
        exchangeObjects = new Vector(3);
    }

    public void setObject(Object obj) {
        synchronized (exchangeObjects) {
            exchangeObjects.add(obj);
        }
    }

    public Object getObject() {
        synchronized (exchangeObjects) {
            if (exchangeObjects.size() > 0) {
                // Oldest first; an empty queue gives null, so null cannot be told apart from
                // "nothing queued".
                return exchangeObjects.remove(0);
            }
            return null;
        }
    }

    public void removeObject(Object obj) {
        synchronized (exchangeObjects) {
            // Removes only the first equal entry.
            exchangeObjects.remove(obj);
        }
    }


}
