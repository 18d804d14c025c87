/*
 * Message exchanged between the sync client and server over a channel, holding a command code, a
 * payload object and a channel id.
 */
package tonga.util.appctl.sync;

import java.io.IOException;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class SyncDataTransf

  implements

    Serializable,
    ChannelDepended

{
  public static final int SET_EXPECTED_EVENT     = 1;
  public static final int RESPOND_EXPECTED_EVENT = 2;
  public static final int APP_EVENT              = 3;

  protected long channelId = 0;
  /**
   * -1 until set by a constructor or readObject.
   */
  protected int cmd = -1 ;
  protected Object object  = null ;

  /**
   * Empty instance for readObject to fill.
   */
  public SyncDataTransf()
  {
  }

  /**
   * Defaults the command to APP_EVENT.
   */
  public SyncDataTransf(Object obj, long cId)
  {
    this(APP_EVENT, obj, cId);
  }

  public SyncDataTransf(int cmd, Object obj, long cId)
  {
    this.cmd     = cmd;
    this.object  = obj;
    this.channelId = cId;
  }

  public void writeObject(ObjectOutputStream out)
    throws IOException
  {
    // Field order must match readObject: cmd, object, then channelId.
    out.writeInt(cmd);
    out.writeObject(object);
    out.writeObjLong(channelId);
  }

  public void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    cmd     = in.readInt();
    object  = in.readObject();
    channelId = in.readObjLong();
  }

  public long getChannelId() { return channelId; }
  public void setChannelId(long id) { channelId = id; }

  public Object getObject() { return object; }
  public int getCmd() { return cmd; }

  public String toString()
  {
    return "SyncDataTransf: cmd: " + cmd + "; object: " + object + "; chID: " + channelId;
  }
}
