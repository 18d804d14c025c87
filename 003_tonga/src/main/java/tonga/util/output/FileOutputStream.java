package tonga.util.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.FileOutput;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
 * FileOutputStream is a class that extends Java Base BufferedWriter.
 * It is used for test output in Output. Local output is written to the
 * file that is set by this stream. For each local test app
 * there can be several filestreams. It is subclassed by FileOutputStreamStd
 * that has some additional functionality.
 * 
 * @see FileOutputStreamStd
 *  
 */
public class FileOutputStream extends BufferedWriter implements
    OutputDataBufferDumper, OutputStreamDataSeparator, FileOutput {

  /**
   * A number of bytes to be written until a flush operation is performed
   */
  protected int maximumByteFlush = 256;

  /**
   * A counter of written bytes
   */
  protected int byteCount = 0;

  /**
   * Output dataType
   */
  protected int dataType = 0;

  /**
   * This flag is always true.
   */
  protected boolean isUnix = true;
  
  /**
   * Bit mask of the writers that write on this stream. It is initialized
   * with the data type and reduced by bit shifting when a writer finishes.
   */
  protected int numWriters = 0; 

  /**
   * Boolean used for determining whether output will start 
   * with new line.
   * If true time dump will be added in the output line
   */
  private boolean newline = true;
  
  /**
   * Constructs FileOutputStream with given filename in recreate mode
   * @param file - the name of the file to write to
   * @throws IOException - if there IO exceptions
   */
  public FileOutputStream(String file, int dType) throws IOException {
    // Recreate mode: an existing file is truncated.
    this(file, dType, false);
  }
  
  /**
   * Constructs FileOutputStream with given filename in either append
   * or recreate mode.
   * @param file - the name of the file to write to
   * @param append - true if it is append mode, false if it is recreate mode
   * @throws IOException - if there IO exceptions
   */
  public FileOutputStream(String file, int dType, boolean append) throws IOException {
    this(new File(file), dType, append);
  }
  
  /**
   * Constructs FileOutputStream with given File in either append
   * or recreate mode.
   * It creates an instance of UnbreakableFileOutputStream
   * @param file - the name of the file to write to
   * @param append - true if it is append mode, false if it is recreate mode
   * @throws IOException - if there IO exceptions
   * 
   * @see UnbreakableFileOutputStream
   */
  public FileOutputStream(File file, int dType, boolean append) throws IOException {
    // OutputStreamWriter encodes with the platform default charset, so byteCount and
    // maximumByteFlush count chars, not encoded bytes. numWriters starts equal to dType, and each
    // set bit is one writer that must send an end marker (item number -1). Example: dType 6
    // (binary 110) closes after two markers.
    super(new OutputStreamWriter(new RecoverableOutputStream(new UnbreakableFileOutputStream(file, append))));
    this.numWriters = dType;
    this.dataType = dType;
  }
  
  /**
   * Constructs FileOutputStream with given writer 
   * @param fos - the writer to write to 
   */
  public FileOutputStream(Writer fos, int dType) {
    // No file is opened here; the given writer is wrapped, and the same writer-mask rule applies.
    super(fos);
    this.numWriters = dType;
    this.dataType = dType;
  }
  

  public void setStream(Writer wStream) {
  }
  
  /**
   * This method allows us to set the flush regulation value.
   * After maximumByteFlush count in bytes is reached there is
   * flush operation performed (and byteCount is reset).
   * 
   * @param num - this is a polite way of saying that
   *              if you try to set it to negative number
   *              it will be left unchaged.
   */
  public void setMaximumDataFlush(int num) {
    // Zero is accepted and makes every non-empty counted write flush, since checkFlush tests
    // byteCount > maximumByteFlush.
    if(num < 0)
      return;
    maximumByteFlush = num;
  }
  
  /**
   * Writes the part of char byte array into the stream.
   * @param buffer - byte array to write into stream
   * @param offset - offset to start with
   * @param length - length to write
   */
  @Override
  public void write(char[] buffer, int offset, int length) throws IOException {
    // Overriding this routes every char-array write through writeBytes, and so through the
    // timestamping in writeToFile.
    writeBytes(buffer, offset, length);
  }
  
  /**
   * Calls writeBytes(buffer, offset, length, Logger.getLogTimeStamp())
   * 
   * @see Logger
   */
  public void writeBytes(char[] buffer, int offset, int length) throws IOException {
    writeBytes(buffer, offset, length, Logger.getLogTimeStamp());
  }
  
  /**
   * Writes part of a buffer array into file 
   * @param buffer - the buffer to read from
   * @param offset - the offset in the buffer
   * @param length - the length to read
   * @throws IOException
   */
  public void writeBytes(char[] buffer, int offset, int length, String timestampString) throws IOException {
    writeToFile(buffer, offset, length, timestampString); 
    // Counts the chars of the input only, not any timestamp prefixes added by writeToFile.
    byteCount += length;
    checkFlush();
  }

  /**
   * Calls writeString(text, Logger.getLogTimeStamp()) 
   * 
   * @see Logger
   */
  public void writeString(String text) throws IOException {
    writeString(text, Logger.getLogTimeStamp());
  }
  
  /**
   * Writes the test string to this stream.
   * 
   * @param text - the text to be written to the stream
   */
  public void writeString(String text, String timestampString) throws IOException {
    char[] chars = new char[text.length()];
    text.getChars(0, text.length(), chars, 0);
    writeToFile(chars, 0, chars.length, timestampString);
    byteCount += chars.length;
    checkFlush();
  }

  /**
   * This is overriden write from BufferedWriter
   */
  @Override
  public void write(int b) throws IOException {
    // Single chars bypass writeToFile, so they never get a timestamp prefix and do not change the
    // newline state.
    super.write(b);
    byteCount++;
    checkFlush();
  }
  
  /**
   * Calls writeBytesFromBuffer(da, Logger.getLogTimeStamp())
   * 
   * @param da - the data array to write
   * @return -1 when all writers have finished and the stream was closed, 0 otherwise
   * 
   * @see tonga.util.output.interfaces.OutputDataBufferDumper
   */
   
  public int writeBytesFromBuffer(DataArray da) throws IOException {
    return writeBytesFromBuffer(da, Logger.getLogTimeStamp());
  }
  
  /**
   * This is a "main" method that writes the buffer input into output stream (from DataArray).
   * 
   * @see DataArray
   *
   */
  public int writeBytesFromBuffer(DataArray da, String timestampString) throws IOException {
    // check if writer has registered to write this kind of data on this stream 
    if((da.getDataType() & dataType) > 0) {
      //count the data until buffer has no more values
      int iNum = da.getItemNumber();
      // An item number of -1 is one writer's end marker; no data is written for it.
      if(iNum == -1) {
        numWriters = adjastWriterNum(numWriters);
        if(numWriters == 0) {
          // Closed only when the last writer in the mask has ended; -1 tells the caller to stop
          // dumping to this stream.
          close();
          return -1;
        }
        return 0;
      }
      //write the data to the output stream
      char[] buff = (char[])da.getDataArray();
      // Writes on this path are not added to byteCount and never call checkFlush. They reach the
      // file when BufferedWriter's own buffer fills, or on flush or close.
      writeToFile(buff, 0, iNum, timestampString);
    }
    return 0;
  }
  
  /**
   * Method that writes an array of data to the file.
   * This method in this class directly uses the writes to file. It is created
   * so the subclasses can override it, due to some visual change or some
   * additional function.
   * 
   * @param buff - buffer to use for writing
   * @param start - starting position of buffer
   * @param offset - number of characters to write
   * @throws IOException
   */
  public void writeToFile(char[] buff, int start, int offset) throws IOException {
    writeToFile(buff, start, offset, Logger.getLogTimeStamp());
  }

  public void writeToFile(char[] buff, int start, int offset, String timestampString) throws IOException {
    writeToFile(new String(buff, start, offset), timestampString);
  }
  
  /**
   * This writes the string to foutput file.
   * @param text 
   * @throws IOException
   */
  public void writeToFile(String text) throws IOException {
    writeToFile(text, Logger.getLogTimeStamp());
  }
  
  /**
   * super.write must stay. write(char[],int,int) is overridden to come back into writeToFile, so
   * writing through it here would recurse. The output and error readers both write the .log here,
   * so the newline state and the write are one step.
   */
  protected final synchronized void writeToFile(String text, String timestampString) throws IOException {
    //write the string to stream; only data type 255 gets timestamped lines
    if(dataType != 255) {
      super.write(text);
      return;
    }
    StringBuffer sb = new StringBuffer(text);
    int pos = -1;
    // Each pass prefixes the line starting after pos, then finds that line's end. Example with
    // timestamp T and newline true: "a\nb" becomes "[T] a\n[T] b" and leaves newline false, so the
    // next call continues line b unprefixed. "a\n" stops at the final newline and leaves newline
    // true, so the next call starts with a prefix.
    do {
      if(newline)
        sb.insert(pos + 1, "[" + timestampString + "] ");
      // An empty string still gets a prefix when newline is true, and then sets newline false.
      pos = sb.indexOf("\n", pos + 1);
      newline = pos != -1 ? true : false;
    } while(newline && pos != (sb.length() - 1));
    super.write(sb.toString());
  }
  
  /**
   * See OutputStreamDataSeparator
   */
  public void setNextSeparator(OutputStreamDataSeparator sep) {    
  }
  
  /**
   * Checks if flushing value was reached. If it reached the flushing value 
   * then do flush and reset the byteCount (of the currently unflushed data).
   */
  private void checkFlush() throws IOException {
    // Strictly greater: with the default 256, the flush happens once 257 or more chars are
    // pending.
    if(byteCount > maximumByteFlush) {
      //do flush on the stream.
      flush();
      //rezero the byte count
      byteCount = 0;
    }
  }
  
  /**
   * This method counts the number of writers filling this stream with a data.
   * By using this method we determine when stream should stop 
   * written to and close it.
   * @param num - bit mask of writers
   * @return the mask with trailing zero bits and the lowest set bit shifted out
   */
  protected int adjastWriterNum(int num) {
    // Without this guard the loop below would never end for 0, which has no set bit.
    if(num == 0)
      return num;
    // Example: 6 (110) shifts to 3 (11) and returns 1; 1 then returns 0. So a mask closes after as
    // many end markers as it has set bits.
    while((num & 0x1) != 1)
      num >>= 1;
    return num >> 1;
  }
}
