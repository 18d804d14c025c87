/*
 * Carries one control message for a channel: an int operation code, a long channel id and an
 * optional payload. The message is written and read through the tonga object streams. The payload
 * goes through the stream's ObjectTransferControl, so it may be any object that control accepts,
 * including a value that is only java.io.Serializable.
 */
package tonga.net.io;

import java.io.IOException;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class NetCtlTransferObj implements Serializable {

    public int operationCode = 0;
    public long channelId = 0;
    public Object obj = null;
    
    public NetCtlTransferObj() {
    }

    public NetCtlTransferObj(long chId,int code) {
        this.operationCode = code;
        this.channelId = chId;
    }

    public NetCtlTransferObj(long chId,int code,Object obj) {
        this.operationCode = code;
        this.channelId = chId;
        this.obj = obj;
    }

    /**
     * The field order here must match readObject: the code, then the channel id, then the payload.
     */
    public void writeObject(ObjectOutputStream oos) throws IOException {
         oos.writeInt(operationCode);
         oos.writeLong(channelId);
         oos.getObjectTransferControl().writeObject(obj);
    }

    public void readObject(ObjectInputStream ois) throws IOException,ClassNotFoundException {
        operationCode = ois.readInt();
        channelId = ois.readLong();
        obj = ois.getObjectTransferControl().readObject();
    }
}
