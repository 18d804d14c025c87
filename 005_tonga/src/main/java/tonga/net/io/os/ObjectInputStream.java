/*
 * Reads tonga-format objects and typed values, where each value is preceded by an int type id that
 * is checked before its content. readObject frames an object with start and end markers and loads
 * the named class. It creates the object with its no-arg constructor and lets it read its own
 * fields back through the typed readObj methods. Any id mismatch closes the stream and throws
 * IOException, so one out-of-step read ends the connection. The ObjectTransferControl given at
 * construction is handed to objects that nest payloads of another stream type.
 */
package tonga.net.io.os;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OptionalDataException;

import tonga.net.io.interfaces.ObjectTransferControl;
import tonga.net.io.interfaces.Serializable;
import tonga.util.logger.Logger;

public class ObjectInputStream extends DataInputStream {

    /**
     * True only when the JVM runs with -Ddebug.ObjectInputStream=true; it turns on trace logging
     * of reads.
     */
    private static boolean debugFlag = java.lang.Boolean.getBoolean("debug.ObjectInputStream");

    private ObjectTransferControl tnfCtl = null;

    public ObjectInputStream(InputStream _ipStream, ObjectTransferControl _ctl) {
        super(_ipStream);
        this.tnfCtl = _ctl;
    }

    public ObjectTransferControl getObjectTransferControl() {
        return this.tnfCtl;
    }

    /**
     * Expected layout is int 10, then an int that is 1 for null or any other value followed by the
     * class name as a byte array (id 7, length, bytes), then the object's own fields, then int 11.
     * A null object is therefore just 10, 1, 11 and returns null.
     */
    public Object readObject() throws IOException, ClassNotFoundException, OptionalDataException {
        String className = null;
        Class objClass = null;
        Object obj = null;
        int rd = -1;

        if (debugFlag) {
            Logger.debugMessage("Start reading object!!! " + Thread.currentThread() + " : " + System.currentTimeMillis());
        }

        rd = readInt();
        if (rd != 10) { //start of object
            close();
            throw new IOException("Recieved data is not Object as supposed to be: " + rd);
        }
        if (readInt() != 1) { //1 marks a null object
            // The name bytes are decoded with the platform default charset.
            className = new String(readObjBytes());
            if (className == null) {
                close();
                throw new ClassNotFoundException("Can not find the class: " + className);
            }
            objClass = Class.forName(className);
            // Only classes implementing tonga Serializable pass, and others close the stream
            // before any instance is created.
            if (!isSerializable(objClass)) {
                close();
                throw new IOException("object is not Serializable: " + objClass.toString());
            }

            try {
                // The class needs an accessible no-arg constructor; if it lacks one, the failure
                // is logged and surfaces as IOException.
                obj = objClass.newInstance();
            } catch (java.lang.InstantiationException ie) {
                tonga.util.logger.Logger.reportException(ie);
                close();
                throw new IOException("Can not instantiate object: " + objClass.toString());
            } catch (IllegalAccessException iae) {
                tonga.util.logger.Logger.reportException(iae);
                close();
                throw new IOException("Can not instantiate object: " + objClass.toString());
            }

            ((Serializable) obj).readObject(this);
        }
        if (readInt() != 11) { //end of object
            close();
            throw new IOException("End Of Object is not reached: " + objClass.toString());
        }
        if (debugFlag) {
            Logger.debugMessage("End reading object!!! Object: " + obj + " : " + Thread.currentThread() + " : " + System.currentTimeMillis());
        }
        return obj;
    }

    public String[] readObjStringArray() throws IOException {
        int objectID = readInt();
        if (objectID != 6) {
            close();
            throw new IOException("Recieved data is not String aray as supposed to be: " + objectID);
        } else {
            return _readObjStringArray();
        }
    }

