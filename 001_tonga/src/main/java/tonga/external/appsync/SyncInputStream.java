package tonga.external.appsync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import tonga.external.tsync.ThreadsSync;

/**
 * Reader with two separate input paths. read() and read(char[], int, int) are served from an
 * in-memory archive of InputBuffer entries, filled through updateArchive(). The syncRead methods
 * read the underlying stream through BufferedReader after polling ready() and available(). This
 * object is also the monitor that ThreadsSync waits on and notifies.
 */
public class SyncInputStream extends BufferedReader{

    
    // == Public Methods ==+=================================================        

        
        /**
         * Creates a SyncInputStream that reads from System.in, or from the
         * given input stream.
         *
         * @param  is  the underlying input stream.
         */
        public SyncInputStream() throws IOException{
            // The reader and "in" wrap the same stream, so available() on "in" is what the
            // syncRead methods poll before reading through the reader.
            super(new InputStreamReader(System.in));
            in = System.in;
        }
        public SyncInputStream(InputStream is) throws IOException{
             super(new InputStreamReader(is));
             in = is;
         }

        
        /**
         * Closes the reader and marks the end of the input archive.
         *
         */
        public void close(){
   
          // A null entry is the end marker. Once the buffers before it are drained, archive reads
          // return -1. If nothing was ever written, the archive is created to hold the marker.
          synchronized(intputArchiveLock){
              if (intputArchive == null){
                  intputArchive = new Vector();
              }
              intputArchive.add(null);
          }
      
         try{
             super.close();
         }
         catch(IOException ioe){
             ioe.printStackTrace();
         }
         // To avoid blockage of some one that is reading this...
         try{
             // Wakes any thread parked in readBytesFromArchive so it can see the end marker
             // instead of waiting forever.
             ThreadsSync.threadWaitInterrupt(this);
         }
         catch(InterruptedException ie){}
          
        }
        
        /**
         * Reads one character from the input archive, waiting until data
         * is available.
         *
         * @return  the read character
         */
         public int read(){
             // Blocks until the archive yields at least one character or reaches its end marker.
             char[] buff = new char[1];
             int n = readBytesFromArchive(buff, 0, 1);
             return n == -1 ? -1 : buff[0]; 
         }

        
        /**
         * Reads up to len characters from the input archive
         * starting at offset off in the array b.
         *
         * @param  b the buffer into which the characters are read.
         * @param  off   the start offset of the data.
         * @param  len   the maximum number of characters read.
         * @return   the number of characters read, or -1 if the end of the
         *           stream has been reached.
         */
         public int read(char[] b, int off, int len){
            return readBytesFromArchive(b, off, len);
         }
         
         public int syncRead() throws IOException{
             
             // Waits for data available.
             if (currentlyAvailable < 1){
                 // Polls every 100 ms until the reader holds characters or the stream reports
                 // input. Sleep failures are ignored and polling continues.
                 while (!ready() && (in.available()) < 1){
                     try{
                         java.lang.Thread.sleep( 100 );
                     }
                     catch (Exception e){
                       //  Nothing...
                     }
                 }
             }
             
             // Counts one character against the last polled amount. This overload does not store a
             // new count.
             currentlyAvailable--;
             return super.read();
         }
         
         public int syncRead(char[] b) throws IOException{
             
             // Waits for data available.
             if (currentlyAvailable < 1){
                 while (!ready() && (in.available()) < 1){
                     try{
                         java.lang.Thread.sleep( 100 );
                     }
                     catch(Exception e){
                       //  Nothing...
                     }
                 }
             }
             
             int n = super.read(b, 0, b.length);
             currentlyAvailable -= n;
             return n;
         }
         
         public int syncRead(char[] b, int off, int len) throws IOException{
             
             // Waits for data available.
             if (currentlyAvailable < 1){
                 // Only this overload stores the polled available() value. The next calls skip
                 // polling until the count drops below 1.
                 while (!ready() && (currentlyAvailable = in.available()) <  1){
                     try{
                         java.lang.Thread.sleep(100);
                     }
                     catch (Exception e){
                       //  Nothing...
                     }
                 }
             }
             int n = super.read(b, off, len);
             currentlyAvailable -= n;
             return n;
         }
         /**
          * Producer side: appends to the archive and wakes blocked readers.
          */
         public void updateArchive(char[] b, int off, int len){
             writeBytesToArchive(b, off, len);
         }
        
        
    // == Internal Methods ==================================================
        
