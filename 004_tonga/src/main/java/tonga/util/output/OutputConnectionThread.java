package tonga.util.output;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Vector;

import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
 * This is the main Thread subclass, which provides functionality for separating
 * outputs and facilitating their PG. It provides some abstract methods for
 * re-implementation in subclasses.
 */
public abstract class OutputConnectionThread extends Thread {
/*
 * DataStreamSeparator objects for outputs
 */
	/** Internal data Stream Separators. */
	protected final Vector dataStreamSeparators = new Vector(3);

/**
 * Method addDataStreamSeparator is for adding data stream separator to this
 * separator
 *
 * @param container of type OutputStreamDataSeparator
 */
	public void addDataStreamSeparator(final OutputStreamDataSeparator container) {
		// Locks the vector so that adding a separator cannot interleave with another operation
		// holding the same lock.
		synchronized (dataStreamSeparators) {
			dataStreamSeparators.add(container);
		}
	}

/**
 * Method startReading is for starting connection thread (e.g. start
 * separation).
 */
	public void startReading() {
		// Thread.start may be called only once; a second startReading throws
		// IllegalThreadStateException.
		start();
	}

/**
 * Method setOutAsValue is for setting return out stream as value of exec out
 * variable - all the input read from this process is passed as value of var.
 *
 * @param execRefVar of type String - exec out reference variable
 */
	public void setOutAsValue(final String execRefVar) {
	}

/**
 * Method updateSeparatorsWithBuffer updates the separators with the given
 * buffer content.
 *
 * @param started of type char[]
 * @param isError of type int
 * @param l of type int
 * @throws IOException
 */
	public abstract void updateSeparatorsWithBuffer(char[] started, int isError, int l)
			throws IOException;

/**
 * Method stopReading is for stopping the connection thread.
 */
	public abstract void stopReading();

/**
 * Method stopReadingHack
 *
 * @param b of type boolean
 *
 * @return boolean
 */
	public abstract boolean stopReadingHack(boolean b);

/**
 * Abstract method setStream is for setting InputStream for listening
 * separation.
 *
 * @param io of type InputStream
 */
	public abstract void setStream(InputStream io);

/**
 * Abstract method setStream is for setting OutputStream for listening
 * separation.
 *
 * @param io of type OutputStream
 */
	public abstract void setStream(OutputStream io);

/**
 * Method getWriter is for getting the OutputWriter for this connection
 * thread
 *
 * @return a Writer for output
 */
	public abstract Writer getWriter();

/**
 * Method waitClose will make calling thread to wait readThread to close if
 * needed
 *
 * @param waitReader  of type boolean
 */
	public abstract void waitClose(boolean waitReader);
}
