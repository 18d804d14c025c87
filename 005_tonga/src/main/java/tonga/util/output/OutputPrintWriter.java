/*
 * Collects characters printed through the PrintWriter overloads into a fixed-size char buffer, and
 * passes the writer itself to an OutputDataBufferDumper when the buffer fills, on flush and on the
 * last close. The dumper reads the pending text back through getDataArray and getItemNumber, and
 * reads the ids, channel and data type through the other getters. A writer made with the
 * no-argument constructor drops all input until initPrintWriter runs. A use count lets several
 * users share one instance: only the final close drains the buffer and then sends a closing marker
 * whose item count is -1.
 */
package tonga.util.output;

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

/** This class is print writer that buffers printed data and hands
 *  it to an OutputDataBufferDumper.
 * */

public class OutputPrintWriter extends PrintWriter implements Serializable, DataArray, OutputStreamDataSeparator,ChannelDepended  {

    /**
     * Receives every dump. It is null before initialization and again after the final close, which
     * makes flush do nothing.
     */
    private OutputDataBufferDumper mover  = null;

    private long outputId      = 0;
    private long ownerId       = 0;
    private long channalId     = 0;
    private int dataType       = 1;

    /** Buffer holding written chars until they are dumped.
     * */

    private Object container    = null;
    /**
     * Number of pending chars at the front of container. It is reset to 0 after each dump and set
     * to -1 by the final close to mark the stream as closing.
     */
    private int itemsInBuffer   = 0;

    private boolean initialized = false;
    /**
     * Use count, raised by each constructor path or initPrintWriter call and lowered by close.
     */
    private int streamServing = 0;
    /**
     * True only while flush hands the buffer over, so that through flushOutput a dumper can tell a
     * flush request from a full-buffer dump.
     */
    private boolean shouldFlush = false;

    public OutputPrintWriter()
    {
       // The PrintWriter base is bound to System.out, but the overridden write and print methods
       // never reach it, and with container still null all writes are dropped.
       super(System.out);
    }

    public void initPrintWriter(OutputDataBufferDumper dumper,long _tid,
		    long _cid,int dType) {
	    // Passes the writer id as the owner id too, so the object id and owner id match.
	    initPrintWriter(dumper,_tid,_tid,_cid,dType);
    } 

    public void initPrintWriter(OutputDataBufferDumper dumper,long _tid,
		    long _wid,long _cid,int dType) {
        // count users of this writer
	streamServing ++;
        // Only the first call sets the writer up; later calls just add a user and keep the first
        // dumper, ids and buffer.
        if(initialized == true)
            return;
	initialized = true;
        mover          = dumper;

	channalId = _cid;
	dataType = dType;
	outputId = _tid;
	ownerId = _wid;
	container = new char[1024];
        
    } 




    public OutputPrintWriter(OutputDataBufferDumper dumper,long _tid,long _wid,long _cid,int dType) {
	    this(dumper,_tid,_wid,_cid,dType,1024);
    }
    
    public OutputPrintWriter(OutputDataBufferDumper dumper,long _tid,long _cid,int dType, int size) {
	    this(dumper,_tid,_tid,_cid,dType,size);
    }

    public OutputPrintWriter(OutputDataBufferDumper dumper,long _tid,long _wid_,long _cid,int dType, int size) {
	    this();

	    streamServing ++;
            initialized    = true;
            mover          = dumper;

	    channalId = _cid;
	    dataType = dType;
	    outputId = _tid;
	    ownerId = _wid_;
	    container = new char[size];
    }
    

    public boolean isInitialized()
    {
        return initialized;
    }
    

    public void writeString(String str) throws IOException
    {
        char[] arr = new char[str.length()];
        str.getChars(0,str.length(),arr,0);
        writeBytes(arr,0,arr.length);
    } 

    public void write(char chars[],int offset,int length)
    {
        try {
            writeBytes((char[])chars,offset,length);
        }catch(IOException ioe) {
            Logger.reportException("Exception during byte writing",ioe);
        }
    }

    /**
     * Copies in chunks under the lock: each pass fills the free space, and a full buffer is dumped
     * and emptied before the next pass. With 1024 slots, 1000 used and 50 chars written, the first
     * pass copies 24, dumps 1024 chars and moves offset on by 24; the second pass copies the other
     * 26, leaving 26 pending. Text that does not fill the buffer waits for flush or close.
     */
    public void writeBytes(char[] inBuff,int offset,int length) throws IOException 
    {


        // A missing or empty buffer means the writer is uninitialized or finally closed, and the
        // input is dropped.
        if(((char[])container) == null || ((char[])container).length == 0) {
            return;
        }

        int itemsLeft = length;
        int end = offset + length;

	while(itemsLeft > 0) {
		int runner = 0;

		// The copy, the count update and the dump all run under the lock.
		synchronized (this) {
			for (runner = 0; ((runner + itemsInBuffer) < (((char[])container).length)) && (itemsLeft > 0) && ((offset +runner) < end) ; runner++,itemsLeft--) {
				((char[])container)[itemsInBuffer + runner] = inBuff[offset + runner];
			}

		itemsInBuffer += runner;
		if(itemsInBuffer >= ((char[])container).length) {
			mover.writeBytesFromBuffer(this);
			itemsInBuffer = 0;
			offset += runner;
		}
		}
	}

    }


