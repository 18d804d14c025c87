package tonga.net.io.dt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;

import tonga.net.io.interfaces.ObjectTransferControl;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/*
 * interface that hides operation select
 * for OutputStream and java io OutputStream
 */
/**
 * This class provides ObjectTransferControl to 
 * decide using tonga.net.io controlling method or 
 * java io control method for object transfer
 * 
 *
 */
public class DataTransfer implements ObjectTransferControl {

    public static final boolean IS_TONGA_OBJECT_STREAM = true;
    public static final boolean IS_JAVA_OBJECT_STREAM = !IS_TONGA_OBJECT_STREAM;    
    // The java.io stream takes the harness's own classes and the java.* and javax.* classes (values,
    // collections, and the exceptions a same-VM call returns).
    private static final java.io.ObjectInputFilter JAVA_IO_CLASSES =
            java.io.ObjectInputFilter.Config.createFilter("tonga.**;java.**;javax.**;!*");
    
    private Boolean syncWritingObj = new Boolean(true);
    private InputStream inStream = null;
	private OutputStream outStream = null;
	private ObjectInputStream tInStream = null;
	private ObjectOutputStream tOutStream = null;
	private java.io.ObjectInputStream jInStream = null;
	private java.io.ObjectOutputStream jOutStream = null;
	
	// true: high stream is active to read
	// false: low stream is active to read
	private boolean mainStreamIN = IS_TONGA_OBJECT_STREAM;
	private boolean mainStreamOUT = IS_TONGA_OBJECT_STREAM;
	

    
    public DataTransfer(InputStream inStm, OutputStream outStm){
        inStream = inStm;
        outStream = outStm;
        tInStream = new ObjectInputStream(inStream, this);
        tOutStream = new ObjectOutputStream(outStream, this);
    }
    
    
    public synchronized Object readObject() throws OptionalDataException, ClassNotFoundException, IOException{
		// read object by the current selected stream
    	Object obj = null;
		if(mainStreamIN == IS_JAVA_OBJECT_STREAM){
			obj = jInStream.readObject();
			// it is another has changed the stream to IS_TONGA_OBJECT_STREAM
			if(OTControl.class.isInstance(obj) && ((OTControl)obj).controlField == OTControl.SWITCH_TO_TONGA_OBJECT_IO){
				mainStreamIN = IS_TONGA_OBJECT_STREAM;
				jInStream = null;
				// Checks next object
				obj = tInStream.readObject();
			}
			return obj;
		}
		
		if(mainStreamIN == IS_TONGA_OBJECT_STREAM){
			obj = tInStream.readObject();
			// it is another has changed the stream to IS_JAVA_OBJECT_STREAM
			if(OTControl.class.isInstance(obj) && ((OTControl)obj).controlField == OTControl.SWITCH_TO_JAVA_OBJECT_IO){
				mainStreamIN = IS_JAVA_OBJECT_STREAM;
				jInStream = new java.io.ObjectInputStream(inStream);
				jInStream.setObjectInputFilter(JAVA_IO_CLASSES);
				// Checks next object
				obj = jInStream.readObject();
			}
			return obj;
		}
		
		return null;
	}
	
	public void writeObject(Object obj) throws IOException{
		synchronized(syncWritingObj){
			if(obj == null || Serializable.class.isInstance(obj)){
				if(!mainStreamOUT){
					// have to set stream from java.io stream to tonga.net.io stream
					// tell the other side about the switch
					jOutStream.writeObject(new OTControl(OTControl.SWITCH_TO_TONGA_OBJECT_IO));
					jOutStream.flush();
					jOutStream = null;
					mainStreamOUT = IS_TONGA_OBJECT_STREAM;
				}
				
				tOutStream.writeObject(obj);
				return;
			}
			
			if(java.io.Serializable.class.isInstance(obj)){
				if(mainStreamOUT == true){
					// have to set stream from tonga.net.io stream to java.io stream
					// tell the other side about the switch
					tOutStream.writeObject(new OTControl(OTControl.SWITCH_TO_JAVA_OBJECT_IO));
					jOutStream = new java.io.ObjectOutputStream(outStream);
					mainStreamOUT = IS_JAVA_OBJECT_STREAM;
				}
				
				jOutStream.writeObject(obj);
				return;
			}
		}
		throw new IOException("Object is not serializable.");
	}
	
	public void close(){
		try{
			if(inStream != null)
				inStream.close();
			if(outStream != null)
				outStream.close();
		}
		catch(IOException ioe){
			// NOP
		}
	}
}
