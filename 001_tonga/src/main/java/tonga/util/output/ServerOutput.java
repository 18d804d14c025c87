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

/** Output acting on the server side of a channel. Received data
 *      are passed to the registered {@code OutputDataBufferDumper}
 *      objects; the stream related methods do nothing.
 *      This class is not recommended for
 *      direct use.
 *
 */
public class ServerOutput extends AbstractOutput implements Output, ObjectReceiver{
   
    /** Registered dumpers, a {@code Vector} of them per output identifier. */
    private final Hashtable outputDataDumpers = new Hashtable<>(5);

    /** Constructs the <code>ServerOutput</code> object
     * associated with the <code>appName</code>.
     *
     * @param appName String with the name of the
     *   application
     * @param chOperator the <code>ChannelOperator</code> object
     * @param channelId the channel ID from <code>chOperator</code> that corresponds to
     *  this <code>ServerOutput</code> object
     * @throws IOException if an I/O error occurs
     * @throws FileNotFoundException if a file cannot be opened
     */
    public ServerOutput(String appName, ChannelOperator chOperator, long channelId)
            throws IOException, FileNotFoundException {
        super(appName, chOperator, channelId);
    }

    /** {@inheritDoc}
     */
    public StreamConnectionThread getConnectionThread(String strOut, boolean append, boolean toExtFile,
            long outId, long ownerId, int testId, int dataFlag, Object streamWrapper)
            throws IOException, FileNotFoundException {
        // This FileOutputStream is the class from this package, not java.io; it is opened with the
        // test id and append flag and is used only as a dumper.
        FileOutputStream streamOutput = null;

        if (strOut != null)
            streamOutput = new FileOutputStream(
                strOut,  testId, append);
        
        // The stream is registered as a dumper under outId, so data for that output reach it
        // through writeDataToDumpers, not through a thread.
        if (streamOutput != null)
            addOutputDumper(streamOutput, outId); 

        // Always null: no connection thread is made on the server side, and callers must accept
        // that.
        return null;
    }
    
    /** Rgisters {@code OutputDataBufferDumper} for message with 
     *    specified output identifier.
     *    
     *  @param odbd {@code OutputDataBufferDumper} object
     *  @param outputId identifier of output. 
     */
    public void addOutputDumper(OutputDataBufferDumper odbd, long outputId) {
        Vector vec = null;


        // The map lock is held only for the lookup; the vector's own lock guards its contents.
        synchronized(outputDataDumpers) {
            // Keys are boxed Long values, so every lookup must also box the id.
            vec = (Vector) outputDataDumpers.get(new Long(outputId));
        }
        if (vec == null) {
            vec = new Vector();
            vec.add(odbd);
            synchronized(outputDataDumpers) {
                outputDataDumpers.put(new Long(outputId), vec);
            }
        } else { 
          // Adding under the vector's lock keeps it from interleaving with the dispatch loop in
          // writeDataToDumpers.
          synchronized(vec) {
              vec.add(odbd);
          }
        }
    }
    
    /** Removes registered {@code OutputDataBufferDumper} for message with 
     *    specified output identifier.
     *    
     *  @param odbd {@code OutputDataBufferDumper} object
     *  @param outputId identifier of output. 
     */
    public void removeOutputDumper(OutputDataBufferDumper odbd, long outputId) {
        Vector vec = null;
        synchronized(outputDataDumpers) {
            vec = (Vector) outputDataDumpers.get(new Long(outputId));
        }
        // An unknown id is a no-op. The map entry stays even when its vector becomes empty; only
        // writeDataToDumpers removes entries, so waitUntilAllDDClosed keeps waiting until then.
        if (vec != null) {
            synchronized(vec) {
                vec.remove(odbd);
            }                
        }
    }
    /** This method is implementation of 
     *    {@code OutputDataBufferDumper#writeBytesFromBuffer(tonga.util.output.interfaces.DataArray)}
     *    method. It writes data from {@code DataArray} object. 
     *    If the item number is -1 the data are passed to the
     *    registered dumpers (see {@link #writeDataToDumpers}).
     *   
     *  @param bad {@code DataArray} object with set of data.
     *  @return if item number is -1 then returns -1, otherwise returns
     *   the value returned from {@code writeData}.
     */
    public int writeBytesFromBuffer(DataArray bad) 
      throws IOException {
        // Item number -1 marks data for the dumpers; any other number goes to writeData.
        if (bad.getItemNumber() == -1){
            writeDataToDumpers(bad);
            return -1;
        }
        return writeData(bad);
    }
    
