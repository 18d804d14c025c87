package tonga.util.output;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.appctl.inter.AppInterLocal;
import tonga.util.appctl.sync.AppSyncLocal;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.Output;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.tsync.ThreadsSync;

/**
 * Fans each DataArray out to the default out, error and log streams, and to dumpers registered per
 * object id. A background thread flushes all streams every flushThreadTimeout milliseconds until
 * close.
 */
public class LocalOutput implements Output, OutputDataBufferDumper
{
  /** The testLog output stream */
  private FileOutputStreamStd testLog;
  /** The log stream for all output */
  private FileOutputStreamStd allLog;
  /** The default out stream */
  private FileOutputStreamStd defultOut;
  /** The default error stream */
  private FileOutputStreamStd defultError;
  /** Redirected streams table */
  private Hashtable fileStreams;
  /** Output data dumpers table, keyed by output id */
  private Hashtable outputDataDumpers;
  /** The channel operator */
  private ChannelOperator chOperator;
  /** The real application name */
  private String realAppName;
  /** The full application name */
  private String appName;
  /** Optional id of the channel */
  private long channelId;
  /** Output working directory */
  private String outputWorkDir;
  /** Timeout for flushing all streams */
  private static int flushThreadTimeout;
  /** Indicates that testLog should be updated with output */
  private boolean updateLogAll;
  /** Update time stamp */
  private long lastUpdateTime;
  /** Indicates that Output is closed */
  private boolean closed;
  
  /** Class initialization */
  static
  {
    /** Init values */
    flushThreadTimeout = 5000;
    /** Get properties */
    try
    {
      // Integer.getInteger returns null when the system property is missing or not a number, so
      // intValue throws and the 5000 default stays. The value goes to Thread.sleep, so it is in
      // milliseconds.
      flushThreadTimeout = Integer.getInteger("flushThreadTimeout").intValue();
    } catch(Exception e){ /** Use default */ }
  }
  
  /** Constructor */
  public LocalOutput(String appName, ChannelOperator ctl, long chId) throws IOException, 
                                                                            FileNotFoundException
  {
    /** Initialize variables */
    chOperator = null;
    realAppName = null;
    this.appName = null;
    channelId = 0;
    defultOut = null;
    defultError = null;
    testLog = null;
    allLog = null;
    fileStreams = null;
    outputWorkDir = null;
    updateLogAll = false;
    lastUpdateTime = 0;
    closed = false;
    /** Open output */
    outputDataDumpers = new Hashtable(5);
    // A null name is only reported and construction goes on; string concatenation then names the
    // files "null.out", "null.err" and so on.
    if(appName == null)
    {
      Logger.reportException(new Exception("Openning output with NULL"));
    }
    this.appName = appName;
    realAppName = ServerOutput.getRealAppName(appName);
    /** First open default */
    defultOut = new FileOutputStreamStd(appName + ".out", 1);
    defultError = new FileOutputStreamStd(appName + ".err", 2);
    // Test log text goes to a temporary ".tlog.rtmp" file, which combineVarsAndTlog later copies
    // into the final ".tlog" file.
    testLog = new FileOutputStreamStd(appName + ".tlog.rtmp", 4);
    allLog = new FileOutputStreamStd(appName + ".log",
                                         true, 255);
    /** Calculate work directory */
    outputWorkDir = calcWD(appName);
    /** Set channel id */
    channelId = chId;
    /** Save operator */
    chOperator = ctl;
    /** Run flush thread */
    runFlushStreamThread();
  }//end LocalOutput
  
