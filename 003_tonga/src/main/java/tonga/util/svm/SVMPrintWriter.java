/*
 * Buffers characters from print, println and write in a fixed char array, and hands the whole
 * writer to an OutputDataBufferDumper each time the array fills. Every text path ends in
 * writeBytes. write(char[],int,int) logs IOExceptions instead of throwing them. writeObject and
 * readObject send and rebuild the ids, type, flag and buffered chars in one fixed order. close
 * dumps what is left, then dumps once more with a released buffer.
 */
package tonga.util.svm;

import java.io.IOException;
import java.io.Writer;

import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.AbstractPrintWriter;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public class SVMPrintWriter
                    extends AbstractPrintWriter {
 
  /**
   * Receives this writer when the buffer fills or the writer closes; close sets it to null, so a
   * second close does nothing.
   */
  private    OutputDataBufferDumper  mover       = null;
  private    long                    outputId    = 0l;
  private    long                    ownerId     = 0l;
  private    long                    channalId   = 0l;

  private    int                    dataType    = 1;
  /**
   * A char array whenever set; it is null with the no-argument constructor until readObject, and
   * after close, and then writeBytes drops all input.
   */
  private    Object                 container   = null;
  /**
   * Count of filled slots at the front of container; reset to zero after each dump and set to -1
   * by close.
   */
  private    int                    itemsInBuffer  = 0;
  /**
   * Only readObject changes it.
   */
  private    boolean                shouldFlush    = false;



  public SVMPrintWriter() {
  }

  /**
   * Uses a 1024-char buffer.
   */
  public SVMPrintWriter( OutputDataBufferDumper mvr, long _tid, long _wid, long _cid, int dType) {
    this(mvr,_tid,_wid,_cid,dType,1024);
  }

  public SVMPrintWriter( OutputDataBufferDumper mvr, long _tid, long _cid, int dType, int size ) {
    // The owner id is set equal to the output id.
    this(mvr,_tid,_tid,_cid,dType,size);
  }

  public SVMPrintWriter( OutputDataBufferDumper mvr, long _tid, long _wid, long _cid, int dType, int size ) {
    this();
    mover = mvr;
    channalId = _cid;
    dataType = dType;
    outputId = _tid;
    ownerId = _wid;
    container = new char[size];
  }

  /**
   * Unlike the write and print methods, lets an IOException from the mover reach the caller.
   */
  public void writeString(String text) throws IOException {
    char [] arr = new char [text.length()];
    text.getChars(0,text.length(),arr,0);
    writeBytes(arr,0,arr.length);
  }

  public void write(char[]  obj, int offset, int length) {
    try {
      writeBytes(obj,offset,length);
     }
     catch (IOException ioe) {
       Logger.reportException("Exception during byte writing",ioe);
     }
  }

  /**
   * Copies the characters into the internal buffer, handing the buffer
   * to the mover each time it fills up.
   */
  public void writeBytes ( char[] inBuff, int offset, int length) throws IOException {
    if ((char[])container == null || ((char [])container).length == 0)
        return;
    int itemsLeft = length;
    // Example: capacity 4, two chars held, length 5. The first pass copies 2, fills the buffer,
    // dumps it and moves offset by 2. The second pass copies the last 3, leaves itemsInBuffer at 3
    // and ends because itemsLeft is zero.
    while (itemsLeft > 0) {
      int runner = 0;
      // Stops at the end of free space or of the input; runner counts the chars copied in this
      // pass.
      for(runner = 0;
         runner + itemsInBuffer < ((char [])container).length && itemsLeft > 0;
         ++runner,
         --itemsLeft)
      {
                                  ((char [])container)    [itemsInBuffer + runner] = inBuff[offset + runner];
      }
      itemsInBuffer = itemsInBuffer + runner;
      // A full buffer is dumped at once, so it is never left full between calls. Offset only needs
      // advancing here, because a pass that does not fill the buffer uses up all the input.
      if (itemsInBuffer >= ((char [])container).length)  {
        mover.writeBytesFromBuffer(this);
        itemsInBuffer = 0;
        offset += runner;
      }
    }
  }

  /**
   * Uses the given dumper, not the stored mover, and returns its result.
   */
  public int dumpData( OutputDataBufferDumper mover) throws IOException {
    return mover.writeBytesFromBuffer(this);
  }

  public int getDataType() {return dataType;}
  public boolean flushOutput() {return shouldFlush;}
  public Object getDataArray() { return container;}
  public int getItemNumber() {return itemsInBuffer;}
  public long getObjectId() { return outputId;}
  public long getObjectOwnerId() { return ownerId;}

  /**
   * Only the filled part of the buffer is written, and readObject must read the fields in this
   * same order.
   */
  public void writeObject( ObjectOutputStream oos) throws IOException {
    oos.writeObjLong(outputId);
    oos.writeObjLong(channalId);
    oos.writeObjLong(ownerId);
    oos.writeObjInt(itemsInBuffer);
    oos.writeObjInt(dataType);
    oos.writeObjBoolean(shouldFlush);
    oos.writeObjChars((char[])container,0,itemsInBuffer);
  }

  public void readObject( ObjectInputStream ois) throws IOException, ClassNotFoundException {
    outputId = ois.readObjLong();
    channalId = ois.readObjLong();
    ownerId = ois.readObjLong();
    itemsInBuffer   = ois.readObjInt();
    dataType = ois.readObjInt();
    shouldFlush = ois.readObjBoolean();
    // Replaces the buffer with the array read from the stream.
    container = ois.readObjChars();
  }

  public long getChannelId() {return channalId;}
  public void setChannelId(long id) {channalId = id;}
  public void setStream(Writer wStream) {}

  /**
   * Dumps the remaining data, then dumps once more with the buffer
   * released and the item count set to -1. A failed dump is logged.
   */
  public void close() {
   if (mover != null) {
   try {
     mover.writeBytesFromBuffer(this);
    } catch (IOException ioe) {
      Logger.reportException("Exception during byte writing",ioe);
    }
   container = null;
   itemsInBuffer = -1;
   try {
     mover.writeBytesFromBuffer(this);
    } catch (IOException ioe) {
      Logger.reportException("Exception during byte writing",ioe);
   }
   mover = null;
  }
  }

  /**
   * No-op: separators are not used by this writer.
   *
   * @param sep OutputStreamDataSeparator
   */
  public void setNextSeparator(OutputStreamDataSeparator sep) {}

  public boolean checkError() {
    return false;
  }

  public void flush() {

  }

  /**
   * Every print and println overload ends in write, so dump failures are logged, not thrown.
   */
  public void print(boolean b) {
    print(new Boolean(b));
  }

  public void print(char c) {
    write(new char [] {c},0,1);
  }

  public void print(char[] s) {
    write(s,0,s.length);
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
    // Writes the char and the newline in one call.
    write(new char [] {c,'\n'},0,2);
  }

  public void println(char[] s) {
    write(new String(s)+"\n");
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
   write(String.valueOf(obj)+"\n");
  }

  public void println(String s) {
    write(s+"\n");
  }

  public void write(char[] buf) {
    write(buf,0,buf.length);
  }

  public void write(int c) {
    write(new char[] {(char)c},0,1);
  }

  public void write(String s, int off, int len) {
    write(s.toCharArray(),off,len);
  }

  /**
   * The copy shares the mover, ids, type and capacity but starts with an empty buffer, and its
   * owner id equals the output id.
   */
  public SVMPrintWriter clonePW() {
    return new SVMPrintWriter(mover,outputId,channalId,dataType,((char [])container).length);
  }

  public String toString() {
    // Shows only the filled part of the buffer.
    return super.toString() + " " + dataType + " " + (container != null ? new String((char [])container,0,itemsInBuffer) : "null" );
  }

}
