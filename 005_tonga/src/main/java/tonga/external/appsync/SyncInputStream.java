package tonga.external.appsync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import tonga.external.tsync.ThreadsSync;
import tonga.util.logger.Logger;

/**
 * 
 * Class SyncInputStream works like Reader, but in addition on input data stream
 * reader possible concurrent insert data to own intright object.
 * Also in this class realized sync line reading.
 */
public class SyncInputStream extends BufferedReader {
    
    /**
     * data sourse's iteral buffer
     */
    protected Vector intputArchive = null;
 
    /**
     * data source
     */
    private InputStream in = null;

    /**
     * current readable data stream capacity.
     */
    private int currentlyAvailable =0;
    
    /**
     *  Creates a new object. Data reads from the System.in
     * @throws IOException
     */
    public SyncInputStream() throws IOException {
        // The raw stream is kept so syncRead can poll available() before reading through the
        // buffered reader.
        super( new InputStreamReader( System.in ) );
        in = System.in;
    }

    /**
     * 
     *  Creates a new object. Data reads from a given InputStream object.
     * 
     * @param is - input stream
     * @throws IOException
     */
    public SyncInputStream(InputStream is) throws IOException {
        super( new InputStreamReader( is ) );
        in = is;
    }

    /**
     * close input stream and breaks all interior data buffers.
     */
    public void close() {
        if (intputArchive == null)
            intputArchive = new Vector();
        if (intputArchive != null) {
            synchronized (intputArchive) {
                // A null entry marks the end of the archive. It goes after any buffered data, so
                // readers drain that data first and then get -1.
                intputArchive.add(null);
            }
        }
        try {
            super.close();
        }catch(IOException e) {
            Logger.reportException(e);
        }
        try{
            // Wakes a reader blocked in readBytesFromArchive so it sees the end marker.
            ThreadsSync.threadWaitInterrupt(this);
        }catch(InterruptedException ie){}
    }

    /**
     * method reads data from the internal archive like a Reader
     * 
     * @return readed char or -1 if the archive was closed
     */
    public int read() {
        char[] buff = new char[1];
        int n = readBytesFromArchive(buff,0,1);
        return n == -1 ? -1 : buff[0];
    }

    /**
     * Reads come from the archive, never from the stream; only syncRead reads the stream.
     */
    public int read(char[] b, int off, int len) {
        return  readBytesFromArchive(b,off,len);
    }
    

    public int syncRead() throws IOException {
        if(currentlyAvailable < 1) {
            // Polls every 100 ms until the reader holds characters or the stream reports available
            // input; sleep interruptions are ignored.
            while(!ready() && in.available() < 1) try{ Thread.sleep(100);}catch(Exception e) {}
        }
        currentlyAvailable += -1;
        return super.read();
    }

    
    public int syncRead(char[] b) throws IOException {
        if(currentlyAvailable < 1) {
            while(!ready() && in.available() < 1) try{ Thread.sleep(100);}catch(Exception e) {}
        }
        int n= super.read(b,0,b.length);
        currentlyAvailable += -n;
        return n;
    }

    public int syncRead(char[] b, int off, int len) throws IOException {
        if (currentlyAvailable < 1) {
            // Only this variant refreshes the count from available(); the others just subtract
            // what they read.
            while(!ready() && (currentlyAvailable = in.available()) < 1) try {
                Thread.sleep(100);
            }catch (Exception e) {}
        }
        
        int n = super.read(b,off,len);
        currentlyAvailable += -n;
        return n;        
    }
  
    public void updateArchive(char[] b, int off, int len) {
        writeBytesToArchive(b,off,len);
    }   
    
    
    private void writeBytesToArchive(char[] buff, int offset, int length) {
        if(intputArchive==null ) 
            intputArchive = new Vector();
        
        synchronized( intputArchive ) {
            int size = intputArchive.size();
            InputBuffer lastBuff = null;
            if(size>0)
                lastBuff = (InputBuffer)intputArchive.get(size-1);
            else{
                lastBuff = new InputBuffer();
                intputArchive.add(lastBuff);
            }
            int res, sum = 0;
            while(sum < length){
                res = lastBuff.putChars(buff,offset+sum,length-sum);
                // A return of 0 means the last buffer is full, so a new one is appended and the
                // copy continues.
                if(res == 0) {
                    lastBuff = new InputBuffer();
                    intputArchive.add(lastBuff);
                }
                sum +=res;
            }
        }   
        try{
            // Wakes any reader blocked waiting for archived data.
            ThreadsSync.threadWaitInterrupt(this);
        }catch(InterruptedException ie){}        
    }

    /**
     *  Blocks until archived data can be read.
     */
    private int readBytesFromArchive(char[] buff, int offset, int length) {
        

        int res=0;
        // Loops until at least one char or -1 is returned, waiting whenever the archive is empty.
        while(res==0){
            if(intputArchive==null || intputArchive.size()==0) 
               ThreadsSync.startWaiting(this);
            if(intputArchive==null) continue;
            synchronized(intputArchive){
                res=getChars( buff,  offset, length);
            }
        }
        return res;
    }
    
    /*
     * internal data source. If buffer is empty or doesn't exists return 0.
     * If data exists but less then lengh return readed data and set level
     * point to new Inputbuffer or -1 if buffers was marked as non valid.
     */
    private int getChars(char[] buff, int offset, int length) {
        if (intputArchive == null || intputArchive.size() == 0) return 0;
        int size = intputArchive.size();
        int res = 0, totRes = 0;
        // Always reads from the head buffer. Emptied buffers are removed, and i counts those
        // removals, so at most the starting number of buffers is visited.
        for(int i=0; i< size && totRes < length; ){
            InputBuffer ib = (InputBuffer)intputArchive.get(0);
            // The end marker stays in place, so once earlier data is consumed every later read
            // returns -1.
            if (ib == null ) return (totRes>0? totRes : -1);
            res = ib.getChars(buff,offset+totRes,length-totRes);
            if(res == 0 ) {
                intputArchive.remove(0);
                i++;
            }
            totRes += res;
        }
        return totRes;
    }

    
}
