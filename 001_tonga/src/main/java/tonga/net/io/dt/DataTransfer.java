package tonga.net.io.dt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tonga.net.io.interfaces.ObjectTransferControl;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/**
 * Mediator between the TongaOS's serialization system and the Java one.
 * The Java systems is called only in the case of java.io.Serializable object.
 */
public class DataTransfer implements ObjectTransferControl{
    /**
     * Boolean constant.
     */
    public static final boolean IS_TONGA_OBJECT_STREAM = true;
    /**
     * Boolean constant.
     */
    public static final boolean IS_JAVA_OBJECT_STREAM = false;
    private final Boolean syncWritingObj = true;
    private InputStream inStream = null;
    private OutputStream outStream = null;
    private ObjectInputStream tInStream = null;
    private ObjectOutputStream tOutStream = null;
    private java.io.ObjectInputStream jInStream = null;
    private java.io.ObjectOutputStream jOutStream = null;
    /**
     * Value of the type of stream: Java or TongaOS
     */
    private boolean mainStreamIN = IS_TONGA_OBJECT_STREAM;
    /**
     * Value of the type of stream: Java or TongaOS
     */
    private boolean mainStreamOUT = IS_TONGA_OBJECT_STREAM;
   /**
    * Constructor.
    */
    public DataTransfer(InputStream inStm, OutputStream outStm){
        inStream = inStm;
        outStream = outStm;
        tInStream = new ObjectInputStream(inStream, this);
        tOutStream = new ObjectOutputStream(outStream, this);
    }
    /**
     * Read either TongaOS's object or Java's object in the case, it is java.io.Serializable
     * object.
     */
    public synchronized Object readObject()throws ClassNotFoundException, IOException{
        if (mainStreamIN == IS_JAVA_OBJECT_STREAM){
            Object obj = jInStream.readObject();
            if (OTControl.class.isInstance(obj)){
                 // 2: switch back to the TongaOS stream
                 if (((OTControl) obj).controlField == 2){
                    mainStreamIN = IS_TONGA_OBJECT_STREAM;
                    jInStream = null;
                    obj = tInStream.readObject();
                 }
            }
            return obj;
        }
        if (mainStreamIN == IS_TONGA_OBJECT_STREAM){
            Object obj = tInStream.readObject();
            if (OTControl.class.isInstance(obj)){
                 // 1: switch to the Java stream
                 if (((OTControl) obj).controlField == 1){
                    mainStreamIN = IS_JAVA_OBJECT_STREAM;
                    jInStream = new java.io.ObjectInputStream(inStream);
                    obj = jInStream.readObject();
                 }
            }
            return obj;
        }
        return null;
    }
    /**
     * Write TongaOS's object over existing connection or Java's object in the case of java.io.Serializable
     * object. The method is synchronized with itself.
     */
    public void writeObject(Object obj) throws IOException{
		synchronized(syncWritingObj){
				if ((obj == null) || Serializable.class.isInstance(obj)){
					if (mainStreamOUT == IS_JAVA_OBJECT_STREAM){
						jOutStream.writeObject((Object) new OTControl(2));
						jOutStream.flush();
						jOutStream = null;
						mainStreamOUT = IS_TONGA_OBJECT_STREAM;
					}
					tOutStream.writeObject(obj);
					return;
				}
				if (java.io.Serializable.class.isInstance(obj)){
					if (mainStreamOUT == IS_TONGA_OBJECT_STREAM){
						tOutStream.writeObject((Object) new OTControl(1));
						jOutStream = new java.io.ObjectOutputStream(outStream);
						mainStreamOUT = IS_JAVA_OBJECT_STREAM;
					}
					jOutStream.writeObject(obj);
					return;
				}
			}
			throw new IOException("Object is not serializable.");
    }
    /***
     * Close in/out streams.
     */
    public void close(){
        try{
            if (inStream != null)
                inStream.close();
            if (outStream != null)
                outStream.close();
        } catch(IOException e){}
    }
}
