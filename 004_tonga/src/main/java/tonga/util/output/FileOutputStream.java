package tonga.util.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

import tonga.util.logger.Logger;
import tonga.util.logger.xml.XmlLogger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.FileOutput;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
 <p/>
 <br>
 <table BORDER WIDTH="100%" BGCOLOR="#99CCFF" >
 <tr><td>
 <b>
 Simple extention of <code> java.io.BufferedWriter </code> class adjusted 
 for usage with structured processes output data.
 */

public class FileOutputStream extends BufferedWriter 
                           implements OutputDataBufferDumper,
                                      OutputStreamDataSeparator,
                                      FileOutput  {

  /**
   * Calendar shared with Logger and mutable. Every use below synchronizes on it.
   */
  private final Calendar localCal = Logger.log_calendar;
  /**
   * maximumByteFlush - count of bytes written after which the stream is flushed. 
   */
  protected int maximumByteFlush = 256;
  
  /**
   * byteCount variable which contains number of bytes written 
   * since the last flush.   
   */
  protected int byteCount        = 0;
  /**
   * Bit mask of accepted data types. The value 255 also turns on timestamp prefixes.
   */
  protected int dataType         = 0;
  protected boolean isUnix = true;
  /**
   * Starts out equal to the type mask. Each end marker clears one bit through adjastWriterNum, and
   * the file closes at 0.
   */
  protected int numWriters = 0;

  /**
   * FileOutputStream - Constructor which uses file name for outputd file      
   * @param file - file name.
   * @param dType - the type of the data to be written into this file.
   * @see java.io.BufferedWriter 
   */
  public FileOutputStream(String file, int dType)
    throws IOException {
    super(new FileWriter(file));
    dataType = dType;
    numWriters = dType;
  }

  public FileOutputStream(String file, int dType, boolean append)
    throws IOException {
    super(new FileWriter(file,append));
    numWriters = dType;
    dataType = dType;
  }
  public FileOutputStream(File file, int dType, boolean append)
    throws IOException {
    super(new FileWriter(file,append));
    numWriters = dType;
    dataType = dType;
  }

  /**
   * FileOutputStream - Constructor which uses a Writer for output      
   * @param fos - Writer to write the data.
   * @param dType - the type of the data to be written.
   * @see java.io.BufferedWriter 
   */
  public FileOutputStream(Writer fos, int dType)  {
    super(fos);
    numWriters = dType;
    dataType = dType;
  }

  /** 
   * setMaximumDataFlush allows to set data quantity to be written before flushing.
   * @param num - number of bytes.
   */  
  public void setMaximumDataFlush(int num) {
    // Negative values are ignored. A value of 0 makes every non-empty write flush.
    if (num<0) return;
    maximumByteFlush = num;
  }

  /**
   * <code><b> write </b></code> overrides BufferedWriter's method write.
   * but not uses it, but invokes local function <code> writeBytes(buff,offset,length) </code>
   * @param buffer - buffer to be written:
   * @param offset - bufer offset;
   * @param length - data length;
   * @see java.io.BufferedWriter
   */
  public void write(char[] buffer, int offset, int length) throws IOException {
    // Routed through writeBytes so the data is counted toward flushing and gets timestamps when
    // the type is 255.
    writeBytes(buffer,offset,length);
  }

  /**
   * <code><b> writeBytes </b></code> writes the buffer through
   * <code> writeToFile </code> and flushes when enough data was written.
   * @param buffer - buffer to be written:
   * @param offset - bufer offset;
   * @param length - data length;
   * @see java.io.BufferedWriter
   */
  public void writeBytes(char[] buffer, int offset, int length) throws IOException {
    writeToFile(buffer,offset,length);
    // Counts chars as given, before any timestamp text is inserted.
    byteCount+=length;
    checkFlush();
  }

  /**
   * <code><b> writeString </b></code> writes String into the internal buffer.
   * @param text - text to be written.
   * @see java.io.BufferedWriter 
   */
  public void writeString(String text) throws IOException {

    // A null text throws NullPointerException here, unlike ClientOutput's print methods.
    char[] chArr = new char[text.length()];
    text.getChars(0, text.length(), chArr, 0);
    writeToFile(chArr,0,chArr.length);
    byteCount+=chArr.length;
    checkFlush();
  }

  /**
   * <code><b> write </b></code> writes integer to the text buffer.
   * @param b - integear to be writter to the stream.
   * @see java.io.BufferedWriter 
   */
  public void write(int b) throws IOException {
    // Writes straight to the buffer, bypassing writeToFile, so no timestamp is added for a single
    // char.
    super.write(b);
    byteCount++;
    checkFlush();
  }

  /**
   * <code><b> writeBytesFromBuffer </b></code> APPLICATION INTERFACE.
   * writes the data array to the file if its type matches this stream.
   * On data end (item number -1) the writer count is adjusted and the
   * file is closed when no writers are left.
   */
  public int writeBytesFromBuffer(DataArray bad) throws IOException {
    // Arrays whose type shares no bit with this stream's mask are skipped. Skipping returns 0 and
    // never closes the file.
    if (!((bad.getDataType()&dataType)>0))  return 0;

    int iNum = bad.getItemNumber();
    // An end marker for a matching type drops one writer. Returning -1 after close makes
    // ClientOutput remove this dumper.
    if (iNum == -1)  {
      numWriters = adjastWriterNum(numWriters);
      if (numWriters==0) {
        close();
        return -1;
      }
      return 0;
    }

    // The data array must be a char[]. The item number is the count of chars to write from index
    // 0.
    char[] buff = (char[]) bad.getDataArray();
    writeToFile(buff,0,iNum);
    return 0;
  }


  /**
   * The third parameter is a length, not an offset.
   */
  public void writeToFile(char[] buff, int start, int offset) 
    throws IOException {

    // Only type 255 gets timestamps. Every "\n" is followed by one prefix, including a trailing
    // one, and text before the first newline gets none. For example, "a\nb\n" becomes "a\n[ts]
    // b\n[ts] ". One timestamp is taken per call and used for all lines in it.
    if (dataType != 255) {
      super.write(buff, start, offset);
      return;
    }
    StringBuffer sb = new StringBuffer(new String(buff,start,offset));

    // prefix every new line with a timestamp
    int pos = -1;
    synchronized (localCal) {
      localCal.setTimeInMillis(System.currentTimeMillis());
      while ( (pos = sb.indexOf("\n",pos+1)) != -1) {
        sb.insert(pos+1,"["+XmlLogger.getXMLDateTime(localCal)+"] ");
      }
    }

    super.write(sb.toString());
  }

  public void writeToFile(String text)
    throws IOException {

    if (dataType != 255) {
      super.write(text);
      return;
    }
    StringBuffer sb = new StringBuffer(text);

    int pos = -1;

    synchronized (localCal) {
      localCal.setTimeInMillis(System.currentTimeMillis());
      while ( (pos = sb.indexOf("\n",pos+1)) != -1) {
        sb.insert(pos+1,"["+XmlLogger.getXMLDateTime(localCal)+"] ");
      }
    }

    super.write(sb.toString());
  }

  /**
   * checkFlush - checks if writes to the file must be flushing.
   * we do in in order to prevent to large count of file flush operations.
   * we flush only when number of writen byte reacress some specified number
   */
  private void checkFlush() throws IOException {
    // Strictly greater than the limit: with the default 256, the flush comes once the count
    // reaches 257.
    if (byteCount>maximumByteFlush) {
      flush();
      byteCount = 0;
    }        
  }
  
  public void setNextSeparator(OutputStreamDataSeparator sep) {

  }

  public void setStream(Writer wStream){

  }

  // drops trailing zero bits, then the lowest set bit
  protected int adjastWriterNum(int num) {
    // Zero must return early, because the shift loop below would never find a set bit.
    if (num==0) return num;

    while ((num&1)!=1) num >>=1;

    // Examples: 3 becomes 1 and then 0, so two end markers close the file. 6 (110) becomes 3 (11)
    // and then 1 (1); the result is 1.
    return (num>>1);
  }  
}
