package tonga.util.tsync;

import java.util.Hashtable;

import tonga.util.logger.Logger;
import tonga.util.svm.SameVMConnector;

/**
 * <p>Title: Tonga</p>
 * <p>Description: A class to synchronize threads based on corresponding objects</p>
 * <p>
 * Pure FIFO!
 */
public class ThreadsSync {
    public final static boolean IS_HOLDING = true;
    public final static boolean IS_NOT_HOLDING = false;

    /**
     * One entry per relay object, keyed by its equals/hashCode; registering again replaces the
     * entry and drops its queued objects.
     */
    public static final Hashtable syncTable;

    static {
        syncTable = new Hashtable();
    }



    /**
     * Used to add a thread to the syncronization table.
     * This is to be called from the thread.
     * @param thRelayObject Object
     *
     */
    public static void addThreadForSync(Object thRelayObject) {
        synchronized (thRelayObject) {
            _addThreadForSync(thRelayObject);
        }
    }


    /**
     * Used to start the thread waiting without a timeout.
     * @param thRelayObject Object
     */
    public static void startWaiting(Object thRelayObject) {
        synchronized (thRelayObject) {
            try {
                // With -1 the wait has no limit, so no timeout can arise here.
                startWaiting(thRelayObject, -1);
            } catch (TimeOutReachedException tore) {
            }
        }
    }



    /**
     * Used to start the thread waiting. Thread will be synced with
     * thRelayObject.
     * @param thRelayObject Object The object that is relayed to the thread
     * @param timeOut The time to which the thread should be on hold
     * @throws TimeOutReachedException
     */
    public static void startWaiting(Object thRelayObject, int timeOut) throws
            TimeOutReachedException {
        synchronized (thRelayObject) {
            HangingThreadInfo hti = null;
            try {
                hti = getHTI(thRelayObject);
            } catch (InterruptedException ie) {
                // Not registered yet: register on the fly instead of failing.
                hti = _addThreadForSync(thRelayObject);
            }
            _startWaiting(thRelayObject, hti, timeOut, false);
        }
    }



    /**
     * Interrupt the threads
     * the way we generally do waiting for a thread
     * @param thRelayObject Object
     * @throws InterruptedException
     */
    public static void threadWaitInterrupt(Object thRelayObject) throws
            InterruptedException {
        synchronized (thRelayObject) {
            thRelayObject.notifyAll();
        }
    }

    /**
     * Sets object for the thread that is waiting on thRelayObject
     * @param thRelayObject Object
     * @param obj Object
     * @throws InterruptedException
     */
    public static void setThRelaitedObject(Object thRelayObject, Object obj) throws
            InterruptedException {
        synchronized (thRelayObject) {
            HangingThreadInfo hti = null;
            hti = getHTI(thRelayObject);
            hti.setObject(obj);
        }
    }

    /**
     * gets the thread related object
     * @param thRelayObject Object
     * @return Object Thread related object
     * @throws InterruptedException
     */
    public static Object getThRelaitedObject(Object thRelayObject) throws
            InterruptedException {
        synchronized (thRelayObject) {
            HangingThreadInfo hti = null;
            hti = getHTI(thRelayObject);
            return hti.getObject();
        }
    }

    /**
     * Sets the thread related object and also interrupts the thread
     * @param thRelayObject Object
     * @param obj Related object
     */
    public static void setObjectAndNotifyThread(Object thRelayObject,
                                                Object obj) {
        synchronized (thRelayObject) {
            HangingThreadInfo hti = null;
            try {
                hti = getHTI(thRelayObject);
                Logger.debugMessage("Thread HTI: " + hti + " : " +thRelayObject);
                hti.setObject(obj);
                threadWaitInterrupt(thRelayObject);
            } catch (InterruptedException ie) {
                // No thread registered yet: create the entry and queue the object, so a later get
                // returns it without waiting; nobody is notified.
                hti = _addThreadForSync(thRelayObject);
                hti.setObject(obj);
            }
        }
    }

    /**
     * This method synchronized to be used with  setObjectAndNotifyThread
     * @param thRelayObject Object
     * @return Object
     */
    public static Object getThRelaitedObjectOrWait(Object thRelayObject) {
        synchronized (thRelayObject) {
            HangingThreadInfo hti = null;
            try {
                hti = getHTI(thRelayObject);
            } catch (InterruptedException ie) {
                hti = _addThreadForSync(thRelayObject);
            }
            Logger.debugMessage("Thread HTI: " + hti + " : " +thRelayObject);
            // Takes an already queued object first, so a set that came before this call is not
            // lost.
            Object retObj = hti.getObject();
            if (retObj == null) {
                try {
                    // 0 means wait with no limit. The wait happens once, so a wake-up from
                    // threadWaitInterrupt or deleteThreadInfo with nothing queued returns null.
                    _startWaiting(thRelayObject, hti, 0, true);
                } catch (TimeOutReachedException tore) {
                }
                retObj = hti.getObject();
            }
            return retObj;
        }
    }


