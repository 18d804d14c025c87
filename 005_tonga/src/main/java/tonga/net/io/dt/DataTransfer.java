/*
 * Sends and receives objects over one raw stream pair. It uses the tonga object streams by default
 * and switches to java.io serialization for objects that are only java.io.Serializable. Each
 * switch is marked in-band by an OTControl written on the stream in use, and the reader follows
 * the writer's state by consuming those markers. Reads lock this instance and writes lock
 * syncWritingObj, so a reader thread and writer threads do not block each other.
 */
package tonga.net.io.dt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tonga.net.io.interfaces.ObjectTransferControl;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class DataTransfer implements ObjectTransferControl {

    public static final boolean IS_TONGA_OBJECT_STREAM = true;
    public static final boolean IS_JAVA_OBJECT_STREAM = false;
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

    private boolean mainStreamIN = true;
    private boolean mainStreamOUT = true;

    public DataTransfer(InputStream inStm,OutputStream outStm) {
        this.inStream = inStm;
        this.outStream = outStm;
        this.tInStream = new ObjectInputStream(inStream,this);
        this.tOutStream = new ObjectOutputStream(outStream,this);
    }

    /**
     * A switch marker is consumed here, and the next object on the new stream is returned in its
     * place. For example, the sequence tonga OTControl(1), java header, java object yields just
     * the java object and leaves mainStreamIN false.
     */
    public synchronized Object readObject() throws ClassNotFoundException,IOException {
        if(!mainStreamIN) {
            Object obj = jInStream.readObject();
            if(OTControl.class.isInstance(obj)) {
                if(((OTControl)obj).controlField == OTControl.SWITCH_TO_TONGA_OBJECT_IO) {
                    this.mainStreamIN = true;
                    this.jInStream = null;
                    obj = tInStream.readObject();
                }
            }
            return obj;
        }
        if(mainStreamIN) {
            Object obj = tInStream.readObject();
            if(OTControl.class.isInstance(obj)) {
                if(((OTControl)obj).controlField == OTControl.SWITCH_TO_JAVA_OBJECT_IO) {
                    this.mainStreamIN = false;
                    // This stream must be created at this point, because it reads the header the
                    // writer emitted when it opened its java.io.ObjectOutputStream.
                    this.jInStream = new java.io.ObjectInputStream(inStream);
                    // Only classes under tonga, java and javax pass the filter, and OTControl
                    // qualifies as a tonga class.
                    jInStream.setObjectInputFilter(JAVA_IO_CLASSES);
                    obj = jInStream.readObject();
                }
            }
            return obj;
        }
        return null;
    }

    public void writeObject(Object obj) throws IOException {
        synchronized(syncWritingObj) {
            // Tonga Serializable and null are tested first, so an object that implements both
            // interfaces goes over the tonga stream.
            if(obj == null || Serializable.class.isInstance(obj)) {
                if(!mainStreamOUT) {
                    jOutStream.writeObject(new OTControl(OTControl.SWITCH_TO_TONGA_OBJECT_IO));
                    jOutStream = null;
                    this.mainStreamOUT = true;
                }
                tOutStream.writeObject(obj);
                return;
            }
            if(java.io.Serializable.class.isInstance(obj)) {
                if(mainStreamOUT) {
                    tOutStream.writeObject(new OTControl(OTControl.SWITCH_TO_JAVA_OBJECT_IO));
                    // Creating the stream writes the java.io header right after the switch marker,
                    // which is the order readObject expects.
                    this.jOutStream = new java.io.ObjectOutputStream(outStream);
                    this.mainStreamOUT = false;
                }
                jOutStream.writeObject(obj);
                return;
            }
        }
        // Reached for any non-null object that implements neither interface.
        throw new IOException("Object is not serializable.");
    }

    public void close() {
        try {
            if(inStream != null)
                inStream.close();
            if(outStream != null)
                outStream.close();
        } catch (IOException ioe) {}
    }
}
