/*
 * Collects character output in a fixed-size char array and hands each full array to an
 * OutputDataBufferDumper, which can read it through getDataArray and getItemNumber. The print,
 * println and write overloads all reach writeBytes, which copies characters in, calls the dumper
 * whenever the array fills and then resets the count. close hands over any partial buffer, then
 * calls the dumper once more with a null array and a count of -1, and detaches it. writeObject and
 * readObject carry the ids, count, type, flag and buffered characters in one matching order.
 */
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

public class SVMPrintWriter
    extends PrintWriter
    implements Serializable, DataArray, OutputStreamDataSeparator, ChannelDepended
{
	private OutputDataBufferDumper mover = null;
	private long outputId = 0;
	private long ownerId = 0;
	private long channalId = 0;
	private int dataType = 1;
	private Object container = null;
	/**
	 * Number of valid characters at the front of container; reset to 0 after each dump and set to
	 * -1 by close.
	 */
	private int itemsInBuffer = 0;
	private boolean shouldFlush = false;


	public SVMPrintWriter()
    {
        // System.out only satisfies the PrintWriter constructor; the output methods are
        // overridden, and with container left null here every write is dropped.
        super( System.out );
    }

	@SuppressWarnings("unused")
	public SVMPrintWriter( OutputDataBufferDumper mvr , long _tid, long _wid, long _cid, int dType )
	{
		// Uses a default buffer of 1024 characters.
		this( mvr , _tid, _wid, _cid, dType, 1024);
	}

	@SuppressWarnings("unused")
	public SVMPrintWriter( OutputDataBufferDumper mvr , long _tid, long _cid, int dType, int size )
	{
		// The same id serves as both output id and owner id.
		this(mvr, _tid, _tid, _cid, dType, size);
	}

	public SVMPrintWriter( OutputDataBufferDumper mvr , long _tid, long _wid, long _cid, int dType, int size )
	{
		this();

		this.mover = mvr;
		this.channalId = _cid;
		this.dataType = dType;
		this.outputId = _tid;
		this.ownerId = _wid;

		this.container = new char[size];
	}

    public void writeString(final String str) throws IOException
    {
        char [] arr = new char[str.length()];
        str.getChars(0, str.length(), arr, 0);

        writeBytes(arr,0,arr.length);
    }

    public void write(final char[] obj, int offset , int length){
		try
		{
			writeBytes( obj, offset, length);
		}catch(IOException ioe)
		{
			Logger.reportException( "Exception during byte writing" ,ioe );
		}
	}

	public void writeBytes(final char[] inBuff, int offset , int length)throws IOException{

		// With no buffer, or one of length zero, the characters are discarded without error.
		if( this.container == null || ((char[])this.container).length == 0)
			return;

		// Example: buffer length 4 holding 2, writing 5 chars: the first pass copies 2, the buffer
		// is full and dumped, offset moves by 2; the second pass copies the last 3 and leaves
		// itemsInBuffer at 3.
		int itemsLeft = length;
		while( itemsLeft > 0)
		{
			int runner=0;
			for(runner=0;
					runner+itemsInBuffer<((char[])this.container).length && 
						itemsLeft>0; 
						runner++, itemsLeft--){

				((char[])this.container)[itemsInBuffer+runner] = inBuff[offset+runner];
			}

			itemsInBuffer+= runner;

			// Offset advances only after a dump, since a pass that doesn't fill the buffer has
			// already used up itemsLeft and ends the loop.
			if(itemsInBuffer >= ((char[])this.container).length )
			{
				this.mover.writeBytesFromBuffer( this );
				this.itemsInBuffer = 0;
				offset += runner;
			}
		}

	}

	public int dumpData( OutputDataBufferDumper mover ) throws IOException
	{
		// Uses the dumper passed in, not the stored one, and returns its result.
		return mover.writeBytesFromBuffer(this);
	}

	public int getDataType()
	{
		return this.dataType;
	}

	public boolean flushOutput()
	{
		return this.shouldFlush;
	}

	public Object getDataArray()
	{
		return this.container;
	}

	public int getItemNumber()
	{
		return this.itemsInBuffer;
	}

	public long getObjectId()
	{
		return this.outputId;
	}

	public long getObjectOwnerId()
	{
		return this.ownerId;
	}

	public void writeObject( ObjectOutputStream oos ) throws IOException
	{
		oos.writeObjLong(this.outputId);
		oos.writeObjLong(this.channalId);
		oos.writeObjLong(this.ownerId);
		oos.writeObjInt( this.itemsInBuffer );
		oos.writeObjInt( this.dataType );
		oos.writeObjBoolean( this.shouldFlush );

		// Only the filled prefix is written; readObject must read these fields in exactly this
		// order.
		oos.writeObjChars( ( char[] )this.container , 0 , itemsInBuffer);
	}

	public void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException
	{
		this.outputId = ois.readObjLong();
		this.channalId = ois.readObjLong();
		this.ownerId = ois.readObjLong();
		this.itemsInBuffer = ois.readObjInt();
		this.dataType = ois.readObjInt();
		this.shouldFlush = ois.readObjBoolean();

		this.container = ois.readObjChars();
	}

	public long getChannelId()
	{
		return this.channalId;
	}

	public void setChannelId( long id )
	{
		this.channalId = id;
	}

    public void setStream(Writer wStream) {
    }

	public void close() 
	{
		if( this.mover != null ){
			try
			{
				// Hands over whatever is still buffered.
				this.mover.writeBytesFromBuffer(this);
			}catch(IOException ioe){
				Logger.reportException( "Exception during byte writing" ,ioe );
			}

			// The second call then sees a null array and a count of -1; afterwards writeBytes
			// drops all input.
			this.container = null;
			this.itemsInBuffer = -1;

			try
			{
				this.mover.writeBytesFromBuffer(this);
			}catch(IOException ioe){
				Logger.reportException( "Exception during byte writing" ,ioe );
			}

			// Clearing the dumper makes any further close do nothing.
			this.mover = null;
		}
	}

	public void setNextSeparator( OutputStreamDataSeparator sep )
	{
		return;
	}

	public boolean checkError()
	{
		return false;
	}
	
    /**
     * Does nothing: characters reach the dumper only when the buffer fills or on close.
     */
    public void flush() {
    }

    public void print(boolean b) {
        // Primitive overloads box the value and go through print(Object), so their text comes from
        // String.valueOf.
        print(new Boolean(b));
    }

    public void print(char c) {
        write(new char[]{c}, 0, 1);
    }

    public void print(char[] s) {
        write(s, 0, s.length);
    }

    public void print(double d) {
        print(new Double(d));
    }

    public void print(float f) {
        print(new Float(f));
    }

    public void print(int i) {
        print(new Integer(i));
    }

    public void print(long l) {
        print(new Long(l));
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
        println(new Boolean(b));
    }

    public void println(char c) {
        write(new char[]{c,'\n'}, 0, 2);
    }

    public void println(char[] s) {
        write(new String(s) + "\n");
    }

    public void println(double d) {
        println(new Double(d));
    }

    public void println(float f) {
        println(new Float(f));
    }

    public void println(int i) {
        println(new Integer(i));
    }

    public void println(long l) {
        println(new Long(l));
    }

    public void println(Object obj) {
        write(String.valueOf(obj) + "\n");
    }

    public void println(String s) {
        write(s + "\n");
    }

    public void write(char[] buf) {
        write(buf, 0, buf.length);
    }


    public void write(int c) {
        write(new char[]{(char)c}, 0, 1);
    }

    public void write(String s, int off, int len) {
        write(s.toCharArray(), off, len);
    }


	/* Create a new instance of this connected with the same mover and dataType .
	 * The underlying container has the same size.
	 */
	public SVMPrintWriter clonePW()
	{
		// Makes a new, empty buffer of the same length; the buffered characters are not copied,
		// and the new owner id is this writer's output id.
		return new SVMPrintWriter( this.mover ,
		 this.outputId ,  this.channalId , this.dataType ,
		  ((char[])this.container).length );
	}

    public String toString()
    {
        // Appends the data type and the buffered text, or "null" once close has cleared the
        // buffer.
        return super.toString() + " " + this.dataType + " " +
                ( ( this.container != null )? new String( ( char[] )this.container, 0 , this.itemsInBuffer ) : "null" );
    }

}
