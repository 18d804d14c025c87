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
import tonga.util.output.thread.StreamConnectionThread;
import tonga.util.output.thread.StreamConnectionThreadController;
import tonga.util.parser.lcomponent.ExecStatmentBase;
import tonga.util.tsync.ThreadsSync;

/**
 * Tonga project ClientOutput
 * Use as output object from client
 */
public class ClientOutput extends AbstractOutputDataBufferDumper implements Output {

	private ChannelOperator chOperator = null;
	private long channelId = 0;
	
	private OutputPrintWriter defultOut = null;
	private OutputPrintWriter defultError = null;
	
	//table which keep output dumpers (dumpers from applications which should get duplication output)
	private final Hashtable outputDataDumpers = new Hashtable(5);

	public ClientOutput(ChannelOperator _ctl, long _channelId) {
		chOperator = _ctl;
		channelId = _channelId;
		
		// Data types 1 and 2 match the out and err kinds that AbstractOutput uses for its .out and
		// .err streams.
		defultOut = new OutputPrintWriter(this, (long) 5, (long) 5, channelId, 1);
		defultError = new OutputPrintWriter(this, (long) 5, (long) 5, channelId, 2);
	}
	
	public void updateTlogWithOutput() {
	}

	/**
	 * @see tonga.util.output.interfaces.Output#getConnectionThread(java.lang.String, boolean, boolean, long, long, int)
	 */
	public StreamConnectionThread getConnectionThread(String fileName,
			boolean append, boolean runPipeTime, long id, long ownerId, int dataType)
			throws IOException, FileNotFoundException {
		return getConnectionThread(fileName, append, runPipeTime, id, ownerId, dataType, ExecStatmentBase.CMD_NO_ACT);
	}

	/**
	 * @see tonga.util.output.interfaces.Output#getConnectionThread(java.lang.String, boolean, boolean, long, long, int, int)
	 */
	public StreamConnectionThread getConnectionThread(String fileName,
			boolean append, boolean runPipeTime, long id, long ownerId,
			int dataType, int sFlag) throws IOException, FileNotFoundException {
		return getConnectionThread(fileName, append, runPipeTime, id, ownerId, dataType, sFlag, null);
	}

	public StreamConnectionThread getConnectionThread(String fileName,
			boolean append, boolean runPipeTime, long id, long ownerId,
			int dataType, int sFlag, Object extObj) throws IOException, FileNotFoundException {
		OutputStreamDataSeparator actSep = null; 
		// A supplied OutputPrintWriter is re-initialized and reused. Any other extObj, including
		// null, gets a new writer.
		if ( extObj != null && OutputPrintWriter.class.isInstance(extObj)) {  
			((OutputPrintWriter) extObj).initPrintWriter(this, id, ownerId, channelId, dataType);
			actSep = (OutputStreamDataSeparator) extObj;
		} else {
			actSep = new OutputPrintWriter(this, id, ownerId, channelId, dataType);
		}
		
		//register channel thread object, so when channel will create object it will be deliver 
		//to the OutputPrintWriter
		chOperator.registerChannelThreadObject(channelId, actSep);
		
		//add application control object if it was requered to use it
		if ( sFlag == ExecStatmentBase.CMD_SYNC ) {
			AppSyncClient as = new AppSyncClient(chOperator, channelId); 
			chOperator.addObjectReceiver(as, channelId);
			as.setNextSeparator( actSep);
			actSep = as;
		}
		if ( sFlag == ExecStatmentBase.CMD_INTER ) {
			AppInterClient as = new AppInterClient(chOperator, channelId); 
			chOperator.addObjectReceiver(as, channelId);
			as.setNextSeparator( actSep);
			actSep = as;
		}
		
		//create description for print writer
		String threadDescription = "filename = "+fileName;
		
		//return StreamConnection thread (if should be piped thread -> we will get piped thread
		if ( !runPipeTime )
			return 	StreamConnectionThreadController.getInstance().createStreamConnectionThread( actSep, threadDescription);
		
		return StreamConnectionThreadController.getInstance().createStreamConnectionThread( actSep, runPipeTime, threadDescription);
	}

	public void addOutputDumper(OutputDataBufferDumper odbd, long id) {
		//get vector of dumpers for the id - we use it to be sure that there is something in for id
		Vector vec = null;
		synchronized ( outputDataDumpers ) {
			// The table maps an id to a Vector of dumpers. Each Vector is locked on its own for
			// adds, removes and iteration.
			vec = (Vector) outputDataDumpers.get(new Long(id));
			if ( vec == null ) {
				// This is the first dumper for the id, so a new Vector is created to hold it.
				vec = new Vector();
				
				vec.add(odbd);
				outputDataDumpers.put(new Long(id), vec);
				return ;
			}

			//use syncronisation on vector if you use it
			synchronized (vec) {
				vec.add( odbd );
			}
		}
	}
	
