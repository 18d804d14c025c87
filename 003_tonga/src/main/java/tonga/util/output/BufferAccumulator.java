package tonga.util.output;

import java.io.IOException;
import java.io.Writer;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.AbstractOutputStreamDataSeparator;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
 * Tonga project BufferAccumulator 
 */
public class BufferAccumulator extends AbstractOutputStreamDataSeparator implements
		Serializable, DataArray, ChannelDepended {

	/**
	 * Receives the whole accumulator each time the container fills, and twice on close.
	 */
	private OutputDataBufferDumper mover = null; //the data buffer dumper which have write bytes from buffer of this object
	private long outputTypeId = 0; //id of output type (same as owner id, should be the same for all object from the same thread)
	private long ownerId = 0; //owner id (should be the same for all objects form the same Writable object)
	private long channalId = 0; //application id
	private int dataType = 1; //data type (stream kind)
	
	private Object container = null; //object to keep bytes to be dumper
	/**
	 * This is -1 after close, which marks the object as a close notice for the mover.
	 */
	private int itemsInBuffer = 0; //number of actual data in Buffer Accumulator (container)
	private boolean shouldFlush = false; //flag that to Data Buffer Dumper
	
	/**
	 * Create an Buffer Accum
	 */
	public BufferAccumulator() {
	}
	
	/**
	 * Create new Buffer Accum object
	 * The buffer size will be equal to default size
	 * @param mvr - mover to which this accumulator will send buffer
	 * @param _tid - thread (output) id
	 * @param _cid - channel id (the applicaton id, to which we send data)
	 * @param dType - data type (stream)
	 * @see AbstractOutputDataBufferDumper
	 */
	public BufferAccumulator(OutputDataBufferDumper mvr, long _tid, long _cid, int dType) {
		this(mvr, _tid, _cid, dType, 1024);
	}	
		
	/**
	 * Create new Buffer Accum object
	 * @param mvr - mover to which this accumulator will send buffer
	 * @param _tid - thread (output) id
	 * @param _cid - channel id (the applicaton id, to which we send data)
	 * @param dType - data type (stream)
	 * @param size - buffer size (for the container)
	 * @see AbstractOutputDataBufferDumper
	 */
	public BufferAccumulator(OutputDataBufferDumper mvr, long _tid, long _cid, int dType, int size) {
		this(mvr, _tid, _tid, _cid, dType, size);
	}	
	
	/**
	 * Create new Buffer Accum object
	 * @param mvr - mover to which this accumulator will send buffer
	 * @param _tid - thread (output) id
	 * @param _wid - owner id (object id)
	 * @param _cid - channel id (the applicaton id, to which we send data)
	 * @param dType - data type (stream)
	 * @param size - buffer size (for the container)
	 * @see AbstractOutputDataBufferDumper
	 */
	public BufferAccumulator(OutputDataBufferDumper mvr, long _tid, long _wid, long _cid, int dType, int size) {
		
		//init variables
		mover = mvr;
		channalId = _cid;
		dataType = dType;
		outputTypeId = _tid;
		ownerId = _wid;
		
		//create container as a char array
		container = new char[size];
	}

	/**
	 * Write string <code>str</code> to this accumulator
	 * @param str - string to be writen to accumulator
	 * @throws IOException
	 * @see tonga.util.output.BufferAccumulator#writeBytes(char[], int, int)
	 */
	public void writeString(String str) throws IOException {
		char[] arr = new char[str.length()];
		str.getChars(0, str.length(), arr, 0);
		writeBytes(arr, 0, arr.length);
	}

	/**
	 * Writes <code>str</code> string to this object
	 * @see tonga.util.output.BufferAccumulator#writeString(String)
	 */
	public void write(String str) throws IOException {
		writeString(str);
	}

	/**
	 * Write a sequence of data from <code>obj</code> object to this stream
	 * @param obj - object which bytes we are writing to this stream
	 * @param offset - the portion offset that we are writing 
	 * @param length - the portion length that we are writing 
	 * @throws IOException
	 * @see tonga.util.output.BufferAccumulator#writeBytes(char[], int, int)
	 */
	public void write(char[] obj, int offset, int length)
			throws IOException {
		writeBytes( obj, offset, length);
	}
	
	/**
	 * It is implementation of write interface method
	 * Writes sequenc eof <code>length</code> bytes from <code>inBuf</code> char array(string) to this container
	 * It check if container will be overflow or not to use a buffer with requered size
	 * @param inBuf - string which should be put into container
	 * @param offset - offset from which we get data (use when set into stream data that is failed to send) 
	 * @param length - length of data to be put into container
	 * @throws IOException
	 * @see DataArray
	 */
	public void writeBytes(char[] inBuff, int offset, int length)
			throws IOException {
		// After close the container is null, so later writes are dropped without error.
		if ( ((char[]) container) == null || ((char[]) container).length == 0 ) return;
		
		int itemsLeft = length; //the number of bytes we should put initially 
		
		//run until we have something that should be put to the container
		while ( itemsLeft > 0 ) {
			int runner = 0; //use as runner to define the index in container for current data to be put to  
			// Copies until the container is full or the input runs out. Example: with size 4 and 3
			// held, writing 6 chars sends after 1 char, sends again after 4 more, and keeps the
			// last 1 buffered.
			for ( ; runner + itemsInBuffer < ((char[]) container).length && itemsLeft > 0; runner++, itemsLeft--) {
				//put bytes into container
				((char[]) container)[itemsInBuffer + runner] = inBuff[offset+runner];
			}
			
			itemsInBuffer = itemsInBuffer + runner;
			//if accum buffer is full - send it and set data can be put into again
			if ( itemsInBuffer >= ((char[]) container).length ) {
				// The mover reads getDataArray and getItemNumber during this call, so
				// itemsInBuffer is reset only after it returns.
				mover.writeBytesFromBuffer(this); 
				itemsInBuffer = 0;
				// Skips the chars already copied. If the container did not fill, itemsLeft is 0
				// and the loop ends without needing offset.
				offset = offset + runner;
			}
		}
	}

	/**
	 * @see tonga.util.output.interfaces.DataArray#dumpData(tonga.util.output.interfaces.OutputDataBufferDumper)
	 */
	public int dumpData(OutputDataBufferDumper mover) throws IOException {
		// Sends the current buffer without resetting itemsInBuffer, so the same chars stay
		// buffered.
		return mover.writeBytesFromBuffer(this);
	}

	public int getDataType() {
		return dataType;
	}

	public boolean flushOutput() {
		return shouldFlush;
	}

	/** @return data array from container - the actual data bytes accumulated */
	public Object getDataArray() {
		return container;
	}

	/** @return number of acutal items in container (items, buffered) */
	public int getItemNumber() {
		return itemsInBuffer;
	}

	/** @return id of object */
	public long getObjectId() {
		// ClientOutput forwards close notices to dumpers only when this id equals the owner id.
		return outputTypeId;
	}
	
	/** @return id of object owner */
	public long getObjectOwnerId() {
		return ownerId;
	}

	/**
	 * @see tonga.net.io.interfaces.Serializable#writeObject(tonga.net.io.os.ObjectOutputStream)
	 */
	public void writeObject(ObjectOutputStream oos) throws IOException {
		// Field order must match readObject exactly. Only the first itemsInBuffer chars are
		// written, not the whole container.
		oos.writeObjLong(outputTypeId);
		oos.writeObjLong(ownerId);
		oos.writeObjLong(channalId);
		oos.writeObjInt(itemsInBuffer);
		oos.writeObjInt(dataType);
		oos.writeObjBoolean(shouldFlush);	
		oos.writeObjChars((char[]) container, 0, itemsInBuffer);
	}

	/**
	 * @see tonga.net.io.interfaces.Serializable#readObject(tonga.net.io.os.ObjectInputStream)
	 */
	public void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		outputTypeId = ois.readObjLong();
		ownerId = ois.readObjLong();
		channalId = ois.readObjLong();
		itemsInBuffer = ois.readObjInt();
		dataType = ois.readObjInt();
		shouldFlush = ois.readObjBoolean();	
		container = ois.readObjChars();
	}

	/**
	 * @see tonga.net.io.interfaces.ChannelDepended#getChannelId()
	 */
	public long getChannelId() {
		return channalId;
	}

	/**
	 * @see tonga.net.io.interfaces.ChannelDepended#setChannelId(long)
	 */
	public void setChannelId(long id) {
		channalId = id;
	}

	/**
	 * specially empty implementation
	 */
	public void setStream(Writer wStream) {
	}

	/**
	 * the implementation for object should just send and dispose container (fill it with null and set data size to -1)
	 * @see tonga.util.AbstractOutputStreamDataSeparator#close()
	 */
	@Override
	public void close() throws IOException {
		if ( mover != null ) {
			// There are two sends here. The first delivers the buffered chars. The second, with a
			// null container and a -1 count, tells the mover the stream is closed. Clearing mover
			// makes a repeated close a no-op.
			mover.writeBytesFromBuffer(this);
			container = null;
			itemsInBuffer = -1;
			mover.writeBytesFromBuffer(this);
			mover = null;
		}
	}
	
	/**
	 * BufferAccumulator is not a separator - empty implementation
	 */
	public void setNextSeparator(OutputStreamDataSeparator sep) {
	}


}
