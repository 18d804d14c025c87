/*
 * Relays an application's sync events over a ChannelOperator as SyncDataTransf objects. postEvent
 * forwards events. setExpectedEvent sends SET_EXPECTED_EVENT and blocks until checkObject hands it
 * the RESPOND_EXPECTED_EVENT reply through ThreadsSync on syncObject. Other incoming
 * SyncDataTransf payloads are posted to AppControl.
 */
package tonga.util.appctl.sync;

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

public class AppSyncServer implements AppEventPoster, OutputStreamDataSeparator, ObjectReceiver {
  protected String appName = null;
  protected ChannelOperator channelOper = null;
  private long channelId = 0;
  /**
   * new Boolean gives each instance its own lock, not the shared Boolean.TRUE.
   */
  private final Object syncObject = new Boolean (true);


  public AppSyncServer (String _appName, ChannelOperator chOper, long _channelId) {
    appName = _appName;
    channelOper = chOper;
    channelId = _channelId;
    // With a null channel, registration is left to the subclass; AppSyncLocal registers itself.
    if (chOper != null) {
      AppControl.registerApplication (_appName, this);
    }
  }

  /**
   * Returns false once a SyncDataTransf has been handled here and true for any other object.
   */
  public boolean checkObject (Object obj) {
    if (SyncDataTransf.class.isInstance (obj)) {
      if (((SyncDataTransf) obj).getCmd () == SyncDataTransf.RESPOND_EXPECTED_EVENT) {
        try {
          // Same lock that setExpectedEvent holds while sending the request and starting to wait.
          synchronized (syncObject) {
            ThreadsSync.setObjectAndNotifyThread (syncObject, ((SyncDataTransf) obj).getObject ());
          }
        } catch (Exception e) {
          Logger.reportException ("Thread sync problem!!!", e);
        }
      } else {
        receiveEvent ((AppControlObj) ((SyncDataTransf) obj).getObject ());
      }
      return false;
    }
    return true;
  }

  public void checkNetCtlOperation (int code) {
  }

  public void postEvent (AppControlObj ctlObj) throws IOException {
    Logger.debugMessage ("AppSyncServer::postEvent: " + ctlObj);
    channelOper.writeObject (new SyncDataTransf (ctlObj, channelId));
  }

  /**
   * Returns the object the reply carried, or null if ThreadsSync throws.
   */
  public Object setExpectedEvent (AppControlObj ctlObj) throws IOException {
    synchronized (syncObject) {
      channelOper.writeObject (new SyncDataTransf (SyncDataTransf.SET_EXPECTED_EVENT, ctlObj, channelId));
      ThreadsSync.startWaiting (syncObject);
    }
    try {
      return ThreadsSync.getThRelaitedObject (syncObject);
    } catch (Exception e) {
      Logger.reportException ("ThreadsSync exception: ", e);
    }
    return null;
  }

  public void receiveEvent (AppControlObj ctlObj) {
    try {
      AppControl.postApplicationEvent (appName, ctlObj);
    } catch (NoSuchAppException nsae) {
      Logger.reportException (nsae);
    }
  }

  /**
   * Output does not pass through this end; both write methods always throw.
   */
  public void writeBytes (char [] buff, int offset, int length) throws IOException {
    throw new IOException ("This function: write(Object, int, int) should not be called.");
  }

  public void writeString (String str) throws IOException {
    throw new IOException ("This function: write(Object, int, int) should not be called.");
  }

  public void setNextSeparator (OutputStreamDataSeparator nSepar) {}

  public void setStream (Writer oStream) {}

  public void close () throws IOException {
  }
}
