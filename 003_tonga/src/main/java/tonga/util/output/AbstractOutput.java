package tonga.util.output;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.Output;
import tonga.util.output.thread.StreamConnectionThread;
import tonga.util.parser.lcomponent.ExecStatmentBase;

/**
 * Abstract class for output object
 *
 */
public abstract class AbstractOutput implements Output {

	/**
	 * Period in milliseconds of the flush thread. The flushThreadTimeout system property can
	 * override it.
	 */
	private static int flushThreadTimeout = 5000;
	
	//standard file streams
	private FileOutputStreamStd defultOut = null;
	private FileOutputStreamStd defultError = null;
	private FileOutputStreamStd testLog = null;
	private FileOutputStreamStd allLog = null;
	
	protected String appName = null; //application name
	protected String realAppName = null; //short application name derived from appName
	protected ChannelOperator chOperator = null;
	protected long channelId = 0;
	private long lastUpdateTime = 0;
	
	private volatile boolean updateLogAll = false; //flag when defult output shoul be writen to tlog file
	private volatile boolean closed = false; //flag which shows that object had been closed
	private Thread runFlushStreamThread; //thread which periodically flush stream to make data available immediately
	
	static {
		// When the property is unset, Integer.getInteger returns null and unboxing throws
		// NullPointerException. The catch then keeps 5000.
		try {
			flushThreadTimeout = Integer.getInteger("flushThreadTimeout");
		} catch ( Exception e ) {
			//just use default value
		}
	}
	
	public static FileOutputStreamStd fakeFakeFileOutputStreamStd;
	
	static {
		//set fakeFakeFileOutputStreamStd to any file
		try {
			// clearImpl points all four stream fields at this shared temp-file stream after close.
			// If creating it fails, the field stays null.
			File tempFile = File.createTempFile("tonga", null);
			fakeFakeFileOutputStreamStd = new FileOutputStreamStd(tempFile.getAbsolutePath(), 0xff);
		} catch (IOException e) {
			Logger.reportException(e);
		}
	}
	
	/**
	 * Return real application name from full application name
	 * The path component before the last one is returned, for example
	 * for /home/test/app the result is test; null if there is only one component
	 * @param name - application name
	 * @return String object which will have real application name
	 */
	static String getRealAppName(String name) {
		// Example: "/home/test/app" gives tokens home, test and app, so "test" is returned. "app"
		// alone returns null. A name made only of slashes makes nextToken throw
		// NoSuchElementException.
		StringTokenizer st = new StringTokenizer(name, "/");
		String tmpStr = st.nextToken();
		String retStr = null;
		while (st.hasMoreTokens()) {
			retStr = tmpStr;
			tmpStr = st.nextToken();
		}
		
		return retStr;
	}
	
	/**
	 * Creates new instance of AbstractOutput
	 * @param appName
	 * @param ctl
	 * @param chId
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public AbstractOutput(String appName, ChannelOperator ctl, long chId)
			throws IOException, FileNotFoundException {
		this(chId, appName, ctl);
		
		if (appName == null) {
			Logger.reportException(new Exception("Openning output with NULL"));
		}
		
		// All four streams share the base name and differ by suffix. Only the .log stream is
		// opened with the extra boolean argument.
		try {
			defultOut = new FileOutputStreamStd(appName+".out", 1);
			defultError = new FileOutputStreamStd(appName+".err", 2);
			testLog = new FileOutputStreamStd(appName+".tlog.rtmp", 4);
			allLog = new FileOutputStreamStd(appName+".log", true, 0xff);
		} catch (IOException e) {
			closeOpenedStreams();
			throw e;
		}
		runFlushStreamThread();
	}

	private void closeOpenedStreams() {
		FileOutputStreamStd[] streams = {defultOut, defultError, testLog, allLog};
		for (FileOutputStreamStd s : streams) {
			if (s == null) continue;
			try {
				s.close();
			} catch (IOException e) {
				Logger.reportException(e);
			}
		}
	}

	/**
	 * Creates new instance of AbstractOutput
	 * @param out
	 * @param err
	 * @param appName
	 * @param ctl
	 * @param chId
	 * @throws IOException
	 */
	public AbstractOutput(OutputStream out, OutputStream err, String appName,
			ChannelOperator ctl, long chId) throws IOException {
		this(chId, appName, ctl);
		
		if (appName == null) {
			Logger.reportException(new Exception("Openning output with NULL: "+out));
		}
		
		// A supplied stream replaces the file for that kind. A null one falls back to the appName
		// file, as in the other constructor.
		if ( out != null ) {
			defultOut = new FileOutputStreamStd( new OutputStreamWriter(out), 1);
		} else {
			defultOut = new FileOutputStreamStd(appName+".out", 1);
		}

		if ( err != null ) {
			defultError = new FileOutputStreamStd( new OutputStreamWriter(err), 2);
		} else {
			defultError = new FileOutputStreamStd(appName+".err", 2);
		}

		testLog = new FileOutputStreamStd(appName+".tlog.rtmp", 4);
		allLog = new FileOutputStreamStd(appName+".log", true, 0xff);
		runFlushStreamThread();
	}
	