        /**
         * Writes length characters to the input archive
         * starting at offset offset from the array buff.
         *
         * @param  buff the buffer from which the characters are taken.
         * @param  offset    the start offset of the data.
         * @param  length    the number of characters that are written.
         */
        private void writeBytesToArchive(char[] buff, int offset, int length){
            // The archive is created on the first write.
            if (intputArchive == null){
                intputArchive = new Vector();
            }
            synchronized(intputArchiveLock){
                int size = intputArchive.size();
                InputBuffer lastBuff = null;
                // New characters go into the last buffer so that partly filled buffers are reused.
                if (size > 0){
                    lastBuff = (InputBuffer)intputArchive.get(size - 1);
                }
                else{
                    lastBuff = new InputBuffer();
                    intputArchive.add(lastBuff);
                }
                int res;
                int sum = 0;
                while (sum < length){
                    res = lastBuff.putChars(buff, offset + sum, length - sum);
                    // A zero result from putChars is taken to mean the buffer is full. A fresh
                    // buffer is appended and the same remainder is retried on the next pass.
                    if (res == 0){
                        lastBuff = new InputBuffer();
                        intputArchive.add(lastBuff);
                    }
                    sum += res;
                }
            }
            try{
                // Wakes readers waiting in readBytesFromArchive.
                ThreadsSync.threadWaitInterrupt(this);
            }
            catch(InterruptedException ie){}
        }
         
        /**
         *  Reads up to length characters from the input archive
         *  starting at offset offset in the array buff, waiting until data is available.
         *
         * @param  buff the buffer into which the characters are read.
         * @param  offset    the start offset of the data.
         * @param  length    the maximum number of characters read.
         * @return         the number of characters read, or -1 if the end of the
         *                   stream has been reached.
         */
        private int readBytesFromArchive(char[] buff, int offset, int length){
            int res = 0;
            // Loops until at least one character or -1 is obtained. The thread waits only while
            // the archive is empty. A notify from a write or from close() sends it back to
            // getChars.
            while (res == 0){
                if ((intputArchive == null) || (intputArchive.size() == 0)){
                    ThreadsSync.startWaiting(this);          
                }
                synchronized(intputArchiveLock){
                    res = getChars(buff, offset, length);
                }
            }
            return res;
        }
         
        /**
         * Private method that reads from the input archive.
         *
         * @param  buff the buffer into which the characters are read.
         * @param  offset   the start offset of the data.
         * @param  length   the maximum number of characters read.
         * @return    the number of characters read, or -1 if the end of the stream has
         *          been reached.
         */
         private int getChars(char[] buff, int offset, int length){

            // Returns 0 so that readBytesFromArchive waits and tries again.
            if ((intputArchive == null) || (intputArchive.size() == 0)){
                 return 0;
            }
             
            int size = intputArchive.size();
            InputBuffer ib;
            int res = 0;
            int totRes = 0;

            // i counts the exhausted buffers that have been removed
            for (int i = 0; (i < size) && (totRes < length); ){
                ib = (InputBuffer)intputArchive.get(0);
                if (ib == null){
                    // The null marker is never removed, so every later call also returns -1.
                    // Characters gathered before it are returned first. For example, with [buffer
                    // yielding 2 chars, null] and length 5, this call returns 2 and the next call
                    // returns -1.
                    return totRes > 0 ?  totRes :  -1;
                }
                res = ib.getChars(buff, offset + totRes, length - totRes);
                if (res == 0){
                    intputArchive.remove(0);
                    i++;
                }
                totRes += res;
            }
            return totRes;
        }
         
         
        
    // == Private Variables =================================================
        
        
        /** Vector of input buffers holding the archived input; a null entry marks the end. */
        protected Vector intputArchive = null;
        
        /** Object used to synchronize read and write access to the input archive */
        protected final Object intputArchiveLock = new Object();
        
        /* The underlying input stream. */
        private InputStream in = null;  
        
        /* Currently available characters. */
        private int currentlyAvailable = 0;
         
}
