package tonga.util.output.interfaces;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

import tonga.util.output.FileOutputStream;
import tonga.util.output.thread.StreamConnectionThread;

/*
 * <p>
 * The interface that provides write access to output files.
 * </p>
 */
public interface Output {

	
	StreamConnectionThread getConnectionThread(String key,boolean flush,boolean needSynch,long delay,long reftime,int bufferSize) throws IOException;
	StreamConnectionThread getConnectionThread(String key,boolean flush,boolean needSynch,long delay,long reftime,int bufferSize,int byteToFlush) throws IOException;
	/**
	 * Each overload appends one parameter to the previous one, so passing checkSynchObject also
	 * requires giving byteToFlush.
	 */
	StreamConnectionThread getConnectionThread(String key,boolean flush,boolean needSynch,long delay,long reftime,int bufferSize,int byteToFlush,Object checkSynchObject) throws IOException;
	public void addOutputDumper(OutputDataBufferDumper ddo,long delay);
	public void removeOutputDumper(OutputDataBufferDumper ddo,long delay);
	public void waitUntilAllDDClosed();
	
	Writer getLevelOutWriter();
	Writer getLevelErrWriter();
	
	/**
	 * Add the stream associated with <code>name</code> if such a stream dont exist. If
	 * the associated stream already exists, then an <code>IOException</code> is thrown.
	 * @param name - the key of the stream
	 * @throws IOException - if the stream associated with <code>name</code> already exists
	 */
    void addStream(String name) throws IOException;

    /**
     * Add the stream associated with <code>name</code> if such a stream dont exist. If
     * the associated stream already exists, then it's opened in <b>append</b> mode.
     *
     * @param name - the key of the stream
     * @throws IOException - if the stream can't be opened
     */
    void addStreamAppend(String name) throws IOException;

    /**
    * Add the stream associated with the absolute path <code>absolutePath</code>.
    *
    * @param absolutePath - the key of the stream
    * @throws IOException - if the stream can't be opened
    */
    void addStreamAbsPath(String absolutePath) throws IOException;




    /**
     * Closes the stream associated with <code>name</code>.
     *
     * @param name - the key of the stream
     * @throws IOException - if the stream associated with <code>name</code> doesn't exist
     */
    void closeStream(String name) throws IOException;





    /**
     * Updates the <code>tlogOut</code> stream with the standart output
     * and standart error files. This method is called only by exec statment
     *
     *
     */
    void updateTlogWithOutput();


/**
     * Prints to standardoutput string <code>line</code> followed by a newline.
     *
     * @param line - string to be printed
     * @throws IOException -
     */
    void printlnToOutput(String line) throws IOException;


/**
     * Prints to standard error string <code>line</code> followed by a newline.
     *
     * @param line - string to be printed
     * @throws IOException -
     */
    void printlnToError(String line) throws IOException;




 /**
     * Prints to tlog string <code>line</code> followed by a newline.
     *
     * @param line - string to be printed
     * @throws IOException -
     */
    void printlnToTlog(String line) throws IOException;



/**
     * Prints to logs string <code>line</code> followed by a newline.
     *
     * @param line - string to be printed
     * @throws IOException -
     */
    void printlnToLog(String line) throws IOException;



    /**
     * Prints to stream associated with <code>name</code> string <code>line</code> followed by a newline.
     *
     * @param name - key of stream
     * @param line - string to be printed
     * @throws IOException -
     */
    void printlnToStream(String name,String line) throws IOException;


 /**
     * Prints to standard output string <code>line</code>
     *
     * @param line - string to be printed
     * @throws IOException -
     */
    void printToOutput(String line) throws IOException;


    /**
     * Prints to standard error string <code>line</code>.
     *
     * @param line - string to be printed
     * @throws IOException -
     */
    void printToError(String line) throws IOException;

    /**
     * Prints to tlog string <code>line</code>.
     *
     * @param line - string to be printed
     * @throws IOException -
     */
    void printToTlog(String line) throws IOException;

    /**
     * Prints to level (trace,info,debug...) log string <code>line</code> .
     *
     * @param line - string to be printed
     * @throws IOException -
     */
    void printToLog(String line) throws IOException;

    /**
     * Prints to stream associated with <code>name</code> string <code>line</code> .
     *
     * @param name - the key of the stream
     * @param line - string to be printed
     * @throws IOException -
     */
    void printToStream(String name,String line) throws IOException;

    /**
     * Adds to the input hashmap the output streams too
     *
     * @param env container of variables
     */
    void combineVarsAndTlog(HashMap env);


    /**
     * Gets the stream associated with <code>name</code>.
     *
     * @param name - key of stream
     * @return the stream
     */
     FileOutputStream getStream(String name);


    /**
     * Closes the threads, that write to disk the messages
     *
     *
     */
    void close();


    /**
     * Closes the threads, that write to disk the messages
     *
     *
     *
     * @param env - environment
     */
    void close(HashMap env);


    /**
     * Flush stdout stream
     */
    void flushOut();

       /**
    * Flush stderr stream
    */
    void flushErr();
    
    long getChannelId();



}