  /** Constructor */
  public LocalOutput(OutputStream out, OutputStream err, String appName, 
                     ChannelOperator ctl, long chId) throws IOException
  {
    /** Initialize variables */
    chOperator = null;
    realAppName = null;
    this.appName = null;
    channelId = 0;
    defultOut = null;
    defultError = null;
    testLog = null;
    allLog = null;
    fileStreams = null;
    outputWorkDir = null;
    updateLogAll = false;
    lastUpdateTime = 0;
    closed = false;
    /** Open output */
    outputDataDumpers = new Hashtable(5);
    if(appName == null)
    {
      Logger.reportException(new Exception("Openning output with NULL: " + out));
    }
    // This constructor leaves realAppName null, so synchronous or asynchronous separators built by
    // getConnectionThread receive null as their name.
    this.appName = appName;
    /** First open default */
    if(out != null)
    {
      // The caller's stream is wrapped using the platform default charset. A null stream falls
      // back to the file named after appName, as in the other constructor.
      defultOut = 
          new FileOutputStreamStd(new OutputStreamWriter(out), 1);
    }
    else
    {
      defultOut = new FileOutputStreamStd(appName + ".out", 1);
    }
    if(err != null)
    {
      defultError = 
          new FileOutputStreamStd(new OutputStreamWriter(err), 2);
    }
    else
    {
      defultError = new FileOutputStreamStd(appName + ".err", 2);
    }
    testLog = new FileOutputStreamStd(appName + ".tlog.rtmp", 4);
    allLog = new FileOutputStreamStd(appName + ".log",
                                         true, 255);
    /** Calculate work directory */
    outputWorkDir = calcWD(appName);
    /** Set channel id */
    channelId = chId;
    /** Save operator */
    chOperator = ctl;
    /** Run flush thread */
    runFlushStreamThread();
  }//end LocalOutput
  
  /** This method sets TLOG to be updated with output */
  @Override
  public void updateTlogWithOutput()
  {
    // From now on writeData also dumps every DataArray into the test log, not only text printed
    // with printToTlog.
    updateLogAll = true;
    testLog.setCommentsOutput();
  }//end updateTlogWithOutput
  
  /** 
   * This method returns OutputConnectionThread with output stream
   * opened on given filename
   * @param fileName - name of the file for redirected output
   * @param append - indicates whatever to append data to the output file
   * @param pipedOutput - if this option is set output will be
   *                      piped into OutputStream immediately and then
   *                      to output channel otherwise outpur will
   *                      be put only to output channel
   * @param id - id of the given output ( this is useful only if redirection to
   *             the file is requsted)
   * @param ownerId - id of the data owner object
   * @param dataType - what type of data we have here
   * @return OutputConnectionThread instance
   */
  @Override
  public OutputConnectionThread getConnectionThread(String fileName, boolean append,
                                                    boolean pipedOutput, long id,
                                                    long ownerId, int dataType)
                                                                   throws IOException,
                                                                          FileNotFoundException
  {
    // A sepFlag of -1 matches neither 0 nor 1, so no synchronous or asynchronous wrapper is added.
    return getConnectionThread(fileName, append,
                               pipedOutput, id,
                               ownerId, dataType, -1);
  }//end getConnectionThread
  // SYNCHRON/ASYNCHRON
  /** 
   * This method returns OutputConnectionThread with output stream
   * opened on given filename
   * @param fileName - name of the file for redirected output
   * @param append - indicates whatever to append data to the output file
   * @param pipedOutput - if this option is set output will be
   *                      piped into OutputStream immediately and then
   *                      to output channel otherwise outpur will
   *                      be put only to output channel
   * @param id - id of the given output ( this is useful only if redirection to
   *             the file is requsted)
   * @param ownerId - id of the data owner object
   * @param dataType - what type of data we have here
   * @param sepFlag - indicates, weither we need to make this output asnchron or not
   * @return OutputConnectionThread instance
   */
  @Override
  public OutputConnectionThread getConnectionThread(String fileName, boolean append,
                                                    boolean pipedOutput, long id,
                                                    long ownerId, int dataType, int sepFlag)
                                                            throws IOException,
                                                                          FileNotFoundException
  {
    // With no external object, a new OutputPrintWriter is always created.
    return getConnectionThread(fileName, append, pipedOutput, id, ownerId,
                               dataType, sepFlag, null);
  }//end getConnectionThread
  // SYNCHRON/ASYNCHRON - with optional object
  /** 
   * This method returns OutputConnectionThread with output stream
   * opened on given filename
   * @param fileName - name of the file for redirected output
   * @param append - indicates whatever to append data to the output file
   * @param pipedOutput - if this option is set output will be
   *                      piped into OutputStream immediately and then
   *                      to output channel otherwise outpur will
   *                      be put only to output channel
   * @param id - id of the given output ( this is useful only if redirection to
   *             the file is requsted)
   * @param ownerId - id of the data owner object
   * @param dataType - what type of data we have here
   * @param sepFlag - indicates, weither we need to make this output asnchron or not
   * @param extObj - if this is given we do not need to build OutputPrintWriter
   * @return OutputConnectionThread instance
   */
  @Override
  public OutputConnectionThread getConnectionThread(String fileName, boolean append,
                                                    boolean pipedOutput, long id,
                                                    long ownerId, int dataType, int sepFlag, 
                                                    Object extObj)
                                                            throws IOException,
                                                                          FileNotFoundException
  {
    // Without a file name no file dumper is registered for this id.
    FileOutputStream fos = null;
    if(fileName != null)
    {
      /** First open the stream */
      fos = new FileOutputStream(fileName,
                                 dataType, append);
      /** Add filedumper */
      addOutputDumper(fos, id);
    }
    OutputStreamDataSeparator actSep = null;
    boolean wasAlreadyInit = false;
    // isInstance is false for null and for any other type, so such an extObj is ignored and a
    // fresh writer is built.
    if(extObj != null && OutputPrintWriter.class.isInstance(extObj))
    {
      // This is read before initPrintWriter runs, so a writer reused for another connection is not
      // registered with the channel operator twice.
      wasAlreadyInit = ((OutputPrintWriter)extObj).isInitialized();
      /** Init object */
      ((OutputPrintWriter)extObj).initPrintWriter(this,
                                                  id,
                                                  ownerId,
                                                  0,
                                                  dataType);
      /** Use that object */
      actSep = (OutputStreamDataSeparator)extObj;
    }
    else
    {
      /** Create special separator */
      actSep =
        new OutputPrintWriter(this,
                              id,
                              ownerId,
                              0,
                              dataType);
    }
    /** Register me */
    if(!wasAlreadyInit)
    {
      // Registration is undone in writeBytesFromBuffer when the end marker (item number -1) for
      // this separator arrives.
      chOperator.registerChannelThreadObject(channelId,
                                             actSep);
    }
    /** Synchronous separator */
    if(sepFlag == 0)
    {
      /** Create synhroniser */
      AppSyncLocal as = new AppSyncLocal(realAppName);
      /** Set next separator */
      as.setNextSeparator(actSep);
      /** set new separator */
      actSep = as;
    }
    /** Asynchronous separator */
    if(sepFlag == 1)
    {
      // The wrapper delegates to the separator built above, so writes pass through the wrapper
      // first. A sepFlag other than 0 or 1 leaves the separator unwrapped.
      AppInterLocal as = new AppInterLocal(realAppName);
      as.setNextSeparator(actSep);
      /** set new separator */
      actSep = as;
    }
    if(pipedOutput == false)
    {
      return new StreamConnectionThread(actSep);
    }
    else
    {
      return new StreamConnectionThread(actSep,
                                        pipedOutput);
    }
  }//end getConnectionThread
  