    /** Method {@link tonga.util.output.AbstractOutput#writeDataToDumpers(tonga.util.output.interfaces.DataArray)}
     *  implementation.
     *  
     *   Dumps data from {@code DataArray} object to every dumper
     *   registered for its object identifier. Dumpers returning -1 are removed.
     *   If all dumpers were removed, wakes all threads waiting on lock object
     *     <code>outputDataDumpers</code> (see method
     *  {@link #waitUntilAllDDClosed()} to know what it can be for).
     *   
     *  @param da {@code DataArray} object with set of data.
     *  @return always 0.
     */
    @Override
    protected int writeDataToDumpers(DataArray da) {
        // For a negative item number, only arrays whose object id equals the owner id are
        // dispatched; the others are dropped and 0 is returned.
        if (da.getItemNumber() < 0)
            if (da.getObjectId() != da.getObjectOwnerId())
                return 0;
        
        Vector vec = null;
        synchronized(outputDataDumpers) {
            vec = (Vector) outputDataDumpers.get(new Long(da.getObjectId()));
        }
        if (vec == null)
            return 0;

        synchronized(vec){
            // Iterating over a snapshot lets dumpers that return -1 be removed from the vector
            // inside the loop.
            Object [] arr = vec.toArray();
            for(int i = 0; i < arr.length; i++){
                try {
                    int res = da.dumpData((OutputDataBufferDumper)arr[i]);

                    // Only a result of -1 unregisters a dumper; any other value keeps it.
                    if ( res == -1 ) {
                        vec.remove(arr[i]);
                    }
                } catch (IOException ioe) {
                    // A failing dumper is logged and stays registered, and the remaining dumpers
                    // still get the data.
                    Logger.reportException(ioe);
                }
            }
        }
        /* This is needed only for wakeup threads waiting after
         * all streams has been closed.
         */
        if (vec.size() == 0) {
            // Once the last dumper is gone, the id leaves the map and waiters on the map are
            // woken, so waitUntilAllDDClosed can re-read the size.
            synchronized(outputDataDumpers) {
                outputDataDumpers.remove(new Long(da.getObjectId()));
            }
            try {
                ThreadsSync.threadWaitInterrupt(outputDataDumpers);
            } catch (Exception e) {}
        }
        return 0;
    }
    
    /** Waits until all <code>OutputDataBufferDumper</code>
     * objects were removed from <code>outputDataDumpers</code>.
     */
    public void waitUntilAllDDClosed() {
        int size = 0;
        
        synchronized(outputDataDumpers) {
            size = outputDataDumpers.size();
        }
        // Returns at once if no id is registered. Otherwise it sleeps until woken and re-reads the
        // size each time, because only the wakeup in writeDataToDumpers can make progress.
        while (size > 0) {
            ThreadsSync.startWaiting(outputDataDumpers);
            synchronized(outputDataDumpers) {
                size = outputDataDumpers.size();
            }
        }
    }
    
    /** Registers the stream with stream name <code>strName</code>.
     * Nothing is done.
     * @param strName name of the stream
     */
    public void addStream(String strName)
        throws FileNotFoundException, IOException {
    }

    /** Like {@link #addStream}, but opens existing stream for
     * appending. Nothing is done.
     * @param strName the name of the stream
     */
    public void addStreamAppend(String strName)
        throws IOException {
    }

    /** Like {@link #addStream}, but absolute path to the stream
     * is provided. Nothing is done.
     * @param strName the path and name of the stream
     */
    public void addStreamAbsPath(String strName)
        throws FileNotFoundException, IOException {
    }

    /**  Nothing is done.
     * @param strName the name of the output stream
     */
    public void closeStream(String strName) 
        throws IOException {
    }

