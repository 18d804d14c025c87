/*
 * Acts for one named application on the controller side of a channel, opposite AppInterClient. On
 * construction it registers itself with AppControl as that name's poster; it sends events and
 * expected-event requests over the channel as InterDataTransf and hands incoming events to
 * AppControl.postApplicationEvent. setExpectedEvent blocks on syncObject until checkObject
 * receives the RESPOND_EXPECTED_EVENT reply and passes its object on through ThreadsSync. The
 * Writer-related methods do nothing here, and both write methods throw.
 */
package tonga.util.appctl.inter;

import java.io.IOException;
import java.io.Writer;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControl;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.NoSuchAppException;
import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;
import tonga.util.tsync.ThreadsSync;

public class AppInterServer implements AppEventPoster, OutputStreamDataSeparator, ObjectReceiver {

    protected String appName = null;
    protected ChannelOperator channelOper = null;
    private long channelId = 0;
    /**
     * Monitor and key shared by setExpectedEvent and checkObject; both synchronize on it and hand
     * it to ThreadsSync.
     */
    private Boolean syncObject = new Boolean(true);

    public AppInterServer(String _appName, ChannelOperator chOper, long _channelId) {
        appName = _appName;
        channelOper = chOper;
        channelId = _channelId;
        // If a SyncData is already waiting for this name, registerApplication attaches this poster
        // and wakes the waiters on the registry; otherwise it stores a new entry.
        AppControl.registerApplication(_appName, (AppEventPoster) this);
    }

    public boolean checkObject(Object obj) {
        if (InterDataTransf.class.isInstance(obj)) {
            // Replies are handed to the thread blocked in setExpectedEvent; any other command is
            // treated as an application event. Returns false once an InterDataTransf is consumed,
            // true for other objects.
            if(((InterDataTransf)obj).getCmd() == InterDataTransf.RESPOND_EXPECTED_EVENT){
                try{
                    Logger.debugMessage("Object is: "+((InterDataTransf)obj).getObject());
                    synchronized(syncObject){
                        ThreadsSync.setObjectAndNotifyThread(syncObject, ((InterDataTransf)obj).getObject());
                    }
                }catch(Exception e){
                    Logger.reportException("Thread sync problem!!!", e);
                }
            }else
                receiveEvent((AppControlObj) ((InterDataTransf) obj).getObject());
            return false;
        } else {
            return true;
        }
    }

    public void checkNetCtlOperation(int code) {
    }

    public void postEvent(AppControlObj ctlObj) throws IOException {
        channelOper.writeObject(new InterDataTransf(ctlObj, channelId));
    }

    /**
     * Sends the request and waits while holding syncObject, then reads the reply object outside
     * the lock. Any exception while reading it is logged and null is returned.
     */
    public Object setExpectedEvent(AppControlObj ctlObj) throws IOException {
        synchronized(syncObject){
            channelOper.writeObject(new InterDataTransf(InterDataTransf.SET_EXPECTED_EVENT, ctlObj, channelId));
            ThreadsSync.startWaiting(syncObject);
        }
        try{
            Object obj = ThreadsSync.getThRelaitedObject(syncObject);
            Logger.debugMessage("Have object: "+obj);
            return obj;
        }catch(Exception e){
            Logger.reportException("ThreadsSync exception: ", e);
        }
        return null;
    }

    public void receiveEvent(AppControlObj ctlObj) {
        try {
            // If the name is no longer registered, the NoSuchAppException is only logged, so the
            // channel keeps running.
            AppControl.postApplicationEvent(appName, ctlObj);
        } catch (NoSuchAppException nsae) {
            Logger.reportException(nsae);
        }
    }

    public void writeBytes(char[] buff, int offset, int length) throws IOException {
        throw new IOException("This function: write(Object, int, int) should not be called.");
    }

    public void writeString(String str) throws IOException {
        throw new IOException("This function: write(Object, int, int) should not be called.");
    }

    public void close() throws IOException {
    }

    public void setNextSeparator(OutputStreamDataSeparator nSepar) {
    }

    public void setStream(java.io.Writer oStream) {
    }
}