	/**
	 * Creates new instance of AbstractOutput 
	 * @param channelId
	 * @param appName
	 * @param chOperator
	 */
	private AbstractOutput(long channelId, String appName, ChannelOperator chOperator) {
		//put parameters into class variables 
		this.channelId = channelId;
		this.appName = appName;
		this.chOperator = chOperator;
		
		// realAppName is derived only here, so later changes to appName do not update it.
		realAppName = appName == null ? null : getRealAppName(appName);
	}
	
	/**
	 * Set flag that defult output should be writen in tlog file
	 * test log stream will be set to have comment outout mode
	 */
	public void updateTlogWithOutput() {
		// After close the streams have been replaced, so neither the flag nor the mode is changed.
		if ( closed ) return;
		updateLogAll = true;
		testLog.setCommentsOutput();
	}
	
	/**
	 * @see tonga.util.output.interfaces.Output#close()
	 */
	public final void close() {
		close(null);
	}

	/**
	 * @see tonga.util.output.interfaces.Output#close(java.util.HashMap)
	 */
	public final void close(HashMap varMap) {
		// closeImpl must run before clearImpl, because it closes the real streams that clearImpl
		// then drops.
		closeImpl(varMap);
		clearImpl();
	}
	
	protected void closeImpl(HashMap varMap) {
		if ( closed ) return;
		//interrupt output flushing thread
		runFlushStreamThread.interrupt();
		
		try {
			// Flushing happens before closed is set, because flushStreams returns at once when
			// closed is true.
			flushStreams();
		} catch (IOException e) {
			// A failed flush is logged, and every stream is still closed below.
			Logger.reportException(e);
		}
		closeOpenedStreams();
		
		closed = true;
		//put variables into tlog
		combineVarsAndTlog(varMap);
	}
	
	protected void clearImpl() {
		// After this, getLevelOutWriter and getLevelErrWriter return the shared temp-file stream,
		// not the application files.
		defultOut = fakeFakeFileOutputStreamStd;
		defultError = fakeFakeFileOutputStreamStd;
		testLog = fakeFakeFileOutputStreamStd;
		allLog = fakeFakeFileOutputStreamStd;
		
	}
	
	protected void closetestLog() {
		// Closes only the test log. closed stays false, so the other streams keep working.
		if ( closed ) return;
		try {
			testLog.close();
		} catch (IOException e) {
			Logger.reportException(e);
		}
	}
	
	public void runFlushStreamThread() {
		runFlushStreamThread = new Thread("Flush stream thread "+appName+"/"+channelId) {
			@Override
			public void run() {
				// The loop stops when interrupted, when close sets closed, or after the first
				// IOException.
				while( ! isInterrupted() && !closed) {
					try {
						// An interrupt during sleep ends the loop through the InterruptedException
						// branch. Sleeping first lets a subclass constructor finish before its
						// flushStreams runs.
						TimeUnit.MILLISECONDS.sleep(flushThreadTimeout);
						flushStreams();
					} catch (InterruptedException e) {
						break;
					} catch (IOException e) {
						Logger.reportException(e);
						break;
					}
				}
			}
		};
		
		// Minimum priority keeps periodic flushing from competing with the writers.
		runFlushStreamThread.setPriority(Thread.MIN_PRIORITY);
		
		runFlushStreamThread.start();
	}
	
	protected void flushStreams() throws IOException {
		if ( closed ) return;
		defultOut.flush();
		defultError.flush();
		testLog.flush();
		allLog.flush();
	}
	
	/**
	 * Flush output stream to make data available immediately
	 */
	public void flushOut() {
		if ( closed ) return;
		try {
			defultOut.flush();
		} catch (IOException ioe) {
			Logger.reportException(ioe);
		}
	}
	/**
	 * Flush error stream to make data available immediately
	 */
	public void flushErr() {
		if ( closed ) return;
		try {
			defultError.flush();
		} catch (IOException ioe) {
			Logger.reportException(ioe);
		}
	}

	/**
	 * Check if it is time to flush output streams
	 * If time will be greater than last time plus 5sec -> output streams should be flushed 
	 * @see AbstractOutput#flushStreams()
	 * @throws IOException
	 */
	protected void checkFlushTime() throws IOException {
		long currTime = System.currentTimeMillis();
		// This check uses a fixed 5000 ms, not flushThreadTimeout. lastUpdateTime starts at 0, so
		// the first call always flushes. With lastUpdateTime 10000, a call at 15001 flushes and
		// one at 15000 does not.
		if ( currTime > lastUpdateTime + 5000) {
			flushStreams();
			lastUpdateTime = currTime;
		}
	}
	