    /**
     * Pushes this writer's current buffer to the given dumper, so one buffer can reach several
     * targets.
     */
    public int dumpData(OutputDataBufferDumper mover) throws IOException {
	    return mover.writeBytesFromBuffer(this);
    }

    public int getDataType() {
	    return dataType;
    }

    public boolean flushOutput() {
    	return shouldFlush;
    }

    public Object getDataArray() {
        synchronized(this) {
            return container;
        }
    }

    public int getItemNumber() {
	    return itemsInBuffer;
    }
    
    public long getObjectId() {
	    return outputId;
    }

    public long getObjectOwnerId() {
	    return ownerId;
    }

    public void writeObject(ObjectOutputStream oos) throws IOException {
	    oos.writeObjLong(outputId);
	    oos.writeObjLong(ownerId);
	    oos.writeObjLong(channalId);
	    oos.writeObjInt(itemsInBuffer);
	    oos.writeObjInt(dataType);
	    oos.writeObjBoolean(shouldFlush);
	    // Only the used part of the buffer goes into the stream, itemsInBuffer chars rather than
	    // the whole array.
	    oos.writeObjChars((char[])container,0,itemsInBuffer);
    }

    public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	    outputId = ois.readObjLong();
	    ownerId = ois.readObjLong();
	    channalId = ois.readObjLong();
	    itemsInBuffer = ois.readObjInt();
	    dataType = ois.readObjInt();
	    shouldFlush = ois.readObjBoolean();
	    container = ois.readObjChars();
    }

    public long getChannelId() {
	    return channalId;
    }

    public void setChannelId(long id) {
	    channalId = id;
    }
 
    public void setStream(Writer wStream) {
    }

    /**
     * Releases one user. Only when the count reaches zero is pending text dumped; then the buffer
     * is discarded and a second dump carries the -1 item count as a closing marker.
     */
    public void close() {
	streamServing --;
	if(streamServing != 0){
		return;
	}

	if(mover != null) {
		try {
			mover.writeBytesFromBuffer(this);
		}catch (IOException ioe) {}
		container = null;
		itemsInBuffer = -1;
		try {
			mover.writeBytesFromBuffer(this);
		}catch (IOException ioe) {}
		
		mover = null;
	}
    }

    public void setNextSeparator(OutputStreamDataSeparator sep) {}

    public String toString() {
	    // After the final close the buffer is gone, so only the identifiers are printed.
	    if(itemsInBuffer > -1) {
		 return "OutputPrintWriter: channalId: " + channalId + " : " +
			 new String((char[])container,0,itemsInBuffer) + " : dataType: " + dataType;
	    }
	    else {
		 return "OutputPrintWriter: Closing stream ident: oid: " + outputId + 
		    " : wid : " + ownerId + " : dataType: " + dataType;
	    }
    }

  public boolean  checkError	( )	 {
	  return false;
  }
  /**
   * Sends pending text with the flush flag set, then empties the buffer; with no dumper attached
   * it does nothing.
   */
  public void flush	( ) 	{
	  try {
		  if(mover == null)
			  return;
		  shouldFlush = true;
		  mover.writeBytesFromBuffer(this);
		  itemsInBuffer = 0;
		  shouldFlush = false;
	  }catch(IOException ioe){}
  }
  public void print	( boolean b) 	{
	  // Boxed values go through print(Object) and String.valueOf to PrintWriter.write(String),
	  // which calls the overridden write(String,int,int) and so reaches writeBytes.
	  print(new Boolean(b));
  }
  public void print	( char c) 	{
	  write(new char[] { c },0,1);
  }
  public void print	( char[] s) 	{
	  write( s, 0,s.length);
  }
  public void  print	( double d) 	 {
	  print(new Double(d));
  }
  public void  print	( float f) 	{
	  print(new Float(f));
  }
  public void  print	( int i) 	{
	  print(new Integer(i));
  }
  public void  print	( long l) 	{
	  print(new Long(l));
  }
  public void  print	( Object obj) 	{
	  // A null obj prints as "null".
	  write(String.valueOf(obj));
  }
  public void  print	( String s) 	{
	  write(String.valueOf(s));
  }

  public void println	( )	{
	  // Writes a bare newline, not the platform line separator.
	  print("\n");
  }
  public void  println	( boolean b)	{
	  println(new Boolean(b));
  }
  public void  println	( char c)	 {
	  write(new char[] { c,'\n' },0, 2);
  }
  public void  println	( char[] s)	 {
	  write( new String(s)+"\n");
  }
  public void println	( double d)	{
	  println(new Double(d));
  }
  public void  println	( float f)	 {
	  println(new Float(f));
  }
  public void println	( int i)	 {
	  println(new Integer(i));
  }
  public void println	( long l)	{
	  println(new Long(l));
  }
  public void  println	( Object obj)	{
	  write(String.valueOf(obj)+"\n");
  }
  public void   println	( String s)	{
	  write(s + "\n");
  }

  public void write	( char[] buf)	{
	  write(buf,0,buf.length);
  }
  public void  write	( int c)  {
	  write(new char[] {(char)c},0,1);
  }
  public void  write	( String s, int off, int len) {
	  write(s.toCharArray(),off,len);
  }

}