    /**
     * A length of -1 stands for a null array. Each element carries its own id 9 and length header,
     * so elements may themselves be null.
     */
    private String[] _readObjStringArray() throws IOException {
        int arrLength = -1;
        String[] arr = null;

        arrLength = readInt();
        //check whether the array is null
        if (arrLength == -1) { //array is null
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
        if (debugFlag) {
            Logger.debugMessage("Getting data type1: " + objectID);
        }
        // Id 1 means a String here, while readObject uses 1 as its null marker, so the meaning of
        // an id depends only on which read method is called.
        if (objectID != 1) {
            close();
            throw new IOException("Recieved data is not a String as supposed to be: " + objectID);
        }
        return _readObjString();
    }

    private String _readObjString() throws IOException {
        return _privateReadObjStringUTF();
    }

    public int readObjInt() throws IOException {
        int objectID = readInt();
        if (objectID != 2) {
            close();
            throw new IOException("Recieved data is not int as supposed to be: " + objectID);
        }
        return readInt();
    }

    public boolean readObjBoolean() throws IOException {
        int objectID = readInt();
        if (objectID != 5) {
            close();
            throw new IOException("Recieved data is not boolean as supposed to be: " + objectID);
        }
        return this.readBoolean();
    }

    public long readObjLong() throws IOException {
        int objectID = readInt();
        if (objectID != 4) {
            close();
            throw new IOException("Recieved data is not long as supposed to be: " + objectID);
        }
        long ld = readLong();
        if (debugFlag) {
            Logger.debugMessage("data long " + ld);
        }
        return ld;
    }

    public byte[] readObjBytes() throws IOException {
        return _privateReadObjBytes();
    }

    public byte readObjByte() throws IOException {
        int objectID = readInt();
        if (objectID != 3) {
            close();
            throw new IOException("Recieved data is not byte as supposed to be: " + objectID);
        }
        return this.readByte();
    }

    public char[] readObjChars() throws IOException {
        return _privateReadObjChars();
    }

    public void close() throws IOException {
        super.close();
    }

    /**
     * Layout is id 7, an int length (-1 for null), then exactly that many raw bytes. read may
     * return fewer bytes than asked, so the loop repeats; for example, length 10 read as 6 and
     * then 4 ends with readSum 10. If the stream ends first, an EOFException is thrown.
     */
    private byte[] _privateReadObjBytes() throws IOException {
        int readSum = 0;
        int length = -1;
        int objectID = readInt();
        if (objectID != 7) {
            close();
            throw new IOException("Recieved data is not byte array as supposed to be: " + objectID);
        }
        if ((length = readInt()) == -1) { //comming byte array is null
            return null;
        }
        byte[] byteArr = new byte[length];

        if (debugFlag) {
            Logger.debugMessage("Getting data type Bytes with length: " + length);
        }

        while (readSum < length) {
            int rd = super.read(byteArr, readSum, length - readSum);
            if (rd < 0) {
                throw new java.io.EOFException("Stream ended after " + readSum + " of " + length + " bytes");
            }
            readSum += rd;
        }

        if (debugFlag) {
            Logger.debugMessage("Got data: " + new String(byteArr) + "; Read bytes: " + readSum);
        }
        return byteArr;
    }

    /**
     * Layout is id 8, an int length, then the characters as one UTF string. The length only
     * signals null (-1) and feeds the debug log, while readUTF's own header decides how much is
     * read.
     */
    private char[] _privateReadObjChars() throws IOException {
        int readSum = 0;
        int length = -1;
        int objectID = readInt();
        if (objectID != 8) {
            close();
            throw new IOException("Recieved data is not char array as supposed to be: " + objectID);
        }
        if ((length = readInt()) == -1) { //comming char array is null
            return null;
        }

        if (debugFlag) {
            Logger.debugMessage("Getting data type Bytes with length: " + length);
        }

        String str = readUTF();

        return str.toCharArray();
    }

    /**
     * reads a UTF string preceded by its type id and length;
     * returns <code>null</code> for a null string
     */
    private String _privateReadObjStringUTF() throws IOException {
        int readSum = 0;
        int length = -1;
        int objectID = readInt();
        if (objectID != 9) {
            close();
            throw new IOException("Recieved data is not UTF String as supposed to be: " + objectID);
        }
        if ((length = readInt()) == -1) { //comming string is null
            return null;
        }

        if (debugFlag) {
            Logger.debugMessage("Getting data type Bytes with length: " + length);
        }

        String str = readUTF();
        return str;
    }

    /**
     * check if a class implements Serializable
     * @param _cl Class to be checked
     * @return <code>true</code> if the class implements Serializable; <code>false</code> else
     */
    private static boolean isSerializable(Class _cl) {
        return (Serializable.class.isAssignableFrom(_cl));
    }
}
