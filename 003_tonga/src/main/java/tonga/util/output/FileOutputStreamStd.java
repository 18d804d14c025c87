package tonga.util.output;

import java.io.IOException;
import java.io.Writer;

import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;

/**
 * This class is extension of FileOutputStream and it implements
 * additional writing methods specified in FileOutput interface.
 * It can write some methods as comments. For those it uses lastCommentBuff
 * where it temporarily (until newline char is found) stores the string 
 * to write as comment.
 * Flush method and close methods are reimplemented. Flush does nothing
 * once the stream was closed.
 * @see FileOutput
 * @see FileOutputStream
 */
public class FileOutputStreamStd extends FileOutputStream {
  
  /**
   * Flag determining whether the buffers are written as comments
   */
  private boolean dumpBuffersAsComments = false;
  
  /**
   * This buffer stores the last comment string to write.
   * The comment is written when final \n is found.
   */
  private StringBuffer lastCommentBuff = null;
  
  /**
   * Boolean set to true when close is invoked
   */
  private boolean closed = false;
  
  /**
   * See FileOutputStream()
   */
  public FileOutputStreamStd(String file, int dType) throws IOException {
    super(file, dType);
  }

  /**
   * See FileOutputStream()
   */
  public FileOutputStreamStd(String file, boolean append, int dType) throws IOException {
    super(file, dType, append);

  }
  
  /**
   * See FileOutputStream()
   */
  public FileOutputStreamStd(Writer oStream, int dType) throws IOException {
    super(oStream, dType);
  }
  
  
  /**
   * See FileOutput interface
   */
  public void setCommentsOutput() {
    // One-way switch: nothing sets it back to false.
    dumpBuffersAsComments = true;
  }
  
  /**
   * This is the entry point for writing the data to the output stream
   * This method dumps the buffer contained in DataArray to write to
   * file.
   * See FileOutput interface
   */
  @Override
  public int writeBytesFromBuffer(DataArray da) throws IOException {
    return writeBytesFromBuffer(da, Logger.getLogTimeStamp());
  }
  
  @Override
  public int writeBytesFromBuffer(DataArray da, String timestampString) throws IOException {
    // Unlike the parent, the stream is not closed when its last writer ends. -1 is returned, and
    // closing is left to close(), e.g. through FileStreams.close.
    if((da.getDataType() & dataType) > 0) {
      //count the data until buffer has no more values
      int iNum = da.getItemNumber();
      if(iNum == -1) {
        numWriters = adjastWriterNum(numWriters);
        Logger.debugMessage("Data type: " + numWriters);
        if(numWriters == 0) {
          return -1;
        }
        
        return 0;
      }
      //write the data to the output stream
      char[] buff = (char[])da.getDataArray();
      if(!dumpBuffersAsComments)
        writeToFile(buff, 0, iNum, timestampString);
      else
        writeToFileAsComments(buff, 0, iNum, timestampString);
    }
    
    return 0;
    
  }
  
  /**
   * This method writes the content of buff to the file as comment.
   * Characters are collected in lastCommentBuff until a newline
   * character '\n' is found; then the collected line is written to the file.
   * Lines after the first one written start with the # character.
   * Characters after the last newline stay in lastCommentBuff for the next call.
   * 
   *  @see FileOutput interface
   */
  public void writeToFileAsComments(char[] buff, int offset, int length) throws IOException {
    writeToFileAsComments(buff, offset, length, Logger.getLogTimeStamp());
  }
  
  public void writeToFileAsComments(char[] buff, int offset, int length, String timestampString) throws IOException {
    // A null buffer, zero length or a range past the buffer end writes nothing and keeps any
    // pending partial line.
    if(buff == null || length == 0 || (offset + length) > buff.length)
      return;
    int counter = offset;
    // A buffer created here has no '#', so a line that starts a call with nothing pending is
    // written without the marker. Only lines starting after a newline within the same call get
    // '#'. Example: "a\nb\n" writes "a\n" then "#b\n"; a following call with "c\n" writes "c\n".
    if(lastCommentBuff == null)
      lastCommentBuff = new StringBuffer();
    for (;counter < offset + length; counter++) {
      if(lastCommentBuff == null) {
        lastCommentBuff = new StringBuffer("#");
      }
      
      switch(buff[counter]) {
        //newline was found
        case '\n':
          lastCommentBuff.append(buff[counter]);
          
          // The whole line, newline included, goes through writeToFile, so with data type 255 it
          // also gets a timestamp prefix.
          writeToFile(lastCommentBuff.toString(), timestampString);
          // null makes the next char in this call open a new "#" line. Text after the last newline
          // is written only once a later call supplies a newline.
          lastCommentBuff = null;
          break;
        //all other characters
        default:
          lastCommentBuff.append(buff[counter]);
          break;
      }
      
    }
    
  }
  
  /**
   * This method is entry point for printing text to the stream.
   * This methods usses writeToFile method.
   * @param text
   * @throws IOException
   */
  public void print(String text) throws IOException {
    writeToFile(text);
  }
  
  /**
   * This methods prints the text to stream writeToFile() and then
   * inserts newline character.
   * @param text
   * @throws IOException
   */
  public void println(String text) throws IOException {
    // The appended "\n" marks the next write for a timestamp prefix when the data type is 255.
    writeToFile(text + "\n");
  }
  
  /**
   * Closes the stream and marks it as closed so that
   * later flushes are skipped.
   */
  @Override
  public void close() throws IOException {
    // closed is set only after super.close returns; if that throws, later flushes still reach the
    // writer.
    super.close();
    closed = true;
  }

  @Override
  public void flush() throws IOException {
    // BufferedWriter.flush on a closed stream throws IOException. This guard lets
    // FileStreams.flush pass over streams closed earlier, e.g. through closeStream.
    if(!closed)
      super.flush();
  }
  
}