	/**
	 * Write <code>obj</code> to default streams, maybe to testLOg stream and to all files stream
	 * If passed object <code>obj</code> is not DataArray type - then nothing will be writen and 0 will be returned
	 * After data will be writen to default files - dumpers added to this output (if exists) 
	 * will be writen <code>obj</code>
	 * @param obj - object to be writen to files and dumpers
	 * @return result of writing to the dumpers, or 0 if nothing was writen
	 */
	protected int writeData(Object obj) {
		// Non-DataArray objects, and any write after close, return 0 without touching a stream or
		// dumper.
		if ( closed || !DataArray.class.isInstance(obj) ) return 0;
		
		try {
			// The test log gets the data only after updateTlogWithOutput has set updateLogAll.
			if ( updateLogAll && testLog != null ) {
				((DataArray) obj).dumpData(testLog);
			}
			((DataArray) obj).dumpData(defultOut);
			((DataArray) obj).dumpData(defultError);
			((DataArray) obj).dumpData(allLog);
		} catch (IOException ioe) {
			// A failure writing the files is logged, and the dumpers are still written.
			Logger.reportException(ioe);
		}
		
		return 	writeDataToDumpers( (DataArray) obj);
	}
	
	/**
	 * Write <code>data</code> to all the dumpers added to this output
	 * @param data - data to be sent to dumpres
	 * @return result of writing to the dumpers
	 */
	protected abstract int writeDataToDumpers(DataArray data);
	
	/**
	 * Write <code>str</code> string to defult output stream
	 * @param str - string to be writen
	 * @throws IOException
	 */
	public void printlnToOutput(String str) throws IOException {
		if ( closed ) return;
		printToOutput(str+"\n");
	}

	/**
	 * Write <code>str</code> string to defult error stream
	 * @param str - string to be writen
	 * @throws IOException
	 */
	public void printlnToError(String str) throws IOException {
		if ( closed ) return;
		printToError(str+"\n");
	}

	/**
	 * Write <code>str</code> string to testlog stream
	 * @param str - string to be writen
	 * @throws IOException
	 */
	public void printlnToTlog(String str) throws IOException {
		if ( closed ) return;
		printToTlog(str+"\n");
	}

	/**
	 * Write <code>str</code> string to log stream
	 * @param str - string to be writen
	 * @throws IOException
	 */
	public void printlnToLog(String str) throws IOException {
		if ( closed ) return;
		// This goes only to the combined log. The printTo methods write both their own stream and
		// allLog.
		allLog.writeToFile(str+"\n");
	}

	/**
	 * Write <code>str</code> string to defult output stream and to all log stream
	 * @param str - string to be writen
	 * @throws IOException
	 */
	public void printToOutput(String str) throws IOException {
		if ( closed ) return;
		// allLog receives every output, error and test log string, so it holds them interleaved in
		// call order.
		defultOut.writeToFile(str);
		allLog.writeToFile(str);
	}

	/**
	 * Write <code>str</code> string to defult error stream and to all log stream
	 * @param str - string to be writen
	 * @throws IOException
	 */
	public void printToError(String str) throws IOException {
		if ( closed ) return;
		defultError.writeToFile(str);
		allLog.writeToFile(str);
	}

	/**
	 * Write <code>str</code> string to testlog stream and to all log stream
	 * @param str - string to be writen
	 * @throws IOException
	 */
	public void printToTlog(String str) throws IOException {
		if ( closed ) return;
		testLog.writeToFile(str);
		allLog.writeToFile(str);
	}

	/**
	 * Write <code>str</code> string to all log stream
	 * @param str - string to be writen
	 * @throws IOException
	 */
	public void printToLog(String str) throws IOException {
		if ( closed ) return;
		allLog.writeToFile(str);
	}


	/**
	 * @return defult output stream as Writer
	 */
	public Writer getLevelOutWriter() {
		return defultOut;
	}

	/**
	 * @return defult error stream as Writer
	 */
	public Writer getLevelErrWriter() {
		return defultError;
	}

	/**
	 * @return channel id
	 */
	public long getChannelId() {
		return channelId;
	}

	/**
	 * @see tonga.util.output.interfaces.Output#getConnectionThread(java.lang.String, boolean, boolean, long, long, int, int)
	 */
	@Override
	public StreamConnectionThread getConnectionThread(String fileName,
			boolean append, boolean runPipeTime, long id, long ownerId, int objectDataType,
			int sFlag) throws IOException, FileNotFoundException {
		return getConnectionThread(fileName, append, runPipeTime, id, ownerId, objectDataType, sFlag, null);
	}

	/**
	 * @see tonga.util.output.interfaces.Output#getConnectionThread(java.lang.String, boolean, boolean, long, long, int)
	 */
	@Override
	public StreamConnectionThread getConnectionThread(String fileName,
			boolean append, boolean runPipeTime, long id, long ownerId, int objectDataType)
			throws IOException, FileNotFoundException {
		return getConnectionThread(fileName, append, runPipeTime, id, ownerId, objectDataType, ExecStatmentBase.CMD_NO_ACT);
	}
		
}
