package tonga.net.io.dt;

import java.io.IOException;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/**
 * This class is the instance that provides 
 * dynamically convert ability from tonga.net.io object
 * I/O method to java io object I/O method or back
 */
public class OTControl implements Serializable, java.io.Serializable {
	
	static final int SWITCH_TO_JAVA_OBJECT_IO = 1;
	static final int SWITCH_TO_TONGA_OBJECT_IO = 2;
	
	int controlField = SWITCH_TO_TONGA_OBJECT_IO;
	
	/**
	 * set to default field: SWITCH_TO_TONGA_OBJECT_IO
	 * 
	 */
	public OTControl(){
		controlField = SWITCH_TO_TONGA_OBJECT_IO;
	}
	
	/**
	 * @param value 
	 */
	public OTControl(int value){
		controlField = value;
	}

	// tonga.net.io IO method
	public void writeObject(ObjectOutputStream oos) throws IOException{
		oos.writeObjInt(controlField);
	}
	public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		controlField = ois.readObjInt();
	}
	
	// java io IO method
	public void writeObject(java.io.ObjectOutputStream oos) throws IOException{
		oos.writeInt(controlField);
	}
	public void readObject(java.io.ObjectInputStream ois) throws IOException{
		controlField = ois.readInt();
	}
}