    /** Checks given object. A {@code DataArray} object is written,
     * an {@link tonga.util.appctl.AppControlObj} object initiating a sync or
     * inter session registers a new receiver on the channel.
     * In the other case returns <code>true</code>.
     *
     * @param obj object for check
     * @return <code>true</code> if given object is
     *  not operated by this method and <code>false</code> if it is operated
     */
    public boolean checkObject(Object obj) {
        // A DataArray is written here, and false reports it as handled.
        if(DataArray.class.isInstance(obj)){
            writeData((DataArray)obj);
            return false;
        }
        if(AppControlObj.class.isInstance(obj)) {
            ObjectReceiver objRcv = null;
            
            // Only the sync and inter session statuses start a receiver; any other control status
            // returns true, meaning not handled.
            if ( ((AppControlObj)obj).getStatus() == 
                    AppControlObj.INIT_SESSION_SYNC){
                objRcv = new AppSyncServer(realAppName, chOperator, channelId);
            } else if (((AppControlObj)obj).getStatus() == 
                    AppControlObj.INIT_SESSION_INTER) {
                objRcv = new AppInterServer(realAppName, chOperator, channelId);
            } else
                return true;
            if (objRcv != null)
                chOperator.addObjectReceiver(objRcv, channelId);
            return false;
        }
        return true;
    }

    /** Does nothing.
     * @param status number representing current state
     */
    public void checkNetCtlOperation(int status) {
    }

    /** Does nothing.
     * @param strName the output stream name
     * @param str the String to be printed in the stream
     */
    public void printlnToStream(String strName, String str)
        throws IOException {
    }

    /** Does nothing.
     * @param strName the output stream name
     * @param str the String to be printed in the stream
     */
    public void printToStream(String strName, String str)
        throws IOException {
    }

    /** Creates the final tlog file from the variable map
     * and the framework temp tlog file.
     */
    public void combineVarsAndTlog(HashMap varMap) {
        // The tlog file is rewritten from scratch; the header and variable lines appear only when
        // varMap has entries.
        try {
            BufferedWriter tlogOut =
                new BufferedWriter(
                    new FileWriter(appName + ".tlog"));
            if(varMap != null && !varMap.isEmpty()) {
                // 15 is the exact length of the three-line header, so the whole header is written.
                tlogOut.write("#! /bin/sh\n#\n#\n", 0, 15);
                Iterator it = varMap.keySet().iterator();
                while(it.hasNext()){
                    String key = (String) it.next();
                    String val = key + "=" + (String)varMap.get(key);
                    // With lateBindTwd set, the first placeholder is replaced by the directory
                    // part of appName. For example, appName "/w/t/app" turns
                    // "D=(GET_ENV:iu:test.work.dir)/x" into "D=/w/t/x". appName must contain '/',
                    // because substring(0, -1) throws, and that exception is not caught here.
                    if(val.indexOf("(GET_ENV:iu:test.work.dir)") >= 0 &&
                            LangComponent.lateBindTwd) {
                        String val_1 = val;
                        val = val_1.substring(0,
                                    val_1.indexOf("(GET_ENV:iu:test.work.dir)")) 
                                + appName.substring(0, appName.lastIndexOf('/'));
                        val += val_1.substring(val_1.indexOf("(GET_ENV:iu:test.work.dir)") +
                                    "(GET_ENV:iu:test.work.dir)".length(), val_1.length());
                    }
                    if(val.contains("$")){
                        // The result has each '$' preceded by a backslash and each backslash
                        // doubled, so "P=$X" is written as "P=\$X" and the shell does not expand
                        // it.
                        String tVal = Matcher.quoteReplacement(val);
                        tVal = tVal.replaceAll("\\$", "\\$");
                        val = tVal;
                    }
                    // The extra 1 in the length covers the appended newline.
                    tlogOut.write(val + "\n", 0, val.length() + 1);
                }
                tlogOut.write("\n\n", 0, 2);
            }
            
            // The framework temp file is appended verbatim after the variables. Any IOException,
            // including a missing temp file, is swallowed, so the caller never learns of a
            // failure.
            BufferedReader tReader =
                new BufferedReader(new FileReader(appName + ".tlog.rtmp"));
            int readCh = 0;
            char [] buff = new char[1024];
            
            while((readCh = tReader.read(buff, 0, 1024)) != -1)
                tlogOut.write(buff, 0, readCh);
            tReader.close();
            tlogOut.close();
            
        } catch (IOException ioe) {
            // We can't suggest what can failed
        }
    }
    
    /** Does nothing.
     */
    public FileOutputStream getStream(String stName) {
        return null;
    }


}