  /** This method adds output data dumper */
  @Override
  public void addOutputDumper(OutputDataBufferDumper odbd, long id)
  {
    // Dumpers are kept in one Vector per Long(id). Adding the same dumper twice makes it receive
    // every array twice.
    Vector vec = null;
    synchronized(outputDataDumpers)
    {
      vec = (Vector)outputDataDumpers.get(new Long(id));
      if(vec == null)
      {
        vec = new Vector();
        outputDataDumpers.put(new Long(id), vec);
      }
      synchronized(vec)
      {
        vec.add(odbd);
      }
    }
  }//end addOutputDumper
  
  /** This method removes output data dumper */
  @Override
  public void removeOutputDumper(OutputDataBufferDumper odbd, long id)
  {
    Vector vec = null;
    synchronized(outputDataDumpers)
    {
      vec = (Vector)outputDataDumpers.get(new Long(id));
    }
    // An unknown id is ignored, and Vector.remove drops only the first occurrence. The table entry
    // stays even when its vector becomes empty; only writeDataToDumpers removes empty entries, so
    // waitUntilAllDDClosed still counts it until the next write for this id.
    if(vec != null)
    {
      synchronized(vec)
      {
        vec.remove(odbd);
      }
    }
  }//end removeOutputDumper
  
  /** 
   * This method will be called when new data arrive
   * @param bad - DataArray instance
   * @return number of written bytes or exception
   */
  @Override
  public int writeBytesFromBuffer(DataArray bad) throws IOException
  {
    /** Check if we should close the output */
    if(bad.getItemNumber() == -1)
    {
      // Item number -1 is the end marker. The separator leaves the channel, and the marker goes
      // only to the dumpers so they can finish; the default streams never see it.
      Logger.debugMessage("Done with output: " + bad);
      chOperator.removeChannelThreadObject(channelId,
                                           bad);
      /** Write data to dumpers */
      writeDataToDumpers(bad);
      /** Check flush time */
      checkFlushTime();
      /** Return code */
      return -1;
    }
    /** Check flush time */
    checkFlushTime();
    /** And write data */
    return writeData(bad);
  }//end writeBytesFromBuffer
  
