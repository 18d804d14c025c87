package tonga.net.io;

import java.io.IOException;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/**
 * this object will be sent and be received 
 * for B-kernel handling to make a connection close for an ITP
 */
public class NetCtlTransferObj implements Serializable {
	
	public int operationCode = 0;
	public long channelId = 0;
	public Object obj = null;
	
	/**
	 * Start to fill the content from either writeObject(ObjectOutputStream oos) or readObject(ObjectInputStream ois)
	 */
	public NetCtlTransferObj(){}
	
	/**
	 * 
	 * @param chId
	 * @param code
	 */
	public NetCtlTransferObj(long chId, int code){
		this(chId, code, null);
	}
	
	/**
	 * 
	 * @param chId
	 * @param code
	 * @param obj
	 */
	public NetCtlTransferObj(long chId, int code, Object obj){
		operationCode = code;
		channelId = chId;
		this.obj = obj;
	}
	
	public void writeObject(ObjectOutputStream oos) throws IOException{
		oos.writeInt(operationCode);
		oos.writeLong(channelId);
		// the attached object goes through the transfer control, which picks the stream type
		oos.getObjectTransferControl().writeObject(obj);
	}
	
	public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		operationCode = ois.readInt();
		channelId = ois.readLong();
		obj = ois.getObjectTransferControl().readObject();
	}
}
