/*
 * Collects one application's output on the local side. It writes to four files named after the
 * application (.out, .err, .tlog.rtmp and .log) and to any named extra streams. It hands out
 * connection threads built on OutputPrintWriter objects, which are given this instance. DataArray
 * buffers arriving through writeBytesFromBuffer are dumped to the standard files and then to the
 * dumpers registered under the buffer's object id, and waitUntilAllDDClosed blocks until no
 * dumpers remain. A background thread started by each constructor, plus flushes triggered by
 * writes, keeps the streams flushed until close, which also builds the final .tlog file.
 */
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
 * Output implementation for the local side. It writes the standard output,
 * error, test log and combined log files of an application and flushes them
 * periodically.
 */
public class LocalOutput implements Output, OutputDataBufferDumper {
	private ChannelOperator chOperator = null;
	private String realAppName = null;
	private String appName = null;
	private long channelId = 0;
	private FileOutputStreamStd defultOut = null;
	private FileOutputStreamStd defultError = null;
	private FileOutputStreamStd testLog = null;
	private FileOutputStreamStd allLog = null;
	/**
	 * Extra named streams, keyed by the name passed to addStream and its variants; every access
	 * and the periodic flush lock this table.
	 */
	private final Hashtable fileStreams = new Hashtable();
	private String outputWorkDir = null;
	/**
	 * Maps a Long object id to a Vector of dumpers that receive that object's data; the table
	 * itself is also the monitor that waitUntilAllDDClosed waits on.
	 */
	private final Hashtable outputDataDumpers = new Hashtable(5);
	/**
	 * Set by updateTlogWithOutput; until then, incoming buffers are not copied into the test log.
	 */
	private boolean updateLogAll = false;
	private long lastUpdateTime = 0;
	/**
	 * Volatile so the flush thread, which only reads it, sees the change made by close.
	 */
	private volatile boolean closed = false;

	// sleep interval of the flush thread, can be overridden by the
	// "flushThreadTimeout" system property
	private static int flushThreadTimeout = 5000;

	static {
		try {
			// When the property is absent, Integer.getInteger returns null and unboxing it throws;
			// the empty catch then keeps the 5000 ms default.
			flushThreadTimeout = Integer.getInteger("flushThreadTimeout");
		} catch (final Exception e) {
		}
	}

	public LocalOutput(final String appName, final ChannelOperator ctl, final long chId)
			throws IOException, FileNotFoundException {
		// A null name is only reported, and construction continues with it.
		if (appName == null) {
			Logger.reportException(new Exception("Openning output with NULL"));
		}
		this.appName = appName;
		realAppName = ServerOutput.getRealAppName(appName);

		defultOut = new FileOutputStreamStd(appName + ".out", 1);
		defultError = new FileOutputStreamStd(appName + ".err", 2);
		testLog = new FileOutputStreamStd(appName + ".tlog.rtmp", 4);
		allLog = new FileOutputStreamStd(appName + ".log", true, 255);
		outputWorkDir = calcWD(appName);
		channelId = chId;
		chOperator = ctl;

		// Started last, because flushStreams dereferences all four standard streams and they must
		// already be assigned.
		runFlushStreamThread();
	}

	public LocalOutput(final OutputStream out, final OutputStream err, final String appName, final ChannelOperator ctl,
			final long chId) throws IOException {
		if (appName == null) {
			Logger.reportException(new Exception("Openning output with NULL: " + out));
		}
		this.appName = appName;
		realAppName = appName == null ? null : ServerOutput.getRealAppName(appName);

		// A supplied stream is wrapped in an OutputStreamWriter; a null one falls back to a file
		// derived from the application name, as in the other constructor.
		if (out != null) {
			defultOut = new FileOutputStreamStd(new OutputStreamWriter(out), 1);
		} else {
			defultOut = new FileOutputStreamStd(appName + ".out", 1);
		}
		if (err != null) {
			defultError = new FileOutputStreamStd(new OutputStreamWriter(err), 2);
		} else {
			defultError = new FileOutputStreamStd(appName + ".err", 2);
		}
		testLog = new FileOutputStreamStd(appName + ".tlog.rtmp", 4);
		allLog = new FileOutputStreamStd(appName + ".log", true, 255);
		outputWorkDir = calcWD(appName);
		channelId = chId;
		chOperator = ctl;

		runFlushStreamThread();
	}

