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

/** This class represents thread passing stream of data from selected
 *    input stream to the output separator.
 *
 */
public class StreamConnectionThread extends Thread {
	/** Reader the data are read from in this thread.
     */
	private Reader ctInput = null;

	/** Writer of the pipe, if one was created.
     */
    private Writer ctOutput = null;
    
	/**
	 * This separator's monitor serializes writeBytes, setStream and close, which may come from
	 * different threads.
	 */
	private OutputStreamDataSeparator outputStreamDataSeparator = null;
    
    /** Creates an <code>StreamConnectionThread</code> object passing stream of data
     * to the given separator.
     * @param container the separator
     * @param makePipe if <code>true</code> the <code>PipedWriter</code> is created and
     * the thread reads from it. The writer may be taken using method {@link #getWriter}
     * @throws IOException If IO error occurs.
     *
     */
    StreamConnectionThread(OutputStreamDataSeparator container, boolean makePipe) throws IOException {
    	this(container);
    	if(makePipe){
    		PipedWriter pw = new PipedWriter();
    		// Because the reader is set here, a later setStream(InputStream) is ignored for a
    		// piped thread.
    		ctOutput = pw;
    		ctInput  = new PipedReader(pw);
    	}
    }

    /** Creates an <code>StreamConnectionThread</code> object passing stream of data
     * to the given separator.
     * @param container the separator
     * @throws IOException    If IO error occurs.
     */
    StreamConnectionThread(OutputStreamDataSeparator container) throws IOException {
        outputStreamDataSeparator = container;
        setPriority(3);
    }
    
    /** Sets stream as reading one, if none is set yet
     * @param is InputStream in witch data is read
     */
    public void setStream(InputStream is){
    	// Only the first input stream is kept; later calls do nothing.
    	if(ctInput == null)
    		ctInput = new InputStreamReader(is);
    }

    /** Sets stream of the separator
     * @param os OutputStream to write to
     */
    public void setStream(OutputStream os){
    	synchronized (outputStreamDataSeparator) {
    		outputStreamDataSeparator.setStream(new OutputStreamWriter(os));
		}
    }
    
    /** Gets private output stream reference.
     * @return the pipe writer or <code>null</code> if no pipe was created
     */
    public Writer getWriter(){
    	return ctOutput;
    }
    
    /** Redirects data from the input stream to the 
     * stream separator. Closes the input and the separator
     * at the end.
     */
    public void run() {
    	char buff[] = new char[256];
        int bnum = 0;
        try{

            // Reads up to 256 chars at a time until end of stream. Any exception, including a null
            // reader, ends the loop and is logged.
            while((bnum = ctInput.read(buff, 0, 256)) != -1){
            	Logger.debugMessage("StreamConnectionThread: Have string: " + new String(buff, 0, bnum));
            	updateSeparatorsWithBuffer(buff, 0, bnum);
            }
            
        } catch (Exception ioe){
            // cannot read from buffer - the buffer closed 
            // or it working incorrectly
        	Logger.reportException(ioe);
        }
        Logger.debugMessage("closeInputAndSeparator");
        // The input and the separator are closed whether the loop ended at end of stream or by an
        // exception.
        close();
        Logger.debugMessage("Thread ended: " + currentThread());
    }
    
    /** updates separators with the buffer
     * @param buff the buffer
     * @param from the start offset
     * @param length the number of chars
     * @throws IOException If IO error occurs.
     */
     public void updateSeparatorsWithBuffer(char [] buff, int from, int length)
       throws IOException {

    	 synchronized (outputStreamDataSeparator) {
    		 outputStreamDataSeparator.writeBytes(buff, from, length);
         }
     }
    
    /** Waits until the thread finishes, at most <code>timeout</code> milliseconds.
     * 
     * @param timeout maximum allowed time in milliseconds passed to finish the proces
	 * @throws TimeOutReachedException If timeout is reached. 
     */
    @Deprecated
	  public void waitFinishReading(long timeout) throws TimeOutReachedException {
    	if(timeout > 0) {
    		try{
    			this.join(timeout);	    
    			// Still alive after join means the timeout elapsed. A timeout of 0 or less returns
    			// at once without waiting.
    			if(isAlive())
    				throw new TimeOutReachedException("Timeout reached");
    		} catch (InterruptedException e) {
    			// The interrupt is logged and the flag restored, and the method returns without a
    			// timeout error.
    			Logger.reportWarning("Got InterruptedException in StreamConnectionThread during stoping of reading");
    			Logger.reportException(e);
    			Thread.currentThread().interrupt();
            }
    	}
    }
    
    /** Closes the separator.
     */
    @Deprecated
    public void notifyNotWait() {
        closeSeparator();
    }
    
    /**Closes input and output*/
    public void close(){
    	closeInput();
    	closeSeparator();
    }
    
    /** Closes separator.
     */
    private  void closeSeparator() {
    	try{
    		synchronized (outputStreamDataSeparator) {
    			outputStreamDataSeparator.close();
    		}
    	}catch (IOException ioe){
    		// The IOException becomes an unchecked exception without a cause. Called from run(),
    		// it ends the thread, because close runs outside the try block.
    		throw new RuntimeException("It can be reason of hanging");
    	}
    }

    /** Closes the input reader.
     */
    private void closeInput() {
    	try{
    		// A failure to close the input is ignored, so the separator is still closed afterward.
    		if(ctInput != null)
    			ctInput.close();
    	}catch (IOException e){}
    }
}
