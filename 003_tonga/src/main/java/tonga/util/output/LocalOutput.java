package tonga.util.output;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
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
import tonga.util.output.thread.StreamConnectionThread;
import tonga.util.output.thread.StreamConnectionThreadController;
import tonga.util.parser.lcomponent.ExecStatmentBase;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.tsync.ThreadsSync;

public class LocalOutput extends AbstractOutput implements Output,
                                                           OutputDataBufferDumper {
  
  
  /**
   * FileStreams class stores all (FileOutputStreamStd) objects that
   * are added to this output. This object is just wrapper on 
   * the data structure (HashMap) that stores the streams.
   */
  private final FileStreams fileStreams = new FileStreams();
  
  /**
   * The working directory 
   */
  private String outputWorkDir = null;
  
  /**
   * Hashtable stores the output dumpers for  given DataArray objects.
   * Key is the long id of DataArray object, while values of Vector class 
   * store the DataDumpers that dump the DataArray.
   */
  private final Hashtable outputDataDumpers = new Hashtable(5);
  
  /**
   * Basic constructor - the working directory is derived from the app name
   */
  public LocalOutput(String appName, ChannelOperator ctl, long id) throws IOException, FileNotFoundException {
    super(appName, ctl, id);
    outputWorkDir = calcWD(appName);
  }
  
  /**
   * Constructor with given output and error streams
   */
  public LocalOutput(OutputStream out, OutputStream err, String appName,
                     ChannelOperator ctl, long id) throws IOException {
    super(out, err, appName, ctl, id);
    outputWorkDir = calcWD(appName);
  }
  
  /** 
   * This method extends the getConnectionThread from super class
   * It takes into account the identification that specifies that output source is file.
   * It sets the file separator (AppSyncLocal/AppInterLocal) on the top of
   * existing OutputPrintWriter.
   */
 
  public StreamConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, long id, long ownerId, int dataType, int sepFlag, Object extObj) throws IOException, FileNotFoundException {
    // The file stream exists only when fileName is given. It is registered as a dumper under id,
    // so it receives that DataArray's data through writeDataToDumpers.
    FileOutputStream fos = null;
    if(fileName != null) {
      fos = new FileOutputStream(fileName, dataType, append);
      addOutputDumper(fos, id);
    }
    
    OutputStreamDataSeparator actSep = null;
    boolean wasAlreadyInit = false;
    //check for extObj
    if(extObj != null && OutputPrintWriter.class.isInstance(extObj)) {
      // Read before initPrintWriter, so that a writer already set up is not registered with the
      // channel operator a second time.
      wasAlreadyInit = ((OutputPrintWriter)extObj).isInitialized();
      ((OutputPrintWriter)extObj).initPrintWriter(this, id, ownerId, 0L, dataType);
      actSep = (OutputStreamDataSeparator)extObj;
    } else {
      //create new OutputPrintWriter separator
      actSep = new OutputPrintWriter(this, id, ownerId, 0L, dataType);
    }
    
    //register the separator with the channel operator
    if(!wasAlreadyInit)
      chOperator.registerChannelThreadObject(channelId, actSep);
    
    //working with top separator
    if(sepFlag == ExecStatmentBase.CMD_SYNC) {
      //create app sync separator
      AppSyncLocal as = new AppSyncLocal(realAppName);
      // The registered separator stays the OutputPrintWriter. The app sync or app inter separator
      // sits on top of it, and only the top one goes to the thread.
      as.setNextSeparator(actSep);
      actSep = as;
    }
    
    // Values other than 0 and 1 leave the OutputPrintWriter as the top separator.
    if(sepFlag == ExecStatmentBase.CMD_INTER) {
      //create app inter separator
      AppInterLocal as = new AppInterLocal(realAppName);
      as.setNextSeparator(actSep);
      actSep = as;
    }
    
    //return new stream connection thread with separator, pipedOutput and thread description
    String threadDescription = "filename = " + fileName + ", appname = " + realAppName;
    if(!pipedOutput) {
      return StreamConnectionThreadController.getInstance().createStreamConnectionThread(actSep, threadDescription);
    } else {
      return StreamConnectionThreadController.getInstance().createStreamConnectionThread(actSep, pipedOutput, threadDescription); 
    }
  }
  
  /**
   * This adds other object as data output dumper for a given DataArray.
   * Basically this object receives all the data of the given DataArray.
   * 
   * @see tonga.util.output.interfaces.DataArray
   * @see tonga.util.output.interfaces.OutputDataBufferDumper
   * @param dumper an object that receives the data
   * @param id the id of DataArray that dumps to this dumper.
   */
  public void addOutputDumper(OutputDataBufferDumper dumper, long id) {
    // Vector allows duplicates: a dumper added twice receives each buffer twice, and
    // removeOutputDumper drops one copy per call.
    Vector vec = null;
    synchronized(outputDataDumpers) {
      vec = (Vector)outputDataDumpers.get(new Long(id));
      if(vec == null) {
        vec = new Vector();
        vec.add(dumper);
        outputDataDumpers.put(new Long(id), vec);
      } else {
        synchronized(vec) {
          vec.add(dumper);
        }
      }
    }
  }
  
  /**
   * This removes output dumper.
   * @param dumper dumper
   * @param id id
   */
  public void removeOutputDumper(OutputDataBufferDumper dumper, long id) {
    Vector vec = null;
    synchronized(outputDataDumpers) {
      vec = (Vector)outputDataDumpers.get(new Long(id));
    }
    
    // An emptied vector stays mapped. The entry is removed only when writeDataToDumpers finds the
    // vector empty after a dump.
    if(vec != null) {
      synchronized(vec) {
        vec.remove(dumper);
      }
    }
  }
  
  /**
   * Writes the data of the given DataArray. When the array has finished
   * (item number -1) it is removed from the channel operator, passed on to
   * the dumpers and -1 is returned.
   * 
   * @see #writeData(DataArray)
   */
  public int writeBytesFromBuffer(DataArray dataArray) throws IOException {
    // The array is removed from the channel operator first. The end marker is then forwarded so
    // file dumpers can count down their writer masks and close.
    if(dataArray.getItemNumber() == -1) {
      //array is passed since it should be removed from consumer list from channel operator level.
      Logger.debugMessage("Done with output: " + dataArray);
      chOperator.removeChannelThreadObject(channelId, dataArray);
      writeDataToDumpers(dataArray);
      checkFlushTime();
      return -1;
    }
    checkFlushTime();
    return writeData(dataArray);
  }
  
  
  /**
   * This is writing to dumpers.
   * It is used by other objects that need to get the original data. They
   * are added using addOutputDumper() method by getting their ids set as
   * owner ids.
   * @see tonga.util.output.interfaces.DataArray
   * @see tonga.util.output.interfaces.OutputDataBufferDumper
   */
  @Override
  protected int writeDataToDumpers(DataArray da) {
    // An end marker is forwarded only by an array that is its own owner. For other arrays the
    // dumpers keep waiting for further markers.
    if(da.getItemNumber() < 0 && da.getObjectId() != da.getObjectOwnerId()) {
      return 0;
    }
    Vector vec = null;
    synchronized(outputDataDumpers) {
      vec = (Vector)outputDataDumpers.get(new Long(da.getObjectId()));
    }
    //no dumpers are registered
    if(vec == null) {
      return 0;
    }
    
    //dumpers are registered
    synchronized(vec) {
      // Iterating over a snapshot lets dumpers be removed from vec inside the loop.
      Object[] arr = vec.toArray();
      for(int i = 0; i < arr.length; i++) {
        try {
          int res = da.dumpData((OutputDataBufferDumper)arr[i]);
          // -1 means the dumper has seen all its writers end. An IOException also drops the
          // dumper, after logging.
          if(res == -1) {
            vec.remove(arr[i]);
          }
        } catch(IOException ioe) {
          Logger.reportException(ioe);
          vec.remove(arr[i]);
        }
      }
    }
    
    //if no more data then remove from dumpers
    if(vec.size() == 0) {
      synchronized(outputDataDumpers) {
        if(vec.size() == 0 && outputDataDumpers.get(new Long(da.getObjectId())) == vec) {
          outputDataDumpers.remove(new Long(da.getObjectId()));
        }
      }
      //wake up all synchronizers
      try {
        ThreadsSync.threadWaitInterrupt(outputDataDumpers);
      } catch(Exception e) {
        
      }
    }
    return 0;
  }
  
  /**
   * This method waits for all output dumpers to finish
   */
  public void waitUntilAllDDClosed() {
    int size = 0;
    synchronized(outputDataDumpers) {
      // The size is re-read after each wait, so this returns only when no id has dumpers left, and
      // at once if none were added.
      for(size = outputDataDumpers.size(); size > 0; size = outputDataDumpers.size()) {
        ThreadsSync.startWaiting(outputDataDumpers);
      }
    }
  }
  
  /**
   * Creates the file output stream and puts it in collection fileStreams.
   */
  public void addStream(String stName) throws IOException {
    // Data type 1 is not 255, so named streams get no timestamp prefixes. Example path: "/tmp/run"
    // and "out.txt" give "/tmp/run/out.txt".
    fileStreams.put(stName, new FileOutputStreamStd(outputWorkDir + "/" + stName, 1));
  }
  
  /**
   * Creates the file output stream in append mode and puts it in collection fileStreams.
   */
  public void addStreamAppend(String stName) throws IOException {
    fileStreams.put(stName, new FileOutputStreamStd(outputWorkDir + "/" + stName, true, 1));
  }
  
  /**
   * <b>Purpose:</b> Creates the file output stream and puts it in collection fileStreams
   * and it is filename is absolute.
   */
  public void addStreamAbsPath(String stName) throws FileNotFoundException, IOException {
    // The name serves as both the file path and the map key.
    fileStreams.put(stName, new FileOutputStreamStd(stName, 1));
  }
  
  /**
   * <b>Purpose:</b> This closes given stream, and this represents only the local way of closing the stream.
   */
  public void closeStream(String stName) throws IOException {
    FileOutputStreamStd fos = fileStreams.get(stName);
    if(fos!= null) {
      // The stream stays in fileStreams. Later printToStream calls for this name reach a closed
      // BufferedWriter, which throws IOException.
      fos.close();
    }
  }
  
  /**
   * <b>Purpose:</b> Writes the given text followed by a newline to given stream
   */
  public void printlnToStream(String stName, String text) throws IOException {
    printToStream(stName, text + "\n");
  }
  
  /**
   * Writes the variables as shell assignments followed by the content of
   * the temporary test log into the test log file.
   */
  public void combineVarsAndTlog(HashMap varMap)
  {
    closetestLog();
    // Any IOException, e.g. a missing .tlog.rtmp, ends the copy; it is reported and both files
    // are closed.
    BufferedWriter bw = null;
    BufferedReader br = null;
    try{
      // FileWriter without append truncates an existing .tlog.
      bw = new BufferedWriter(new FileWriter(appName + ".tlog"));
      
      if (varMap != null && !varMap.isEmpty())
      {
      // The shell header and variable lines are written only when varMap has entries; the
      // temporary log is copied in any case.
      String strPat = "#! /bin/sh" + "\n" + "#" + "\n"+ "#" + "\n\n";
      bw.write(strPat, 0, strPat.length());
      
      Iterator it = varMap.keySet().iterator();
	  while(it.hasNext())
	  {
		  String key = (String)it.next();
		  // Dots become underscores, e.g. key "a.b" with value "1" gives "a_b=1". A null value is
		  // written as "null".
		  String pair = key.replaceAll("\\.", "_") + "=" + (String)varMap.get(key);
		  // Example with appName "/w/run/app": "x=(GET_ENV:iu:test.work.dir)/in" becomes
		  // "x=/w/run/in". Only the first occurrence is replaced.
		  if ((pair.indexOf("(GET_ENV:iu:test.work.dir)") >= 0) && LangComponent.lateBindTwd)
		  {
    	  String val_1 = pair;
    	  pair = val_1.substring(0, val_1.indexOf("(GET_ENV:iu:test.work.dir)"));
    	  pair = pair + appName.substring(0, appName.lastIndexOf('/')); 
    	  pair = pair + val_1.substring(val_1.indexOf("(GET_ENV:iu:test.work.dir)") + "(GET_ENV:iu:test.work.dir)".length(), val_1.length());
     	  }
		  if (pair.contains("$"))
		  {
			  // quoteReplacement puts a backslash before each '$' and '\', so "p=$HOME" is written
			  // as "p=\$HOME". Pairs without '$' keep their backslashes unchanged.
			  String tPair = Matcher.quoteReplacement(pair);
			  tPair = tPair.replaceAll("\\$", "\\$");
			  pair = tPair;
		  }	  
		  // pair.length() + 1 covers the appended newline.
		  bw.write(pair + "\n",0,pair.length()+1);
	  }  //end of while
      
      bw.write("\n\n",0,2);
      
      }
      br = new BufferedReader(new FileReader(appName + ".tlog.rtmp"));
      
      int readCh = 0;
      char[] buff = new char[1024];
      // The last chunk may hold fewer than 1024 chars, so only readCh chars are written.
      while((readCh = br.read(buff, 0, 1024)) != -1) {
        bw.write(buff,0,readCh);
      }
      br.close();
      bw.close();
    } catch(IOException ioe) {
      Logger.reportException(ioe);
    } finally {
      try {
        if(br != null)
          br.close();
      } catch(IOException ioe) {
      }
      try {
        if(bw != null)
          bw.close();
      } catch(IOException ioe) {
      }
    }
    
  }

  
  /**
   * Gets the named stream
   */
  public FileOutputStream getStream(String stName) {
    return fileStreams.get(stName);
  }
  
  /**
   * Writes the given text to given stream
   */
  public void printToStream(String stName, String text) throws IOException {
    // With no streams, this returns before checkFlushTime. With streams, an unknown name writes
    // nothing but still checks the flush time.
    if(fileStreams.size() == 0)
      return;
    FileOutputStreamStd fos = fileStreams.get(stName);
    if(fos != null) {
      fos.writeToFile(text);
    }
    checkFlushTime();
  }
  
  /**
   * This method calculates working directory. Working directory is default
   * directory for opening the files. If the file name does not specify its
   * path and if there is no absolute path specified to the file-API (stream)
   * then working directory is used as a prepended to the file name.
   * 
   */
  private String calcWD(String fileName) {
    if(fileName == null)
      return null;
    String retStr = "";
    int pos = -1;
    // Example: "/tmp/run/app" gives "/tmp/run". "app" gives "", so addStream then opens "/" +
    // name. null gives null.
    if((pos = fileName.lastIndexOf('/')) != -1) {
      retStr = fileName.substring(0, pos);
    }
    return retStr;
  }
 
  /**
   * Clears all the streams
   */
  @Override
  protected void clearImpl() {
    super.clearImpl();
    // Streams are dropped from the map without being closed.
    fileStreams.clear();
  }
  
  /**
   * Closes all streams
   */
  @Override
  protected void closeImpl(HashMap varMap) {
    super.closeImpl(varMap);
    closeStreams();
  }
  
  /**
   * Closes all steams
   */
  private void closeStreams() {
    try {
      fileStreams.close();
    }
    catch (IOException ioe) {
      Logger.reportException(ioe);
    }
  }
  
  /**
   *
   * Default implemenbtation of stream flushing
   * Flush does flushing streams
   */
  @Override
  protected void flushStreams() throws IOException {
    // Streams closed earlier are skipped by FileOutputStreamStd.flush instead of throwing.
    super.flushStreams();
    //flusing the files
    fileStreams.flush();
  }
 
	/**
	 * @see tonga.util.output.interfaces.OutputDataBufferDumper#writeBytesFromBuffer(tonga.util.output.interfaces.DataArray, java.lang.String)
	 */
	public int writeBytesFromBuffer(DataArray da, String timestampString)
			throws IOException {
		// The timestamp is not used; data takes the same path as writeBytesFromBuffer(DataArray).
		return writeBytesFromBuffer(da);
	}
}
