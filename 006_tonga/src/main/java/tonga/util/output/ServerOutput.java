/*
 * Collects the output of one application arriving over a channel and writes it to four files named
 * from the application path: standard output, error, a temporary test log and a combined log.
 * Incoming DataArray buffers, whether passed to writeBytesFromBuffer or received through
 * checkObject, go through writeData to the files and then to the dumpers registered per output id
 * with addOutputDumper. A background thread flushes the files every flushThreadTimeout
 * milliseconds until close sets the closed flag, and writes also trigger a flush at most every
 * five seconds. Closing builds the final ".tlog" file by writing optional shell-style variable
 * lines and then copying the temporary ".tlog.rtmp" file.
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

    static private int flushThreadTimeout = 5000;

    static {
	// Integer.getInteger returns null when the system property is unset or not a number, so
	// intValue throws, the exception is swallowed and the 5000 ms default stays.
	try {
	    flushThreadTimeout = Integer.getInteger("flushThreadTimeout").intValue();
	} catch(Exception e) { }
    }

    /**
     * Holds the next-to-last '/' component of appName, as computed by getRealAppName; it names the
     * session servers created in checkObject.
     */
    private String realAppName = null;

    private String appName = null;

    private FileOutputStreamStd defultOut = null;

    private FileOutputStreamStd defultError = null;

    private FileOutputStreamStd testLog = null;

    private FileOutputStreamStd allLog = null;

    /**
     * Maps a Long output id to a Vector of the dumpers that receive buffers whose object id
     * matches it.
     */
    private Hashtable outputDataDumpers = new Hashtable(5);

    private Boolean testThreadStopper = new Boolean(true);

    private ChannelOperator chOperator = null;

    private long channelId = 0;

    /**
     * When set, writeData also dumps every buffer into the test log.
     */
    private boolean updateLogAll = false;

    /**
     * Time of the last write-triggered flush; it starts at 0, so the first write always flushes.
     */
    private long lastUpdateTime = 0;

    /**
     * Volatile because the flush thread polls it to decide when to stop.
     */
    private volatile boolean closed = false;


    /**
     * The four files must be opened before the flush thread starts, since flushStreams
     * dereferences all of them without null checks.
     */
    public ServerOutput(String appName, ChannelOperator chOperator, long channelId) throws IOException, FileNotFoundException {
        Logger.debugMessage("ServerOutput constructor: "+channelId);
	this.chOperator = chOperator;
	if (appName == null) {
	    Logger.reportException(new Exception("Openning output with NULL"));
	}
	this.appName = appName;
	realAppName = getRealAppName(appName);
	defultOut = new FileOutputStreamStd(appName+".out", 1);
	defultError = new FileOutputStreamStd(appName+".err", 2);
	testLog = new FileOutputStreamStd(appName+".tlog.rtmp", 4);
	allLog = new FileOutputStreamStd(appName+".log", 0x00ff);
	this.channelId = channelId;
	runFlushStreamThread();
    }

    public void updateTlogWithOutput() {
	updateLogAll = true;
	testLog.setCommentsOutput();
    }

    public OutputConnectionThread getConnectionThread(String stName, boolean append, boolean pipedOutput, long outputId, long ownerId, int out_level) throws IOException, FileNotFoundException {
	return getConnectionThread(stName, append, pipedOutput, outputId, ownerId, out_level, -1);
    }

    public OutputConnectionThread getConnectionThread(String stName, boolean append, boolean pipedOutput, long outputId, long ownerId, int out_level, int flag) throws IOException, FileNotFoundException {
	return getConnectionThread(stName, append, pipedOutput, outputId, ownerId, out_level, flag, null);
    }


    /**
     * When stName is non-null, opens a file stream at out_level and registers it as a dumper for
     * outputId, so it then receives matching buffers through writeDataToDumpers; the result is
     * always null.
     */
    public OutputConnectionThread getConnectionThread(String stName, boolean append, boolean pipedOutput, long outputId, long ownerId, int out_level, int fileNum, Object chConnection) throws IOException, FileNotFoundException {
	FileOutputStream fos = null;
	if (stName != null) {
	    fos = new FileOutputStream(stName, out_level, append);
	}
	if (fos != null) {
	    addOutputDumper(fos, outputId);
	}
	return null;
    }

    /**
     * The first dumper for an id creates its vector under the map lock and returns; later dumpers
     * are added under the vector's own lock after the map lock is released.
     */
    public void addOutputDumper(OutputDataBufferDumper outputDumper, long outputId) {
	Vector ddVec = null;
	synchronized(outputDataDumpers) {
	    ddVec = (Vector)outputDataDumpers.get(new Long(outputId));
	    if (ddVec == null) {
		ddVec = new Vector();
		ddVec.add(outputDumper);
		outputDataDumpers.put(new Long(outputId), ddVec);
		return;
	    }
	}
	synchronized(ddVec) {
	    ddVec.add(outputDumper);
	}
    }

    /**
     * Removing the last dumper leaves an empty vector in the map; only writeDataToDumpers deletes
     * entries.
     */
    public void removeOutputDumper(OutputDataBufferDumper outputDumper, long outputId) {
	Vector ddVec = null;
	synchronized(outputDataDumpers) {
	    ddVec = (Vector)outputDataDumpers.get(new Long(outputId));
	}
	if (ddVec != null) {
	    synchronized(ddVec) {
		ddVec.remove(outputDumper);
	    }
	}
    }

    /**
     * An item number of -1 marks a buffer that goes only to the dumpers and skips the four files;
     * such calls return -1, others return writeData's result, which is 0.
     */
    public int writeBytesFromBuffer(DataArray byteBuffer) throws IOException {
	if (byteBuffer.getItemNumber() == -1) {
	    writeDataToDumpers(byteBuffer);
	    checkFlushTime();
	    return -1;
	}
	checkFlushTime();
	return writeData(byteBuffer);
    }

    /**
     * The four file dumps share one try, so an IOException on one skips the remaining files but
     * the dumpers still receive the buffer.
     */
    private int writeData(Object inputData) {
	if (DataArray.class.isInstance(inputData)) {
            try {
		if (updateLogAll && (testLog != null)) {
		    ((DataArray)inputData).dumpData(testLog);
		}
		((DataArray)inputData).dumpData(defultOut);
		((DataArray)inputData).dumpData(defultError);
		((DataArray)inputData).dumpData(allLog);
            } catch (IOException ioe) {
		Logger.reportException(ioe);
	    }
            return writeDataToDumpers((DataArray)inputData);
	} else {
	    return 0;
	}
    }

    private int writeDataToDumpers(DataArray byteBuffer) {
	// Buffers with a negative item number are dropped unless their object id equals their owner
	// id.
	if ((byteBuffer.getItemNumber() < 0) && (byteBuffer.getObjectId() != byteBuffer.getObjectOwnerId())) {
	    return 0;
	}
	Vector ddVec = null;
	synchronized(outputDataDumpers) {
	    ddVec = (Vector)outputDataDumpers.get(new Long(byteBuffer.getObjectId()));
	}
	if (ddVec == null) {
	    return 0;
	}
	synchronized(ddVec) {
	    // Iterating over a snapshot lets a dumper whose dumpData returns -1 be removed from ddVec
	    // inside the loop.
	    Object[] ddArr = ddVec.toArray();
	    for(int i=0;i<ddArr.length;i++) {
		try {
		    int res = byteBuffer.dumpData((OutputDataBufferDumper)ddArr[i]);
		    if (res == -1) {
			ddVec.remove(ddArr[i]);
		    }
		} catch(IOException ioe) {
		    Logger.reportException(ioe);
		}
	    }
	}
	// Once the last dumper for the id is gone, the entry is deleted and the map object is
	// signalled through ThreadsSync, which waitUntilAllDDClosed waits on.
	if (ddVec.size() == 0) {
	    synchronized(outputDataDumpers) {
		outputDataDumpers.remove(new Long(byteBuffer.getObjectId()));
	    }
	    try {
		ThreadsSync.threadWaitInterrupt(outputDataDumpers);
	    } catch (Exception e) {
	    }
	}
	return 0;
    }

    /**
     * Returns at once when the map is empty; otherwise it waits and rechecks the size after each
     * wake-up, since one removal does not mean every id is gone.
     */
    public void waitUntilAllDDClosed() {
	int size = 0;
	synchronized (outputDataDumpers) {
	    size = outputDataDumpers.size();
	}
	while(size > 0) {
	    ThreadsSync.startWaiting(outputDataDumpers);
	    synchronized (outputDataDumpers) {
		size = outputDataDumpers.size();
	    }
	}
    }

    public void addStream(String path) throws FileNotFoundException, IOException {
    }

    public void addStreamAbsPath(String path) throws FileNotFoundException, IOException {
    }

    public void closeStream(String stName) throws IOException {
    }

    /**
     * Returns false when the object is handled here and true otherwise. An AppControlObj with a
     * sync or inter session status makes a new server for realAppName and registers it on the same
     * channel; any other status returns true.
     */
    public boolean checkObject(Object receivedObject) {
	if (DataArray.class.isInstance(receivedObject)) {
	    writeData((DataArray)receivedObject);
	    return false;
	} else if (AppControlObj.class.isInstance(receivedObject)) {
	    ObjectReceiver objRcv = null;
	    if (((AppControlObj)receivedObject).getStatus() == AppControlObj.INIT_SESSION_SYNC) {
		objRcv = new AppSyncServer(realAppName, chOperator, channelId);
	    } else if (((AppControlObj)receivedObject).getStatus() == AppControlObj.INIT_SESSION_INTER) {
		objRcv = new AppInterServer(realAppName, chOperator, channelId);
	    } else {
		return true;
	    }
	    if (objRcv != null) {
                chOperator.addObjectReceiver(objRcv, channelId);
            }
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Sets closed first so the flush thread stops after its current sleep. Each file is closed
     * separately so one failure does not keep the others open, and then the .tlog is built with no
     * variable header.
     */
    public void close() {
	closed = true;
	try {
	    defultOut.close();
	} catch(IOException ioe1) { }
	try {
	    defultError.close();
	} catch(IOException ioe2) { }
	try {
	    testLog.close();
	} catch(IOException ioe2) { }
	try {
	    allLog.close();
	} catch(IOException ioe2) { }
	combineVarsAndTlog(null);
    }

    /**
     * Same as close(), except the entries of envMap are written as variable lines at the top of
     * the .tlog.
     */
    public void close(HashMap envMap) {
	closed = true;
	try {
	    defultOut.close();
	} catch(IOException ioe1) { }
	try {
	    defultError.close();
	} catch(IOException ioe2) { }
	try {
	    testLog.close();
	} catch(IOException ioe2) { }
	try {
	    allLog.close();
	} catch(IOException ioe2) { }
	combineVarsAndTlog(envMap);
    }

    public void checkNetCtlOperation(int netCtlLevel) {
    }

    public void printlnToOutput(String str) throws IOException {
	printToOutput(str+"\n");
    }

    public void printlnToError(String str) throws IOException {
	printToError(str+"\n");
    }

    public void printlnToTlog(String str) throws IOException {
	printToTlog(str + "\n");
    }

    public void printlnToLog(String str) throws IOException {
	allLog.writeToFile(str+"\n");
    }

    public void printlnToStream(String stName, String str) throws IOException {
    }

    /**
     * Each print method also copies its text into the combined log, so the .log file holds all
     * streams interleaved in call order.
     */
    public void printToOutput(String str) throws IOException {
	defultOut.writeToFile(str);
	allLog.writeToFile(str);
    }

    public void printToError(String str) throws IOException {
	defultError.writeToFile(str);
	allLog.writeToFile(str);
    }

    public void printToTlog(String str) throws IOException {
	testLog.writeToFile(str);
	allLog.writeToFile(str);
    }

    public void printToLog(String str) throws IOException {
	allLog.writeToFile(str);
    }

    /**
     * Closing the test log first puts all its content on disk before the .tlog.rtmp file is read
     * back below.
     */
    public void combineVarsAndTlog(HashMap envMap) {
	try {
	    testLog.close();
	} catch(IOException ioe) { }
	try {
	    BufferedWriter portWriter = new BufferedWriter(new FileWriter(appName+".tlog"));
	    if ((envMap != null) && (! envMap.isEmpty())) {
		// Writes the 15-character header "#! /bin/sh", "#", "#", each ending in a newline.
		portWriter.write("#! /bin/sh\n#\n#\n", 0, 15);
	    
		Iterator it = envMap.keySet().iterator();
	    
		while(it.hasNext()) {
		    String key = (String)it.next();
		    String str = key+"="+(String)envMap.get(key);
		    // With lateBindTwd set, the first placeholder is replaced by appName up to its last
		    // '/'; for appName "/w/t1/app", "X=(GET_ENV:iu:test.work.dir)/f" becomes "X=/w/t1/f".
		    if ((str.indexOf("(GET_ENV:iu:test.work.dir)") >= 0) && (tonga.util.parser.lcomponent.LangComponent.lateBindTwd)) {
		    String str2 = str.substring(0, str.indexOf("(GET_ENV:iu:test.work.dir)"));
		    str2 += appName.substring(0, appName.lastIndexOf(47));
		    str2 += str.substring(str.indexOf("(GET_ENV:iu:test.work.dir)")+ "(GET_ENV:iu:test.work.dir)".length(), str.length());
		    str = str2;
		    }
		    // After these steps each $ and each backslash in the line gains a preceding backslash,
		    // so "A=$HOME" is written as "A=\$HOME"; lines without $ are unchanged.
		    if (str.contains("$")) {
			String tempStr = Matcher.quoteReplacement(str);
			tempStr = tempStr.replaceAll("\\$", "\\$");
			str = tempStr;
		    }
		    portWriter.write(str+"\n", 0, str.length()+1);
		}
		portWriter.write("\n\n", 0, 2);
	    }
	    // Copies the temporary test log after the header in 1024-character chunks.
	    BufferedReader tlogReader = new BufferedReader(new FileReader(appName+".tlog.rtmp"));
	    int readCh = 0;
	    char[] buff = new char[1024];
	    while((readCh = tlogReader.read(buff, 0, 1024)) != -1) {
		portWriter.write(buff, 0, readCh);
	    }
	    tlogReader.close();
	    portWriter.close();
	} catch(IOException ioe) {
	    Logger.reportException(ioe);
	}
    }

    public FileOutputStream getStream(String stName) {
	return null;
    }

    public void printToStream(String stName, String str) throws IOException {
    }

    public long getChannelId() {
	return channelId;
    }

    public Writer getLevelOutWriter() {
	return defultOut;
    }

    public Writer getLevelErrWriter() {
	return defultError;
    }

    /**
     * Returns the next-to-last '/' token: "a/b/c" gives "b", "/w/t1/app" gives "t1", and a name
     * with a single token gives null.
     */
    static String getRealAppName(String appName) {
	StringTokenizer st = new StringTokenizer(appName, "/");
	String tmpStr = st.nextToken();
	String retStr = null;
	while(st.hasMoreTokens()) {
	    retStr = tmpStr;
	    tmpStr = st.nextToken();
	}
	return retStr;
    }

    /**
     * The five-second interval is fixed here and does not follow flushThreadTimeout.
     */
    private void checkFlushTime() {
	long currTime = System.currentTimeMillis();
	if (currTime > lastUpdateTime + 5000) {
	    flushStreams();
	    lastUpdateTime = currTime;
	}
    }

    /**
     * Runs at minimum priority; interrupted sleeps are ignored, so the thread ends only when
     * closed is seen at the top of the loop.
     */
    private void runFlushStreamThread() {
	new Thread() {
	    public void run() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		while(!closed) {
		    flushStreams();
		    try {
			Thread.sleep(flushThreadTimeout);
		    } catch(Exception e) {
		    }
		}
	    }
	}.start();
    }

    /**
     * Each flush has its own try, so an error on one stream does not skip the rest.
     */
    private void flushStreams() {
	try {
	    defultOut.flush();
	} catch(IOException ioe1) { }
	try {
	    defultError.flush();
	} catch(IOException ioe2) { }
	try {
	    testLog.flush();
	} catch(IOException ioe2) { }
	try {
	    allLog.flush();
	} catch(IOException ioe2) { }
    }

    public void flushOut() {
	try {
	    defultOut.flush();
	} catch(IOException e) {
	}
    }
    
    public void flushErr() {
	try {
	    defultError.flush();
	} catch(IOException e) {
	}
    }

}
