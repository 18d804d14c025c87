/*
 * Collects one application's output arriving over a channel and writes it to four files named from
 * appName (.out, .err, .tlog.rtmp and .log), while also fanning each DataArray out to dumpers
 * registered per object id. checkObject is the channel entry point: DataArray objects go through
 * writeData, and session-sync or session-inter control objects register a new receiver on the same
 * ChannelOperator. A background thread flushes the streams until close() sets the closed flag, and
 * writes also trigger a flush at most once every five seconds. Closing merges an optional variable
 * map and the temporary test log into a final .tlog file.
 */
package tonga.util.output;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.inter.AppInterServer;
import tonga.util.appctl.sync.AppSyncServer;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.Output;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.tsync.ThreadsSync;

public class ServerOutput implements Output, ObjectReceiver {

	/**
	 * Second-to-last "/" segment of appName, computed by getRealAppName and handed to the sync and
	 * inter receivers; appName keeps the full path used for file names.
	 */
	private String realAppName = null;
	private String appName = null;
	
	private FileOutputStreamStd defultOut = null;
	private FileOutputStreamStd defultError = null;
	private FileOutputStreamStd testLog = null;
	private FileOutputStreamStd allLog = null;
	
	
	/* Maps object ids to the OutputDataBufferDumpers 
	 * that receive their output */
	private final Hashtable outputDataDumpers = new Hashtable(5);
	
	private Boolean testThreadStopper = new Boolean(true);
	
	/**
	 * Operator that owns the channel; checkObject registers new receivers on it under channelId.
	 */
	private ChannelOperator chOperator = null;
	
	/* Channel Id that was used to open Output. */
	private long channelId = 0;
	
	// When set, incoming output data is also written to the test log
	private boolean updateLogAll = false;
	
	/**
	 * Period in milliseconds of the background flush thread, overridable by the flushThreadTimeout
	 * system property.
	 */
	private static int flushThreadTimeout = 5000;
	/**
	 * Time of the last write-triggered flush; starting at 0 makes the first write flush at once.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Polled by the flush thread; once true, the thread exits after its current sleep.
	 */
	private boolean closed = false;

    static{
	try {
	    // Integer.getInteger returns null when the property is absent, so intValue throws, the
	    // empty catch swallows it and the 5000 default stays.
	    flushThreadTimeout = Integer.getInteger("flushThreadTimeout").intValue();
	} catch (Exception e){
	}
    }

	public ServerOutput(String appName, ChannelOperator ctl, long channelId) 
					throws IOException, FileNotFoundException{
		Logger.debugMessage("ServerOutput constructor: "+channelId);
		chOperator = ctl;
	        if(appName == null)Logger.reportException(new Exception("Openning output with NULL"));
		this.appName = appName;
	        this.realAppName = getRealAppName(appName);
		defultOut = new FileOutputStreamStd(appName+".out", 1);
		defultError = new FileOutputStreamStd(appName+".err", 2);
		testLog = new FileOutputStreamStd(appName+".tlog.rtmp", 4);
		allLog = new FileOutputStreamStd(appName+".log", 255);
		this.channelId = channelId;
		
		// This thread flushes the streams periodically until closed
		runFlushStreamThread();
	}
	
	
        /**
         * After this call, writeData also dumps every DataArray into the test log, not only the
         * .out, .err and .log files.
         */
        public void updateTlogWithOutput(){
		updateLogAll = true;
                testLog.setCommentsOutput();
        }
	
