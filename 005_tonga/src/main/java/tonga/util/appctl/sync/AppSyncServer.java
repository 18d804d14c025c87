/*
 * Relays application events over a channel and asks the remote side about expected events.
 * postEvent sends APP_EVENT messages; setExpectedEvent sends SET_EXPECTED_EVENT and waits on
 * syncObject until checkObject hands over the RESPOND_EXPECTED_EVENT payload. Every other received
 * SyncDataTransf is passed to AppControl as an event for appName. The text-stream methods do
 * nothing or throw.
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

public class AppSyncServer
  implements
    AppEventPoster,
    OutputStreamDataSeparator,
    ObjectReceiver
{
  protected String appName = null;
  protected ChannelOperator channelOper = null;
  private long channelId = 0;
  /**
   * Monitor and hand-off key shared by setExpectedEvent and checkObject.
   */
  private Object syncObject=new Boolean(true);

  public AppSyncServer
  (
    String _appName,
    ChannelOperator chOper,
    long _channelId
  )
  {
    appName = _appName;
    channelOper = chOper;
    channelId = _channelId;
    // Only with a channel given is the instance registered with AppControl under _appName.
    if (chOper != null)
    {
      AppControl.getControl();
      AppControl.registerApplication(_appName, this);
    }
  }

  public boolean checkObject(Object obj)
  {
    boolean ret = true;
    if (SyncDataTransf.class.isInstance(obj))
    {
      // Replies go to the thread waiting in setExpectedEvent; any other command is treated as an
      // application event. Returns false for every SyncDataTransf and true otherwise.
      if (((SyncDataTransf)obj).getCmd() == SyncDataTransf.RESPOND_EXPECTED_EVENT)
      {
        try
        {
          synchronized(syncObject)
          {
            ThreadsSync.setObjectAndNotifyThread(syncObject, ((SyncDataTransf)obj).getObject());
          }
        }
        catch (Exception e)
        {
          Logger.reportException("Thread sync problem!!!", e);
        }
      }
      else
      {
        receiveEvent((AppControlObj)((SyncDataTransf)obj).getObject());
      }
      ret = false;
    }
    return ret;
  }

  public void checkNetCtlOperation( int operation )
  {
  }

  public void postEvent(AppControlObj ctlObj) throws IOException
  {
    Logger.debugMessage("AppSyncServer::postEvent: " + ctlObj);
    channelOper.writeObject(new SyncDataTransf(ctlObj, channelId));
  }

  // --- Asks the remote side for the expected event and waits for its answer
  public Object setExpectedEvent(AppControlObj ctlObj)
    throws
      IOException
  {
    // The request is sent and the wait begun under syncObject, the same monitor checkObject takes
    // before handing over the reply.
    synchronized(syncObject)
    {
      channelOper.writeObject(new SyncDataTransf(SyncDataTransf.SET_EXPECTED_EVENT,
                                                                 ctlObj,
                                                                 channelId));
      ThreadsSync.startWaiting(syncObject);
    }
    try
    {
      return ThreadsSync.getThRelaitedObject(syncObject);
    }
    catch (Exception e)
    {
      Logger.reportException("ThreadsSync exception: ", e);
    }
    // Gives null when fetching the reply throws, and also when the remote side found no match.
    return null;
  }

  public void receiveEvent(AppControlObj ctlObj)
  {
    try
    {
      AppControl.postApplicationEvent(appName, ctlObj);
    }
    catch (NoSuchAppException nsae)
    {
      Logger.reportException(nsae);
    }
  }

  public void writeBytes(char[] buff, int offset, int length)
    throws
      IOException
  {
    // Always throws: no text passes through this side.
    throw new IOException("This function: write(Object, int, int) should not be called.");
  }

  public void writeString( String str) throws IOException
  {
    throw new IOException("This function: write(Object, int, int) should not be called.");
  }

  public void close() throws IOException
  {
  }

  public void setNextSeparator(OutputStreamDataSeparator nSepar) {}
  public void setStream(Writer oStream) {}
}