	public void removeOutputDumper(OutputDataBufferDumper odbd, long id) {
		//get vector of dumpers for the id - we use it to be sure that there is something in for id
		Vector vec = null;
		synchronized (outputDataDumpers) {
			vec = (Vector) outputDataDumpers.get(new Long(id));
		}
		// An unknown id has nothing to remove. An emptied Vector stays in the table until
		// writeDataToDumpers finds it empty.
		if ( vec == null ) {
			return;
		}

		//synchronize on vector if you use it
		synchronized (vec) {
			//remove object data dumper from list - as this object is closed
			vec.remove(odbd);
		}
	}

	/**
	 * empty implementation in client object
	 * @see tonga.util.output.interfaces.Output#addStreamAppend(java.lang.String)
	 */
	public void addStreamAppend(String stName) throws IOException {
	}
	public void addStream(String stName) throws FileNotFoundException, IOException {
	}

	/**
	 * empty implementation in client object
	 * @see tonga.util.output.interfaces.Output#addStreamAbsPath(java.lang.String)
	 */
	public void addStreamAbsPath(String stName) throws FileNotFoundException, IOException {
	}

	/**
	 * empty implementation in client object
	 * @see tonga.util.output.interfaces.Output#closeStream(java.lang.String)
	 */
	public void closeStream(String stName) throws IOException {
	}

	/**
	 * printing to named streams is not done in client - empty implementation
	 * @param str - string to be writen in stream
	 * @see tonga.util.output.interfaces.Output#printlnToStream(java.lang.String, java.lang.String)
	 */
	public void printlnToStream(String stName, String str) throws IOException {
	}

	public void printlnToOutput(String str) throws IOException {
		printToOutput(str+"\n");
	}

	public void printlnToError(String str) throws IOException {
		printToError(str+"\n");
	}

	public void printlnToTlog(String str) throws IOException {
		printToTlog(str+"\n");
	}

	/**
	 * client does not write to the log - empty implementation
	 * @see tonga.util.output.interfaces.Output#printlnToLog(java.lang.String)
	 */
	public void printlnToLog(String str) throws IOException {
	}

	public void printToOutput(String str) throws IOException {
		// Null is ignored here, while printlnToOutput turns null into "null\n" by concatenation.
		if ( str == null ) return;
		
	    char[] chArr = new char[str.length()];
	    str.getChars(0, str.length(), chArr, 0);
	    defultOut.writeBytes(chArr, 0, str.length());
	}

	public void printToError(String str)  throws IOException {
		if ( str == null ) return;
		
	    char[] chArr = new char[str.length()];
	    str.getChars(0, str.length(), chArr, 0);
	    defultError.writeBytes(chArr, 0, str.length());
	}

	public void printToTlog(String str)  throws IOException {
	}

	/**
	 * client does not write to the log - empty implementation
	 * @see tonga.util.output.interfaces.Output#printToLog(java.lang.String)
	 */
	public void printToLog(String str)  throws IOException {
	}

	/**
	 * printing to named streams is not done in client - empty implementation
	 * @param str - string to be writen in stream
	 * @see tonga.util.output.interfaces.Output#printToStream(java.lang.String, java.lang.String)
	 */
	public void printToStream(String stName, String str)  throws IOException {
	}

	/**
	 * variables are not put into tlog in client - empty implementation
	 * @param varMap - variables to be set
	 * @see tonga.util.output.interfaces.Output#combineVarsAndTlog(java.util.HashMap)
	 */
	public void combineVarsAndTlog(HashMap varMap) {
	}

	public FileOutputStream getStream(String stName) {
		return null;
	}

	/**
	 * send data buffer to the channel and to all the dumpers
	 * @see tonga.util.output.AbstractOutputDataBufferDumper#writeBytesFromBuffer(tonga.util.output.interfaces.DataArray)
	 */
	public int writeBytesFromBuffer(DataArray bad) throws IOException {
		//if it is just object to close - unregister it and write it
		if ( bad.getItemNumber() == -1 ) {
			//remove object from channel thread objects
			chOperator.removeChannelThreadObject( channelId, bad);
			//first send object to dumpers below
			writeDataToDumpers(bad); 
			//and send object to channel as we should mark that stream is closed there
			chOperator.writeObject(bad);
			//return -1 as this is control object
			return -1;
		}
		
		// An item count of -1 is the close notice from BufferAccumulator.close. It is unregistered
		// from the channel, passed to the dumpers, and still sent to the channel, and -1 is
		// returned. writeDataToDumpers removes any dumper returning -1. Ordinary data goes to the
		// channel first, then to the dumpers.
		chOperator.writeObject(bad);
		
		//dumpt buffer data to dumpers if any 
		return writeDataToDumpers(bad);
	}