	public OutputConnectionThread getConnectionThread(String fileName, 
						boolean append, boolean pipedOutput, 
						long id, long ownerId, int dataType)throws IOException, FileNotFoundException{
		return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, -1);
	}
	
	public OutputConnectionThread getConnectionThread(String fileName,
			                     boolean append, boolean pipedOutput, 
			                     long id, long ownerId, int dataType, int sepFlag)
	                  throws IOException, FileNotFoundException{

	    return  getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, sepFlag, null);
	
	}

	
	/**
	 * Only registers a FileOutputStream for fileName as a dumper under id, when fileName is
	 * non-null; the method always returns null.
	 */
	public OutputConnectionThread getConnectionThread(String fileName,
			                     boolean append, boolean pipedOutput, 
			                     long id, long ownerId, int dataType, int sepFlag, Object interCh)
	                  throws IOException, FileNotFoundException{

	    FileOutputStream fos = null;
	    if (fileName != null){
		fos = new FileOutputStream(fileName, dataType, append);
	    }
	    if (fos != null){
		addOutputDumper(fos, id);
	    }
		 
			return null;	
	}
	
	/**
	 * The first dumper for an id creates and stores the Vector while holding the map lock; later
	 * dumpers are appended under the Vector's own lock.
	 */
	public void addOutputDumper(OutputDataBufferDumper odbd, long id){
		Vector vec = null;
		synchronized(outputDataDumpers){
			vec = (Vector)outputDataDumpers.get(new Long(id));
			if (vec == null){
				vec = new Vector();
				vec.add(odbd);
				outputDataDumpers.put(new Long(id), vec);
				return;
			}
		}
		synchronized(vec){
			vec.add(odbd);
		}
	}
	
	public void removeOutputDumper( OutputDataBufferDumper 
					odbd, long id){
		Vector vec = null;
		synchronized(outputDataDumpers){
			vec = (Vector)outputDataDumpers.get(new Long(id));
		}
		if (vec == null){
			return;
		}
		synchronized(vec){
			vec.remove(odbd);
		}
	}

	/*
	 * Items numbered -1 go only to the registered dumpers,
	 * all others are written to the log files as well
	 */
	public int writeBytesFromBuffer(DataArray bad) throws IOException {
		
		// Items numbered -1 skip the four files and reach only the dumpers registered for their
		// object id.
		if (bad.getItemNumber() == -1){
			writeDataToDumpers(bad);
			checkFlushTime();
			return -1;
		}
		checkFlushTime();

		return writeData(bad);
	}
	
	private int writeData(Object obj){
		if (DataArray.class.isInstance(obj)){
			try{
				if (updateLogAll && testLog != null)
					 ((DataArray)obj).dumpData((OutputDataBufferDumper)testLog);
				((DataArray)obj).dumpData((OutputDataBufferDumper)defultOut);
				((DataArray)obj).dumpData((OutputDataBufferDumper)defultError);
				((DataArray)obj).dumpData((OutputDataBufferDumper)allLog);
			}catch (IOException ioe){
				Logger.reportException(ioe);
			}
		
			return writeDataToDumpers((DataArray)obj);
		}
		return 0;
	}

	/**
	 * Returns 0 on every path; the real effect is delivery to, and pruning of, the id's dumpers.
	 */
	private int writeDataToDumpers(DataArray da){
		// A negative item number from an object that is not its own owner is dropped, e.g.
		// objectId 7 with ownerId 3.
		if (da.getItemNumber() < 0 && 
		    da.getObjectId() != da.getObjectOwnerId()){
		    return 0;
		}
			
		Vector vec = null;
		synchronized(outputDataDumpers){
			vec = 
			    (Vector)outputDataDumpers.get(new Long(da.getObjectId()));
		}
		if (vec == null) return 0;
	
		synchronized(vec){
		        // Iterates over an array copy, so removing a finished dumper inside the loop does
		        // not disturb the iteration.
		        Object arr[] = vec.toArray();
			for (int i=0; i<arr.length; i++){
				try{
					int res = 
						da.dumpData((OutputDataBufferDumper)arr[i]);
					// A dumper reporting -1 from dumpData is finished and is removed from the id's
					// list.
					if (res == -1){
						vec.remove(arr[i]);
					}
				}catch(IOException ioe){
					Logger.reportException(ioe);
				}
			}
		}
		
		// Once an id has no dumpers left, its entry is removed and outputDataDumpers is passed to
		// ThreadsSync, the same object waitUntilAllDDClosed waits on.
		if (vec.size() == 0){
			synchronized(outputDataDumpers){
				outputDataDumpers.remove(new Long(da.getObjectId()));	
			}
			try{
			    ThreadsSync.threadWaitInterrupt(outputDataDumpers);
			}catch (Exception e){}
		}
		
		return 0;	
		
	}
	
	/**
	 * Blocks the caller until every object id's dumper list has been emptied and removed,
	 * re-reading the map size after each wait.
	 */
	public void waitUntilAllDDClosed(){
		int size = 0;
		synchronized(outputDataDumpers){
			size = outputDataDumpers.size();
		}
		while(size > 0){
			ThreadsSync.startWaiting(outputDataDumpers);
			synchronized(outputDataDumpers){
				size = outputDataDumpers.size();
			}
		}
	}
	
	public void addStream(String stName) throws FileNotFoundException, IOException{}
	public void addStreamAppend(String stName) throws IOException{}
	public void addStreamAbsPath(String stName) 
					throws FileNotFoundException, IOException{}
	
	
	public void closeStream(String stName) throws IOException{}
	
	
	/*
	 * Returns true if obj can not 
	 * be consumed here
	 */
	public boolean checkObject(Object obj){
	    // Returns false when the object was consumed here and true when it was not, including
	    // unrecognised control statuses.
	    if (DataArray.class.isInstance(obj)){
		writeData((DataArray)obj);
		return false;
	    }else if (AppControlObj.class.isInstance(obj)){
		ObjectReceiver objRcv = null;
		// Each INIT_SESSION_SYNC or INIT_SESSION_INTER control object creates a fresh server
		// receiver on the same channel.
		if (((AppControlObj)obj).getStatus() == AppControlObj.INIT_SESSION_SYNC){
		    objRcv = new AppSyncServer(realAppName, chOperator, channelId);
		}else if (((AppControlObj)obj).getStatus() == AppControlObj.INIT_SESSION_INTER){
		    objRcv = new AppInterServer(realAppName, chOperator, channelId);
		}else{
		    return true;
		}
		if (objRcv != null){
			chOperator.addObjectReceiver(objRcv, channelId);
		}		
		return false;
	    }
	    return true;
	}
	
	/**
	 * Each stream is closed in its own try so a failure on one does not leave the others open;
	 * with a null map, the .tlog gets only the raw test-log contents.
	 */
	public void close(){
		closed = true;
		try{
			defultOut.close();
		}catch (IOException ioe1){
		}
		try{
			defultError.close();
		}catch (IOException ioe2){
		}
		try{
			testLog.close();
		}catch (IOException ioe2){
		}
		try{
			allLog.close();
		}catch (IOException ioe2){
		}

		combineVarsAndTlog(null);
	}
	
	/**
	 * Same shutdown as close(), but passes varMap so the .tlog starts with a shell header and one
	 * assignment per entry.
	 */
	public void close(HashMap varMap){
		closed = true;
		try{
			defultOut.close();
		}catch (IOException ioe1){
		}
		try{
			defultError.close();
		}catch (IOException ioe2){
		}
		try{
			testLog.close();
		}catch (IOException ioe2){
		}
		try{
			allLog.close();
		}catch (IOException ioe2){
		}
		combineVarsAndTlog(varMap);
	}
	
	public void checkNetCtlOperation(int netCtlOper){}
	
	/**
	 * The println variants append "\n"; the print variants also copy each string into the .log
	 * file, so that file receives everything.
	 */
	public void printlnToOutput(String str) throws IOException{
		printToOutput(str+"\n");
	}

	public void printlnToError(String str) throws IOException{
		printToError(str+"\n");
	}

	public void printlnToTlog(String str) throws IOException{
		printToTlog(str+"\n");
	}
	
	public void printlnToLog(String str) throws IOException{
		allLog.writeToFile(str+"\n");
	}
	
	public void printlnToStream(String stName, String str) throws IOException{}

	public void printToOutput(String str) throws IOException{
		defultOut.writeToFile(str);
		allLog.writeToFile(str);
	}

	public void printToError(String str) throws IOException{
		defultError.writeToFile(str);
		allLog.writeToFile(str);
	}

	public void printToTlog(String str) throws IOException{
		testLog.writeToFile(str);
		allLog.writeToFile(str);
	}

	public void printToLog(String str) throws IOException{
		allLog.writeToFile(str);
	}
	
	public void combineVarsAndTlog(HashMap varMap){
		try{
			// Closing the test log first puts its contents in the .tlog.rtmp file before that file
			// is read back below.
			testLog.close();
		}catch(IOException ioe){}
		
		try{
			BufferedWriter bw = new BufferedWriter(new FileWriter(appName+".tlog"));

			if (varMap != null && !varMap.isEmpty()){
				// Writes exactly the 15 characters of the header: "#! /bin/sh", a newline, then
				// two "#" lines.
				bw.write("#! /bin/sh\n#\n#\n", 0, 15);			
				Iterator it = varMap.keySet().iterator();
				while(it.hasNext()){
					String key = (String)it.next();
					String pair = key+"="+(String)varMap.get(key);
					// With late binding enabled, the placeholder becomes appName's directory:
					// appName "/w/run/app" turns "D=(GET_ENV:iu:test.work.dir)/x" into
					// "D=/w/run/x".
					if (pair.indexOf("(GET_ENV:iu:test.work.dir)") >= 0){
						if (LangComponent.lateBindTwd){
						    String original = pair;
						    pair = pair.substring(0, pair.indexOf("(GET_ENV:iu:test.work.dir)"));
						    pair += appName.substring(0, appName.lastIndexOf('/'));
						    pair += original.substring(original.indexOf("(GET_ENV:iu:test.work.dir)") + "(GET_ENV:iu:test.work.dir)".length(), original.length());
						
						}
					}
					// Make "$" work on tlog file. 
					if (pair.contains("$")){
					    // quoteReplacement puts a backslash before each "$" and "\" so the shell
					    // does not expand them, e.g. "P=a$b" becomes "P=a\$b".
					    String tPair = Matcher.quoteReplacement(pair);
					    tPair = tPair.replaceAll("\\$","\\$");
					    pair = tPair;
					    
					}
					// The length is pair.length()+1 so the trailing newline is written too.
					bw.write(pair+"\n", 0, pair.length()+1);
				}
				bw.write("\n\n", 0, 2);
			}
			
			BufferedReader br = new BufferedReader(
							new FileReader(appName+".tlog.rtmp"));
			
			int readCh = 0;
			char[] buff = new char[1024];
			
			// Copies the temporary test log after the variable block in 1024-character chunks.
			while((readCh = br.read(buff, 0, 1024)) != -1){
				bw.write(buff, 0, readCh);
			}
			br.close();
			bw.close();
		}catch(IOException ioe){}
	}
	
	public FileOutputStream getStream(String stName){
		return null;
	}
	
	public void printToStream(String stName, String str) throws IOException{}
	
	public long getChannelId(){
		return channelId;
	}

	public Writer getLevelOutWriter(){
		return defultOut;
	}

	public Writer getLevelErrWriter(){
		return defultError;
	}
	
	private void checkFlushTime(){
		long currTime = System.currentTimeMillis();
		
		// The five-second window is fixed here and does not follow flushThreadTimeout.
		if (currTime > lastUpdateTime + 5000L){
			flushStreams();
			lastUpdateTime = currTime;
		}
	}

	private void runFlushStreamThread(){
		new Thread(){
			public void run(){
				// Runs at minimum priority and re-checks closed once per cycle, so it can flush
				// once more after close.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				
				while(!closed){
					flushStreams();
					try{
						sleep(flushThreadTimeout);
					}catch (Exception e){}
				}
			}
		}.start();
	}
	
	/**
	 * Each stream is flushed in its own try so one failing stream does not stop the rest.
	 */
	private void flushStreams(){
		try{
			defultOut.flush();
		}catch (IOException ioe){}
		try{
			defultError.flush();
		}catch (IOException ioe){}
		try{
			testLog.flush();
		}catch (IOException ioe){}
		try{
			allLog.flush();
		}catch (IOException ioe){}		
	}

	/**
	 * Returns the second-to-last "/" segment: "a/b/c" yields "b"; a name without "/" yields null.
	 */
	static String getRealAppName(String name){
	    StringTokenizer st = new StringTokenizer(name, "/");
	    String tmpStr = st.nextToken();
	    String retStr = null;
	    while(st.hasMoreTokens()){
		retStr = tmpStr;
		tmpStr = st.nextToken();
	    }
	    return retStr;
	}

	public void flushOut(){
		try{
			defultOut.flush();
		}catch (IOException ioe){}
	}

	public void flushErr(){
		try{
			defultError.flush();
		}catch (IOException ioe){}
	}
}
