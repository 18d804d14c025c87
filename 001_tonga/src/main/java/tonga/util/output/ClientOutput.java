/*
 * Sends a program's output over a channel instead of to files. Printed text is copied into char
 * arrays and given to two OutputPrintWriter objects bound to this object. Buffered DataArray
 * blocks reach writeBytesFromBuffer, which writes them to the ChannelOperator and passes them to
 * the dumpers registered for the block's object id. getConnectionThread builds a stream's
 * separator chain and gives it to the StreamConnectionThreadController. Dumpers that finish are
 * dropped and emptied ids removed, which is what waitUntilAllDDClosed waits for; the test-log, log
 * and named-stream methods have empty bodies.
 */
package tonga.util.output;

import java.io.FileNotFoundException;
import java.io.IOException;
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
import tonga.util.tsync.ThreadsSync;

public class ClientOutput extends AbstractOutputDataBufferDumper implements Output {
	
	private ChannelOperator chOperator = null;
	private long channelId = 0;
	
	private OutputPrintWriter defaultOut = null;
	private OutputPrintWriter defaultError = null;
	
	/**
	 * Maps a block's object id, boxed as a Long, to a Vector of dumpers; the table lock guards
	 * lookups and insertions, and each Vector's own lock guards its contents.
	 */
	private final Hashtable outputDataDumpers = new Hashtable(5);
	
	
	
	public ClientOutput(ChannelOperator _ctl, long _channelId){
		chOperator = _ctl;
		channelId = _channelId;
		
		// data types: 1 = output, 2 = error
		defaultOut = new OutputPrintWriter(this, 5l, 5l, channelId, 1);
		defaultError = new OutputPrintWriter(this, 5l, 5l, channelId, 2);
	}
	
	
	/**************************************************************************************************************************/
	/************************************Functions related to OutputManager****************************************************/
	/**************************************************************************************************************************/
	
	/* (non-Javadoc)
	 * @see tonga.util.output.interfaces.Output#updateTlogWithOutput()
	 */
	@Override
	public void updateTlogWithOutput() {	
	}
	
	
	
