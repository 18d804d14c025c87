package jrockit.qa.tools.processhandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <code>ProcessOutputStream</code> is an output stream that writes data to a
 * native file descriptor.
 * 
 */
class ProcessOutputStream extends OutputStream {
  /**
   * The file descriptor to where the data is being written.
   */
  private int m_FileDescriptor;

  /**
   * Creates a new <code>ProcessOutputStream</code> that stores the specified
   * file descriptor.
   * 
   * @param fileDescriptor
   *          The file descriptor to where data will be written later on.
   */
  ProcessOutputStream(int fileDescriptor) {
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
   * Write a the byte <code>b</code> to the stream.
   * 
   * @param b
   *          The byte to write.
   */
  public void write(int b) throws IOException {
    // After close() this passes -1 to the native write, because there is no closed-state check on
    // the Java side.
    writeInternal(b, m_FileDescriptor);
  }

  /**
   * Makes the OS-specific calls to write a single byte to a file descriptor.
   * 
   * @param b
   *          The byte to write.
   * @param fileDescriptor
   *          The file descriptor to write a single byte to.
   */
  private native void writeInternal(int b, int fileDescriptor)
                                                              throws IOException;

  /**
   * Writes <code>len</code> bytes to the stream. The data will be read from
   * <code>b</code>, starting at the index <code>off</code>.
   * 
   * @param b
   *          Data.
   * @param off
   *          Index in data.
   * @param len
   *          Number of bytes to write to the stream.
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  public void write(byte[] b, int off, int len) throws IOException {
    // The inherited write(byte[]) delegates here with off 0 and the full length, so every bulk
    // write goes through writeInternal2.
    writeInternal2(b, off, len, m_FileDescriptor);
  }

  /**
   * Makes the OS-specific calls to write len byte from the <code>b</code> byte
   * array, starting at index <code>off</code>.
   * 
   * @param b
   *          Data.
   * @param off
   *          Index in data.
   * @param len
   *          Number of bytes to write to the stream.
   * @param fileDescriptor
   *          The file descriptor to write that many bytes to.
   */
  private native void writeInternal2(byte[] b, int off, int len,
                                     int fileDescriptor) throws IOException;
}
