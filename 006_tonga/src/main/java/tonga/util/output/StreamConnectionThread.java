/*
 * Reads characters from an input reader on its own thread and hands each chunk to every
 * OutputStreamDataSeparator in the inherited dataStreamSeparators list. The input is either a pipe
 * made in the constructor, whose writer end getWriter returns, or a reader over an InputStream
 * given to setStream. run reads until end of stream, then closes the input and separators and
 * clears isOpenForReadering, all under the object's lock, so waitClose, which takes the same lock,
 * sees the finished state. stopReadingHack instead waits for reading to go quiet and closes only
 * the separators.
 */
package tonga.util.output;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;

import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;
import tonga.util.tsync.ThreadsSync;

public class StreamConnectionThread extends OutputConnectionThread {

    private Reader ctInput = null;

    private Writer ctOutput = null;

    /**
     * Replaced with a new Boolean rather than changed; false once reading has ended.
     */
    private Boolean isOpenForReadering = new Boolean(true);

    /**
     * Counts characters read, not bytes; volatile so stopReadingHack can watch it from another
     * thread.
     */
    private volatile int byteCounter = 0;


    public StreamConnectionThread(OutputStreamDataSeparator dataStreamSeparator, boolean makePipe) throws IOException {
	this(dataStreamSeparator);
	// With a pipe, text written to getWriter comes back through ctInput to the separators.
	if (makePipe) {
	    PipedWriter pw = new PipedWriter();
	    ctOutput = pw;
	    ctInput = new PipedReader(pw);
	}
    }
    
    public StreamConnectionThread(OutputStreamDataSeparator dataStreamSeparator) throws IOException {
	addDataStreamSeparator(dataStreamSeparator);
	setPriority(Thread.NORM_PRIORITY - 2);
    }

    /**
     * Ignored when an input reader already exists, such as the pipe.
     */
    public void setStream(InputStream stream) {
	if (ctInput == null) {
	    ctInput = new InputStreamReader(stream);
	}
    }

    /**
     * All separators share one writer over the given stream.
     */
    public void setStream(OutputStream out) {
	OutputStreamWriter osw = new OutputStreamWriter(out);
	for(int i=0;i<dataStreamSeparators.size();i++) {
	    synchronized(dataStreamSeparators) {
		((OutputStreamDataSeparator)dataStreamSeparators.get(i)).setStream(osw);
	    }
	}
    }

    public Writer getWriter() {
	return ctOutput;
    }

    /**
     * Reads in 256-character chunks; any exception from reading is logged and handled like end of
     * stream.
     */
    public void run() {
	synchronized(this) {
	    int bnum = 0;
	    char[] buff = new char[256];
	    try {
		while((bnum = ctInput.read(buff, 0, 256)) != -1) {
                    tonga.util.logger.Logger.debugMessage("StreamConnectionThread: Have string: "+(new String(buff, 0, bnum)));
		    byteCounter += bnum;
		    updateSeparatorsWithBuffer(buff, 0, bnum);
		}
	    } catch(Exception ioe) {
		tonga.util.logger.Logger.reportException(ioe);
	    }
	    tonga.util.logger.Logger.debugMessage("closeInputAndSeparators");
	    closeInputAndSeparators(true);
            tonga.util.logger.Logger.debugMessage("Thread ended: "+Thread.currentThread());
	    isOpenForReadering = new Boolean(false);
	}
	try {
	    ThreadsSync.threadWaitInterrupt(this);
	} catch(Exception e) {
	}
    }

    public void updateSeparatorsWithBuffer(char[] buff, int from, int length) throws IOException {
	for(int i=0;i<dataStreamSeparators.size();i++) {
	    synchronized(dataStreamSeparators) {
                tonga.util.logger.Logger.debugMessage("updateSeparatorsWithBuffer: size: "+dataStreamSeparators.size());
		((OutputStreamDataSeparator)dataStreamSeparators.get(i)).writeBytes(buff, from, length);
	    }
	}
    }

    public void stopReading() {
        closeInputAndSeparators(true);
    }

    /**
     * Unless noSync, polls every 100 ms while the thread is alive until 1000 ms pass with no new
     * characters. The second loop adds only 10 per idle 100 ms poll, so it needs 100 idle polls,
     * about ten seconds. Returns whether the reader thread is still alive.
     */
    public boolean stopReadingHack(boolean noSync) {
	if (! noSync) {
	    try {
		int bCnt = byteCounter;
		int tCnt = 0;
		while(isAlive() && ((tCnt < 1000) || ((byteCounter - bCnt) != 0))) {
		    if (bCnt != byteCounter) {
			tCnt = 0;
			bCnt = byteCounter;
		    }
		    Thread.sleep(100);
		    tCnt += 100;
		}
	    } catch(InterruptedException e) { 
	    }
	}
	if (noSync || isAlive()) {
	    int bCnt = byteCounter;
	    int tCnt = 0;
	    while(tCnt < 1000) {
		try {
		    Thread.sleep(100);
		} catch(Exception e) { };
		if (bCnt != byteCounter) {
		    bCnt = byteCounter;
		    tCnt = 0;
		} else {
		    tCnt += 10;
		}
	    }
	}
	// Passing false closes the separators but leaves the input open.
	closeInputAndSeparators(false);
	isOpenForReadering = new Boolean(false);
	return isAlive();
    }
	
    private void closeInputAndSeparators(boolean sendEOF) {
	try {
	    // Closing the input makes the read in run end, which lets the thread finish.
	    if ((sendEOF) && (ctInput != null)) {
		ctInput.close();
	    }
	} catch(IOException ioe) {
	}
	for(int i=0;i<dataStreamSeparators.size();i++) {
	    synchronized(dataStreamSeparators) {
		try {
		    ((OutputStreamDataSeparator)dataStreamSeparators.get(i)).close();
		} catch(IOException ioe) {
		}
	    }
	}
    }

    public void waitClose(boolean forceNoSync) {
        tonga.util.logger.Logger.debugMessage("About to Wait for close with noSync flag: "+forceNoSync);
	// With forceNoSync the call returns without waiting for reading to end.
	if (forceNoSync) return;
        synchronized(this) {
            tonga.util.logger.Logger.debugMessage("Waiting for close");
            if (isOpenForReadering.booleanValue()) {
                ThreadsSync.startWaiting(this);
            }
        }
    }
}
