/*
 * Reads the tagged binary format written by tonga.net.io.os.ObjectOutputStream, where every value
 * is preceded by an int type tag and a mismatching tag closes the stream and throws IOException.
 * readObject expects IS_OBJECT and a null status. For a non-null object it then reads the class
 * name as a byte array, loads and instantiates the class, and lets the new object read its own
 * fields from this stream. It finishes by requiring the EO_OBJECT trailer. The typed readObj
 * methods must be called in exactly the order the writer used, since nothing but the tags marks
 * field boundaries.
 */
package tonga.net.io.os;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OptionalDataException;

import tonga.net.io.interfaces.ObjectTransferControl;
import tonga.net.io.interfaces.Serializable;
import tonga.util.logger.Logger;

/**
 * This class is the intelligent interface for reading objects from streams
 * 
 *
 */
public class ObjectInputStream extends DataInputStream {
    
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
     */
    private static boolean debugFlag = Boolean.getBoolean("debug.ObjectInputStream");
    
    private InputStream stream;
    
    /**
     * Returned to objects during their readObject, so that nested values can be read through the
     * DataTransfer that owns this stream, as NetCtlTransferObj does for its attached object.
     */
    private ObjectTransferControl  tnfCtl = null;
    
    /**
     * Creates an ObjectInputStream that's connected to <code>_ipStream</code><p>
     * @param _ipStream
     * @param _ctl must not be null and must manage this ObjectInputStream(for example NetIOControl)
     */
    public ObjectInputStream(InputStream _ipStream, ObjectTransferControl _ctl) {
        super(_ipStream);
        tnfCtl = _ctl;
    }
    
    
    public ObjectTransferControl getObjectTransferControl(){
        return tnfCtl;
    }
    
    public Object readObject() throws IOException, ClassNotFoundException, OptionalDataException {
        String className = null;
        Class objClass = null;
        Object obj = null;
        if (debugFlag)
            Logger.debugMessage("Start reading object!!! "+Thread.currentThread()+" : "+System.currentTimeMillis());
        
        // Anything other than IS_OBJECT (10) falls through to the final close-and-throw.
        int rd = readInt();
        
        if (rd == ObjectOutputStream.IS_OBJECT) {
            
            // OBJ_IS_NULL means no class name or body follows, so the next int must be the
            // trailer; the sequence 10, 1, 11 returns null.
            int objStatus = readInt();
            if (objStatus != ObjectOutputStream.OBJ_IS_NULL) {
                // The name is decoded with the platform default charset, matching String.getBytes
                // on the writing side.
                className = new String(readObjBytes());
                if (className == null) {
                    close();
                    throw new ClassNotFoundException("Can not find the class: null");
                }
                // An unknown class name throws ClassNotFoundException here without closing the
                // stream.
                objClass = Class.forName(className);
                // The interface check comes before instantiation, so only tonga.net.io
                // Serializable classes are ever constructed.
                if(!isSerializable(objClass)) {
                    close();
                    throw new IOException("object is not Serializable: " + objClass.toString());
                }
                try {
                    // Requires an accessible no-argument constructor; the object is then filled
                    // only by its own readObject.
                    obj = objClass.newInstance();
                } catch (InstantiationException ie) {
                    Logger.reportException(ie);
                    close();
                    throw new IOException("Can not instantiate object: " + objClass.toString());
                } catch (IllegalAccessException iae) {
                    Logger.reportException(iae);
                    close();
                    throw new IOException("Can not access constructor of object: " + objClass.toString());
                }
                ((Serializable) obj).readObject(this);
            } // else {obj is null}
            
            // The object must have consumed exactly its own fields, otherwise this int is not
            // EO_OBJECT (11).
            if (readInt() == ObjectOutputStream.EO_OBJECT) {
                // end of object
                if (debugFlag)
                    Logger.debugMessage("End reading object!!! Object: "+obj+" : "+Thread.currentThread()+" : "+System.currentTimeMillis());
                return obj;
            } else {
                close();
                throw new IOException("End Of Object is not reached: " + objClass.toString());
            }
        }
        
        close();
        throw new IOException("Recieved data is not Object as supposed to be: " + rd);
    }
    
    /**
     * Expects tag IS_SARRAY (6), then a length and that many UTF string records; a length of -1
     * yields null.
     */
    public String[] readObjStringArray() throws IOException {
        int objectID = readInt();
        
        if (objectID != ObjectOutputStream.IS_SARRAY) {
            close();
            throw new IOException("Recieved data is not String aray as supposed to be: " + objectID);
        }
        
        return _readObjStringArray();
    }
    
    private String[] _readObjStringArray() throws IOException {
        int arrLength = -1;
        String[] arr = null;
        arrLength = readInt();
        // A length of 0 gives an empty array, which is what the writer sends for an empty input
        // array, since it then writes no elements.
        if (arrLength == -1) {
            return null;
        }
        arr = new String[arrLength];
        for (int i = 0; i < arrLength; i++) {
            arr[i] = _privateReadObjStringUTF();
        }
        return arr;
    }
    
