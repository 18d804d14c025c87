package tonga.external.tsync;

import java.util.Vector;

/**
 * What ThreadsSync keeps for a relay object: the hold flag, the objects handed over (FIFO) and
 * the object the waiting thread synchronizes on.
 */
class HangingThreadInfo
{
    boolean holdFlag = false;
    Object syncVar = new Object();
    private final Vector exchangeObjects = new Vector(3);

    public void setObject(Object obj)
    {
        exchangeObjects.add(obj);
    }

    public Object getObject()
    {
        synchronized (exchangeObjects) {
            return exchangeObjects.isEmpty() ? null : exchangeObjects.remove(0);
        }
    }

    public void removeObject(Object obj)
    {
        exchangeObjects.remove(obj);
    }
}
