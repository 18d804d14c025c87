/*
 * Keeps a shared table from relay objects to HangingThreadInfo records, so threads can block on an
 * object, pass a value through it and wake each other. Each public method first locks the relay
 * object and looks up its record with getHTI, which throws InterruptedException when none is
 * registered; depending on the method, that either registers a record or is passed on to the
 * caller. Blocking goes through _startWaiting, which sets holdFlag, waits on the relay object and
 * clears holdFlag on return. A notifyAll on the same object, from threadWaitInterrupt or
 * setObjectAndNotifyThread, ends the wait.
 */
package tonga.external.tsync;

import java.util.Hashtable;

import tonga.util.logger.Logger;

public class ThreadsSync{
    
   
    
    public static final boolean IS_HOLDING = true;
    public static final boolean IS_NOT_HOLDING = false;
    /**
     * Keys are the relay objects themselves, so lookups go through their equals and hashCode, and
     * a null key makes Hashtable throw NullPointerException.
     */
    public static final Hashtable syncTable = new Hashtable();
    
    
    public static void addThreadForSync(Object thRelayObject){
        
        synchronized(thRelayObject){
            _addThreadForSync(thRelayObject);
        }
    }
    
    /**
     * Waits with no time limit: -1 sends _startWaiting to its untimed branch, and the timeout
     * exception is thrown only when timeOut is above zero, so the catch just returns.
     */
    public static void startWaiting(Object thRelayObject){
        
        synchronized(thRelayObject){
            try{
                startWaiting(thRelayObject, -1);
            }
            catch(TimeOutReachedException e){
                return;
            }
        }
    }
    
    public static void startWaiting(Object thRelayObject, int timeOut) throws TimeOutReachedException{
        
        // An object with no record gets a fresh one here rather than failing, so waiting also
        // registers the object.
        synchronized(thRelayObject){
            // gets the hanging thread info for the thRalitedObject
            HangingThreadInfo hti = null;
            try{
                hti = getHTI(thRelayObject);
            }
            catch(InterruptedException ie){
                hti = _addThreadForSync(thRelayObject);
            }
            _startWaiting(thRelayObject, hti, timeOut,  false);
        }
    }
    
    
    /**
     * Wakes every thread waiting on the object, whichever method it waited through; nothing here
     * throws the declared InterruptedException.
     */
    public static void threadWaitInterrupt(Object thRelayObject) throws InterruptedException{
        
        synchronized(thRelayObject){
            thRelayObject.notifyAll();
        }
    }
    
    /**
     * Unlike the methods that register on demand, this one passes getHTI's InterruptedException to
     * the caller when the object is unregistered.
     */
    public static void setThRelaitedObject(Object thRelayObject, Object obj) throws InterruptedException{
        synchronized(thRelayObject){
            HangingThreadInfo hti = getHTI(thRelayObject);
            hti.setObject(obj);
        }
    }
    
    public static Object getThRelaitedObject(Object thRelayObject) throws InterruptedException{
        
        synchronized(thRelayObject){
            HangingThreadInfo hti = getHTI(thRelayObject);
            return hti.getObject();
        }
    }
    
    /**
     * When no record exists, one is created and the value stored, but no notify is sent.
     */
    public static void setObjectAndNotifyThread(Object thRelayObject, Object obj){
        
        synchronized(thRelayObject){
            HangingThreadInfo hti = null;
            try{
                hti = getHTI(thRelayObject);
                hti.setObject(obj);
                threadWaitInterrupt(thRelayObject);
            }
            catch(InterruptedException ie){
                hti = _addThreadForSync(thRelayObject);
                hti.setObject(obj);
            }
        }
    }
    
    /**
     * Returns the stored value at once if there is one. Otherwise it wakes other waiters, waits
     * with no limit (a timeout of 0 takes the untimed branch) and then returns whatever is stored,
     * which can still be null.
     */
    public static Object getThRelaitedObjectOrWait(Object thRelayObject){
        
        synchronized(thRelayObject){
            HangingThreadInfo hti = null;
            try{
                hti = getHTI(thRelayObject);
            }
            catch(InterruptedException ie){
                hti = _addThreadForSync(thRelayObject);
            }
            Object obj = hti.getObject();
            if (obj == null){
                try{
                    _startWaiting(thRelayObject, hti, 0, true);
                }
                catch(TimeOutReachedException e){
                }
                return hti.getObject();
            }
            return obj;
        }
    }
    
