/*
 * Represents one logical channel over a ServiceProvider, identified by a numeric id. It offers
 * received objects to registered ObjectReceivers in registration order and coordinates closing
 * with the peer and local threads. closeServerChannel may send control code 3 to the peer and wait
 * on the channel's monitor until clearToClose wakes it. closeLocalChannel waits until every
 * registered thread object has been removed. Both close paths notify receivers with code 3,
 * unregister the channel from the provider by id and drop its ThreadsSync record.
 */
package tonga.ctl.srv;

import java.io.IOException;
import java.util.Vector;

import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.logger.Logger;
import tonga.util.misc.IDGenerator;
import tonga.util.tsync.ThreadsSync;

class DataChannel {

    /**
     * Gets a generated id by default; the second constructor replaces it with the given id.
     */
    private long channelId = IDGenerator.generateID();
    private long startTime = 0;

    private final Vector receivers = new Vector();

    /**
     * Created lazily by registerThreadObject; while null, closeLocalChannel does not wait at all.
     */
    private Vector threadObjects = null;

    private ServiceProvider srvProvider = null;

    public DataChannel(ServiceProvider sProv) {
        this.srvProvider = sProv;
        startTime = System.currentTimeMillis();
    }

    public DataChannel(ServiceProvider sProv,long _channelId) {
        this.srvProvider = sProv;
        this.channelId = _channelId;
        startTime = System.currentTimeMillis();
    }

    public long getChannelId(){
        return channelId;
    }

    public long getElapsedTime() {
        return System.currentTimeMillis()-startTime;
    }

    public void addObjectReceiver(ObjectReceiver oRcv) {
        this.receivers.add(oRcv);
    }

    public void checkChannelReceivers(Object obj) {
        if (this.receivers.size() == 0) {
            Logger.reportException(new Exception("receivers are empty when object " + obj + "has been received"));
            return;
        }
        // The size is taken once, so receivers added during the loop are not offered this object.
        int size = 0;
        synchronized (receivers) {
            size = this.receivers.size();
        }
        for (int i = 0; i < size; i++) {
            ObjectReceiver oRec = null;
            synchronized (receivers) {
                oRec = (ObjectReceiver)this.receivers.get(i);
            }
            synchronized (oRec) {
                Logger.debugMessage("Checking : " + oRec);
                // Offering stops at the first receiver whose checkObject returns false; receivers
                // after it never see the object.
                if (!oRec.checkObject(obj)) {
                    break;
                }
            }
        }
    }

    public void closeServerChannel(boolean sendInfo){
        synchronized(this){
            if(sendInfo){
                try {
                    // An I/O failure while sending is ignored, and the thread still waits for
                    // clearToClose.
                    srvProvider.writeObject(new NetCtlTransferObj(this.channelId, 3));
                }catch (IOException e) {
                }
                ThreadsSync.startWaiting(this);
            }
        }
        notifyChannelReceivers(3);
        srvProvider.deleteChannel(channelId);
        ThreadsSync.deleteThreadInfo(this);

    }

    /**
     * Wakes the thread waiting in closeServerChannel; an interrupt here is ignored.
     */
    public void clearToClose(){
        synchronized(this){
            try{
                ThreadsSync.threadWaitInterrupt(this);
            }catch(InterruptedException ie){
            }
        }
    }

    public void closeLocalChannel(){
        Logger.debugMessage("CLOSE: Close client: start");
        if(threadObjects != null){
            synchronized(this){
                // The size is rechecked after each wakeup, because removeThreadObject wakes this
                // thread after every removal.
                while(threadObjects.size()>0){
                    ThreadsSync.startWaiting(this);
                }
            }
        }
        Logger.debugMessage("CLOSE: Close client: continue");
        notifyChannelReceivers(3);
        srvProvider.deleteChannel(channelId);
        // The closing object is sent back only when the side mode is neither 4 nor 1.
        if(ServiceSideControl.getSideMode() != 4 && ServiceSideControl.getSideMode() != 1){
            try{
                NetCtlTransferObj ntco = new NetCtlTransferObj(this.channelId,3);
                Logger.debugMessage("CLOSE: sending object back: " + ntco);
                srvProvider.writeObject(ntco);
            }catch(IOException e){
            }
            Logger.debugMessage("CLOSE: Close client: object sent back");
        }
        ThreadsSync.deleteThreadInfo(this);
    }

    public void notifyChannelReceivers(int code){
        int size = 0;
        synchronized (receivers) {
            size = this.receivers.size();
        }
        for (int i = 0; i < size; i++) {
            ObjectReceiver oRec = null;
            synchronized (receivers) {
                oRec = (ObjectReceiver)this.receivers.get(i);
                // checkNetCtlOperation runs while both the list lock and the receiver's lock are
                // held.
                synchronized (oRec) {
                    oRec.checkNetCtlOperation(code);
                }
            }
        }
    }

    public void registerThreadObject(Object thObj){
        if(threadObjects==null){
            threadObjects = new Vector();
        }
        synchronized(this){
            threadObjects.add(thObj);
        }
    }

    public void removeThreadObject(Object thObj){
        if(threadObjects==null){
            return;
        }
        synchronized(this){
            // After the removal, the waiter in closeLocalChannel is woken so it can recheck
            // whether any thread objects remain.
            threadObjects.remove(thObj);
            try{
                ThreadsSync.threadWaitInterrupt(this);
            }catch(Exception e){
            }
        }
    }



}
