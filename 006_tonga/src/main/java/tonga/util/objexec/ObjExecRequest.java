package tonga.util.objexec;

import java.io.IOException;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class ObjExecRequest implements Serializable, ChannelDepended {

  protected long componentId = 0;
  protected long channelId = 0;
  protected int objExecCmd = 1;
  protected Object obj = null;

  public ObjExecRequest() {
  }

  public ObjExecRequest(Object tobj, int cmdFlag, long rID, long cId) {
    obj = tobj;
    componentId = rID;
    objExecCmd = cmdFlag;
    channelId = cId;
  }

  public void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObjLong(channelId);
    out.writeObjLong(componentId);
    out.writeObjInt(objExecCmd);
    out.getObjectTransferControl().writeObject(obj);
  }

  public void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    channelId = in.readObjLong();
    componentId = in.readObjLong();
    objExecCmd = in.readObjInt();
    obj = in.getObjectTransferControl().readObject();
  }

  public Object getObject() {
    return obj;
  }

  public long getChannelId() {
    return channelId;
  }

  public void setChannelId(long id) {
    channelId = id;
  }

  public long getComponentId() {
    return componentId;
  }

  public int getCommand() {
    return objExecCmd;
  }

  public String toString() {
    return "ObjExecRequest: cmpID: " + componentId + "; chID: " + channelId +
        "; cmd : " + objExecCmd + "; object : " + obj;
  }
}
