package tonga.util.output;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.appctl.inter.AppInterClient;
import tonga.util.appctl.sync.AppSyncClient;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.Output;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;
import tonga.util.tsync.ThreadsSync;

/**
 <p/>
 <br>
 <table BORDER WIDTH="100%" BGCOLOR="#99CCFF" >
 <tr><td>
 <b>
 This class is wrapper for processes output. System.out and System.err streams
 */
public class ClientOutput implements Output, OutputDataBufferDumper {

  /**
   * Channel used both to register writers and to send every data array; it is never replaced after
   * construction.
   */
  private ChannelOperator chOperator = null;
  private long channelId = 0;

  private OutputPrintWriter defultOut = null;
  private OutputPrintWriter defultError = null;
  /**
   * Maps a stream id (Long) to a Vector of dumpers. The table's own monitor guards lookups and
   * puts, and the same object is the monitor that waitUntilAllDDClosed waits on.
   */
  private final Hashtable outputDataDumpers = new Hashtable(5);

  /**
   * ClientOutput - constracter. This constracter is used
   * to initialize ClientOutput with the object that control
   * data exchange channel between local and external trasport object.
   */
  public ClientOutput(ChannelOperator _ctl, long _channelId) {
    chOperator = _ctl;
    channelId = _channelId;
    // data types: 1 - standard output, 2 - standard error
    defultOut = new OutputPrintWriter(this, 5, 5, channelId, 1);
    defultError = new OutputPrintWriter(this, 5, 5, channelId, 2);
  }

  /**
   * updateTlogWithOutput - does nothing in this implementation.
   */
  public void updateTlogWithOutput() {
  }

