/*
 * Receives buffers from writers over a channel and fans them out to OutputDataBufferDumper
 * objects, kept in outputDataDumpers as one vector per output id. getConnectionThread opens a file
 * output and registers it under an id, and writeBytesFromBuffer and checkObject then pass data on.
 * A close notice (item count -1) goes straight to that id's dumpers, and any dumper that returns
 * -1 is dropped. When an id's last dumper leaves, its entry is removed and the map is signalled so
 * that waitUntilAllDDClosed can stop waiting. combineVarsAndTlog builds the final .tlog file from
 * variables and the .tlog.rtmp content.
 */
package tonga.util.output;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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
import tonga.util.output.thread.StreamConnectionThread;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.tsync.ThreadsSync;

public class ServerOutput extends AbstractOutput implements Output, ObjectReceiver
{
	private final Hashtable outputDataDumpers; //<Long: outputId, Vector: OutputDataBufferDumpers>
	
	public ServerOutput(String appName, final ChannelOperator ctl, long channelId) throws IOException, FileNotFoundException
	{
		super(appName, ctl, channelId);
		outputDataDumpers = new Hashtable(5);
	}
	
	/**
	 * Opens a FileOutputStream from this package for fileName and registers it as a dumper under
	 * id; with a null fileName nothing happens, and null is returned in every case.
	 */
	public StreamConnectionThread getConnectionThread(String fileName, boolean append, 
														boolean pipedOutput,
														long id, long ownerId, int dataType, 
														int sepFlag, Object extObj) throws IOException, FileNotFoundException
	{
		FileOutputStream fos = null;
		
		if (fileName != null)
			fos = new FileOutputStream(fileName, dataType, append);
		
		if (fos != null)
			this.addOutputDumper(fos, id);
		
		return null;			
	}
	
	public void addOutputDumper(OutputDataBufferDumper odbd, long id)
	{		
		Vector vec = null;
		// The map lock is held while the vector is created, so two callers with a new id cannot
		// each put their own; the same dumper added twice is kept twice.
		synchronized(outputDataDumpers)
		{
			vec = (Vector)outputDataDumpers.get(new Long(id));
		
			if (vec == null)
			{
				vec = new Vector();
				vec.add(odbd);
				outputDataDumpers.put(new Long(id), vec);
				return;
			} 
			synchronized(vec)
			{
				vec.add(odbd);
			}
		}	
	}
	
	public void removeOutputDumper(OutputDataBufferDumper odbd, long id)
	{
		Vector vec = null;
		synchronized(outputDataDumpers)
		{
			vec = (Vector)outputDataDumpers.get(new Long(id));			
		}
		
		// Only the first matching dumper is removed, and the map entry stays even if the vector
		// empties.
		if (vec != null)
		{
			synchronized(vec)
			{
				vec.remove(odbd);
			}
		}		
	}
	
	public int writeBytesFromBuffer(DataArray bad) throws IOException
	{
		// A count of -1 is the close notice from OutputPrintWriter.close; it skips writeData, goes
		// directly to the dumpers and returns -1.
		if (bad.getItemNumber() == -1)
		{
			this.writeDataToDumpers(bad);
			
			this.checkFlushTime();

			return -1;
		}
		
		this.checkFlushTime();
		return this.writeData(bad);
	}	
	
	@Override
	protected int writeDataToDumpers(DataArray da)
	{
		// Negative counts from a writer whose owner id differs from its object id are ignored, so
		// only an owner's close notice reaches the dumpers.
		if ((da.getItemNumber() < 0) && (da.getObjectId() != da.getObjectOwnerId()))
			return 0;
		
		Vector vec = null;
		synchronized(outputDataDumpers)
		{
			vec = (Vector)outputDataDumpers.get(new Long(da.getObjectId()));			
		}
		
		if (vec == null)
			return 0;
		
		synchronized(vec)
		{
			// Iterates a snapshot, so removing a dumper that returned -1 does not disturb the
			// loop; an IOException from one dumper is logged and the others still run.
			Object []arr = vec.toArray();
			for(int i = 0; i < arr.length; i ++)
			{
				try{
					int res = da.dumpData((OutputDataBufferDumper)arr[i]);
					
					if (res == -1)
						vec.remove(arr[i]);
					
				}catch(IOException ioe)
				{
					Logger.reportException(ioe);
				}
			}
		}
		
		if (vec.size() == 0)
		{
			synchronized(outputDataDumpers)
			{
				// Rechecked under the map lock so that a vector refilled or replaced in the
				// meantime is not removed.
				if (vec.size() == 0 && outputDataDumpers.get(new Long(da.getObjectId())) == vec)
					outputDataDumpers.remove(new Long(da.getObjectId()));
			}
			try{
				// Signals the map object that waitUntilAllDDClosed waits on; any exception is
				// ignored.
				ThreadsSync.threadWaitInterrupt(outputDataDumpers);
			}catch(Exception e){}
		}
		
		return 0;
	}
	