  /** This method writes data to the object from data array */
  private int writeData(Object obj)
  {
    // Anything that is not a DataArray is dropped with result 0.
    if(DataArray.class.isInstance(obj))
    {
      // An IOException from one default stream skips the streams after it for this array, but the
      // dumpers below are still written.
      try
      {
        /** All output will be to TLOG */
        if(updateLogAll == true && testLog != null)
        {
          ((DataArray)obj).dumpData(testLog);
        }
        ((DataArray)obj).dumpData(defultOut);
        ((DataArray)obj).dumpData(defultError);
        /** Dump to log file */
        ((DataArray)obj).dumpData(allLog);
      }
      catch(IOException ioe)
      {
        Logger.reportException(ioe);
      }
      /** Write data to dumpers from vector */
      return writeDataToDumpers((DataArray)obj);
    }
    return 0;
  }//end writeData
  
  /** This method writes data to other dumpers */
  private int writeDataToDumpers(DataArray da)
  {
    // End markers (negative item number) reach dumpers only when the object is its own owner;
    // markers from owned objects stop here.
    if(da.getItemNumber() < 0 &&
       da.getObjectId() != da.getObjectOwnerId())
    {
      return 0;
    }
    /** Check what we have */
    Vector vec = null;
    /** Find dumpers */
    synchronized(outputDataDumpers)
    {
      vec = (Vector)outputDataDumpers.get(new Long(da.getObjectId()));
    }
    if(vec == null)
    {
      return 0;
    }
    /** Copy dumpers */
    synchronized(vec)
    {
      // Iterating over a snapshot lets dumpers be removed from vec inside the loop without
      // skipping elements.
      Object[] arr = vec.toArray();
      /** Write out */
      for(int i = 0; i < arr.length; i++)
      {
        /** Write out */
        try
        {
          /** Write out */
          int res = da.dumpData((OutputDataBufferDumper)arr[i]);
          /** Check result */
          if(res == -1)
          {
            /** Remove dumper */
            vec.remove(arr[i]);
          }
        }
        catch(IOException ioe)
        {
          // A dumper that fails is dropped, like one returning -1 to say it is done, so neither
          // gets later data.
          Logger.reportException(ioe);
          /** Remove dumper */
          vec.remove(arr[i]);
        }
      }
    }
    /** Check if vector empty */
    if(vec.size() == 0)
    {
      /** Remove me */
      synchronized(outputDataDumpers)
      {
        // Once the last dumper of an id is gone, its entry is dropped and waiters in
        // waitUntilAllDDClosed are woken.
        if(vec.size() == 0 && outputDataDumpers.get(new Long(da.getObjectId())) == vec)
        {
          outputDataDumpers.remove(new Long(da.getObjectId()));
        }
      }
      /** Signal to wait method */
      try
      {
        ThreadsSync.threadWaitInterrupt(outputDataDumpers);
      } catch(Exception e){ /** Expect no one is waiting */ }
    }
    return 0;
  }//end writeDataToDumpers
  
  /** This method wait untill all dumpers for this object are removed */
  @Override
  public void waitUntilAllDDClosed()
  {
    // This returns only when no id has a dumper entry left. The size is read again after every
    // wake-up, because one id finishing does not mean all have.
    int size = 0;
    /** Make sure that we still in */
    synchronized(outputDataDumpers)
    {
      /** Find dumpers count */
      size = outputDataDumpers.size();
      while(size > 0)
      {
        ThreadsSync.startWaiting(outputDataDumpers);
        /** Find dumpers count */
        size = outputDataDumpers.size();
      }
    }
  }//end waitUntilAllDDClosed
  
