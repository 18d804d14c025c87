/*
 * Buffers characters written through the PrintWriter-style print, println and write methods in a
 * char array and hands the array to an OutputDataBufferDumper, the mover, which reads it back
 * through getDataArray and getItemNumber. Text goes from print and println into
 * write(char[],int,int), then writeBytes and doWriteBytes. Those pass the buffer to the mover on a
 * newline, when it is full, and at the end of a timestamped write. A use count lets several
 * initPrintWriter callers share one writer, and the last close sends pending data and then a close
 * notice with an item count of -1. writeObject and readObject carry the ids, counts, flush flag
 * and buffered chars in one fixed order.
 */
package tonga.util.output;

import java.io.IOException;
import java.io.Writer;

import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.AbstractPrintWriter;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public class OutputPrintWriter extends AbstractPrintWriter{
    /**
     * Receives the buffer on each handover; null before initialization and after the last close,
     * when flush does nothing.
     */
    private OutputDataBufferDumper mover;
    private long outputId;
    private long ownerId;
    private long channalId;
    private int dataType;

    /**
     * Holds pending chars; its length is the handover threshold, 1024 unless a size is given, and
     * it is null once closed.
     */
    private char []container;
    /**
     * Count of valid chars at the start of container; close sets it to -1 to mark the close
     * notice.
     */
    private int itemsInBuffer;
    private boolean initialized;

    /**
     * Number of users sharing this writer, raised by each initPrintWriter call and by the full
     * constructors and lowered by close; only the close that brings it to zero releases the
     * writer.
     */
    private int streamServing;
    /**
     * True only while flush hands the buffer over, so the mover can see a forced flush through
     * flushOutput.
     */
    private boolean shouldFlush;

    /**
     * Timestamp of the previous write, used when a later timestamped write first hands over chars
     * left in the buffer.
     */
    private String oldTimestampString;

    public OutputPrintWriter()
    {
        mover  = null;
        outputId = 0;
        ownerId = 0;
        channalId = 0;
        dataType = 1;

        container = null;
        itemsInBuffer = 0;
        initialized = false;

        streamServing = 0;
        shouldFlush = false;
    }

    /**
     * Uses _tid as both the output id and the owner id, so a close notice from this writer passes
     * ServerOutput's owner check.
     */
    public void initPrintWriter(OutputDataBufferDumper dumper, long _tid,
                                long _cid, int type)
    {
        this.initPrintWriter(dumper, _tid, _tid, _cid, type);
    }

    public void initPrintWriter(OutputDataBufferDumper dumper, long _tid,
                                long _wid, long _cid, int type)
    {
        // The use count grows even when already initialized; a later caller only joins, and its
        // mover, ids and type are ignored.
        streamServing++;
        if (initialized)
            return;

        initialized = true;
        mover = dumper;
        channalId = _cid;
        dataType = type;
        outputId = _tid;
        ownerId = _wid;
        container = new char[1024];
    }

    public OutputPrintWriter(OutputDataBufferDumper dumper, long _tid, 
                                long _wid, long _cid, int type)
    {
        this(dumper, _tid, _wid, _cid, type, 1024);
    }

    public OutputPrintWriter(OutputDataBufferDumper dumper, long _tid, 
                                long _cid, int type, int size)
    {
        this(dumper, _tid, _tid, _cid, type, size);
    }

    public OutputPrintWriter(OutputDataBufferDumper dumper, long _tid, 
                                long _wid, long _cid, int type, int size)
    {
        // Runs this() for defaults first, then sets everything as initPrintWriter does and counts
        // itself as one user; a size of 0 makes doWriteBytes drop every write.
        this();
        streamServing++;
        initialized = true;
        mover = dumper;
        channalId = _cid;
        dataType = type;
        outputId = _tid;
        ownerId = _wid;
        container = new char[size];
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void writeString(String str) throws IOException
    {
        // Copies the string's chars into a fresh array and takes the untimestamped path, which
        // stamps them with the current log time.
        char []arr = new char[str.length()];
        str.getChars(0, str.length(), arr, 0);
        this.writeBytes(arr, 0, arr.length);
    }

    @Override
    public void writeString(String str, String timestampString) throws IOException
    {
        char []arr = new char[str.length()];
        str.getChars(0, str.length(), arr, 0);
        this.writeBytes(arr, 0, arr.length, timestampString);
    }

    @Override
    public void write(char []chars, int offset, int length)
    {
        // Any IOException from the mover is logged, not thrown, so every print and println method
        // returns normally.
        try{
            this.writeBytes(chars, offset, length);
        }catch(IOException ioe)
        {
            Logger.reportException("Exception during byte writing", ioe);
        }
    }

    // Copies into the buffer and hands it to the mover whenever it is full or a line ends.
    private void doWriteBytes(char []inBuff, int offset, int length,
                                String timestampString) throws IOException
    {
        // With no buffer (never initialized, or closed) or an empty one, the chars are silently
        // dropped.
        if (container == null || container.length == 0)
        {
            return;
        }

        int itemsLeft = length;
        // For example, with a 4-char buffer and "ab\ncd", the first pass copies a, b and the
        // newline (runner 3) and hands over; the second copies c and d, leaving itemsInBuffer at 2
        // with no handover.
        while(itemsLeft > 0)
        {
            int runner = 0;
            boolean flushline = false;
            // Only the copy is synchronized, matching getDataArray; the handover below runs
            // outside the lock.
            synchronized(this)
            {
                while((runner + itemsInBuffer < container.length) && 
                        (itemsLeft > 0))
                {
                    char sym = inBuff[offset + runner];
                    container[itemsInBuffer + runner] = sym;
                    itemsLeft--;
                    runner++;

                    // The newline is stored before stopping, so each handed-over line ends with
                    // it.
                    if (sym == '\n'){
                        flushline = true;
                        break;
                    }
                }
                itemsInBuffer += runner;
            }

            // This skip is taken only when itemsLeft has reached 0, so it ends the loop with the
            // chars still buffered.
            if ((itemsInBuffer < container.length) && (! flushline))
                continue;

            mover.writeBytesFromBuffer(this, timestampString);
            itemsInBuffer = 0;
            // offset moves only after a handover, which always comes before any further copying.
            offset += runner;
        }
    }

    @Override
    public void writeBytes(char []inBuff, int offset, int length, 
                            String timestampString) throws IOException
    {
        // Chars left by an earlier untimestamped write are handed over first, so they keep the
        // stamp of the write that produced them.
        if (itemsInBuffer > 0)
        {
            mover.writeBytesFromBuffer(this, oldTimestampString);
            itemsInBuffer = 0;
        }

        this.doWriteBytes(inBuff, offset, length, timestampString);    
        
        // The tail that neither filled the buffer nor ended a line is handed over too, leaving the
        // buffer empty after every timestamped write.
        if (itemsInBuffer > 0)
        {
            mover.writeBytesFromBuffer(this, timestampString);
            itemsInBuffer = 0;
        }   

        oldTimestampString = timestampString;
    }

    public void writeBytes(char []inBuff, int offset, int length) throws IOException
    {
        // Unlike the timestamped overload, the tail stays buffered until a newline, a full buffer,
        // a flush, a close or the next timestamped write.
        oldTimestampString = Logger.getLogTimeStamp();
        this.doWriteBytes(inBuff, offset, length, oldTimestampString);
    }

    public int dumpData(OutputDataBufferDumper mover) throws IOException
    {
        // Lets a receiver such as ServerOutput hand this buffer to each of its dumpers in turn.
        return mover.writeBytesFromBuffer(this);
    }

    public int getDataType()
    {
        return dataType;
    }

    public boolean flushOutput()
    {
        return shouldFlush;
    }

    public Object getDataArray()
    {
        synchronized(this)
        {
            return container;
        }
    }

    public int getItemNumber()
    {
        return itemsInBuffer;
    }

    public long getObjectId()
    {
        return outputId;
    }

    public long getObjectOwnerId()
    {
        return ownerId;
    }

    public void writeObject(ObjectOutputStream oos) throws IOException
    {
        // Field order here must match readObject exactly; only the first itemsInBuffer chars of
        // the buffer are written.
        oos.writeObjLong(outputId);
        oos.writeObjLong(ownerId);
        oos.writeObjLong(channalId);
        oos.writeObjInt(itemsInBuffer);
        oos.writeObjInt(dataType);
        oos.writeObjBoolean(shouldFlush);
        oos.writeObjChars(container, 0, itemsInBuffer);
    }

    public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        outputId = ois.readObjLong();
        ownerId = ois.readObjLong();
        channalId = ois.readObjLong();
        itemsInBuffer = ois.readObjInt();
        dataType = ois.readObjInt();
        shouldFlush = ois.readObjBoolean();
        container = ois.readObjChars();
    }
    
    public long getChannelId()
    {
        return channalId;
    }

    public void setChannelId(long id)
    {
        channalId = id;
    }
    
	public void setStream(Writer wStream)
	{
	}

    @Override
    public void close()
    {
        // Each close removes one user; earlier closes return with the writer still open.
        streamServing--;
        if (streamServing != 0)
            return ;

        if (mover != null)
        {
            try{
                // The first handover sends whatever is still buffered; then the null buffer and
                // the -1 count turn the second handover into a close notice, which
                // ServerOutput.writeBytesFromBuffer recognizes by that count.
                mover.writeBytesFromBuffer(this);
            }catch(IOException ioe){
                Logger.reportException("Exception while handing over pending data", ioe);
            }
            container = null;
            itemsInBuffer = -1;
            try{
                mover.writeBytesFromBuffer(this);
            }catch(IOException ioe){
                Logger.reportException("Exception while sending the close notice", ioe);
            }
            mover = null;
        } 
    }

    public void setNextSeparator(OutputStreamDataSeparator sep)
    {
    }

    @Override
    public String toString()
    {
        // After close the count is -1 and the buffer null, so only the ids are shown.
        if (itemsInBuffer > -1 && container != null)
            return "OutputPrintWriter: " + 
                "channalId: " + channalId + " : " + 
                new String(container, 0, itemsInBuffer) + 
                " : dataType: " + dataType;
        else
            return "OutputPrintWriter: Closing stream ident: " + 
                "oid: " + outputId + 
                " : wid : " + ownerId +
                " : dataType: " + dataType;
    }

	@Override
	public boolean checkError() {
		return false;
	}

	@Override
	public void flush() {
        if (mover == null)
            return;
        try
        {
            // shouldFlush is reset in finally even when the mover throws.
            shouldFlush = true;
            mover.writeBytesFromBuffer(this);
            itemsInBuffer = 0;
        }catch(IOException ioe){
            Logger.reportException("Exception during flush", ioe);
        }finally{
            shouldFlush = false;
        }
	}

	@Override
	public void print(boolean b) {
        // Each primitive print boxes its value and goes through print(Object), which writes
        // String.valueOf of it.
        this.print(new Boolean(b));
	}

	@Override
	public void print(char c) {
        this.write(new char[]{c}, 0, 1);
	}

	@Override
	public void print(char[] s) {
        this.write(s, 0, s.length);
	}

	@Override
	public void print(double d) {
        this.print(new Double(d));
	}

	@Override
	public void print(float f) {
        this.print(new Float(f));
	}

	@Override
	public void print(int i) {
        this.print(new Integer(i));
	}

	@Override
	public void print(long l) {
        this.print(new Long(l));
	}

	@Override
	public void print(Object obj) {
        // A null object or string prints as "null" through String.valueOf.
        this.write(String.valueOf(obj));
	}

	@Override
	public void print(String s) {
        this.write(String.valueOf(s));
	}

	@Override
	public void println() {
        this.print("\n");
	}

	@Override
	public void println(boolean b) {
        // Boxed and sent through println(Object), so the value and the newline go in one write and
        // the newline triggers a handover.
        this.println(new Boolean(b));
	}

	@Override
	public void println(char c) {
        this.write(new char[]{c, '\n'}, 0, 2);
	}

	@Override
	public void println(char[] s) {
        this.write(new String(s) + "\n");
	}

	@Override
	public void println(double d) {
        this.println(new Double(d));
	}

	@Override
	public void println(float f) {
        this.println(new Float(f));
	}

	@Override
	public void println(int i) {
        this.println(new Integer(i));
	}

	@Override
	public void println(long l) {
        this.println(new Long(l));
	}

	@Override
	public void println(Object obj) {
        this.write(String.valueOf(obj) + "\n");
	}

	@Override
	public void println(String s) {
        this.write(s + "\n");
	}

	@Override
	public void write(char[] buf) {
        this.write(buf, 0, buf.length);
	}

	@Override
	public void write(int c) {
        this.write(new char[]{(char)c}, 0, 1);
	}

	@Override
	public void write(String s, int off, int len) {
        // off and len index the string's chars.
        this.write(s.toCharArray(), off, len);
	}
}