    public String readObjString() throws IOException {
        int objectID = readInt();
        if (debugFlag)
            Logger.debugMessage("Getting data type1: " + objectID);
        
        if (objectID != ObjectOutputStream.IS_STRING) {
            close();
            throw new IOException("Recieved data is not a String as supposed to be: " + objectID);
        }
        
        return _readObjString();
    }
    
    private String _readObjString() throws IOException {
        return _privateReadObjStringUTF();
    }
    
    /**
     * Two ints are read: the IS_INT tag (2) and then the value.
     */
    public int readObjInt() throws IOException {
        int objectID = readInt();
        
        if (objectID != ObjectOutputStream.IS_INT) {
            close();
            throw new IOException("Recieved data is not int as supposed to be: " + objectID);
        }
        return readInt();
    }
    
    /**
     * The value follows the tag as a single byte, nonzero meaning true.
     */
    public boolean readObjBoolean() throws IOException {
        int objectID = readInt();
        
        if (objectID != ObjectOutputStream.IS_BOOLEAN) {
            close();
            throw new IOException("Recieved data is not boolean as supposed to be: " + objectID);
        }
        return readBoolean();
    }
    
    public long readObjLong() throws IOException {
        int objectID = readInt();
        
        if (objectID != ObjectOutputStream.IS_LONG) {
            close();
            throw new IOException("Recieved data is not long as supposed to be: " + objectID);
        }
        long ld = readLong();
        if (debugFlag)
            Logger.debugMessage("data long "+ld);
        return ld;
    }
    /**
     * No outer tag is read here; the nested byte-array record carries its own IS_BARRAY tag.
     */
    public byte[] readObjBytes() throws IOException {
        return _privateReadObjBytes();
    }
    
    public byte readObjByte() throws IOException {
        int objectID = readInt();
        
        if (objectID != ObjectOutputStream.IS_BYTE) {
            close();
            throw new IOException("Recieved data is not byte as supposed to be: " + objectID);
        }
        return readByte();
    }
    
    /**
     * As with bytes, only the nested IS_CARRAY record's tag is checked.
     */
    public char[] readObjChars() throws IOException {
        return _privateReadObjChars();
    }
    
    public void close() throws IOException {
        super.close();
    }
    
    private byte[] _privateReadObjBytes() throws IOException {
        int readSum = 0;
        int length = -1;
        
        int objectID = readInt();
        if (objectID != ObjectOutputStream.IS_BARRAY) {
            close();
            throw new IOException("Recieved data is not byte array as supposed to be: " + objectID);
        }
        
        if ((length = readInt()) == -1) {
            return null;
        }
        byte[] byteArr = new byte[length];
        if (debugFlag)
            Logger.debugMessage("Getting data type Bytes with length: " + length);
        
        // A single read may return fewer bytes than asked, so it is repeated until the full length
        // arrives; for a length of 10, reads of 4 and 6 bytes end the loop.
        while (readSum < length) {
            int n = read(byteArr, readSum, length - readSum);
            // A negative count means the stream ended early; this throws without closing the
            // stream, unlike the tag checks.
            if (n < 0) {
                throw new EOFException("Stream ended after " + readSum + " of " + length + " bytes");
            }
            readSum += n;
        }
        if (debugFlag)
            Logger.debugMessage("Got data: " + new String(byteArr) + "; Read bytes: " + readSum);
        return byteArr;
    }
    
    private char[] _privateReadObjChars() throws IOException {
        int readSum = 0;
        int length = -1;
        
        int objectID = readInt();
        if (objectID != ObjectOutputStream.IS_CARRAY) {
            close();
            throw new IOException("Recieved data is not char array as supposed to be: " +objectID);
        }
        
        // Only -1 is acted on; otherwise the length is just logged, and the content's size comes
        // from readUTF's own two-byte prefix.
        if ((length = readInt()) == -1) {
            return null;
        }
        
        if (debugFlag)
            Logger.debugMessage("Getting data type Bytes with length: " + length);
        
        String str = readUTF();
        return str.toCharArray();
    }
    
    private String _privateReadObjStringUTF() throws IOException {
        int readSum = 0;
        int length = -1;
        
        int objectID = readInt();
        if (objectID != ObjectOutputStream.IS_UTF_STRING) {
            close();
            throw new IOException("Recieved data is not UTF String as supposed to be: "
            + objectID);
        }
        
        // The char count sent here is only compared with -1 for null; readUTF reads its own
        // encoded length.
        if ((length = readInt()) == -1) {
            return null;
        }
        
        if (debugFlag)
            Logger.debugMessage("Getting data type Bytes with length: " + length);
        return readUTF();
    }
    
    /**
     * Checks the tonga.net.io interface, not java.io.Serializable.
     */
    private static boolean isSerializable(Class _cl) {
        return Serializable.class.isAssignableFrom(_cl);
    }
    
}
