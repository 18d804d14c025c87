package tonga.util.output.interfaces;

import java.io.IOException;
import java.util.HashMap;

import tonga.util.output.FileOutputStream;
import tonga.util.output.thread.StreamConnectionThread;

/** This interface describes most important operations that framework
 *  classes need to communicate with objects saving the output
 *  of managed process.
 *
 */
public interface Output {
    /** This method returns <code>StreamConnectionThread</code>
     * configured with different parameters depended on what is
     * used as <code>outputFile</code>.
     * 
     * @param outputFile the name of the output file, may be <code>null</code>.
     * @param toExternalFile  if <code>true</code> the file will be opened in append mode.
     * @param toConsole the console flag.
     * @param outputId a unique Id of output stream.
     * @param ownerId a identifier of component started managed process.
     * @param logLevel the data type of the output.
     * @return the connection thread
     * @throws IOException If IO error occurs. 
     */
    StreamConnectionThread getConnectionThread(String outputFile, boolean toExternalFile, 
            boolean toConsole, long outputId, long ownerId, int logLevel) throws IOException;
    
    /** This method returns <code>StreamConnectionThread</code>
     * configured with different parameters depended on what is
     * used as <code>outputFile</code>.
     * 
     * @param outputFile the name of the output file, may be <code>null</code>.
     * @param toExternalFile  if <code>true</code> the file will be opened in append mode.
     * @param toConsole the console flag.
     * @param outputId a unique Id of output stream.
     * @param ownerId a identifier of component started managed process.
     * @param logLevel the data type of the output.
     * @param logWriteFormat the separator flag.
     * @return the connection thread
     * @throws IOException If IO error occurs. 
     */
    StreamConnectionThread getConnectionThread(String outputFile, boolean toExternalFile, 
            boolean toConsole, long outputId, long ownerId, int logLevel, int logWriteFormat) throws IOException;
    
    /** This method returns <code>StreamConnectionThread</code>
     * configured with different parameters depended on what is
     * used as <code>outputFile</code>.
     * 
     * @param outputFile the name of the output file, may be <code>null</code>.
     * @param toExternalFile  if <code>true</code> the file will be opened in append mode.
     * @param toConsole the console flag.
     * @param outputId a unique Id of output stream.
     * @param ownerId a identifier of component started managed process.
     * @param logLevel the data type of the output.
     * @param logWriteFormat the separator flag.
     * @param separatorInformation additional object, depends on implementation
     * @return the connection thread
     * @throws IOException If IO error occurs. 
     */
    StreamConnectionThread getConnectionThread(String outputFile, boolean toExternalFile, 
            boolean toConsole, long outputId, long ownerId, int logLevel, int logWriteFormat, 
            Object separatorInformation) throws IOException;
    

    /** Rgisters {@code OutputDataBufferDumper} for message with 
     *    specified output identifier.
     *    
     *  @param odbd {@code OutputDataBufferDumper} object
     *  @param outputId identifier of output. 
     */
    void addOutputDumper(OutputDataBufferDumper odbd, long outputId);
    
    /** Removes registered {@code OutputDataBufferDumper} for message with 
     *    specified output identifier.
     *    
     *  @param odbd {@code OutputDataBufferDumper} object
     *  @param outputId identifier of output. 
     */
    void removeOutputDumper(OutputDataBufferDumper odbd, long outputId);

    
    /** The implemented class waits until all {@code OutputDataBufferDumper}
     *    object will be removed.
     */
    void waitUntilAllDDClosed();
    
    /** Registers the stream with stream name <code>propName</code>.
     * 
     * @param propName the name of stream the stream
     * @throws IOException If IO error occurs.
     */
    void addStream(String propName) throws IOException;

    /** Like {@link #addStream}, but opens existing stream for appending
     * @param propName the name of the stream
     * @throws IOException If IO error occurs.
     */
    void addStreamAppend(String propName) throws IOException;

    /** Like {@link #addStream}, but absolute path to the stream
     * is provided. 
     * @param propName the path and name of the stream
     * @throws IOException If IO error occurs.
     */
    void addStreamAbsPath(String propName) throws IOException;

    /** Closes the stream with stream name <code>propName</code>.
     * @param propName the name of the output stream
     * @throws IOException If IO error occurs.
     */
    void closeStream(String propName) throws IOException;

   /** Updates the tlog with the output.
    */
    void updateTlogWithOutput();

    /** Prints the mesage to the output stream
     * and moves to the next line by printing
     * new line character 
     * @param s the mesage to print
     * @throws IOException If IO error occurs.
     */
    void printlnToOutput(String s) throws IOException; 

    
    /** Prints the mesage to the error stream
     * and moves to the next line by printing
     * new line character 
     * @param s the mesage to print
     * @throws IOException If IO error occurs.
     */
    void printlnToError(String s) throws IOException;
    
    /** Prints the mesage to the tlog stream
     * and moves to the next line by printing
     * new line character
     * @param s the mesage to print
     * @throws IOException If IO error occurs.
     */
    void printlnToTlog(String s) throws IOException;

    /** Prints the mesage to the log stream
     * and moves to the next line by printing
     * new line character 
     * @param s the mesage to print
     * @throws IOException If IO error occurs.
     */
    void printlnToLog(String s) throws IOException;

    /** Prints the mesage to the stream with name <code>propName</code>
     * and moves to the next line by printing
     * new line character
     * @param propName the name of the output stream
     * @param s the mesage to print
     * @throws IOException If IO error occurs.
     */
    void printlnToStream(String propName, String s) throws IOException;

    /** Prints the mesage to the output stream
     * @param s the mesage to print
     * @throws IOException If IO error occurs.
     */
    void printToOutput(String s) throws IOException;
    
    /** Prints the mesage to the error stream
     * @param s the mesage to print
     * @throws IOException If IO error occurs.
     */
    void printToError(String s) throws IOException;
    
    /** Prints the mesage to the tlog stream
     * @param s the mesage to print
     * @throws IOException If IO error occurs.
     */
    void printToTlog(String s) throws IOException;
    
    /** Prints the mesage to the log stream
     * @param s the mesage to print
     * @throws IOException If IO error occurs.
     */
    void printToLog(String s) throws IOException;
    
    /** Prints the mesage to the stream with name <code>propName</code>
     * @param propName the name of the output stream
     * @param s the mesage to print
     * @throws IOException If IO error occurs.
     */
    void printToStream(String propName, String s) throws IOException;
    
    /** Combines the variables
     * with the output produced from the framework components
     * into the tlog.
     * @param allVars the variables to be written
     */
    void combineVarsAndTlog(HashMap allVars);

    
    /** Returns a {@link FileOutputStream} for specified name.
     * 
     * @param streamName name of stream
     * @return stream for name
     */
    FileOutputStream getStream(String streamName)  ;
    
    /** Returns the channel identifier.
     *   
     * @return channel identifier
     */
    long getChannelId();
    
    /** Closes all open streams.
     */
    void close();
    /** Closes all open streams.
     * 
     * @param vars a map with variables.
     */
    void close(HashMap vars);
}
