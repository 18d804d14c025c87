/*
 * A background thread that copies characters from a reader, either its own pipe or a wrapped input
 * stream, into an OutputStreamDataSeparator until the input ends, and then closes both. The input
 * and output streams are set before start(). Every access to the separator is synchronized on it,
 * so writes, stream swaps and closing never overlap.
 */
package tonga.util.output.thread;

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
import tonga.util.tsync.TimeOutReachedException;

public class StreamConnectionThread extends Thread {

	private Reader ctInput = null;
	private Writer ctOutput = null;

	private OutputStreamDataSeparator outputStreamDataSeparator;
	
	/**
	 * With needPipes the thread owns a pipe: text written to getWriter() comes back out of
	 * ctInput, and a later setStream(InputStream) is then ignored.
	 */
	StreamConnectionThread(OutputStreamDataSeparator oss,boolean needPipes) throws IOException  {
		this(oss);
		if (needPipes) {
			PipedWriter pw= new PipedWriter();
			ctOutput = pw;
			ctInput = new PipedReader(pw);			
		}
		
	}
	
	
	
	StreamConnectionThread(OutputStreamDataSeparator oss) throws IOException {
		outputStreamDataSeparator = oss;
		setPriority(3);
	}
	
	
	
	
	public void setStream(InputStream input) {
		if (ctInput==null)
			ctInput = new InputStreamReader(input);
	}


	public void setStream(OutputStream output) {
		synchronized (outputStreamDataSeparator) {
			outputStreamDataSeparator.setStream(new OutputStreamWriter(output));
		}
	}
	
	public Writer getWriter() {
		return ctOutput;
	}


	

	public void run() {

		char[] buff = new char[256];
		try {
			int bnum = 0;
			// Reads at most 256 chars per pass, and -1 marks the end of input. If no input was
			// set, the read fails and is reported like any other error.
			while ((bnum = ctInput.read(buff, 0, 256)) != -1) {
				Logger.debugMessage("StreamConnectionThread: Have string: "+new String(buff,0,bnum));
				updateSeparatorsWithBuffer(buff,0,bnum);
			}
		} catch (Exception ioe) {
			Logger.reportException(ioe);
		} 
		Logger.debugMessage("closeInputAndSeparator");

		// Reached after both a normal end and a failure, so the input and the separator are closed
		// once reading stops.
		close();
		
		Logger.debugMessage("Thread ended: "+Thread.currentThread());

	}

	
	public void updateSeparatorsWithBuffer(char buff[],int from,int length) throws IOException {
		synchronized (outputStreamDataSeparator) {
			outputStreamDataSeparator.writeBytes(buff,from,length);
		}		
	}




	@Deprecated
	public void waitFinishReading(long timeout)  throws TimeOutReachedException {
		// A timeout of zero or less returns at once without waiting. Otherwise join waits up to
		// timeout ms, and a thread that is still running raises TimeOutReachedException.
		if (timeout>0) {
			try {
				join(timeout);
				if (isAlive()) {
					throw new TimeOutReachedException("Timeout reached");
				}
			} catch (InterruptedException e) {
				
				Logger.reportWarning("Got InterruptedException in StreamConnectionThread during stoping of reading");
				Logger.reportException(e);
				// Restores the interrupt flag, which join cleared when it threw.
				Thread.currentThread().interrupt();
			}
		} 
		
	}
	

	
	
	@Deprecated
	public void notifyNotWait() {
		closeSeparator();
	}
	
	public void close() {
		closeInput();
		closeSeparator();
	}
	
	
	private void closeSeparator() {
		try {
			synchronized (outputStreamDataSeparator) {
				outputStreamDataSeparator.close();
			}
		} catch (IOException ioe) {
			// The IOException becomes an unchecked exception, so it leaves close() and run()
			// uncaught.
			throw new RuntimeException("It can be reason of hanging");
		}
	}
	
	private void closeInput() {
		try {
			if (ctInput != null)
				ctInput.close();
		} catch (IOException ioe) {
		}
	}
	
}
