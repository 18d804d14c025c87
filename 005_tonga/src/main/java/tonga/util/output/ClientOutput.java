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
import tonga.util.tsync.ThreadsSync;

/**
 * Client-side output. Text written to the default writers leaves as DataArray packets over
 * chOperator, and each packet is also handed to the dumpers registered for its object id.
 */
public class ClientOutput implements Output,OutputDataBufferDumper {

    private ChannelOperator chOperator = null;
    private long channelId = 0;
    private OutputPrintWriter defultOut = null;
    private OutputPrintWriter defultError = null;
    
    private Hashtable outputDataDumpers = new Hashtable(5);
            
    public ClientOutput(ChannelOperator _ctl,long _channelId) {
        chOperator =  _ctl;
        channelId = _channelId;
        // Both default writers use id and owner id 5. They differ only in data type: 1 for output,
        // 2 for error.
        defultOut = new OutputPrintWriter(this,5L,5L,channelId, 1); 
        defultError = new OutputPrintWriter(this,5L,5L,channelId, 2); 
    }

    public void updateTlogWithOutput() {
    }
    
    public OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, long id,long ownerId,int dataType) throws java.io.IOException ,FileNotFoundException {
        return getConnectionThread( fileName, append, pipedOutput, id, ownerId, dataType,-1 );
    }    
    
    public OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, long id,long ownerId,int dataType,int sepFlag) throws java.io.IOException ,FileNotFoundException {        
        return getConnectionThread(  fileName,append,pipedOutput,id,ownerId,dataType,sepFlag,null);
    }
    
    /**
     * An OutputPrintWriter passed as extObj is reinitialised and reused; anything else gets a new
     * writer. The inner writer, not any wrapper, is the object registered on the channel. sepFlag
     * 0 wraps it in AppSyncClient and 1 in AppInterClient, and the wrapper is also added as an
     * object receiver. Any other value, -1 by default, leaves it unwrapped.
     */
    public OutputConnectionThread getConnectionThread(String fileName, boolean append, boolean pipedOutput, long id,long ownerId,int dataType,int sepFlag,Object extObj) throws java.io.IOException ,FileNotFoundException {
       
        OutputStreamDataSeparator actSep = null;
        if (extObj != null && OutputPrintWriter.class.isInstance(extObj))  {
            ((OutputPrintWriter) extObj).initPrintWriter( this, id,ownerId,channelId,dataType);
            actSep = (OutputStreamDataSeparator)extObj;
        } else
            actSep = new OutputPrintWriter(this,id,ownerId,channelId, dataType);
         
        chOperator.registerChannelThreadObject(channelId,actSep);
        
        if ( sepFlag == 0 ) {
            AppSyncClient as = new AppSyncClient(chOperator,channelId);
            chOperator.addObjectReceiver(as,channelId);
            
            as.setNextSeparator(actSep);
            actSep = as;
        }
        
        if ( sepFlag == 1 ) {
            AppInterClient as = new AppInterClient(chOperator,channelId);
            chOperator.addObjectReceiver(as,channelId);
            
            as.setNextSeparator(actSep);
            actSep = as;
        }
        
        OutputConnectionThread oct = null;
        
        // Both branches build a StreamConnectionThread; the piped flag is passed only when true.
        if ( ! pipedOutput ) { 
            oct = new StreamConnectionThread(actSep);
        } else            
            oct = new StreamConnectionThread(actSep,pipedOutput);
                         
        return oct;
    } 
        
    /**
     * Dumpers are grouped per object id in a Vector created on the first add for that id. The same
     * dumper added twice is stored twice.
     */
    public void addOutputDumper(OutputDataBufferDumper odbd, long id) {

        Vector vec = null;
        synchronized( outputDataDumpers ) {
                vec = (Vector) outputDataDumpers.get(new Long(id));
                
            if ( vec == null ) {
                vec = new Vector();
                vec.add(odbd);

                outputDataDumpers.put(new Long(id), vec);
            } else {

                synchronized( vec ) {
                    vec.add(odbd);
                }
            }
        }

        return;
    }
    
    /**
     * An emptied list stays in the map until writeDataToDumpers next finds it empty, so it still
     * counts for waitUntilAllDDClosed.
     */
    public void removeOutputDumper(OutputDataBufferDumper odbd,long id) {
        
        Vector vec = null;
        synchronized( outputDataDumpers ) {
                vec = (Vector) outputDataDumpers.get(new Long(id));
        }
        
        if ( vec != null )
            synchronized( vec ) {
                    vec.remove(odbd);
            }        
    }
     
    public void addStream(String stName) throws FileNotFoundException,IOException {}
    public void addStreamAppend(String stName) throws IOException {}
    public void addStreamAbsPath(String stName) throws FileNotFoundException,IOException {}
    public void closeStream(String stName) throws IOException {}
        
    public void printlnToOutput(String str)  throws IOException {
        printToOutput(str+"\n");
    }
    
    public void printlnToError(String str) throws IOException {
        printToError(str+"\n");
    }
    
    public void printlnToTlog(String str) throws IOException {
        printToTlog(str+"\n");
    }
    
    public void printlnToStream(String stName, String str) throws IOException {           
    }
    
    /**
     * A null string is ignored. Otherwise its characters go to the default output writer.
     */
    public void printToOutput(String str) throws IOException {
        if ( str == null )
            return;	
	
    	char[] chArr = new char[str.length()];
    	str.getChars(0, str.length(), chArr, 0);
                defultOut.writeBytes( chArr,0,str.length() );                                
    }
    
    public void printToError(String str) throws IOException {
        
        if ( str == null )
            return;

        char[] chArr = new char[str.length()];
        str.getChars(0,str.length(),chArr,0);
        defultError.writeBytes(chArr,0,str.length());
    }
    
    public void printToTlog(String str) throws IOException {               
    }
    
    public void printToLog(String str) throws IOException {     
    } 
    
    public void printlnToLog(String str) throws IOException {   
    } 
    
    public void combineVarsAndTlog(HashMap varMap) {        
    }
    
    public FileOutputStream getStream(String stName) { 
        return null;
    }
    
    public void printToStream(String stName, String str) throws IOException {         
    }
    
    /**
     * Item number -1 marks a closing buffer. It is unregistered from the channel, the dumpers see
     * it before it is sent, and -1 is returned. A normal packet is sent first and then dumped;
     * writeDataToDumpers always returns 0.
     */
    public int writeBytesFromBuffer(DataArray bad) throws IOException {        
        
        if ( bad.getItemNumber() == -1 )  {
            chOperator.removeChannelThreadObject(channelId,bad);
            
            writeDataToDumpers(bad);        // Inform all dumpers for closing thread
            chOperator.writeObject(bad);    // Send data packet over the channel
            return -1;
        } 
        chOperator.writeObject(bad);        // Send data packet over the channel
        return writeDataToDumpers(bad);         // Inform all dumpers of new data        
    }
    
    private int writeDataToDumpers(DataArray da) {
        // Closing buffers whose object id differs from their owner id are not passed to dumpers.
        if ( da.getItemNumber() < 0 && da.getObjectId()!= da.getObjectOwnerId()) // Dump for reading data
            return 0;
        
        Vector vec = null;
        
        synchronized(outputDataDumpers) {
           vec = (Vector) outputDataDumpers.get(new Long(da.getObjectId()));
        }
        
        if ( vec == null )
            return 0;
        
        synchronized( vec ) {            
                                
            int res = 0;
            for(int i = 0 ;i < vec.size() ;i++ ) 
                try {                     
                    res = da.dumpData((OutputDataBufferDumper)vec.get(i));
                                        
                    // A dumper that answers -1 is dropped from the list.
                    if ( res == -1 )
                        vec.remove(i--);    
                    
                } catch(IOException ioe) {
                    Logger.reportException(ioe);
                }  
        }
        
        // Once the list is empty, the id is removed and threads waiting on outputDataDumpers are
        // interrupted so waitUntilAllDDClosed rechecks the size. Exceptions from the interrupt are
        // ignored.
        if ( vec.size() == 0 ) {
            synchronized(outputDataDumpers) {
            
                if ( vec.size() == 0 && outputDataDumpers.get(new Long(da.getObjectId())) == vec )
                    outputDataDumpers.remove(new Long(da.getObjectId()));
            }
                
            try {
                ThreadsSync.threadWaitInterrupt(outputDataDumpers);
            } catch(Exception e) {}
        }        
        return 0;
    }
    
    /**
     * Blocks until no object id has any dumper list left in the map.
     */
    public void waitUntilAllDDClosed() {
        
        int size = 0;
        synchronized(outputDataDumpers) { 
            size = outputDataDumpers.size();
        }
        
        while( size > 0 ) {            
            ThreadsSync.startWaiting(outputDataDumpers);
            
            synchronized(outputDataDumpers) { 
                size = outputDataDumpers.size();
            }
        }
    }
        
    /**
     * Closes only the two default writers; connection threads built here are left alone.
     */
    public void close() {
        defultOut.close();
        defultError.close();
    }
    
    public void close(HashMap varMap) {
        this.close();
    }
        
    public void flushOut() {
        defultOut.flush();
    }
    
    public void flushErr() {
        defultError.flush();
    }
    
    private void getChars(String str, char arr) {    
    }

    public Writer getLevelOutWriter() {
        return null;
    }

    public Writer getLevelErrWriter() {
        return null;
    }   

    public long getChannelId() {
        return channelId;
    }
}
