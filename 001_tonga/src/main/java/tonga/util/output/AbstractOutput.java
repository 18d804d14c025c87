/*
 * Writes a program's output to four FileOutputStream objects named from appName: .out, .err,
 * .tlog.rtmp and an appended .log. Each stream filters data by a type bit mask. Text printed to
 * output, error or test log is also copied to the .log stream, whose mask of 255 accepts every
 * type. DataArray blocks enter through writeData, are offered to every stream and then go to the
 * subclass's writeDataToDumpers. Closing shuts the files, runs combineVarsAndTlog and then points
 * every stream at one shared temp-file stream, so later writes still have a target and a second
 * close skips the file closing.
 */
package tonga.util.output;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.StringTokenizer;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.Output;
import tonga.util.output.thread.StreamConnectionThread;

public abstract class AbstractOutput implements Output {

	/**
	 * Each stream keeps only data whose type shares a bit with its mask; after close, all four
	 * point at dummyFileOutputStream instead of being set to null.
	 */
	private FileOutputStream defaultOut = null;
	private FileOutputStream defaultError = null;
	private FileOutputStream testLog = null;
	private FileOutputStream allLog = null;
	
	protected String appName = null;
	/**
	 * The second-to-last '/' segment of appName, worked out once in the private constructor.
	 */
	protected String realAppName = null;
	
	protected ChannelOperator chOperator = null;
	protected long channelId = 0;
	
	private long lastUpdateTime= 0;
	
	/**
	 * Set by updateTlogWithOutput and read by writeData, which offers DataArray blocks to testLog
	 * only while it is true.
	 */
	private volatile boolean updateLogAll = false;

	/**
	 * One temp-file stream with mask 255, shared by every instance; close never closes it, because
	 * it closes the streams only while defaultOut differs from it.
	 */
	public static FileOutputStream dummyFileOutputStream = null;
	static{
		try {
			File tempFile  = File.createTempFile("tonga", null);
			dummyFileOutputStream = new FileOutputStream(tempFile.getAbsolutePath(), 255);
		} catch (IOException e) {
			Logger.reportException(e);
		}
	}
	
	
	/**
	 * Returns the token before the last one: for "apps/run/x" the loop ends with retStr "run" and
	 * tmpStr "x". A single-segment name gives null, and a name with no token makes nextToken throw
	 * NoSuchElementException.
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
	
	
	/**
	 * appName is also the file path prefix, so "a/b" gives a/b.out, a/b.err, a/b.tlog.rtmp and an
	 * appended a/b.log; a null name is reported but still concatenated, giving files such as
	 * "null.out".
	 */
	public AbstractOutput(String appName, ChannelOperator ctl, long chId) throws IOException, FileNotFoundException{
		this(chId, appName, ctl);
		if(appName==null){
			Logger.reportException(new Exception("Openning output with NULL"));
		}
		// data types: 1 = output, 2 = error, 4 = test log, 255 = everything
		defaultOut = new FileOutputStream(appName+".out", 1);
		defaultError = new FileOutputStream(appName+".err", 2);
		testLog = new FileOutputStream(appName+".tlog.rtmp", 4);
		allLog = new FileOutputStream(appName+".log", 255, true);
	}
	
	/**
	 * A non-null out or err replaces the matching file, wrapped in an OutputStreamWriter; the test
	 * log and the combined log are always files.
	 */
	public AbstractOutput(OutputStream out, OutputStream err, String appName, ChannelOperator ctl, long chId)
		throws IOException{
		
		this(chId, appName, ctl);
		if(appName==null){
			Logger.reportException(new Exception("Openning output with NULL: "+out));
		}
		if(out!=null){
			defaultOut = new FileOutputStream(new OutputStreamWriter(out), 1);
		}
		else{
			defaultOut = new FileOutputStream(appName+".out", 1);
		}
		
		if(err!=null){
			defaultError = new FileOutputStream(new OutputStreamWriter(err), 2);
		}
		else{
			defaultError = new FileOutputStream(appName+".err", 2);
		}
		
		testLog = new FileOutputStream(appName+".tlog.rtmp", 4);
		allLog = new FileOutputStream(appName+".log", 255, true);
		
		return;
	}
	
	private AbstractOutput(long channelId, String appName, ChannelOperator chOperator){
		this.channelId = channelId;
		this.appName = appName;
		this.chOperator = chOperator;
		this.realAppName = appName==null ? null : getRealAppName(appName);
		
	}
	
	/**
	 * Also switches testLog to comment mode, so any block it accepts afterwards is written as '#'
	 * lines.
	 */
	public synchronized void updateTlogWithOutput(){
		updateLogAll = true;
		testLog.setCommentsOutput();
	}
	
	
	public final void close(){
		close(null);
	}
	
	/**
	 * The four closes share one try, so an IOException from one skips the closes after it; the
	 * streams are still swapped for the dummy below.
	 */
	public final synchronized void close(HashMap varMap){
		if(defaultOut != dummyFileOutputStream){
			try{
				defaultOut.close();
				defaultError.close();
				testLog.close();
				allLog.close();
			}
			catch(IOException e){
				Logger.reportException(e);
			}
		}
		
		combineVarsAndTlog(varMap);

		defaultOut = dummyFileOutputStream;
		defaultError = dummyFileOutputStream;
		testLog = dummyFileOutputStream;
		allLog = dummyFileOutputStream;
		
		closeAuxStreams();
	}
	
	protected void closeAuxStreams(){
		
	}
	
	/**
	 * Each stream filters by its own mask, so a block reaches only the matching files; the return
	 * value comes from the subclass, and a non-DataArray gives 0.
	 */
	protected synchronized int writeData(Object obj){
		if(DataArray.class.isInstance(obj)){
			try{
				if(updateLogAll && testLog!=null){
					((DataArray)obj).dumpData(testLog);
				}
				((DataArray)obj).dumpData(defaultOut);
				((DataArray)obj).dumpData(defaultError);
				((DataArray)obj).dumpData(allLog);
			}
			catch(IOException ioe){
				Logger.reportException(ioe);
			}
			
			return writeDataToDumpers((DataArray)obj);
		}
		
		return 0;
	}
	
	protected abstract int writeDataToDumpers(DataArray da);
	
	
	
	public synchronized void printlnToOutput(String str) throws IOException{
		printToOutput(str+"\n");
	}
	
	public synchronized void printlnToError(String str) throws IOException{
		printToError(str+"\n");
	}
	
	public synchronized void printlnToTlog(String str) throws IOException{
		printToTlog(str+"\n");
	}
	
	public synchronized void printlnToLog(String str) throws IOException{
		allLog.print(str+"\n");
	}
	
	//written to the output stream and the log file
	public synchronized void printToOutput(String str) throws IOException{
		defaultOut.print(str);
		allLog.print(str);
	}
	
	public synchronized void printToError(String str) throws IOException{
		defaultError.print(str);
		allLog.print(str);
	}
	
	public synchronized void printToTlog(String str) throws IOException{
		testLog.print(str);
		allLog.print(str);
	}
	
	//written to the log file only
	public synchronized void printToLog(String str) throws IOException{
		allLog.print(str);
	}
	
	public long getChannelId(){return channelId;}
	
	/**
	 * The short forms fill in sepFlag -1 and then a null extension object before reaching the full
	 * overload.
	 */
	public StreamConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, 
			long id, long ownerId, int dataType) throws IOException, FileNotFoundException {
		return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, -1);
	}

	public StreamConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, 
			long id, long ownerId, int dataType, int sepFlag) 
			throws IOException, FileNotFoundException {
		return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, sepFlag, null);
	}

}
