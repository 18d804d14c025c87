/*
 * Routes program output to four FileOutputStreamStd files named from an application name, and to
 * lists of extra OutputDataBufferDumper targets kept per object id. Buffers arrive as DataArray
 * objects, pushed by writers through writeBytesFromBuffer or received from a channel through
 * checkObject. Each buffer is written to the standard files and then to the dumpers registered
 * under its object id. A background thread and an inline timer flush the files until close.
 * Closing also builds the final .tlog file from optional variable assignments followed by the
 * temporary test log contents.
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

public class ServerOutput implements Output,ObjectReceiver {


	/**
	 * Flush period of the background thread in milliseconds, settable through the
	 * flushThreadTimeout system property.
	 */
	private static int flushThreadTimeout = 5000;

        private String realAppName = null;
	private String appName = null;
	private FileOutputStreamStd defultOut = null;
	private FileOutputStreamStd defultError = null;
	private FileOutputStreamStd testLog = null;
	private FileOutputStreamStd allLog = null;
	/**
	 * Maps a Long object id to a Vector of dumpers. The table and each Vector are locked when
	 * changed, and an id is dropped once its Vector is empty.
	 */
	private Hashtable outputDataDumpers = new Hashtable(5);
	private Boolean testThreadStopper = new Boolean(true);

	private ChannelOperator chOperator = null;
	private long channelId = 0;

        private boolean updateLogAll = false;

	private long lastUpdateTime = 0;
	/**
	 * Volatile so the flush thread sees close without taking a lock.
	 */
	private volatile boolean closed = false;

	static {
		try {
			// Integer.getInteger returns null when the property is absent or not a number; the
			// unboxing then throws, the exception is swallowed and the 5000 ms default stays.
			flushThreadTimeout = Integer.getInteger("flushThreadTimeout").intValue();
		}catch(Exception e) {}
	}

	public ServerOutput(String appName,ChannelOperator ctl, long channelId) throws IOException,FileNotFoundException {
		Logger.debugMessage("ServerOutput constructor: "+ channelId);
		chOperator = ctl;
                if(appName == null) {
                        Logger.reportException(new Exception("Openning output with NULL"));
                }
		this.appName    = appName;
                // For "runs/t1/app" this is "t1", the second-to-last path element.
                this.realAppName = getRealAppName(appName);
		defultOut         = new FileOutputStreamStd(appName+".out",1);
		defultError = new FileOutputStreamStd(appName+".err",2);
		testLog = new FileOutputStreamStd(appName+".tlog.rtmp",4);
		allLog = new FileOutputStreamStd(appName+".log",255);

		this.channelId = channelId;

		// The flush thread starts as soon as the files are open and runs until close sets closed.
		runFlushStreamThread();
	}


	/**
	 * From now on writeData also dumps every buffer into the test log, and the test log is
	 * switched to comment output.
	 */
	public void updateTlogWithOutput() {
		updateLogAll = true;
		testLog.setCommentsOutput();
	}

	public OutputConnectionThread getConnectionThread(String fileName,
			boolean append,
			boolean pipedOutput,
			long id,
			long ownerId,
			int dataType) throws IOException,FileNotFoundException {
		return getConnectionThread(fileName,append,pipedOutput,id,ownerId,dataType,-1);
	}

	public OutputConnectionThread getConnectionThread(String fileName,
			boolean append,
			boolean pipedOutput,
			long id,
			long ownerId,
			int dataType,
			int sepFlag) throws IOException,FileNotFoundException {
		return getConnectionThread(fileName,append,pipedOutput,id,ownerId,dataType,sepFlag,null);
	}

	/**
	 * Always returns null. Its only effect is registering a FileOutputStream for fileName as a
	 * dumper under id; the piped, owner, separator and extra-object arguments are not used.
	 */
	public OutputConnectionThread getConnectionThread(String fileName,
			boolean append,
			boolean pipedOutput,
			long id,
			long ownerId,
			int dataType,
			int sepFlag,
			Object extObj) throws IOException,FileNotFoundException {

		FileOutputStream fos = null;

		if(fileName != null) {
			fos = new FileOutputStream(fileName,dataType,append);
		}
		
		if(fos != null) {
			addOutputDumper(fos,id);
		}

                return null;

	}

	public void addOutputDumper(OutputDataBufferDumper odbd,long id) {

		Vector vec = null;

		synchronized(outputDataDumpers) {
			// Lookup and insertion share the table lock, so two callers with a new id cannot each
			// create a Vector and lose one of them.
			vec = (Vector) outputDataDumpers.get(new Long(id));
			if(vec == null) {
				vec = new Vector();
				vec.add(odbd);

				outputDataDumpers.put(new Long(id),vec);

				return;
			}

			synchronized(vec) {
				vec.add(odbd);
			}
		}
	}

        public void removeOutputDumper(OutputDataBufferDumper odbd,long id) {

		Vector vec = null;

                synchronized(outputDataDumpers) {
                        // Only the lookup holds the table lock. An emptied Vector stays in place
                        // here and is removed later by writeDataToDumpers.
                        vec = (Vector) outputDataDumpers.get(new Long(id));
                }

		if(vec != null) {
			synchronized(vec) {
				vec.remove(odbd);
			}
		}
        }


	public int writeBytesFromBuffer(DataArray bad) throws IOException 
	{

		// An item count of -1 is the closing marker from OutputPrintWriter.close. It skips the
		// standard files and goes only to the registered dumpers.
		if(bad.getItemNumber() == -1) {
			writeDataToDumpers(bad);
			checkFlushTime();
			return -1;
		}

		checkFlushTime();

		return writeData(bad);

	}

        /**
         * Objects that are not DataArray are ignored and give 0. An IOException on one file is
         * reported, but the buffer still reaches the dumpers.
         */
        private int writeData(Object obj) {

		if( DataArray.class.isInstance(obj)) {

			try {

				if((updateLogAll) && (testLog != null)) {
                                        ((DataArray)obj).dumpData(testLog);
				}

				((DataArray)obj).dumpData(defultOut);

				((DataArray)obj).dumpData(defultError);
				
				((DataArray)obj).dumpData(allLog);
			}catch(IOException ioe) {
				Logger.reportException(ioe);
			}
			return writeDataToDumpers((DataArray)obj);
		}

		return 0;
	}

	private int writeDataToDumpers(DataArray da) {

		// A closing marker is passed on only from a writer whose object id equals its owner id, so
		// writers sharing an owner do not end the owner's dumpers.
		if( (da.getItemNumber()<0) && (da.getObjectId() != da.getObjectOwnerId())) {
			return 0;
		}
		
		
		Vector vec = null;
                synchronized(outputDataDumpers) {
                        vec = (Vector) outputDataDumpers.get(new Long(da.getObjectId()));
                }

		if(vec == null) {
			return 0;
		}

		synchronized(vec) {
			// Loops over a snapshot so dumpers can be removed inside the loop; a dumper that
			// returns -1 is dropped from the list.
			Object[] arr = vec.toArray();

			for (int i =0 ; i<arr.length; i++) {
				try {
					int res = da.dumpData((OutputDataBufferDumper)arr[i]);
					if(res == -1) {
						vec.remove(arr[i]);
					}
				}catch(IOException ioe) {
					Logger.reportException(ioe);
				}
			}
		}

		if(vec.size() == 0) {
			synchronized(outputDataDumpers) {
				synchronized(vec) {
					// Rechecked under both locks because another thread may have added a dumper or
					// replaced the list since the size test above.
					if((vec.size() == 0) && (outputDataDumpers.get(new Long(da.getObjectId())) == vec)) {
						outputDataDumpers.remove(new Long(da.getObjectId()));
					}
				}
			}

			try {
				// Uses the same object that waitUntilAllDDClosed passes to
				// ThreadsSync.startWaiting, so a waiter gets the chance to recheck the table size.
				ThreadsSync.threadWaitInterrupt(outputDataDumpers);
			}catch(Exception e){

			}
		}

		return 0;
	}

        /**
         * Blocks until every id has lost its last dumper, and returns at once when the table is
         * already empty.
         */
        public void waitUntilAllDDClosed() {

		int size = 0;
 
                synchronized(outputDataDumpers) {
	                size = outputDataDumpers.size();
		}
                
		while(size >0) {

			ThreadsSync.startWaiting(outputDataDumpers);

	                synchronized(outputDataDumpers) {
        	                size = outputDataDumpers.size();
                	}
		}
	}
     
     public void addStream(String stName) throws FileNotFoundException,IOException {
     }
     public void addStreamAppend(String stName) throws IOException {
     }
     public void addStreamAbsPath(String stName) throws FileNotFoundException,IOException {
     }
     public  void closeStream(String stName) throws IOException {
     }
     public FileOutputStream getStream(String stName) {
	     return null;
     }
  
   
    /**
     * Sets closed first so the flush thread ends, closes the four files while ignoring each
     * failure, then writes the final test log without variables.
     */
    public void close() {
	closed = true;

	try {
		defultOut.close();
	}catch(IOException ioe1) {
	}
	try {
		defultError.close();
	}catch(IOException ioe2){
	}
	try {
		testLog.close();
	}catch(IOException ioe2) {
	}
	try {
		allLog.close();
	}catch(IOException ioe2) {
	}
	combineVarsAndTlog(null);
    }
    /**
     * Same as close, except the map's entries are written as assignments at the top of the final
     * test log.
     */
    public void close(HashMap varMap) {
	closed = true;
	try {
		defultOut.close();
	}catch(IOException ioe1) {
	}
	try {
		defultError.close();
	}catch(IOException ioe2){
	}
	try {
		testLog.close();
	}catch(IOException ioe2) {
	}
        try {
                allLog.close();
        }catch(IOException ioe2) {
        }

	combineVarsAndTlog(varMap);
    }

   
    /**
     * Returns false when the object is handled here and true otherwise. A DataArray is written
     * like a pushed buffer; an AppControlObj with a session-init status registers a new sync or
     * interactive server on this channel.
     */
    public boolean checkObject(Object obj) {
	    if( DataArray.class.isInstance(obj)) {
		    writeData((DataArray)obj);

		    return false;
	    }

	    if( AppControlObj.class.isInstance(obj)) {

		    ObjectReceiver objRcv = null;

		    if(((AppControlObj)obj).getStatus() == AppControlObj.INIT_SESSION_SYNC) {
			    objRcv = new AppSyncServer(realAppName,chOperator,channelId);
		    }
		    else if(((AppControlObj)obj).getStatus() == AppControlObj.INIT_SESSION_INTER) {
			    objRcv = new AppInterServer(realAppName,chOperator,channelId);
		    }
		    else {
			    return true;
		    }

		    if(objRcv != null) {
			    chOperator.addObjectReceiver(objRcv,channelId);
		    }
		    return false;
	    } 
	    return true;
    }
    
    public void checkNetCtlOperation(int nuCtl) {
    }

     public void printlnToOutput(String s) throws IOException {
    	printToOutput(s+"\n");
     }
    
     public void printlnToError(String s) throws IOException{
    	 printToError(s+"\n");
     }
    
     public void printlnToTlog(String s) throws IOException{
    	 printToTlog(s+"\n");
     }

     public void printlnToLog(String s) throws IOException{
    	 allLog.writeToFile(s+"\n");
     }
     
     public void printlnToStream(String s,String str) throws IOException{
     }
     
     public void printToOutput(String s) throws IOException {
	defultOut.writeToFile(s);
	allLog.writeToFile(s);

     }
    
     public void printToError(String s) throws IOException {
    	 defultError.writeToFile(s);
         allLog.writeToFile(s);
     }
    
     public void printToTlog(String s) throws IOException {
    	 testLog.writeToFile(s);
         allLog.writeToFile(s);
     }    
     
     public void printToLog(String s) throws IOException{
    	 allLog.writeToFile(s);
     }
      
    
     /**
      * Closes the temporary test log, then writes appName + ".tlog". When the map has entries,
      * that file starts with a shell header, one key=value line per entry and blank lines,
      * followed by a copy of appName + ".tlog.rtmp". An IOException ends the work silently, and
      * both files are closed in finally.
      */
     public void combineVarsAndTlog(HashMap varMap) {

	     try {
	    	 testLog.close();

	     }catch(IOException ioe){}

	     BufferedWriter bw = null;
	     BufferedReader br = null;
	     try{
		     bw = new BufferedWriter(new FileWriter(appName+".tlog"));

		     if((varMap != null) && !(varMap.isEmpty())) {
			     /**
			      * Adding the #!/bin/sh
			      * */

			     bw.write("#! /bin/sh\n#\n#\n",0,15);

			     Iterator it = varMap.keySet().iterator();

			     while(it.hasNext()) {

				     String key =  (String) it.next();
				     String pair = key + "=" + (String)varMap.get(key);


                                     /** A late-bound test work dir reference is replaced
                                      *  with the directory part of appName.
                                      */
                                     if( (pair.indexOf("(GET_ENV:iu:test.work.dir)") >= 0) && LangComponent.lateBindTwd) {

					     // With appName "/w/t1/app", the pair "IN=(GET_ENV:iu:test.work.dir)/in"
					     // becomes "IN=/w/t1/in".
					     String original = pair;
                                             pair = original.substring(0,original.indexOf("(GET_ENV:iu:test.work.dir)"));
                                             pair += appName.substring(0,appName.lastIndexOf('/'));
                                             pair += original.substring(original.indexOf("(GET_ENV:iu:test.work.dir)")+("(GET_ENV:iu:test.work.dir)").length(),original.length());

                                     }

                                     if(pair.contains("$")) {
	                                     // quoteReplacement puts a backslash before each $ and
	                                     // each backslash, so "A=$HOME" is written as "A=\$HOME".
	                                     String tPair = Matcher.quoteReplacement(pair);
					     tPair =  tPair.replaceAll("\\$","\\$");
                                             pair = tPair;
                                     }


				     // The explicit length covers the whole pair plus its newline.
				     bw.write(pair+"\n",0,pair.length()+1);

			     }

			     bw.write("\n\n",0,2);

		     }

		     br = new BufferedReader(new FileReader(appName+".tlog.rtmp"));

		     int readCh = 0;
		     char[] buff = new char[1024];

		     while( (readCh = br.read(buff,0,1024)) != -1) {
			     bw.write(buff,0,readCh);
		     }

		     br.close();
		     bw.close();


	     }catch(IOException ioe){
	     }finally {
		     try {
			     if(br != null) {
				     br.close();
			     }
		     }catch(IOException ioe){}
		     try {
			     if(bw != null) {
				     bw.close();
			     }
		     }catch(IOException ioe){}
	     }

     }
     
     /**
      * Flushes at most once per 5000 ms of incoming buffers, and because lastUpdateTime starts at
      * 0 the first buffer always flushes. It works alongside the background thread, which uses
      * flushThreadTimeout instead.
      */
     private void checkFlushTime() {
    	 long currTime = System.currentTimeMillis();
    	 if(currTime > (lastUpdateTime + 5000)) {
    		 flushStreams();
    		 lastUpdateTime = currTime;
    	 }    	 
     }
     
     private void runFlushStreamThread() {
    	 
    	 new Thread()
    	 {
    		 public void run() {
    			 Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    			 while(!closed) {
    				 flushStreams();
    				 try {
    					 Thread.sleep(flushThreadTimeout);
    				 }catch(Exception e) {}
    			 }
    		 }
    	 }.start();

     }
    
     /**
      * Each file is flushed in its own try, so a failure on one does not skip the others.
      */
     private void flushStreams() {
    	 try {
    		 defultOut.flush();
    	 }catch(IOException ioe)
    	 {
    		 
    	 }
    	 try {
    		 defultError.flush();
    	 }catch(IOException ioe)
    	 {
    		 
    	 }
    	 try {
    		 testLog.flush();
    	 }catch(IOException ioe)
    	 {
    		 
    	 }
         try {
                 allLog.flush();
         }catch(IOException ioe)
         {

         }

    	 
     }
    
       /**
        * Returns the token before the last "/"-separated token, so "a/b/c" gives "b". With no "/",
        * the loop never runs and null is returned.
        */
       static String getRealAppName(String name) {
	    StringTokenizer st = new StringTokenizer(name,"/");
	    String tmpStr = (String) st.nextToken();
	    String retStr = null;
	    while(st.hasMoreTokens()) {
		    retStr = tmpStr;
		    tmpStr = st.nextToken();
	    }
	    return retStr;
    }

	@Override
	public long getChannelId() {
		return channelId;
	}

	@Override
	public void printToStream(String stName, String str) throws IOException {
	}


    @Override
    public Writer getLevelOutWriter() {
        return defultOut;
    }

    @Override
    public Writer getLevelErrWriter() {
        return defultError;
    }

	/**
	 * Flushes only the .out file and ignores errors.
	 */
	@Override
	public void flushOut() {
		try {
			defultOut.flush();
		}catch(IOException e) {			
		}
	}

	@Override
	public void flushErr() {
		try {
			defultError.flush();
		}catch(IOException e) {			
		}		
	}






}

/*
 * Local variables:
 *  c-indent-level: 8
 *  c-basic-offset: 8
 *  tab-width: 8
 * End:
 */
