/*
 * Writes values in a tagged binary format, with every value preceded by an int type tag that
 * ObjectInputStream checks on reading. writeObject frames an object as IS_OBJECT, a null status,
 * the class name as a byte array, whatever the object's own writeObject writes, and EO_OBJECT.
 * Strings are sent as IS_UTF_STRING records with a char count, or -1 for null, followed by
 * writeUTF. Arrays use the same -1 convention for null. The reader must call the matching readObj
 * methods in the same order.
 */
package tonga.net.io.os;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import tonga.net.io.interfaces.ObjectTransferControl;
import tonga.net.io.interfaces.Serializable;
import tonga.util.logger.Logger;

/*
 * At the moment only data throgh 
 * streams are supportet
 */
public class ObjectOutputStream extends DataOutputStream {
    
    // field id or data type
    public final static int IS_STRING = 1;
    /**
     * Each scalar tag is followed directly by its raw DataOutputStream encoding.
     */
    public final static int IS_INT = 2;
    public final static int IS_BYTE = 3;
    public final static int IS_LONG = 4;
    public final static int IS_BOOLEAN = 5;
    
    /**
     * These tags head composite records, which often sit nested inside an outer record; a String
     * goes as IS_STRING followed by an IS_UTF_STRING record.
     */
    public final static int IS_SARRAY = 6;
    public final static int IS_BARRAY = 7;
    public final static int IS_CARRAY = 8;
    public final static int IS_UTF_STRING = 9;
    
    /**
     * Objects are enclosed between these two markers so the reader can tell that an object's
     * fields ended where expected.
     */
    public final static int IS_OBJECT = 10;
    public final static int EO_OBJECT = 11;
    
    // field of status for objects
    public final static int OBJ_IS_NULL = 1;
    /**
     * Follows IS_OBJECT; with OBJ_IS_NULL no class name or body is written.
     */
    public final static int OBJ_IS_NOT_NULL = 2;
    
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
     */
    private static boolean debugFlag = Boolean.getBoolean("debug.ObjectOutputStream");
    
    /**
     * Handed to objects in their writeObject so that nested values can be sent through the owning
     * DataTransfer, which may choose java.io serialization for them.
     */
    private ObjectTransferControl tnfCtl = null;
    
    /**
     * Creates an ObjectOutputStream that's connected to <code>_opStream</code><p>
     * @param _opStream
     */
    public ObjectOutputStream(OutputStream _opStream, ObjectTransferControl _ctl) {
        super(_opStream);
        tnfCtl = _ctl;
    }
    
    public ObjectTransferControl getObjectTransferControl(){
        return tnfCtl;
    }
    
    /**
     * For a non-null object the output is 10, 2, then 7, the name length and the name bytes, then
     * the object's own fields, then 11.
     */
    public void writeObject(Object _obj) throws IOException {
        if (debugFlag)
            Logger.debugMessage("Writing object: "+_obj);
        writeInt(IS_OBJECT);
        writeInt(_obj == null ? OBJ_IS_NULL : OBJ_IS_NOT_NULL);
        if (_obj != null) {
            // The tag and status are already written when this check runs; a rejected object
            // closes the stream.
            if (!isSerializable(_obj)) {
                close();
                throw new IOException("object is not tonga.net.io.interfaces.Serializable: "
                + _obj.toString());
            }
            // The receiver loads the class by this name, so the same class must be available on
            // that side.
            writeObjBytes(_obj.getClass().getName());
            ((Serializable) _obj).writeObject(this);
        }
        writeInt(EO_OBJECT);
    }
    
    public void writeObjStringArray(String[] _arr) throws IOException {
        // A null array gives -1, and an empty array gives 0 with no elements; the reader turns
        // these into null and an empty array.
        int arrLength = _arr == null ? -1 : _arr.length;
        writeInt(IS_SARRAY);
        writeInt(arrLength);
        if (arrLength > 0) {
            // not null and not empty
            for (int i = 0; i < arrLength; i++)
                writeObjStringUTF(_arr[i]);
        }
    }
    