  /** This method creates and adds new stream to stream list */
  @Override
  public void addStream(String stName) throws IOException
  {
    // The table is created lazily, so every reader checks for null. A second add under the same
    // name replaces the entry.
    if(fileStreams == null)
    {
      fileStreams = new Hashtable();
    }
    synchronized(fileStreams)
    {
      // The path is relative to outputWorkDir: appName "runs/t1" gives "runs/x" for stream "x",
      // while an appName without '/' gives an empty directory and so "/x".
      fileStreams.put(stName, new FileOutputStreamStd(outputWorkDir + "/" + stName, 
                                                      1));
    }
  }//end addStream
  
  /** This method creates and adds new stream to stream list in append mode */
  @Override
  public void addStreamAppend(String stName) throws IOException
  {
    if(fileStreams == null)
    {
      fileStreams = new Hashtable();
    }
    synchronized(fileStreams)
    {
      fileStreams.put(stName, new FileOutputStreamStd(outputWorkDir + "/" + stName, 
                                                      true, 1));
    }
  }//end addStreamAppend
  
  /** This method creates and adds new stream to stream list using absolute path */
  @Override
  public void addStreamAbsPath(String stName) throws FileNotFoundException, IOException
  {
    if(fileStreams == null)
    {
      fileStreams = new Hashtable();
    }
    synchronized(fileStreams)
    {
      // Here the name is both the table key and the whole file path.
      fileStreams.put(stName, new FileOutputStreamStd(stName, 1));
    }
  }//end addStreamAbsPath
  
  /** This method closes stream from stream list */
  @Override
  public void closeStream(String stName) throws IOException
  {
    if(fileStreams == null)
    {
      return;
    }
    FileOutputStreamStd fos = null;
    synchronized(fileStreams)
    {
      // The entry stays in fileStreams after closing, so flushStreams and printToStream still
      // reach it.
      fos = (FileOutputStreamStd)fileStreams.get(stName);
    }
    /** Close stream */
    if(fos != null)
    {
      fos.close();
    }
  }//end closeStream

  /** 
   * This method prints one line to the client output, automaticaly appends
   * '\n' to the end of given string
   * @param text - text line to print
   */
  @Override
  public void printlnToOutput(String text) throws IOException
  {
    printToOutput(text + "\n");
    
  }//end printlnToOutput

  /** 
   * This method prints one line to the client error output
   * @param text - text line to print
   */
  @Override
  public void printlnToError(String text) throws IOException
  {
    printToError(text + "\n");
  }//end printlnToError

  /** 
   * This method prints one line to the client test log
   * @param text - text line to print
   */
  @Override
  public void printlnToTlog(String text) throws IOException
  {
    printToTlog(text + "\n");
  }//end printlnToTlog
  
  /** 
   * This method prints one line to the client log
   * @param text - text line to print
   */
  @Override
  public void printlnToLog(String text) throws IOException
  {
    // This writes only to the all-log; the other println methods also write to their own stream.
    allLog.writeToFile(text + "\n");
  }//end printlnToLog
  
  /** 
   * This method prints one line to the client redirected output stream
   * @param text - text line to print
   */
  @Override
  public void printlnToStream(String stName, String text)throws IOException
  {
    printToStream(stName, text + "\n");
  }//end printlnToStream

  /** 
   * This method prints output to the client
   * @param text - text to print
   */
  @Override
  public void printToOutput(String text) throws IOException
  {
    // Every text sent to out, error or test log is also copied to the all-log, so that file holds
    // all three interleaved in call order.
    defultOut.writeToFile(text);
    allLog.writeToFile(text);
  }//end printToOutput

  /** 
   * This method prints text to the client error output
   * @param text - text to print
   */
  @Override
  public void printToError(String text) throws IOException
  {
    defultError.writeToFile(text);
    allLog.writeToFile(text);
  }//end printToError

  /** 
   * This method prints testlog to the client test log
   * @param text - text to print
   */
  @Override
  public void printToTlog(String text) throws IOException
  {
    testLog.writeToFile(text);
    allLog.writeToFile(text);
  }//end printToTlog

  /** 
   * This method prints text to the client log
   * @param text - text to print
   */
  @Override
  public void printToLog(String text) throws IOException
  {
    allLog.writeToFile(text);
  }//end printToLog
  