    public static Object getThRelaitedObjectOrWait(Object thRelayObject,
            int timeout) {
        synchronized (thRelayObject) {
            HangingThreadInfo hti = null;
            try {
                hti = getHTI(thRelayObject);
            } catch (InterruptedException ie) {
                hti = _addThreadForSync(thRelayObject);
            }
            Logger.debugMessage("Thread HTI: " + hti + " : " +thRelayObject);
            Object retObj = hti.getObject();
            if (retObj == null) {
                try {
                    _startWaiting(thRelayObject, hti, timeout, true);
                } catch (TimeOutReachedException tore) {
                    // Fractional minutes; 300000 shows 5.0 minutes, and 90000 shows 1.5.
                    Logger.printlnToOut("No response from same VM for: " + timeout/(60*1000.0) +" minutes..!");
                    Logger.printlnToOut("Killing the same VM process and exiting Tonga..!");
                    Logger.reportError("No response from same VM for: " + timeout/(60*1000.0) +" minutes..!");
                    Logger.reportError("Killing the same VM process and exiting Tonga..!");
                    Logger.reportException(tore);
                    // A timeout here ends the whole process with status 1 after killing the same
                    // VM process; the method never returns in that case.
                    SameVMConnector.killSVMProcess();
                    System.exit(1);
                }
                retObj = hti.getObject();
            }
            return retObj;
        }

    }
    /**
     * Deletes theadInfo and interrupt a thread
     * @param thRelayObject Object
     */
    public static void deleteThreadInfo(Object thRelayObject) {
        // delete a thread info
        // notify the waiting thread in case it is waiting
        synchronized (thRelayObject) {
            HangingThreadInfo hti = null;
            try {
                hti = getHTI(thRelayObject);
                if (hti != null) {
                    // The woken thread resumes only after this block releases the monitor, so by
                    // then the entry is already gone.
                    thRelayObject.notifyAll();
                }
            } catch (InterruptedException ie) {
            }
            if (hti != null) {
                synchronized (ThreadsSync.syncTable) {
                    ThreadsSync.syncTable.remove(thRelayObject);
                }
            }
        }
    }


    /**
     * Removes object thah has been sent to a thread
     * @param thRelayObject Object
     * @param obj Object to be removed
     */
    public static void removeThreadInfoObject(Object thRelayObject,
                                              Object obj) {
        synchronized (thRelayObject) {
            try {
                HangingThreadInfo hti = getHTI(thRelayObject);
                hti.removeObject(obj);
            } catch (InterruptedException ie) { //Thread was not resgistered
            }
        }
    }


    /**
     * Returns the hold status
     * @param thRelayObject Object
     * @return boolean is threead on hold based on the arg
     */
    public boolean objThreadStatus(Object thRelayObject) {
        synchronized (thRelayObject) {
            HangingThreadInfo hti = null;
            try {
                hti = getHTI(thRelayObject);
                return hti.holdFlag;
            } catch (InterruptedException ie) {
            }
        }
        // Unregistered relay objects report not holding.
        return false;
    }


    /**
     * Wait for a thread
     * This must be called inside of synchronized (thRelayObject  ) block
     * @param thRelayObject Object
     * @param hti HangingThreadInfo
     * @param timeOut int
     * @param oneThread boolean
     * @throws TimeOutReachedException
     */
    static void _startWaiting(Object thRelayObject, HangingThreadInfo hti,
                              int timeOut, boolean oneThread) throws
            TimeOutReachedException  {
        if (oneThread) {
            // Wakes the other side waiting on the same relay object before this thread blocks, so
            // both do not wait for each other.
            thRelayObject.notifyAll();
        }
        synchronized (hti) {
            hti.holdFlag = true;
        }
        try {
            // Zero or negative waits with no limit.
            if (timeOut > 0) {
                long time = System.currentTimeMillis();
                // wait releases the monitor of thRelayObject, so callers must already hold it, or
                // IllegalMonitorStateException is thrown.
                thRelayObject.wait(timeOut);
                // Timeout is judged by elapsed time, not by whether a notify came; with timeOut
                // 5000, a wake-up at 5000 ms or later throws even if an object was queued.
                if (System.currentTimeMillis() - time >=
                        new Integer(timeOut).longValue()) {
                    hti.holdFlag = false;
                    throw new TimeOutReachedException("Timeout reached.");
                }
            } else {
                thRelayObject.wait();
            }
        } catch (InterruptedException ie) {
        }
        // Reached after both a notify and an interrupt; the interrupt is swallowed.
        hti.holdFlag = false;
    }

    static HangingThreadInfo _addThreadForSync(Object thRelayObject) {
        HangingThreadInfo hti = new HangingThreadInfo();
        synchronized (ThreadsSync.syncTable) {
            // Replaces any existing entry for this key.
            ThreadsSync.syncTable.put(thRelayObject, hti);
        }
        return hti;
    }



    /**
     * Obtains HangingThreadInfo
     * This must be called inside of synchronized (thRelayObject  ) block
     * @param thRelayObject Object
     * @return HangingThreadInfo
     * @throws InterruptedException
     */
    synchronized static HangingThreadInfo getHTI(Object thRelayObject) throws
            InterruptedException {
        HangingThreadInfo hti = null;
        synchronized (ThreadsSync.syncTable) {
            hti = (HangingThreadInfo) ThreadsSync.syncTable.get(thRelayObject);
        }
        if (hti == null) {
            // Used as a "not registered" signal, not a real thread interrupt; callers catch it to
            // register lazily or to ignore the call.
            throw new InterruptedException("Thread related to object: " +
                                           thRelayObject +
                                           "was not registered");
        }
        return hti;
    }
}