  /**
   * OutputConnectionThread - connection to output stream thread interface.
   * This thread will be used from OutputThread(AppOutput) object to get output from remote
   * host and write it to the local output stream.
   *
   * @param fileName - filename to be used if method will be interacting with the local file.
   * @param append   - filename is append or overwrite.
   * @param id       - output stream reatated id.
   * @param ownerId
   * @param dataType - the type of data will be send(compressed or not).
   * @see Output
   */
  public OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput,
                                                    long id, long ownerId, int dataType)
          throws IOException, FileNotFoundException {

    // A separator flag of -1 matches neither 0 nor 1, so no sync or interactive wrapper is added.
    return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, -1);
  }

  /**
   * OutputConnectionThread - connection to output stream thread interface.
   * This thread will be used from OutputThread(AppOutput) object to get output from remote
   * host and write it to the local output stream.
   *
   * @param fileName - filename to be used if method will be interacting with the local file.
   * @param append   - filename is append or overwrite.
   * @param id       - output stream rated id.
   * @param ownerId  - the id of the object which started this stream.
   * @param dataType - the type of data will be send(compressed or not).
   * @see Output
   */
  public OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput,
                                                    long id, long ownerId, int dataType,
                                                    int sepFlag)
          throws IOException, FileNotFoundException {

    // Passing null means a new OutputPrintWriter is always created.
    return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, sepFlag, null);
  }

  /**
   * OutputConnectionThread - connection to output stream thread interface.
   * This thread will be used from OutputThread(AppOutput) object to get output from remote
   * host and write it to the local output stream.
   *
   * @param fileName - filename to be used if method will be interacting with the local file.
   * @param append   - filename is append or overwrite.
   * @param id       - output stream rated id.
   * @param ownerId  - the id of the object which started this stream.
   * @param dataType - the type of data will be send(compressed or not).
   * @param sepFlag  - 0 adds a sync separator, 1 adds an interactive separator.
   * @param extObj   - an OutputPrintWriter to reuse, or null.
   * @see Output
   */
  public OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput,
                                                    long id, long ownerId, int dataType,
                                                    int sepFlag, Object extObj)
          throws IOException, FileNotFoundException {

    OutputStreamDataSeparator actSep = null;
    // Only an OutputPrintWriter is reused and re-initialised. Any other non-null object is ignored
    // and a fresh writer is built instead.
    if (extObj != null && OutputPrintWriter.class.isInstance(extObj)) {
      ((OutputPrintWriter) extObj).initPrintWriter(this, id, ownerId, channelId, dataType);
      actSep = (OutputStreamDataSeparator) extObj;
    } else actSep = new OutputPrintWriter(this, id, ownerId, channelId, dataType);

    // The innermost writer is registered before any wrapping, so the channel holds the writer and
    // not the separator client.
    chOperator.registerChannelThreadObject(channelId, actSep);
    // The client is added as a receiver and becomes the head of the chain: client, then writer.
    // Flag 0 and flag 1 exclude each other, so at most one wrapper is added.
    if (sepFlag == 0) {
      AppSyncClient as = new AppSyncClient(chOperator, channelId);
      chOperator.addObjectReceiver(as, channelId);
      as.setNextSeparator(actSep);
      actSep = as;
    }

    if (sepFlag == 1) {
      AppInterClient as = new AppInterClient(chOperator, channelId);
      chOperator.addObjectReceiver(as, channelId);
      as.setNextSeparator(actSep);
      actSep = as;
    }

    if (!pipedOutput)
      return new StreamConnectionThread(actSep);

    return new StreamConnectionThread(actSep, pipedOutput);

  }

  /**
   * Each id gets its own Vector, created by the first dumper added for that id. Adding the same
   * dumper twice puts it in the list twice.
   */
  public void addOutputDumper(OutputDataBufferDumper odbd, long id) {
    Vector vec = null;
    synchronized (outputDataDumpers) {
      vec = (Vector) outputDataDumpers.get(new Long(id));

      if (vec == null) {
        vec = new Vector();
        vec.add(odbd);
        outputDataDumpers.put(new Long(id), vec);
        return;
      }
    }


    synchronized (vec) {
      vec.add(odbd);
    }
  }

  /**
   * An unknown id is a no-op. An emptied list stays in the table until writeDataToDumpers drops
   * it, so waitUntilAllDDClosed still counts it.
   */
  public void removeOutputDumper(OutputDataBufferDumper odbd, long id) {
    Vector vec = null;
    synchronized (outputDataDumpers) {
      vec = (Vector) outputDataDumpers.get(new Long(id));
    }

    if (vec != null) {
      synchronized (vec) {
        vec.remove(odbd);
      }
    }
  }

  /**
   * AddStream - does nothing in this client implementation;
   * streams are opened through connection threads.
   *
   * @param stName - stream name.
   * @see OutputConnectionThread
   */
  public void addStream(String stName) throws FileNotFoundException, IOException {
  }

  /**
   * AddStreamAppend - does nothing in this client implementation;
   * streams are opened through connection threads.
   *
   * @param stName - stream name.
   * @see OutputConnectionThread
   */
  public void addStreamAppend(String stName) throws IOException {
  }

  /**
   * AddStreamAbsPath - does nothing in this client implementation;
   * streams are opened through connection threads.
   *
   * @param stName - stream name.
   * @see OutputConnectionThread
   */
  public void addStreamAbsPath(String stName)
          throws FileNotFoundException, IOException {
  }

  /**
   * closeStream - does nothing in this client implementation.
   *
   * @param stName - stream name.
   * @see OutputConnectionThread  
   */
  public void closeStream(String stName) throws IOException {
  }

  /**
   * printlnToOutput - prints line to process output and add
   * end of line symbol.
   *
   * @param text - text to print.
   */
  public void printlnToOutput(String text) throws IOException {
    // String concatenation turns a null text into "null\n", so a null line is printed here, while
    // printToOutput drops a null text.
    printToOutput(text + "\n");
  }

  /**
   * printlnToError - prints line to process error_output
   * and add end of line symbol.
   *
   * @param text - text to print.
   */
  public void printlnToError(String text) throws IOException {
    printToError(text + "\n");
  }

  /**
   * printlnToTlog - prints line to process thread loggin stream.
   *
   * @param text - text to print.
   */
  public void printlnToTlog(String text) throws IOException {
    printToTlog(text + "\n");
  }

  /**
   * printlnToStream - does nothing in this implementation.
   *
   * @param stName - stream identifyer.
   * @param text   - text to print.
   */
  public void printlnToStream(String stName, String text) throws IOException {
  }

  /**
   * printToOutput - prints text to process output.
   *
   * @param text - text to print.
   */
  public void printToOutput(String text) throws IOException {
    // A null text is dropped silently and nothing is written.
    if (text == null) return;

    // writeBytes takes a char array, so the text is copied whole. The length passed is the text
    // length, starting at offset 0.
    char chArr[] = new char[text.length()];
    text.getChars(0, text.length(), chArr, 0);
    defultOut.writeBytes(chArr, 0, text.length());
  }


  /**
   * printToError - prints text to process error output.
   *
   * @param text - text to print.
   */
  public void printToError(String text) throws IOException {
    if (text == null) return;

    char chArr[] = new char[text.length()];
    text.getChars(0, text.length(), chArr, 0);
    defultError.writeBytes(chArr, 0, text.length());
  }

  /**
   * printToTlog - does nothing in this implementation.
   *
   * @param text - text to print.
   */
  public void printToTlog(String text) throws IOException {
  }

  /**
   * printToLog - does nothing in this implementation.
   *
   * @param text - text to print.
   */
  public void printToLog(String text) throws IOException {
  }

  /**
   * printlnToLog - does nothing in this implementation.
   *
   * @param text - text to print.
   */
  public void printlnToLog(String text) throws IOException {
  }

  /**
   * combineVarsAndTlog - does nothing in this implementation.
   *
   * @param varMap - varibles map.
   */
  public void combineVarsAndTlog(HashMap varMap) {
  }

  /**
   * getStream - always returns null in this implementation.
   *
   * @param stName - stream name.
   * @see FileOutputStream
   */
  public FileOutputStream getStream(String stName) {
    return null;
  }

  /**
   * printToStream - does nothing in this implementation.
   *
   * @param stName - stream identifyer.
   * @param text   - text to print.
   */
  public void printToStream(String stName, String text) throws IOException {
  }

  /**
   * writeBytesFromBuffer - sends the data array through the channel and
   * passes it to the registered dumpers. On data end (item number -1)
   * unregisters from the channel and returns -1.
   *
   * @param bad - data array.
   */
  public int writeBytesFromBuffer(DataArray bad) throws IOException {
    // Item number -1 marks the end of the data. The object is unregistered first, then dumpers see
    // the end marker, and only then is it sent over the channel. The caller gets -1 back.
    if (bad.getItemNumber() == -1) {
      chOperator.removeChannelThreadObject(channelId, bad);
      writeDataToDumpers(bad);
      chOperator.writeObject(bad);
      return -1;
    }

    // Ordinary data goes to the channel before the dumpers. writeDataToDumpers always returns 0,
    // so this path never returns -1.
    chOperator.writeObject(bad);
    return writeDataToDumpers(bad);
  }

  private int writeDataToDumpers(DataArray da) {
    // Negative item numbers (end markers) reach dumpers only from the stream that owns itself
    // (object id equals owner id).
    if (da.getItemNumber() < 0 && da.getObjectId() != da.getObjectOwnerId()) return 0;

    Vector vec = null;
    synchronized (outputDataDumpers) {
      vec = (Vector) outputDataDumpers.get(new Long(da.getObjectId()));
    }

    if (vec == null) return 0;

    synchronized (vec) {
      // A dumper that returns -1 has finished and is removed. The index is stepped back because
      // Vector.remove shifts later items down.
      for (int i = 0; i < vec.size(); i++) {
        try {
          int res = da.dumpData((OutputDataBufferDumper) vec.get(i));
          if (res == -1) {
            vec.remove(i);
            i--;
          }
        } catch (IOException ioe) {
          // One dumper's IOException is logged, and the loop goes on. That dumper stays in the
          // list.
          Logger.reportException(ioe);
        }
      }
    }

    // When the last dumper for this id has gone, the entry is dropped and the shared table object
    // is signalled so that waitUntilAllDDClosed can re-check. Any failure of that signal is
    // ignored.
    if (vec.size() == 0) {
      synchronized (outputDataDumpers) {
        outputDataDumpers.remove(new Long(da.getObjectId()));
      }
      try {
        ThreadsSync.threadWaitInterrupt(outputDataDumpers);
      } catch (Exception e) {
      }
    }

    return 0;
  }

  /**
   * waitUntilAllDDClosed - waits until all registered data dumpers are removed.
   */
  public void waitUntilAllDDClosed() {

    // Returns at once when no ids are registered. Otherwise it re-reads the entry count after each
    // wake-up until it reaches zero.
    int size = 0;
    synchronized (outputDataDumpers) {
      size = outputDataDumpers.size();
    }

    while (size > 0) {
      ThreadsSync.startWaiting(outputDataDumpers);
      synchronized (outputDataDumpers) {
        size = outputDataDumpers.size();
      }
    }
  }

  /**
   * close - closes all open streams streams.
   */
  public void close() {
    // Closes only the two default writers. The channel and any registered dumpers are left
    // untouched.
    defultOut.close();
    defultError.close();
  }

  /**
   * close - closes all open streams streams.
   * used for close data exchange channel.
   */
  public void close(HashMap varMap) {
    // The variables map is ignored.
    close();
  }

  /**
   * flushOut - flushes the output stream.
   */
  public void flushOut() {
    defultOut.flush();
  }

  public void flushErr() {
    defultError.flush();
  }

  /**
   * getLevelOutWriter - always returns null in this implementation.
   */
  public Writer getLevelOutWriter() {
    return null;
  }

  /**
   * getLevelErrWriter - always returns null in this implementation.
   */
  public Writer getLevelErrWriter() {
    return null;
  }

  private void getChars(String text, char arr) {

  }

  public long getChannelId() {
    return channelId;
  }
}
