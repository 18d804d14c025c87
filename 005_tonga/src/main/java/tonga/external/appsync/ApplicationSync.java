package tonga.external.appsync;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import tonga.external.appsync.interfaces.Defs;
import tonga.external.appsync.interfaces.SyncEventListener;
import tonga.util.logger.Logger;

/**
 * 
 * This object for command basic interaction between test object  and TM-system.
 * 
 */
public class ApplicationSync extends Thread {

    /**
     * singleton pattern.
     */
    private static ApplicationSync thisObject = null;

    /**
     * Test object which register it's self for receiving commands  from TM-system.
     * 
     */
    private SyncEventListener registredListenner =null;
   
    /**
     * Reader for command receiving.
     */
    private SyncInputStream inputReader= null;
    
    /**
     * Read buffer.
     */
    private char[] buff= new char[10];
    
    /**
     *  Flag which shows that thread must be stoped.
     */
    private boolean close = false;
    
    /**
     * 
     * Hide constructor
     * 
     * @throws IOException
     */
    protected ApplicationSync() throws IOException {
        inputReader = new SyncInputStream();
    }

    protected ApplicationSync(SyncEventListener _isl) throws IOException {
        registredListenner = _isl;
        inputReader = new SyncInputStream();
    }

    protected ApplicationSync(SyncEventListener _isl, InputStream _istream) throws IOException {
        registredListenner = _isl;
        inputReader = new SyncInputStream(_istream);
    }

    /**
     * singleton pattern
     */
    public static ApplicationSync initApplicationSync() throws IOException {
        // The first init call wins; later calls return the same object and ignore their listener
        // and stream.
        if (thisObject == null) 
            thisObject = new ApplicationSync();
        return thisObject;
    }

    public static ApplicationSync initApplicationSync(SyncEventListener isl) throws IOException {
        if (thisObject == null) 
            thisObject = new ApplicationSync(isl);
        return thisObject;
    }


    public static ApplicationSync initApplicationSync(SyncEventListener isl, InputStream istream) throws IOException {
        if (thisObject == null)
            thisObject = new ApplicationSync(isl, istream);
        return thisObject;
    }
    
    public static ApplicationSync getApplicationSync() {
        return thisObject;
    }

    /**
     * 
     * Sends event to TM-system.
     * 
     *  @param event -  arbitrary string 
     */
    public void postEvent(String event) {
        // Events are framed as @SYNC_DATA:...@. lookForCmdString ends an event at the first '@',
        // so an event containing '@' is cut short there.
        System.out.println("@SYNC_DATA:" + event + "@");
        System.out.flush();
    }

    /**
     * stops thread.
     */
    public void shutDown() {
        close = true;
        // The close flag is checked only between reads, so the thread stops after the current
        // syncRead returns.
        inputReader.close();
    }
    
    /**
     * 
     * returns object for command receiving or when command starts without configuration file for receiving 
     * all data from standard input stream
     * 
     * @return object for command receiving
     */
    public Reader getStdInputReader() {
        return inputReader;
    }

    /**
     * thread body, when object is terminated trying to release resources.
     */
    public void run() {
        try {
            lookForCmdString();
        } catch (IOException e) {
            inputReader.close();
            Logger.reportException(e);
        }
        // The reader is closed on both normal and error exit, which puts the end marker into the
        // archive for blocked readers.
        inputReader.close();
    }

    private void notifyListenner(String str) {
        registredListenner.eventReceived(str);
    }


    /**
     * cycle  by all incoming data,
     * when data is full initialize command processing.
     * 
     * @return null
     * @throws IOException
     */
    protected String lookForCmdString()throws IOException{
        int readRes = 0;
        char[] buff = new char[10];
        String savedTail = null;
        // Input arrives in chunks of at most 10 chars, so a marker can span reads; savedTail
        // carries unprocessed text into the next chunk.
        while(!close && (readRes = inputReader.syncRead(buff,0,10)) != -1)  {
            String str = (savedTail == null?"" : savedTail)+ new String(buff,0,readRes);
            savedTail = null;
            int resB=0, resE=0;
            
            // The search resumes after the previous closing '@', so each marker is handled once.
            while((resB=str.indexOf("@SYNC_DATA:",resE)) != -1 ){
                if((resE =str.indexOf("@",resB+1))==-1 ){
                    // With no closing '@' yet, text before the marker goes to readers and the
                    // marker start is kept for the next chunk.
                    updateArchive(str,0,resB);
                    savedTail = str.substring(resB);
                    break;
                }
                updateArchive(str,0,resB);

                // The payload starts Defs.BASE_LENGTH chars after the marker start and ends before
                // the closing '@'. The marker itself never reaches the archive.
                String found = str.substring(resB+Defs.BASE_LENGTH, resE);
                this.notifyListenner(found);
                resE=resE+1;
            }
            if( savedTail == null ) {
                // Only a tail that may start a marker split across reads is kept; the text after
                // the last match before it goes to the archive.
                int keep = Math.min(str.length()-resE, Defs.BASE_LENGTH-1);
                while( keep > 0 && !"@SYNC_DATA:".startsWith(str.substring(str.length()-keep)) ) keep--;
                updateArchive(str.substring(resE, str.length()-keep));
                savedTail = str.substring(str.length()-keep);
            }
        }
        if( !close && savedTail != null ) updateArchive(savedTail);
        return null;
    }

    private void updateArchive(String str) {
        char[] chArr = new char[str.length()];
        str.getChars(0,str.length(),chArr,0);
        inputReader.updateArchive(chArr,0,chArr.length);
    }
    
    private void updateArchive(String str, int offset, int length) {
        char[] chArr = new char[length];
        // getChars takes an end index, so the length parameter is used as the end. This is only
        // right for offset 0, which every caller passes.
        str.getChars(offset,length,chArr,0);
        inputReader.updateArchive(chArr,0,chArr.length);
    }
    
    // manual test
    public static void main(String[] argv) {

        ApplicationSync as = null ;
        try {
           as =  ApplicationSync.initApplicationSync( new SyncEventListener(){ 
               public void eventReceived(String str ){
                   System.out.println("Recieve event: "+str);
               }
            }
            );
        }catch ( IOException e) {            
            Logger.reportException(e);
            return;
        }
        
        // Reads below block on the archive until the started thread has put text into it.
        as.start();
            int res = -1;
            char[] chArr = new char[256];
            Reader rd = as.getStdInputReader();
             try {
                while((res=rd.read(chArr,0,256))!=-1){
                    System.out.println("Output: "+res+" : \""+new String(chArr,0,res)+"\"");
                }
            }catch (Exception e){
                Logger.reportException(e);
            }
    }
  
}