    /**
     * Waiters are woken before the record is dropped; an unregistered object leaves the table
     * unchanged.
     */
    public static void deleteThreadInfo(Object thRelayObject){
        
        synchronized(thRelayObject){
            HangingThreadInfo hti = null;
            try{
                hti = getHTI(thRelayObject);
                if (hti != null){
                    thRelayObject.notifyAll();
                }
            }
            catch(InterruptedException e){
            }
            if (hti != null){
                synchronized(syncTable){
                    syncTable.remove(thRelayObject);
                }
            }
        }
    }
    
    public static void removeThreadInfoObject(Object thRelayObject, Object obj){
        
        synchronized(thRelayObject){
          
            try{
                HangingThreadInfo hti = getHTI(thRelayObject);
                hti.removeObject(obj);
            }
            catch(InterruptedException e){
            }
        }
    }
    
    /**
     * An unregistered object reports IS_NOT_HOLDING.
     */
    public boolean objThreadStatus(Object thRelayObject){
         
         synchronized(thRelayObject){
             HangingThreadInfo hti = null;
             try{
                 hti = getHTI(thRelayObject);
             }
             catch(InterruptedException ie){
                 return IS_NOT_HOLDING;
             }
             return hti.holdFlag;
         }
     }
    
    
      
    // == Internal Methods ==================================================
    
    static void _startWaiting(Object thRelayObject, HangingThreadInfo hti, int timeOut, boolean oneThread) throws TimeOutReachedException{
        
        // The caller must already hold the monitor of thRelayObject, since wait and notifyAll
        // throw IllegalMonitorStateException otherwise; every caller shown enters
        // synchronized(thRelayObject) first.
        if(oneThread){
            Logger.debugMessage("Notifying..." + hti.syncVar);
            thRelayObject.notifyAll();
        }
        
        synchronized(hti){
            hti.holdFlag = IS_HOLDING;
        }
        
        try{
            if(timeOut > 0){
                long time = System.currentTimeMillis();
                thRelayObject.wait(timeOut);
                // A timeout is detected from elapsed time only. With timeOut 500, waking after 120
                // ms returns normally, while returning at 500 ms or later throws. When it throws,
                // holdFlag is reset to IS_NOT_HOLDING first.
                if((System.currentTimeMillis() - time) >= new Integer(timeOut).longValue()){
                    hti.holdFlag = IS_NOT_HOLDING;
                    throw new TimeOutReachedException("Timeout reached.");
                }
            }
            else{
                // Interrupts end the wait, the same as a notify. The interrupt status is kept.
                thRelayObject.wait();
            }
        }
        catch(InterruptedException e){
            Thread.currentThread().interrupt();
        }
        hti.holdFlag = IS_NOT_HOLDING;
    }
    
    
    /**
     * Hashtable.put replaces any record already stored for the same key, dropping its holdFlag and
     * stored object.
     */
    static HangingThreadInfo _addThreadForSync(Object thRelayObject){
        
        HangingThreadInfo hti = new HangingThreadInfo();
        // add a new "holding thread info"
        synchronized(syncTable){
            syncTable.put(thRelayObject, hti);
        }
        return hti;
    }
    
    /**
     * A missing registration is signalled with InterruptedException, which the callers treat as
     * "not registered" rather than as a thread interrupt.
     */
    static synchronized HangingThreadInfo getHTI(Object thRelayObject) throws InterruptedException{
        
        HangingThreadInfo hti = null;
        synchronized(syncTable){
            hti = (HangingThreadInfo)syncTable.get(thRelayObject);
        }
        if (hti == null){
            throw new InterruptedException("Thread relaited to object: " +
            thRelayObject + "was not regestred");
        }
        return hti;
    }
}
