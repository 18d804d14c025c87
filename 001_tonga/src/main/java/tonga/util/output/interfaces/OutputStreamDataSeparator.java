package tonga.util.output.interfaces;

import java.io.IOException;
import java.io.Writer;

/** Defines methods for data separators for OutputStreams
 *
 */
public interface OutputStreamDataSeparator {
	
	/** Sets next separator to where the data informations have to be written.
	 *  @param symWrapper the next separator
	 **/
	public void setNextSeparator(OutputStreamDataSeparator symWrapper);

	/** separates bytes using selected separator
	 *  @param buff array with data to separate
     *  @param from index from which bytes will be separated
     *  @param howMuch how many bytes are availabel to separate
	 *  @throws IOException If error occurs during separation.
	 **/
	public void writeBytes(char[] buff, int from, int howMuch) throws IOException;

    /** separates bytes using selected separator
     *  @param buff array with data to separate
     *  @param from index from which bytes will be separated
     *  @param howMuch how many bytes are availabel to separate
     *  @param streamType type of stream to be processed
     *  @throws IOException If error occurs during separation.
     **/
    public default void writeBytes(char[] buff, int from, int howMuch, String streamType) throws IOException {
        writeBytes(buff, from, howMuch);
    }

    /** separates String
	 *  @param s String to separate
	 *  @throws IOException If error occurs during separation.
	 */
	public void writeString(String s) throws IOException;
    
    /** separates String
     *  @param s String to separate
     *  @param streamType type of stream to be processed
     *  @throws IOException If error occurs during separation.
     */
    public default void writeString(String s, String streamType) throws IOException {
        writeString(s);
    }
	/** Sets stream to the separator. 
	 *  @param w the stream to write to
	 **/
	public void setStream(Writer w);

	/** closes the output stream associated with the separator.
     * @throws IOException If error occurs during closing stream.
	 **/
	public void close() throws IOException;
}