	/* (non-Javadoc)
	 * @see tonga.util.output.interfaces.Output#getConnectionThread(java.lang.String, boolean, boolean, long, long, int)
	 */
	@Override
	public StreamConnectionThread getConnectionThread(
			String fileName, boolean append, boolean pipedOutput, long id, 
			long ownerId, int dataType) throws IOException, FileNotFoundException {
		return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, -1);
	}

	
	/* (non-Javadoc)
	 * @see tonga.util.output.interfaces.Output#getConnectionThread(java.lang.String, boolean, boolean, long, long, int, int)
	 */
	@Override
	public StreamConnectionThread getConnectionThread(String fileName,
			boolean append, boolean pipedOutput, long id, long ownerId, int dataType, int sepFlag) 
			throws IOException, FileNotFoundException {
		
		return getConnectionThread(fileName, append, pipedOutput, id, ownerId, dataType, sepFlag, null);
	}
	
	
	/* (non-Javadoc)
	 * @see tonga.util.output.interfaces.Output#getConnectionThread(java.lang.String, boolean, boolean, long, long, int, int, java.lang.Object)
	 */
	@Override
	public StreamConnectionThread getConnectionThread(String fileName,
			boolean append, boolean pipedOutput, long id, long ownerId, int dataType, int sepFlag, Object extObj) 
			throws IOException, FileNotFoundException {
		
		// Ends up holding the chain's head: first an OutputPrintWriter for this channel, then
		// optionally a sync or interaction client placed ahead of it.
		OutputStreamDataSeparator actSep = null;
			
			// A caller-supplied OutputPrintWriter is reinitialised with this stream's ids and
			// reused instead of creating a new one.
			if(extObj!=null&&OutputPrintWriter.class.isInstance(extObj)){
				((OutputPrintWriter)extObj).initPrintWriter(this, id, ownerId, channelId, dataType);
				actSep = (OutputStreamDataSeparator)extObj; 
			}
			else{
				actSep = new OutputPrintWriter(this, id, ownerId, channelId, dataType);
			}
			
			// Only the writer is registered as a channel thread object; a sync or interaction
			// client added below is registered as an object receiver instead.
			chOperator.registerChannelThreadObject(channelId, actSep);
			
			// 0 puts a sync separator in front
			if(sepFlag==0){
				AppSyncClient as = new AppSyncClient(chOperator, channelId);
				chOperator.addObjectReceiver(as, channelId);
				as.setNextSeparator(actSep);
				actSep = as;
			}
			// 1 puts an interaction separator in front
			if(sepFlag==1){
				AppInterClient as = new AppInterClient(chOperator, channelId);
				chOperator.addObjectReceiver(as, channelId);
				as.setNextSeparator(actSep);
				actSep = as;
			}

			// Any sepFlag other than 0 or 1, such as the -1 the shorter overloads pass, leaves the
			// bare writer as the head.
			String threadDescription = "filename = "+fileName;
			
			if(pipedOutput!=true){
				return StreamConnectionThreadController.getInstance().
					createStreamConnectionThread(actSep, threadDescription);
			}
			else{
				return StreamConnectionThreadController.getInstance().
				createStreamConnectionThread(actSep, pipedOutput, threadDescription);
			}
	}
	
	/* (non-Javadoc)
	 * @see tonga.util.output.interfaces.Output#addOutputDumper(tonga.util.output.interfaces.OutputDataBufferDumper, long)
	 */
	@Override
	public void addOutputDumper(OutputDataBufferDumper odbd, long id) {
		// Looks up the Vector, builds a new one outside the table lock if none exists, and checks
		// again inside the lock, so a Vector another thread stored meanwhile gets the dumper
		// appended instead of being replaced.
		Vector vec = null;
		synchronized(outputDataDumpers){
		  vec = (Vector)outputDataDumpers.get(new Long(id));
		}
		if(vec==null){
			vec = new Vector();
			vec.add(odbd);
			synchronized(outputDataDumpers){
			  Vector prev = (Vector)outputDataDumpers.get(new Long(id));
			  if(prev==null){outputDataDumpers.put(new Long(id), vec);}
			  else{synchronized(prev){prev.add(odbd);}}
			}
		}
		else{
			synchronized(vec){
				vec.add(odbd);
			}
		}
	}
	

	/* (non-Javadoc)
	 * @see tonga.util.output.interfaces.Output#removeOutputDumper(tonga.util.output.interfaces.OutputDataBufferDumper, long)
	 */
	@Override
	public void removeOutputDumper(OutputDataBufferDumper odbd, long id) {
		// An emptied Vector stays in the table here; writeDataToDumpers removes empty entries and
		// wakes the waiters.
		Vector vec = null;
		synchronized(outputDataDumpers){
		  vec = (Vector)outputDataDumpers.get(new Long(id));
		}
		if(vec!=null){
			synchronized(vec){
				vec.remove(odbd);
			}
		}
	}
	



	/**************************************************************************************************************************/
	/************************************Functions related to STREAM IO********************************************************/
	/**************************************************************************************************************************/
		
	public void addStream(String stName) throws FileNotFoundException, IOException { }
	
	public void addStreamAppend(String stName) throws IOException { }
	
	public void addStreamAbsPath(String stName) throws FileNotFoundException, IOException { }
	
	public void closeStream(String stName) throws IOException	{ }
	
	
	public void printlnToOutput(String str) throws IOException{
		printToOutput(str+"\n");
	}
	
	public void printlnToError(String str) throws IOException{
		printToError(str+"\n");
	}
	
	public void printlnToTlog(String str) throws IOException{
		printToTlog(str+"\n");
	}

	public void printlnToStream(String stName,String str) throws IOException	{ }
	
	
	
	/**
	 * Methods above should use next methods to actually write to io streams
	 */
	
	public void printToOutput(String str) throws IOException{
		// A null string writes nothing; otherwise the whole text is copied to a char array and
		// sent in one writeBytes call.
		if(str==null){return;}
		char[] chArr = new char[str.length()];
		str.getChars(0, str.length(), chArr, 0);
		
		defaultOut.writeBytes(chArr, 0, str.length());
	}
	
	public void printToError(String str) throws IOException{
		if(str==null){return;}
		char[] chArr = new char[str.length()];
		str.getChars(0, str.length(), chArr, 0);
		
		defaultError.writeBytes(chArr, 0, str.length());
	}
	
	/**
	 * These bodies are empty, so test-log and log text is dropped.
	 */
	public void printToTlog(String str) throws IOException{
	}
	
	public void printToLog(String str) throws IOException{
	}
	
	public void printlnToLog(String str) throws IOException{
	}
	
	public void combineVarsAndTlog(HashMap varMap){}
	
	public FileOutputStream getStream(String stName){return null;}
	
	public void printToStream(String stName, String str) throws IOException{}
	
	
	
	/***************************************************************************************
	 * These functions are for OutputDataDumper
	 **************************************************************************************/

	@Override
	public int writeBytesFromBuffer(DataArray bad) throws IOException {
		// An item number of -1 marks a stream's end: the block is removed from the channel's
		// thread objects, given to the dumpers first, only then written to the channel, and -1 is
		// returned; other blocks go to the channel first, and 0 is returned.
		if(bad.getItemNumber()==-1){
			chOperator.removeChannelThreadObject(channelId, bad);
			writeDataToDumpers(bad);
			chOperator.writeObject(bad);
			
			return -1;
		}
		
		chOperator.writeObject(bad);
		return writeDataToDumpers(bad);
	}
	
	
	private int writeDataToDumpers(DataArray da){
		// Negative item numbers pass only when object id equals owner id, so end markers from a
		// non-owner never reach the dumpers; every path returns 0.
		if(da.getItemNumber()<0&&da.getObjectId()!=da.getObjectOwnerId()){
			return 0;
		}
		
		Vector vec = null;
		synchronized(outputDataDumpers){
		  vec = (Vector)outputDataDumpers.get(new Long(da.getObjectId()));
		}
		if(vec==null){
			return 0;
		}
		synchronized(vec){
			for(int i=0; i<vec.size(); i++){
				try {
					int res = da.dumpData((OutputDataBufferDumper)vec.get(i));
					// A dumper that answers -1 is finished; removing it shifts later entries down,
					// so i steps back to visit the next one.
					if(res==-1){vec.remove(i); i--;}
				} catch (IOException ioe) {
					Logger.reportException(ioe);
				}
			}
		}
		// With no dumpers left, the id is removed and threads waiting on the table are woken;
		// exceptions from the wake-up are ignored.
		if(vec.size()==0){
			synchronized(outputDataDumpers){
			  outputDataDumpers.remove(new Long(da.getObjectId()));
			}
			// wake up threads waiting in waitUntilAllDDClosed
			try {
				ThreadsSync.threadWaitInterrupt(outputDataDumpers);
			} catch (Exception e) {
			}
		}
		return 0;
	}
	
	
	/**
	 * Blocks until every id has lost all its dumpers, reading the table size again after each
	 * wake-up from writeDataToDumpers.
	 */
	public void waitUntilAllDDClosed(){
		int size = 0;
		synchronized(outputDataDumpers){
		  size = outputDataDumpers.size();
		}
		
		while(size>0){
			ThreadsSync.startWaiting(outputDataDumpers);
			
			synchronized(outputDataDumpers){
				size = outputDataDumpers.size();
			}
		
		}
	}
	
	

	/**
	 * Closes only the two writers; dumpers and channel registrations stay as they are, and
	 * close(varMap) ignores its map.
	 */
	public void close(){
		defaultOut.close();
		defaultError.close();
	}

	public void close(HashMap varMap){
		close();
	}

	public void clear(){}


	public void flushOut(){
		defaultOut.flush();
	}

	public void flushErr(){
		defaultError.flush();
	}
	
	
	private void getChars(String str, char arr){
		
	}
	
	public long getChannelId(){return channelId;}

}
