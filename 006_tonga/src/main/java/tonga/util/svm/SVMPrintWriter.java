package tonga.util.svm;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
 * Class SVMPrintWriter overrides java.io.PrintWriter
 * and extends data dumping features: introduces buffer
 * for string data. <br>
 * When the buffer is full or the writer is closed, the data
 * are passed to the OutputDataBufferDumper given to the constructor.
 * <p>
 * Implements following interfaces:
 * <ul>
 * <li><code>
 * tonga.net.io.interfaces.Serializable,
 * tonga.util.output.interfaces.DataArray,
 *  tonga.util.output.interfaces.OutputStreamDataSeparator,
 * tonga.net.io.interfaces.ChannelDepended</code>
 * </ul>
 */
public class SVMPrintWriter extends PrintWriter
implements Serializable, DataArray, OutputStreamDataSeparator,
	ChannelDepended {
		
	/** 
     * Flag to indicate if data should be dumped. 
     */
	private boolean shouldFlush = false;
	
	/**
	 * ID if the Request that has created this object
	 */
	private long outputId = 0;
	
	/**
	 * ID if the Worker that manages the request with 
	 * created this object
	 */
	private long ownerId = 0;	

	/**
	 * ID if the Channel where the object should be sent
	 */
	private long channalId = 0;	

	/**
	 * The data type to be transmitted using separator. 
	 */
	private int dataType = 1;
    
	/**
	 * Mover is used during the flushing to force dumping the data.
	 */
	private OutputDataBufferDumper mover = null;

	/**
	 * The data container. Depending on the dataType in this object may be byte[].
	 */
	private Object container = null;

	/**
	 * The number of items in the buffer. != all number of bytes!.
	 */
	private int itemsInBuffer = 0;
	
	/**
	 * Constructs the empty PrintWriter
	 */
	public SVMPrintWriter() {
		super(System.out);
	}
	
	/**
	 * SVMPrintWriter constructor takes 5 parameters:
	 * @param mvr Dumper of the data.
	 * @param _tid Id of the object.
	 * @param _wid Id of the object's owner.
	 * @param _cid Id of the channel to write to.
	 * @param dType The type of data. Is used to indicate to transmitting
	 * 		  side different data types.
	 */
	public SVMPrintWriter(OutputDataBufferDumper mvr, long _tid, 
	long _wid, long _cid, int dType) {
		this(mvr, _tid, _wid, _cid, dType, 1024);
	}
	
	/**
	 * SVMPrintWriter constructor takes 5 parameters:
	 * @param mvr Dumper of the data.
	 * @param _tid Id of the object.
	 * @param _cid Id of the channel to write to.
	 * @param dType The type of data. Is used to indicate to transmitting
	 * 		  side different data types.
	 * @param size The size of the buffer.
	 */
	public SVMPrintWriter(OutputDataBufferDumper mvr, long _tid, 
	long _cid, int dType, int size) {
		this(mvr, _tid, _tid, _cid, dType, size);
	}

	/* 
	 * SVMPrintWriter constructor takes 6 parameters:
	 * @param mvr Dumper of the data.
	 * @param _tid Id of the object.
	 * @param _wid Id of the object's owner.
	 * @param _cid Id of the channel to write to.
	 * @param dType The type of data. Is used to indicate to transmitting
	 * 		  side different data types.
	 * @param size The size of the buffer.
	 */
	public SVMPrintWriter(OutputDataBufferDumper mvr, long _tid, 
	long _wid, long _cid, int dType, int size) {
		this();
		mover = mvr;
		channalId = _cid;
		dataType = dType;
		outputId = _tid;
		ownerId = _wid;
		container = new char[size];

	}
	
	
	/**
	 * Writes the string to underlying output stream.
	 * @param text String to be written to stream.
	 * @exception IOException
	 */
	public void writeString(String text) throws IOException {
		char[] arr = new char[text.length()];
		text.getChars(0, text.length(), arr, 0);
		writeBytes(arr, 0, arr.length);
	}
	
	/**
	 * Writes characters from the array to the underlying buffer.
	 * @param obj The array with data.
	 * @param offset The first element of the array that should be 
	 * 		  transferred.
	 * @param length THe number of items to transfer.
	 */
	public void write(char[] obj, int offset, int length) {
		try {
			writeBytes((char[])obj, offset, length);
		} catch(IOException ioe) {
			Logger.reportException("Exception during byte writing", ioe);
		}
	}

	/**
	 * Copies characters into the buffer and hands the full buffer
	 * to the mover.
	 * @param inBuff The source characters.
	 * @param offset The first element of inBuff to copy.
	 * @param length The number of items to copy.
	 */
	// method supports generation of data arrays
	// while dumping output
	public void writeBytes(char[] inBuff, int offset, int length) throws IOException {
		if (((char[]) container) == null || 
		((char[]) container).length == 0) return;
		
		int itemsLeft = length, runner = 0;
		int end = offset + length;
		while (itemsLeft > 0) {
			for (runner = 0; 
			runner+itemsInBuffer < ((char[]) container).length &&
			 itemsLeft > 0 && offset+runner < end;
			 runner++, itemsLeft--)
				((char[]) container)[itemsInBuffer+runner] = inBuff[offset+runner];
		
			itemsInBuffer +=runner;			
		
			if (itemsInBuffer >= ((char[]) container).length) {
				mover.writeBytesFromBuffer(this);
				itemsInBuffer = 0;
				offset += runner;
			}		
		}
	}

	/**
	 * Dumps the data from underlying buffers using the mover object.
	 * @param mover Implementation of dumper.
	 * @return The value returned by the mover.
	 * @exception IOException
	 */
	public int dumpData(OutputDataBufferDumper mover) throws IOException {
		return mover.writeBytesFromBuffer(this);
	}
	
	/**
	 * 
	 * @return The type of data underlying this entity.
	 */
	public int getDataType() {
		return dataType;
	}
	
	/** 
	 * Getter for the underlying flush trigger.
	 *
	 * @return true if the output object should be sent over 
	 * 		the channel, false otherwise.
	 */
	public boolean flushOutput() {
		return shouldFlush;
	}
	
	/**
	 * 
	 * @return The underlying data buffer.
	 */
	public Object getDataArray() {
		return container;
	}
	
	/**
	 * 
	 * @return The number of items in the data buffer used. 
	 */
	public int getItemNumber() {
		return itemsInBuffer;
	}
	
	/**
	 * 
	 * @return The ID of the object.
	 */
	public long getObjectId() {
		return outputId;
	}
	
	
	/**
	 * 
	 * @return ID of the object's owner.
	 */
	public long getObjectOwnerId() {
		return ownerId;
	}
	
	/* (non-Javadoc)
	 * @see tonga.net.io.interfaces.Serializable#writeObject(tonga.net.io.os.ObjectOutputStream)
	 */
	public void writeObject(ObjectOutputStream oos) throws IOException {
	
		oos.writeObjLong(outputId);
		
		oos.writeObjLong(channalId);
		
		oos.writeObjLong(ownerId);

		oos.writeObjInt(itemsInBuffer);
		
		oos.writeObjInt(dataType);
		
		oos.writeObjBoolean(shouldFlush);
		
		oos.writeObjChars(((char[]) container), 0, itemsInBuffer);
	}

	/* (non-Javadoc)
	 * @see tonga.net.io.interfaces.Serializable#readObject(tonga.net.io.os.ObjectInputStream)
	 */
	public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	
		outputId = ois.readObjLong();
		
		channalId = ois.readObjLong();
		
		ownerId = ois.readObjLong();

		itemsInBuffer = ois.readObjInt();
		
		dataType = ois.readObjInt();
		
		shouldFlush = ois.readObjBoolean();

		container = ois.readObjChars();
	}

	
	/* (non-Javadoc)
	 * @see tonga.net.io.interfaces.ChannelDepended#getChannelId()
	 */
	public long getChannelId() {
		return channalId;
	}

	/* (non-Javadoc)
	 * @see tonga.net.io.interfaces.ChannelDepended#setChannelId(long)
	 */
	public void setChannelId(long id) {
		channalId = id;
	}

	public void setStream(Writer wStream) {
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#close()
	 */
	public void close() {
		if (mover != null) {
			try {
				mover.writeBytesFromBuffer(this);
			} catch (IOException ioe) {
				Logger.reportException("Exception during buffer dumping on close", ioe);
			};
			container = null;
			itemsInBuffer = -1;
			try {
				mover.writeBytesFromBuffer(this);
			} catch (IOException ioe) {
				Logger.reportException("Exception during buffer dumping on close", ioe);
			};

			mover = null;
		}
	}

	/* (non-Javadoc)
	 * @see tonga.util.output.interfaces.OutputStreamDataSeparator#setNextSeparator(tonga.util.output.interfaces.OutputStreamDataSeparator)
	 */
	public void setNextSeparator(OutputStreamDataSeparator sep) {
	}
	
	
	/** 
	 * Never reports an error.
	 * @return false.
	 */
	public boolean checkError() {
	    return false;
	}

	/** 
	 * Does nothing; data are handed to the mover when the buffer
	 * is full or on close.
	 */
	public void flush() {
	}

	public void print(boolean b) {
		print((Object) new Boolean(b));
	}

	public void print(char c) {
		write(new char[]{c}, 0, 1);
	}

	public void print(char[] s) {
		write(s, 0, s.length);
	}

	public void print(double d) {
		print((Object) new Double(d));
	}

	public void print(float f) {
		print((Object) new Float(f));
	}

	public void print(int i) {
		print((Object) new Integer(i));
	}

	public void print(long l) {
		print((Object) new Long(l));
	}

	public void print(Object obj) {
		write(String.valueOf(obj));
	}

	public void print(String s) {
		write(String.valueOf(s));
	}

	public void println() {
		 print("\n");
	}

	public void println(boolean b) {
				println((Object) new Boolean(b));
	}

	public void println(char c) {
				write(new char[]{c, '\n'}, 0, 2);
	}

	public void println(char[] s) {
				write(new String(s)+"\n");
	}

	public void println(double d) {
		println((Object) new Double(d));
	}

	public void println(float f) {
		println((Object) new Float(f));
	}

	public void println(int i) {
		 println((Object) new Integer(i));
	}

	public void println(long l) {
		println((Object) new Long(l));
	}

	public void println(Object obj) {
		 write(String.valueOf(obj)+"\n");
	}

	public void println(String s) {
		write(s+"\n");
	}

	public void write(char[] buf) {
		 write(buf, 0, buf.length);
	}

	public void write(int c) {
		write(new char[]{(char) c}, 0, 1);
	}

	public void write(String s, int off, int len) {
		write(s.toCharArray(), off, len);
	}
	
	public SVMPrintWriter clonePW() {
		return new SVMPrintWriter(mover, outputId, channalId, 
			dataType, ((char[])container).length);
	}
	
	public String toString() {
		return super.toString()+" "+dataType+" "+
		(container != null ? new String(((char[])container), 0, itemsInBuffer) : "null");
	}
} // class SVMPrintWriter
