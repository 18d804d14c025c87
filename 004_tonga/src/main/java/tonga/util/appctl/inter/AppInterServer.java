/*
 * Relays an application's events over a ChannelOperator as InterDataTransf objects and registers
 * the application name with AppControl. postEvent sends events out. setExpectedEvent sends a
 * SET_EXPECTED_EVENT request and blocks until checkObject hands it the RESPOND_EXPECTED_EVENT
 * reply through ThreadsSync on syncObject. Any other incoming InterDataTransf is posted to
 * AppControl as an application event.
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
   * new Boolean gives each instance its own lock and wait object, unlike the shared Boolean.TRUE.
   */
  private final Boolean syncObject = new Boolean (true);

  public AppInterServer (String _appName, ChannelOperator chOper, long _channelId) {
    appName = _appName;
    channelOper = chOper;
    channelId = _channelId;
    AppControl.registerApplication (_appName, this);
  }

  /**
   * Returns false once an InterDataTransf has been handled here and true for any other object.
   */
  public boolean checkObject (Object obj) {
    if (InterDataTransf.class.isInstance (obj)) {
      if (((InterDataTransf) obj).getCmd () == InterDataTransf.RESPOND_EXPECTED_EVENT) {
        try {
          Logger.debugMessage ("Object is: " + ((InterDataTransf) obj).getObject ());
          synchronized (syncObject) {
            // Takes the same lock that setExpectedEvent holds while sending and starting to wait,
            // before passing the reply to that thread.
            ThreadsSync.setObjectAndNotifyThread (syncObject, ((InterDataTransf) obj).getObject ());
          }
        } catch (Exception e) {
          Logger.reportException ("Thread sync problem!!!", e);
        }
      } else {
        receiveEvent ((AppControlObj) ((InterDataTransf) obj).getObject ());
      }
      return false;
    }
    return true;
  }

  public void checkNetCtlOperation (int code) {
  }

  public void postEvent (AppControlObj ctlObj) throws IOException {
    channelOper.writeObject (new InterDataTransf (ctlObj, channelId));
  }

  /**
   * Returns whatever the reply carried, or null if ThreadsSync throws.
   */
  public Object setExpectedEvent (AppControlObj ctlObj) throws IOException {
    synchronized (syncObject) {
      channelOper.writeObject (new InterDataTransf (InterDataTransf.SET_EXPECTED_EVENT, ctlObj, channelId));
      ThreadsSync.startWaiting (syncObject);
    }
    try {
      Object obj = ThreadsSync.getThRelaitedObject (syncObject);
      Logger.debugMessage ("Have object: " + obj);
      return obj;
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