	@Override
	public void updateTlogWithOutput() {
		updateLogAll = true;
		testLog.setCommentsOutput();
	}

	@Override
	public OutputConnectionThread getConnectionThread(final String fileName, final boolean append,
			final boolean pipedOutput, final long id, final long ownerId, final int dataType)
					throws IOException, FileNotFoundException {
		return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, -1);
	}

	@Override
	public OutputConnectionThread getConnectionThread(final String fileName, final boolean append,
			final boolean pipedOutput, final long id, final long ownerId, final int dataType, final int sepFlag)
					throws IOException, FileNotFoundException {
		return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, sepFlag, null);
	}

	@Override
	public OutputConnectionThread getConnectionThread(final String fileName, final boolean append,
			final boolean pipedOutput, final long id, final long ownerId, final int dataType, final int sepFlag,
			final Object extObj) throws IOException, FileNotFoundException {
		// With a file name, a file stream is registered as a dumper under id, so
		// writeDataToDumpers also copies that object's data into the file.
		FileOutputStream fos = null;
		if (fileName != null) {
			fos = new FileOutputStream(fileName, dataType, append);
			addOutputDumper(fos, id);
		}

		OutputStreamDataSeparator actSep = null;
		boolean wasAlreadyInit = false;
		// A passed OutputPrintWriter is reused and re-initialized; registration with the channel
		// operator is skipped when it already reported being initialized.
		if (extObj != null && OutputPrintWriter.class.isInstance(extObj)) {
			wasAlreadyInit = ((OutputPrintWriter) extObj).isInitialized();
			((OutputPrintWriter) extObj).initPrintWriter(this, id, ownerId, 0, dataType);
			actSep = (OutputStreamDataSeparator) extObj;
		} else {
			actSep = new OutputPrintWriter(this, id, ownerId, 0, dataType);
		}

		if (!wasAlreadyInit) {
			chOperator.registerChannelThreadObject(channelId, actSep);
		}
		// sepFlag 0 puts an AppSyncLocal in front of the writer, and 1 puts an AppInterLocal
		// there, each with the writer as its next separator; any other value, such as the -1
		// default, leaves the writer alone.
		if (sepFlag == 0) {
			final AppSyncLocal as = new AppSyncLocal(realAppName);
			as.setNextSeparator(actSep);
			actSep = as;
		}
		if (sepFlag == 1) {
			final AppInterLocal as = new AppInterLocal(realAppName);
			as.setNextSeparator(actSep);
			actSep = as;
		}

		if (!pipedOutput) {
			return new StreamConnectionThread(actSep);
		} else {
			return new StreamConnectionThread(actSep, pipedOutput);
		}
	}

	@Override
	public void addOutputDumper(final OutputDataBufferDumper odbd, final long id) {
		// The table lock covers only lookup and creation. The first dumper for an id is stored
		// while the table lock is held, and later ones are added under the vector's own lock.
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

	public void removeOutputDumper(final OutputDataBufferDumper odbd, final long id) {
		Vector vec = null;
		synchronized (outputDataDumpers) {
			vec = (Vector) outputDataDumpers.get(new Long(id));
		}
		if (vec == null) {
			return;
		}
		synchronized (vec) {
			vec.remove(odbd);
		}
	}

	@Override
	public int writeBytesFromBuffer(final DataArray bad) throws IOException {
		// Item number -1 marks the end of a writer's data. The writer is unregistered from the
		// channel, the marker goes only to the dumpers, and -1 is returned instead of writing to
		// the standard files.
		if (bad.getItemNumber() == -1) {
			Logger.debugMessage("Done with output: " + bad);
			chOperator.removeChannelThreadObject(channelId, bad);
			writeDataToDumpers(bad);
			checkFlushTime();
			return -1;
		}
		checkFlushTime();
		return writeData(bad);
	}

	private int writeData(final Object obj) {
		if (DataArray.class.isInstance(obj)) {
			try {
				// The test log gets data only after updateTlogWithOutput has been called.
				if (updateLogAll) {
					if (testLog != null) {
						((DataArray) obj).dumpData(testLog);
					}
				}
				((DataArray) obj).dumpData(defultOut);
				((DataArray) obj).dumpData(defultError);
				((DataArray) obj).dumpData(allLog);
			} catch (final IOException ioe) {
				Logger.reportException(ioe);
			}
			// The dumpers are fed even when one of the standard streams threw, because the catch
			// above returns nothing.
			return writeDataToDumpers((DataArray) obj);
		}
		return 0;
	}

	private int writeDataToDumpers(final DataArray da) {
		// End markers of child objects are not forwarded. For example, id 7 with owner 3 and item
		// -1 returns 0 here, so only an owner's end marker reaches its dumpers.
		if (da.getItemNumber() < 0 && da.getObjectId() != da.getObjectOwnerId()) {
			return 0;
		}

		Vector vec = null;
		synchronized (outputDataDumpers) {
			vec = (Vector) outputDataDumpers.get(new Long(da.getObjectId()));
		}
		if (vec == null) {
			return 0;
		}
		synchronized (vec) {
			// Iterating a snapshot lets entries be removed from the vector inside the loop. A
			// dumper that returns -1 or throws is dropped.
			final Object[] arr = vec.toArray();
			for (int i = 0; i < arr.length; i++) {
				try {
					final int res = da.dumpData((OutputDataBufferDumper) arr[i]);
					if (res == -1) {
						vec.remove(arr[i]);
					}
				} catch (final IOException ioe) {
					Logger.reportException(ioe);
					vec.remove(arr[i]);
				}
			}
		}
		// Once an id has no dumpers left, its entry is removed and ThreadsSync.threadWaitInterrupt
		// is called on the table that waitUntilAllDDClosed waits on.
		if (vec.size() == 0) {
			synchronized (outputDataDumpers) {
				outputDataDumpers.remove(new Long(da.getObjectId()));
			}
			try {
				ThreadsSync.threadWaitInterrupt(outputDataDumpers);
			} catch (final Exception e) {
			}
		}
		return 0;
	}

	@Override
	public void waitUntilAllDDClosed() {
		int size = 0;
		// The size is re-read after each wake-up, so the method returns only when the table is
		// empty, and at once if it already is.
		synchronized (outputDataDumpers) {
			size = outputDataDumpers.size();
			while (size > 0) {
				ThreadsSync.startWaiting(outputDataDumpers);
				size = outputDataDumpers.size();
			}
		}
	}

	@Override
	public void addStream(final String stName) throws IOException {
		synchronized (fileStreams) {
			// The path is relative to the application's directory, e.g. appName "/w/run/app" and
			// "x" give "/w/run/x"; a name without '/' gives "x" in the current directory.
			fileStreams.put(stName, new FileOutputStreamStd(
					outputWorkDir.length() == 0 ? stName : outputWorkDir + "/" + stName, 1));
		}
	}

	@Override
	public void addStreamAppend(final String stName) throws IOException {
		synchronized (fileStreams) {
			// The file opens relative to the application's directory, as in addStream, but with an
			// extra true argument, e.g. "/w/run" and "x" give "/w/run/x".
			fileStreams.put(stName, new FileOutputStreamStd(outputWorkDir + "/" + stName, true, 1));
		}
	}

	@Override
	public void addStreamAbsPath(final String stName) throws FileNotFoundException, IOException {
		synchronized (fileStreams) {
			fileStreams.put(stName, new FileOutputStreamStd(stName, 1));
		}
	}

	@Override
	public void closeStream(final String stName) throws IOException {
		FileOutputStreamStd fos = null;
		synchronized (fileStreams) {
			fos = (FileOutputStreamStd) fileStreams.get(stName);
		}
		// The closed stream stays in the table, so getStream still returns it and flushStreams
		// still flushes it.
		if (fos != null) {
			fos.close();
		}
	}

	@Override
	public void printlnToOutput(final String str) throws IOException {
		printToOutput(str + "\n");
	}

	@Override
	public void printlnToError(final String str) throws IOException {
		printToError(str + "\n");
	}

	@Override
	public void printlnToTlog(final String str) throws IOException {
		printToTlog(str + "\n");
	}

	@Override
	public void printlnToLog(final String str) throws IOException {
		// Writes only to the combined log, unlike the other printlnTo methods, which also write to
		// their own file.
		allLog.writeToFile(str + "\n");
	}

	@Override
	public void printlnToStream(final String stName, final String str) throws IOException {
		printToStream(stName, str + "\n");
	}

	@Override
	public void printToOutput(final String str) throws IOException {
		// Every printTo method also copies its text into the combined log, so .log interleaves
		// output, errors and test log lines.
		defultOut.writeToFile(str);
		allLog.writeToFile(str);
	}

	@Override
	public void printToError(final String str) throws IOException {
		defultError.writeToFile(str);
		allLog.writeToFile(str);
	}

	@Override
	public void printToTlog(final String str) throws IOException {
		testLog.writeToFile(str);
		allLog.writeToFile(str);
	}

	@Override
	public void printToLog(final String str) throws IOException {
		allLog.writeToFile(str);
	}

	@Override
	public void combineVarsAndTlog(final HashMap varMap) {
		try {
			// The test log is closed first so that all of its buffered text is in .tlog.rtmp
			// before that file is copied.
			testLog.close();
		} catch (final IOException ioe) {
		}

		BufferedWriter bw = null;
		BufferedReader br = null;
		try {
			bw = new BufferedWriter(new FileWriter(appName + ".tlog"));
			// Variables become a shell header of KEY=value lines with dots replaced by
			// underscores, e.g. key "a.b.c" with value "1" gives "a_b_c=1"; an empty or null map
			// writes no header.
			if (varMap != null && !varMap.isEmpty()) {
				// writing bash shell header
				final String strPat = "#! /bin/sh\n#\n#\n\n";
				bw.write(strPat, 0, strPat.length());

				final Iterator it = varMap.keySet().iterator();
				while (it.hasNext()) {
					final String key = (String) it.next();
					String pair = key.replaceAll("\\.", "_") + "=" + (String) varMap.get(key);
					// late binding: replace the test work dir placeholder with the application directory
					if (pair.indexOf("(GET_ENV:iu:test.work.dir)") >= 0 && LangComponent.lateBindTwd) {
						final String original = pair;
						pair = original.substring(0, original.indexOf("(GET_ENV:iu:test.work.dir)"));
						pair = pair + calcWD(appName);
						pair = pair + original.substring(
								original.indexOf("(GET_ENV:iu:test.work.dir)") + "(GET_ENV:iu:test.work.dir)".length(),
								original.length());
					}
					if (pair.contains("$")) {
						// Matcher.quoteReplacement puts a backslash before each '$' and '\\', so
						// "a=$HOME" is written as "a=\$HOME".
						String tPair = Matcher.quoteReplacement(pair);
						tPair = tPair.replaceAll("\\$", "\\$");
						pair = tPair;
					}
					// The length gets one added so the appended newline is written too.
					bw.write(pair + "\n", 0, pair.length() + 1);
				}
				bw.write("\n\n", 0, 2);
			}

			// The raw test log is appended after the header in 1024-char chunks. If the file
			// cannot be opened, the IOException is reported and the finally block closes whatever
			// was opened.
			br = new BufferedReader(new FileReader(appName + ".tlog.rtmp"));
			int readCh = 0;
			final char[] buff = new char[1024];
			while ((readCh = br.read(buff, 0, buff.length)) != -1) {
				bw.write(buff, 0, readCh);
			}
			br.close();

			bw.close();
		} catch (final IOException ioe) {
			Logger.reportException(ioe);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (final IOException ioe) {
				}
			}
			if (bw != null) {
				try {
					bw.close();
				} catch (final IOException ioe) {
				}
			}
		}
	}

	@Override
	public FileOutputStream getStream(final String stName) {
		FileOutputStreamStd fos = null;
		synchronized (fileStreams) {
			fos = (FileOutputStreamStd) fileStreams.get(stName);
		}
		return fos;
	}

	@Override
	public void printToStream(final String stName, final String str) throws IOException {
		// This unlocked check returns early, without even a flush check, while no named stream
		// exists.
		if (fileStreams.size() == 0) {
			return;
		}
		FileOutputStreamStd fos = null;
		synchronized (fileStreams) {
			fos = (FileOutputStreamStd) fileStreams.get(stName);
		}
		if (fos != null) {
			fos.writeToFile(str);
		}
		checkFlushTime();
	}

	@Override
	public void close() {
		// Setting closed first ends the flush thread's loop after its current sleep.
		closed = true;
		try {
			defultOut.close();
		} catch (final IOException ioe) {
		}
		try {
			defultError.close();
		} catch (final IOException ioe) {
		}
		try {
			testLog.close();
		} catch (final IOException ioe) {
		}
		try {
			allLog.close();
		} catch (final IOException ioe) {
		}

		// Passing null writes .tlog without a variable header.
		combineVarsAndTlog(null);
	}

	@Override
	public void close(final HashMap varMap) {
		closed = true;
		try {
			defultOut.close();
		} catch (final IOException ioe) {
		}
		try {
			defultError.close();
		} catch (final IOException ioe) {
		}
		try {
			testLog.close();
		} catch (final IOException ioe) {
		}
		try {
			allLog.close();
		} catch (final IOException ioe) {
		}

		// Same as close(), except that the variables are written as the .tlog header.
		combineVarsAndTlog(varMap);
	}

	public void flushOut() {
		try {
			defultOut.flush();
		} catch (final IOException ioe) {
		}
	}

	public void flushErr() {
		try {
			defultError.flush();
		} catch (final IOException ioe) {
		}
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
	 * Returns the part before the last '/', e.g. "/w/run/app" gives "/w/run". A name without '/'
	 * gives "", and null gives null.
	 */
	private String calcWD(final String fileName) {
		if (fileName == null) {
			return null;
		}
		String retStr = "";
		int pos = -1;
		if ((pos = fileName.lastIndexOf('/')) != -1) {
			retStr = fileName.substring(0, pos);
		}
		return retStr;
	}

	public long getChannelId() {
		return channelId;
	}

	private void checkFlushTime() {
		final long currTime = System.currentTimeMillis();
		// Writing threads also flush at most once every 5 seconds, on top of the background
		// thread.
		if (currTime > lastUpdateTime + 5000L) {
			flushStreams();
			lastUpdateTime = currTime;
		}
	}

	private void runFlushStreamThread() {
		new Thread() {
			@Override
			public void run() {
				// The thread runs at minimum priority, and an interrupted sleep just starts the
				// next flush round.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				while (!closed) {
					flushStreams();
					try {
						Thread.sleep(flushThreadTimeout);
					} catch (final Exception e) {
					}
				}

			}
		}.start();
	}

	/**
	 * Each stream's IOException is ignored, so one failing stream does not stop the others from
	 * being flushed.
	 */
	private void flushStreams() {
		try {
			defultOut.flush();
		} catch (final IOException ioe) {
		}
		try {
			defultError.flush();
		} catch (final IOException ioe) {
		}
		try {
			testLog.flush();
		} catch (final IOException ioe) {
		}
		try {
			allLog.flush();
		} catch (final IOException ioe) {
		}
		// Named streams are flushed while the table lock is held, so streams cannot be added
		// during the loop.
		synchronized (fileStreams) {
			for (final Enumeration e = fileStreams.keys(); e.hasMoreElements();) {
				final Object name = e.nextElement();
				final FileOutputStreamStd flOut = (FileOutputStreamStd) fileStreams.get(name);
				try {
					flOut.flush();
				} catch (final IOException ioe) {
				}
			}
		}
	}
}