    public void writeObjString(String _str) throws IOException {
        if (debugFlag)
            Logger.debugMessage("Sending data type: "+IS_STRING+_str);
        // For "ab" the output is 1, then 9, 2, then writeUTF's two-byte length and the two bytes.
        writeInt(IS_STRING);
        writeObjStringUTF(_str);
    }
    
    public void writeObjByte(byte bt) throws IOException {
        writeInt(IS_BYTE);
        // write(int) sends only the low eight bits of the value.
        write(bt);
    }
    
    /**
     * No outer tag is added; the private writeBytes emits the IS_BARRAY header that readObjBytes
     * expects.
     */
    public void writeObjBytes(byte[] buff, int offset, int length) throws IOException {
        writeBytes(buff, offset, length);
    }
    
    public void writeObjChars(char[] buff, int offset, int length) throws IOException {
        writeChars(buff, offset, length);
    }
    
    public void writeObjInt(int _int) throws IOException {
        writeInt(IS_INT);
        writeInt(_int);
    }
    
    public void writeObjBoolean(boolean _bl) throws IOException {
        writeInt(IS_BOOLEAN);
        // writeBoolean sends a single byte, 1 for true and 0 for false.
        writeBoolean(_bl);
    }
    
    public void writeObjLong(long _long) throws IOException {
        writeInt(IS_LONG);
        if (debugFlag)
            Logger.debugMessage("Sending data long "+_long);
        writeLong(_long);
    }
    
    public void close() throws IOException {
        super.close();
    }
    
    /* private methods */
    
    private void writeObjBytes(String _str) throws IOException {
        // A null name goes out as a byte-array record of length -1.
        if (_str == null) {
            writeBytes(null, 0, 0);
        }
        else {
            byte[] bytes = _str.getBytes();
            writeBytes(bytes, 0, bytes.length);
        }
    }
    
    /**
     * For three bytes the output is 7, 3, then the three raw bytes; for a null buffer it is 7, -1
     * and nothing else.
     */
    private void writeBytes(byte[] buff, int offset, int bLen) throws IOException {
        
        // a null buffer is sent as length -1
        int length = buff == null ? -1 : bLen;
        if (debugFlag)
            Logger.debugMessage("Sending data String("+(buff == null ? null : new String(buff, offset, bLen))+") with length: " + length);
        
        writeInt(IS_BARRAY);
        writeInt(length);
        if (length == -1)
            return;
        write(buff, offset, bLen);
    }
    
    private void writeChars(char[] buff, int offset, int bLen) throws IOException {
        
        // a null buffer is sent as length -1
        int length = buff == null ? -1 : bLen;
        if (debugFlag)
            Logger.debugMessage("Sending data String("+new String(buff, offset, bLen)+") with length: " + length);
        
        writeInt(IS_CARRAY);
        writeInt(length);
        if (length == -1)
            return;
        if (debugFlag)
            Logger.debugMessage("Sending data: "+new String(buff,offset,bLen));
        // writeUTF adds its own two-byte length, which the reader uses, and throws
        // UTFDataFormatException when the encoded form exceeds 65535 bytes.
        writeUTF(new String(buff,offset,bLen));
    }
    
    private void writeObjStringUTF(String str) throws IOException {
        writeInt(IS_UTF_STRING);
        // str.length() counts chars; the reader checks this only for -1 and relies on writeUTF's
        // prefix for the content.
        int length = str == null ? -1 : str.length();
        writeInt(length);
        if (length == -1)
            return;
        writeUTF(str);
    }
    /**
     * Only the tonga.net.io interface counts; a java.io.Serializable-only object is rejected by
     * writeObject.
     */
    private static boolean isSerializable(Object _obj) {
        return Serializable.class.isAssignableFrom(_obj.getClass());
    }
}