  /** This method combines tlog with variables */
  @Override
  public void combineVarsAndTlog(HashMap varMap)
  {
    /** First close tlog */
    try
    {
      // The test log must be closed first so its buffered text is in the ".tlog.rtmp" file before
      // that file is read back below.
      testLog.close();
    } catch(IOException ioe){}
    BufferedReader br = null;
    BufferedWriter bw = null;
    char[] buff = new char[1024];
    int readCh = 0;
    try
    {
      /** Open output stream */
      bw = new BufferedWriter(new  FileWriter(appName + ".tlog"));
      /** If map is null we will not print header */
      if(varMap != null && !varMap.isEmpty())
      {
        // The header and variable lines are written only for a non-empty map. close() passes null,
        // so its ".tlog" is a plain copy of the temporary file.
        String header = "#! /bin/sh\n#\n#\n\n";
        bw.write(header, 0, header.length());
        Iterator it = varMap.keySet().iterator();
        String pair = null;
        String key = null;
        String original = null;
        while(it.hasNext())
        {
          key = (String)it.next();
          // Dots in a key become underscores; for example, key "a.b" with value "1" gives the line
          // "a_b=1".
          pair = key.replaceAll("\\.", "_") + "=" + (String)varMap.get(key);
          /** Check for late bind on twd */
          if(pair.indexOf("(GET_ENV:iu:test.work.dir)") >= 0 &&
             LangComponent.lateBindTwd == true)
          {
            /** Replace */
            original = pair;
            // Only the first placeholder is replaced, by the directory part of appName: for
            // "/w/run/t1" that is "/w/run".
            pair = original.substring(0, 
                              original.indexOf("(GET_ENV:iu:test.work.dir)"));
            pair += calcWD(appName);
            pair += original.substring(original.indexOf("(GET_ENV:iu:test.work.dir)") + 
                                                    "(GET_ENV:iu:test.work.dir)".length(), 
                                    original.length());
          }
          /** Check if there is $ in string */
          if(pair.contains("$") == true)
          {
            // Net effect: each backslash is doubled and each '$' gets a backslash before it, so
            // "A=$X" is written as "A=\$X" and keeps a literal dollar sign.
            String tPair = Matcher.quoteReplacement(pair);
            tPair = tPair.replaceAll("\\$", "\\$");
            pair = tPair;
          }
          // The length counts the appended '\n'.
          bw.write(pair + "\n", 0, pair.length() + 1);
        }
        /** Add two empty lines */
        bw.write("\n\n", 0, 2);
      }
      // The temporary test log is copied after the header in 1024-char chunks; any IOException
      // ends the merge without a report.
      br = new BufferedReader(new  FileReader(appName + ".tlog.rtmp"));
      while((readCh = br.read(buff, 0, 1024)) != -1)
      {
        bw.write(buff, 0, readCh);
      }
      /** Close files */
      br.close();
      bw.close();
    } catch(IOException ioe){}
  }//end combineVarsAndTlog

  /** This method return redirected stream for given name */
  @Override
  public FileOutputStream getStream(String stName)
  {
    if(fileStreams == null)
    {
      return null;
    }
    FileOutputStreamStd fos = null;
    synchronized(fileStreams)
    {
      fos = (FileOutputStreamStd)fileStreams.get(stName);
    }
    return fos;
  }//end getStream
  
  /** 
   * This method prints output to the client redirected output stream
   * @param stName - name of the stream
   * @param text - text to print
   */
  @Override
  public void printToStream(String stName, String text) throws IOException
  {
    if(fileStreams == null)
    {
      return;
    }
    FileOutputStreamStd fos = null;
    synchronized(fileStreams)
    {
      fos = (FileOutputStreamStd)fileStreams.get(stName);
    }
    if(fos != null)
    {
      fos.writeToFile(text);
    }
    checkFlushTime();
  }//end printToStream
  
  /** 
   * This method cloes output streams
   */
  @Override
  public void close()
  {
    // Setting closed lets the flush thread leave its loop after its current sleep. It may still
    // flush the closed streams once, and those errors are ignored.
    closed = true;
    try
    {
      defultOut.close();
    } catch(IOException ioe){}
    try
    {
      defultError.close();
    } catch(IOException ioe){}
    try
    {
      testLog.close();
    } catch(IOException ioe){}
    try
    {
      allLog.close();
    } catch(IOException ioe){}
    // This closes the test log a second time; combineVarsAndTlog catches that error.
    combineVarsAndTlog(null);
    
  }//end close
  
