package jrockit.qa.tools.processhandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * <code>ProcessInputStream</code> is an input stream that reads data from a
 * native file descriptor.
 * 
 */
class ProcessInputStream extends InputStream {
  /**
   * The file descriptor from where to read data.
   */
  private int m_FileDescriptor;

  /**
   * Creates a new <code>ProcessInputStream</code> that stores the specified
   * file descriptor.
   * 
   * @param fileDescriptor
   *          The file descriptor from where to read data later on.
   */
  ProcessInputStream(int fileDescriptor) {
    // The stream takes over the descriptor: close() releases it natively.
    m_FileDescriptor = fileDescriptor;
  }

  /**
   * Closes the file descriptor.
   */
  public void close() throws IOException {
    // -1 marks a closed stream, so calling close() again does nothing.
    if (m_FileDescriptor != -1) {
      closeInternal(m_FileDescriptor);
      m_FileDescriptor = -1;
    }
  }

  /**
   * Makes the OS-specific calls to close a file descriptor.
   * 
   * @param fileDescriptor
   *          The file descriptor to close.
   */
  private native void closeInternal(int fileDescriptor);

  /**
   * Reads a single byte from this stream.
   * 
   * @return The next byte of the stream, -1 if the stream has reached the end.
   */
  public int read() throws IOException {
    // After close() this passes -1 to the native read, because there is no closed-state check on
    // the Java side.
    return readInternal(m_FileDescriptor);
  }

  /**
   * Makes the OS-specific calls to read a single byte from a file descriptor.
   * 
   * @param fileDescriptor
   *          The file descriptor to read a single byte from.
   * @return The next byte of the stream, -1 if the stream has reached the end.
   */
  private native int readInternal(int fileDescriptor) throws IOException;

  /**
   * Reads a maximum of <code>len</code> bytes from this stream and stores the
   * data in the byte array <code>b</code>, starting at index off.
   * 
   * @param b
   *          The byte array to store the data in.
   * @param off
   *          The index of the first byte to assign.
   * @param len
   *          The number of bytes to read from the stream.
   * @return The number of bytes that was in fact read from the stream.
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public int read(byte[] b, int off, int len) throws IOException {
    // The inherited read(byte[]) delegates here with off 0 and the full array length, so every
    // bulk read goes through readInternal2.
    return readInternal2(b, off, len, m_FileDescriptor);
  }

  /**
   * Makes the OS-specific calls to read bytes from a file descriptor.
   * 
   * @param b
   *          The byte array to store the data in.
   * @param off
   *          The index of the first byte to assign.
   * @param len
   *          The number of bytes to read from the stream.
   * @param fileDescriptor
   *          The file descriptor to read bytes from.
   * @return The number of bytes that was in fact read from the stream.
   */
  private native int readInternal2(byte[] b, int off, int len,
                                   int fileDescriptor) throws IOException;
}