	/**
	 * Send data buffer <code>da</code> to all the dumpers
	 * @param da - data buffer which should be send to all dumpers
	 * @return always 0
	 */
	private int writeDataToDumpers(DataArray da) {
		// Close notices reach the dumpers only for an object whose id equals its owner id. Other
		// close notices return 0 here.
		if ( da.getItemNumber() < 0 && da.getObjectId() != da.getObjectOwnerId() ) return 0;
		
		//get vector from which to obtain a dumper
		Vector vec = null;
		synchronized ( outputDataDumpers ) {
			vec = (Vector) outputDataDumpers.get(new Long(da.getObjectId()));
		}
		//if time this vector already removed from table -> just exit
		if ( vec == null ) return 0;
		//synchronize on vector
		synchronized (vec) {
			for ( int i = 0 ; i < vec.size() ; i++ ) {
				try {
					//call dump data
					int res = da.dumpData( (OutputDataBufferDumper) vec.get(i) );
					//if object had been closed -> remove it from list of dumpers
					if ( res == -1 ) {
						// A dumper returning -1 has closed. The i-- keeps the next dumper from
						// being skipped after the shift.
						vec.remove(i);
						i--;
					}
				} catch (IOException ioe) {
					// A failing dumper is logged and kept in the list.
					Logger.reportException(ioe);
				}
			}
		}
		
		//if vector become empty -> remove it from 
		if ( vec.size() == 0 ) {
			//remove vector from hashtable
			synchronized ( outputDataDumpers ) {
				Long key = new Long(da.getObjectId());
				if ( vec.size() == 0 && outputDataDumpers.get(key) == vec ) {
					outputDataDumpers.remove( key );
				}
			}
			//notify all threads that value have been removed from list
			try {
				// Wakes waitUntilAllDDClosed so it rechecks the table size. Exceptions from the
				// wake-up are ignored.
				ThreadsSync.threadWaitInterrupt(outputDataDumpers);
			} catch (Exception e) {
			}
		}
		
		return 0;
	}

	/**
	 * just wait till all the dumpers completed their job
	 * @see tonga.util.output.interfaces.Output#waitUntilAllDDClosed()
	 */
	public void waitUntilAllDDClosed() {
		//as long as there is some dumpres wait before checking again
		int size = 0;
		synchronized ( outputDataDumpers ) {
			size = outputDataDumpers.size();
		}
		// The size is rechecked after every wake-up, since a wake-up only means one id's Vector
		// was removed. With no dumpers registered, the method returns at once.
		while ( size > 0  ) {
			//wait
			ThreadsSync.startWaiting(outputDataDumpers);
			//obtain size and check if there in no objects in list
			synchronized ( outputDataDumpers ) {
				size = outputDataDumpers.size();
			}
		}
	}

	/**
	 * just close streams used to print something
	 * @see tonga.util.output.interfaces.Output#close()
	 */
	public void close() {
		// Only the two default writers are closed. Writers returned by getConnectionThread are not
		// closed here.
		defultOut.close();
		defultError.close();
	}

	/**
	 * just close streams used to print something (don't pay attantion for variables)
	 * @see tonga.util.output.interfaces.Output#close(java.util.HashMap)
	 */
	public void close(HashMap varMap) {
		close();
	}

	/**
	 * nothing to clear in client outputs
	 * @see tonga.util.output.interfaces.Output#clear()
	 */
	public void clear() {
	}

	/**
	 * flush output stream
	 * @see tonga.util.output.interfaces.Output#flushOut()
	 */
	public void flushOut() {
		defultOut.flush();
	}

	/**
	 * flush error stream
	 * @see tonga.util.output.interfaces.Output#flushErr()
	 */
	public void flushErr() {
		defultError.flush();
	}

	/**
	 * @return null - client has no level writers
	 * @see tonga.util.output.interfaces.Output#getLevelOutWriter()
	 */
	public Writer getLevelOutWriter() {
		return null;
	}

	/**
	 * @return null - client has no level writers
	 * @see tonga.util.output.interfaces.Output#getLevelErrWriter()
	 */
	public Writer getLevelErrWriter() {
		return null;
	}

	private void getChars(String str, char arr) {
	}

	public long getChannelId() {
		return channelId;
	}

}
