/*
 * Passes an object between threads through a shared relay object, keeping one HangingThreadInfo
 * per relay in a static table that holds the passed object and a hold flag. A producer calls
 * setObjectAndNotifyThread to store the object and wake waiters. A consumer calls
 * getThRelaitedObjectOrWait, which returns a stored object at once or waits on the relay's monitor
 * until one arrives. Every public entry point first locks the relay object, because the wait and
 * notifyAll calls underneath require holding that monitor. getHTI reports a missing registration
 * with InterruptedException, and most callers respond by registering a fresh entry.
 */
package tonga.util.tsync;

import java.util.Hashtable;

import tonga.util.logger.Logger;
import tonga.util.svm.SameVMConnector;

public class ThreadsSync {

    static final public boolean IS_HOLDING = true;
    static final public boolean IS_NOT_HOLDING = false;

    /**
     * Maps each relay object to its HangingThreadInfo, using the relay's equals and hashCode;
     * reads and writes also lock the table itself.
     */
    public static Hashtable syncTable = new Hashtable();

    public static void addThreadForSync(Object thRelayObject) {
        synchronized (thRelayObject) {
            _addThreadForSync(thRelayObject);
        }
    }

    public static void startWaiting(Object thRelayObject) {
        synchronized (thRelayObject) {
            try {
                // With -1, _startWaiting takes its untimed branch because only positive timeouts
                // are timed, so the swallowed TimeOutReachedException cannot occur on this path.
                startWaiting(thRelayObject, -1);
            } catch (TimeOutReachedException tore) {
            }
        }
    }

    public static void startWaiting(Object thRelayObject, int timeOut) throws TimeOutReachedException {
        HangingThreadInfo hti = null;
        synchronized (thRelayObject) {
            try {
                hti = getHTI(thRelayObject);
            } catch (InterruptedException ie) {
                // An unregistered relay gets a new entry, so a thread may start waiting before
                // anyone has registered it.
                hti = _addThreadForSync(thRelayObject);
            }

            _startWaiting(thRelayObject, hti, timeOut, false);

        }
    }

    public static void threadWaitInterrupt(Object thRelayObject)  throws InterruptedException {
        synchronized (thRelayObject) {
            thRelayObject.notifyAll();
        }
    }

    public static void setThRelaitedObject(Object thRelayObject, Object obj)  throws InterruptedException {
        synchronized (thRelayObject) {
            HangingThreadInfo hti = getHTI(thRelayObject);
            hti.setObject(obj);
        }
    }

    public static Object getThRelaitedObject(Object thRelayObject)  throws InterruptedException {
        synchronized (thRelayObject) {
            HangingThreadInfo hti = getHTI(thRelayObject);
            return hti.getObject();
        }
    }

    public static void setObjectAndNotifyThread(Object thRelayObject, Object obj) {
        HangingThreadInfo hti = null;
        synchronized (thRelayObject) {
            try {
                hti = getHTI(thRelayObject);
                Logger.debugMessage("Thread HTI: " + hti + " : " + thRelayObject);

                hti.setObject(obj);
                // Re-entering the relay monitor already held here is allowed, and every thread
                // waiting on the relay is woken.
                threadWaitInterrupt(thRelayObject);

            } catch (InterruptedException ie) {

                // With no entry yet, the object is parked in a new one, so a later
                // getThRelaitedObjectOrWait finds it non-null and returns without waiting.
                hti = _addThreadForSync(thRelayObject);

                hti.setObject(obj);
            }
        }
    }


    public static Object getThRelaitedObjectOrWait(Object thRelayObject) {
        HangingThreadInfo hti = null;
        Object obj;
        synchronized (thRelayObject) {
            try {
                 hti = getHTI(thRelayObject);
            } catch (InterruptedException ie) {
                hti = _addThreadForSync(thRelayObject);
            }

            Logger.debugMessage("Thread HTI: " + hti + " : " + thRelayObject);

            obj = hti.getObject();

            if (obj == null) {

                try {
                    // A timeout of 0 selects the untimed wait. oneThread true first wakes other
                    // waiters on the same relay.
                    _startWaiting(thRelayObject, hti, 0, true);
                } catch (TimeOutReachedException tore) { }

                // After waking, the stored object is re-read; it can still be null if the wake
                // came from deleteThreadInfo rather than a producer.
                return hti.getObject();
            }
        }

        return obj;
    }