	public void  waitUntilAllDDClosed()
	{
		int size = 0;
		
		synchronized(outputDataDumpers)
		{
			size = outputDataDumpers.size();
		}		
		// Re-reads the size after every wake-up and returns only once no id has dumpers left; with
		// an empty map it returns at once.
		while(size > 0)
		{
			ThreadsSync.startWaiting(outputDataDumpers);
			synchronized(outputDataDumpers)
			{
				size = outputDataDumpers.size();
			}
		}
	}
	
	public void addStream(String stName) throws FileNotFoundException, IOException{}
	public void addStreamAppend(String stName) throws IOException{}
	public void addStreamAbsPath(String stName) throws FileNotFoundException, IOException{}
	
	public void closeStream(String stName) throws IOException{}
	
	public boolean checkObject(Object obj)
	{
		// Returns false when the object is handled here and true otherwise; a DataArray goes to
		// writeData, and a session-start control object registers a new sync or inter server
		// receiver on the same channel.
		if (DataArray.class.isInstance(obj))
		{
			this.writeData((DataArray)obj);
			return false;
		}
		else if (AppControlObj.class.isInstance(obj))
		{
			ObjectReceiver objRcv = null;
			if (((AppControlObj)obj).getStatus() == AppControlObj.INIT_SESSION_SYNC)
				objRcv = new AppSyncServer(realAppName, chOperator, channelId);
			else if (((AppControlObj)obj).getStatus() == AppControlObj.INIT_SESSION_INTER)
				objRcv = new AppInterServer(realAppName, chOperator, channelId);
			else
				return true;
			
			if (objRcv != null)
				chOperator.addObjectReceiver(objRcv, channelId);
			
			return false;
		}
		
		return true;
	}
	public void  checkNetCtlOperation(int i){}
	public void printlnToStream(String stName, String str) throws IOException {}
	public void combineVarsAndTlog(HashMap varMap)
	{
		this.closetestLog();
		
		BufferedWriter bw = null;
		BufferedReader br = null;
		try{
			bw = new BufferedWriter(new FileWriter(appName + ".tlog"));
			if (varMap != null && ! varMap.isEmpty())
			{		
				// 15 is the length of the three header lines.
				bw.write("#! /bin/sh\n#\n#\n", 0, 15);
				for(Iterator it = varMap.keySet().iterator(); it.hasNext();)
				{
					String key = (String)it.next();
					String pair = key + "=" + (String)varMap.get(key);
					// Late binding: substitute the test work dir placeholder with the app's directory
					if (pair.indexOf("(GET_ENV:iu:test.work.dir)") >= 0 && LangComponent.lateBindTwd)
					{
						String original = pair;
						pair = original.substring(0, original.indexOf("(GET_ENV:iu:test.work.dir)"));
						// For appName /w/t/app and the pair D=(GET_ENV:iu:test.work.dir)/x, the
						// result is D=/w/t/x; appName must contain a '/' or substring throws.
						pair += appName.substring(0, appName.lastIndexOf('/'));
						pair += original.substring(original.indexOf("(GET_ENV:iu:test.work.dir)") + 
												"(GET_ENV:iu:test.work.dir)".length(), original.length());
					}
					
					if (pair.contains("$"))
					{
						// quoteReplacement puts a backslash before each dollar sign and each
						// backslash, and the replaceAll keeps each dollar as it is, so P=a$b is
						// written as P=a\$b.
						String tPair = Matcher.quoteReplacement(pair);
						tPair = tPair.replaceAll("\\$", "\\$");
						pair = tPair;
					}
					
					bw.write(pair + "\n", 0, pair.length() + 1);
				}
				bw.write("\n\n", 0, 2);
			}
			
			// The .tlog gets the variable lines first, then the whole .rtmp content. Any
			// IOException ends the copy and is reported.
			br = new BufferedReader(new FileReader(appName + ".tlog.rtmp"));
			int readCh = 0;
			char []buff = new char[1024];
			while ((readCh = br.read(buff, 0, buff.length)) != -1)
				bw.write(buff, 0, readCh);

			// Closed here so the data is written before the method returns; the finally block
			// closes again and ignores any error.
			br.close();
			bw.close();
		}catch(IOException ioe){
			Logger.reportException(ioe);
		}
		finally
		{
			try{
				if (br != null)
					br.close();
			}catch(IOException e){}
			try{
				if (bw != null)
					bw.close();
			}catch(IOException e){}
		}
	}
		
	public void printToStream(String stName, String str) throws IOException{}
	public FileOutputStream getStream(String stName){ return null;}
}