  /** 
   * This method cloes output streams and summerise output
   */
  @Override
  public void close(HashMap varMap)
  {
    closed = true;
    try
    {
      defultOut.close();
    } catch(IOException ioe){}
    try
    {
      defultError.close();
    } catch(IOException ioe){}
    try
    {
      testLog.close();
    } catch(IOException ioe){}
    try
    {
      allLog.close();
    } catch(IOException ioe){}
    combineVarsAndTlog(varMap);
  }//end close
  
  /** This method flushes output stream */
  @Override
  public void flushOut()
  {
    try
    {
      defultOut.flush();
    } catch(IOException ioe){}
  }//end flushOut
  
  /** This method flushes error stream */
  @Override
  public void flushErr()
  {
    try
    {
      defultError.flush();
    } catch(IOException ioe){}
  }//end flushErr
  
  /** This method returns writer for level out */
  @Override
  public Writer getLevelOutWriter()
  {
    return defultOut;
  }//end getLevelOutWriter
  
  /** This method returns writer for level error */
  @Override
  public Writer getLevelErrWriter()
  {
    return defultError;
  }//end getLevelErrWriter

  /**
   * This method calculates working directory
   * @param fileName - file to deal with
   * @return String - work directory or null
   */
  private String calcWD(String fileName)
  {
    // This returns the part before the last '/': "a/b/c" gives "a/b", "c" gives "", and null gives
    // null.
    if(fileName == null)
    {
      return null;
    }
    String retStr = "";
    int pos = -1;
    if((pos = fileName.lastIndexOf('/')) != -1)
    {
      retStr = fileName.substring(0, pos);
    }
    return retStr;
  }//end calcWD

  /** This method returns id of this channel */
  @Override
  public long getChannelId()
  {
    return channelId;
  }//end getChannelId
  
  /** This method checks flush time condition */
  private void checkFlushTime()
  {
    /** Check whatever we to flush */
    long currTime = System.currentTimeMillis();
    /** Check time stamp */
    if(currTime > lastUpdateTime + 5000)
    {
      // This uses a fixed 5000 ms, independent of flushThreadTimeout. The first call always
      // flushes because lastUpdateTime starts at 0.
      flushStreams();
      /** Save time */
      lastUpdateTime = currTime;
    }
  }//end checkFlushTime
  
  /** This method runs flush streams task */
  private void runFlushStreamThread()
  {
    // Each constructor starts one flush thread as its last step; it runs at minimum priority until
    // closed is set.
    new Thread()
    {
      @Override
      public void run()
      {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while(closed == false)
        {
          /** Flush streams */
          flushStreams();
          /** Now sleep until timeout */
          try
          {
            // An interrupted sleep is ignored, and the loop just checks closed again.
            Thread.sleep(flushThreadTimeout);
          } catch(Exception e){}
        }//end while
      }//end run
    }.start();
  }//end runFlushStreamThread
  
  /** This method flushes all streams */
  private void flushStreams()
  {
    /** Default output */
    try
    {
      defultOut.flush();
    }
    catch(IOException ioe){}
    /** Default error */
    try
    {
      defultError.flush();
    }
    catch(IOException ioe){}
    /** Test log */
    try
    {
      testLog.flush();
    }
    catch(IOException ioe){}
    /** All log */
    try
    {
      allLog.flush();
    }
    catch(IOException ioe){}
    /** Check for other streams */
    if(fileStreams == null)
    {
      return;
    }
    Enumeration e = null;
    FileOutputStreamStd flOut = null;
    synchronized(fileStreams)
    {
      // Flushing holds the fileStreams lock, so adding or looking up a stream waits until all are
      // flushed.
      e = fileStreams.keys();
      while(e.hasMoreElements())
      {
        Object name = e.nextElement();
        flOut = (FileOutputStreamStd)fileStreams.get(name);
        try
        {
          flOut.flush();
        }
        catch(IOException ioe){}
      }
    }
  }//end flushStreams
}