    public static Object getThRelaitedObjectOrWait(Object thRelayObject,
                                                   int timeOut) {
        HangingThreadInfo hti = null;
        Object obj;
        synchronized (thRelayObject) {
            try {
                 hti = getHTI(thRelayObject);
            } catch (InterruptedException ie) {
                hti = _addThreadForSync(thRelayObject);
            }

            Logger.debugMessage("Thread HTI: " + hti + " : " + thRelayObject);

            obj = hti.getObject();

            if (obj == null) {

                try {
                    // If no object arrives in time, the catch below ends the whole process with
                    // status 1 instead of returning.
                    _startWaiting(thRelayObject, hti, timeOut, true);
                } catch (TimeOutReachedException tore) {
					// Reported in fractional minutes, so a timeOut of 90000 is reported as 1.5 minutes.
					Logger.printlnToOut("No response from same VM for: " + timeOut  / 60000.0 + " minutes..!");
					Logger.printlnToOut("Killing the same VM process and exiting Tonga..!");
					Logger.reportError("No response from same VM for: " + timeOut  / 60000.0 + " minutes..!");
					Logger.reportError("Killing the same VM process and exiting Tonga..!");
                    Logger.reportException(tore);
					SameVMConnector.killSVMProcess();
					System.exit(1);
                }

                return hti.getObject();
            }
        }

        return obj;
    }

    public static void deleteThreadInfo(Object thRelayObject) {
        HangingThreadInfo hti = null;
        synchronized (thRelayObject) {
            try {
                // Waiters are woken and the entry removed only for a registered relay; an unknown
                // relay is ignored.
                if ((hti = getHTI(thRelayObject)) != null) {
                    thRelayObject.notifyAll();
                }
            } catch (InterruptedException ie) { }

            if (hti != null) {
                synchronized (syncTable) {
                    syncTable.remove(thRelayObject);
                }
            }
        }
    }

    public static void removeThreadInfoObject(Object thRelayObject, Object obj) {
        synchronized (thRelayObject) {
            try {
                HangingThreadInfo hti = getHTI(thRelayObject);
                hti.removeObject(obj);
            } catch (InterruptedException ie) {}
        }
    }

    public boolean objThreadStatus(Object thRelayObject) {
        HangingThreadInfo hti = null;
        synchronized (thRelayObject) {
            try {
                hti = getHTI(thRelayObject);
            } catch (InterruptedException ie) {
                 return false;
            }

            // True only while some thread is inside _startWaiting for this relay.
            return hti.holdFlag;
        }
    }


    /**
     * The caller must already hold thRelayObject's monitor, otherwise wait and notifyAll throw
     * IllegalMonitorStateException.
     */
    protected static void _startWaiting(Object thRelayObject, HangingThreadInfo hti, int timeOut, boolean oneThread) throws TimeOutReachedException {

        if (oneThread) {
            thRelayObject.notifyAll();
        }

        synchronized (hti) {
            hti.holdFlag = true;
        }

        try {
            if (timeOut > 0) {
                long time = System.currentTimeMillis();
                // Elapsed time decides the outcome. With timeOut 5000, a notify after 1200 ms
                // gives 1200 < 5000 and a normal return; with no notify, elapsed reaches at least
                // 5000 and the timeout exception is thrown.
                thRelayObject.wait(timeOut);

                // a wait lasting the whole timeout means no notification arrived
                if ( ( System.currentTimeMillis() - time ) >= (new Integer(timeOut)).longValue() ) {
                    hti.holdFlag = false;
                    throw new TimeOutReachedException("Timeout reached.");
                }

            } else {
                thRelayObject.wait();
            }

        } catch (InterruptedException ie) {  }

        // The flag is cleared after a notify or an interrupt alike, since the interrupt is
        // swallowed above.
        hti.holdFlag = false;
    }

    protected static HangingThreadInfo _addThreadForSync(Object thRelayObject) {
        HangingThreadInfo hti = new HangingThreadInfo();

        synchronized (syncTable) {
            // put replaces any existing entry for the same relay, discarding the object it held.
            syncTable.put(thRelayObject, hti);
        }

        return hti;
    }

    // Signals an unregistered relay object by throwing InterruptedException
    protected static synchronized HangingThreadInfo getHTI(Object thRelayObject) throws InterruptedException {
        HangingThreadInfo hti = null;

        synchronized (syncTable) {
            hti = (HangingThreadInfo) syncTable.get(thRelayObject);
        }

        // A null lookup becomes an exception, so callers never receive a null entry from this
        // method.
        if (hti == null) {
            throw new InterruptedException("Thread related to object: " + thRelayObject + "was not registered");
        }

        return hti;
    }

}
