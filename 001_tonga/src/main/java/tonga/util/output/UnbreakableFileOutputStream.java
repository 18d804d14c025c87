package tonga.util.output;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import tonga.util.misc.Attempt;

/**
 * Provides file stream which cannot be corrupted.
 *
 */
public class UnbreakableFileOutputStream extends OutputStream {
    
    /** The file descriptor for the file to open for writing. */
    private File file;
    /** An underlying file output stream. */
    private java.io.FileOutputStream stream;
    /** The flag to open for appending if it true and for rewriting if otherwise. */
    private boolean append;
    /** An position of stream. */
    private long position;

    /**
     * Constructs a new <code>UnbreakableFileOutputStream</code>, opening the file
     * <code>filePathName</code>. If the file exists, then it is
     * rewritten. If the file does not exist, a new file is created.
     *
     * @param      filePathName   the system-dependent filename.
     * @throws     IOException  if the file cannot be opened or created.
     */
    public UnbreakableFileOutputStream(String filePathName) throws IOException {
        this(filePathName, false);
    }

    /**
     * Constructs a new <code>UnbreakableFileOutputStream</code>, opening the file
     * represented by the <code>File</code> object <code>file</code>. If the file
     * exists, then it is rewritten. If the file does not exist, a new file is
     * created.
     *
     * @param      file   the <code>File</code> object to create a stream for. 
     * @throws     IOException  if the file cannot be opened or created.
     */
    public UnbreakableFileOutputStream(File file) throws IOException {
        this(file, false);
    }

    /**
     * Constructs a new <code>UnbreakableFileOutputStream</code>, opening the file
     * <code>filePathName</code>. If the file does not exist, a new file is created.
     *
     * @param      filePathName   the system-dependent filename.
     * @param      append         if <code>true</code>, then the stream
     *                            is opened in append mode. 
     * @throws     IOException  if the file cannot be opened or created.
     */
    public UnbreakableFileOutputStream(String filePathName, boolean append) throws IOException {
        this(new File(filePathName), append);
    }

    /**
     * Constructs a new <code>UnbreakableFileOutputStream</code>, opening the file
     * represented by the <code>File</code> object <code>file</code>. If the file
     * does not exist, a new file is created.
     *
     * @param      file           the <code>File</code> object to create a stream for.
     * @param      append         if <code>true</code>, then the stream
     *                            is opened in append mode. 
     * @throws     IOException  if the file cannot be opened or created.
     */
    public UnbreakableFileOutputStream(File file, final boolean append) throws IOException {
        this.file = file;
        this.append = append;
        // The position saved right after opening is the point the first revert truncates back to.
        // It is 0 when rewriting, and the file size in append mode.
        new Attempt() {

            @Override
            public void attempt() throws IOException {
                openFileOutputStream();
                saveState();
            }
        }.perform();
    }
    
    /**
     * Writes <code>b</code> bytes from the specified byte array
     * to this file output stream. 
     *
     * @param      b   the data to be written.
     * @exception  IOException  if an I/O error was occurred.
     */
    @Override
    public void write(byte[] b) throws IOException {
        try {
            stream.write(b);
        } catch (IOException e) {
            // On any write failure, the file is reopened and cut back to the last saved position,
            // then an IOException is thrown. Bytes written since the last flush are lost.
            revert(e);
        }
    }
    
    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this file output stream.
     *
     * @param      b     the data.
     * @param      off   the start offset in the data.
     * @param      len   the number of bytes to write.
     * @exception  IOException  if an I/O error was occurred.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            stream.write(b, off, len);
        } catch (IOException e) {
            revert(e);
        }
    }
    
    /**
     * Writes the specified byte to this file output stream. Implements 
     * the <code>write</code> method of <code>OutputStream</code>.
     *
     * @param      b   the byte to be written.
     * @exception  IOException  if an I/O error was occurred.
     */
    @Override
    public void write(int b) throws IOException {
        try {
            stream.write(b);
        } catch (IOException e) {
            revert(e);
        }
    }
    
    /**
     * Flushes this file output stream and saves the current position.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void flush() throws IOException {
        try {
            stream.flush();
            // The position is saved only after a successful flush, so flush is the point that data
            // survive a later revert.
            saveState();
        } catch (IOException e) {
            revert(e);
        }
    }

    /**
     * Closes this file output stream and releases any system resources 
     * associated with this stream. This file output stream may no longer 
     * be used for writing bytes at all.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        try {
            stream.close();
        } catch (IOException e) {
            // A failed close also reverts, which leaves a freshly opened stream behind.
            revert(e);
        }
    }

    /**
     * Reopens the stream and reverts it to the last saved position.
     * 
     * @param    e cause exception.
     * @throws   IOException I/O exception with cause.
     */
    private void revert(Throwable e) throws IOException {
        new Attempt() {

            @Override
            public void attempt() throws IOException {
                // The file is reopened in append mode, so a file opened for rewriting keeps what
                // was written up to the saved position.
                stream = new java.io.FileOutputStream(file, true);
                revertState();
            }
            
        }.perform();
        // The exception is thrown even when the revert itself succeeded, with the original failure
        // attached as the cause.
        throw (IOException) new IOException("I/O error was occured. Stream was reverted.").initCause(e);
    }

    /**
     * Opens the stream.
     * 
     * @throws   IOException I/O exception with cause.
     */
    private void openFileOutputStream() throws IOException {
        stream = new java.io.FileOutputStream(file, append);
    }

    /**
     * Save stream's position.
     * 
     * @throws   IOException I/O exception with cause.
     */
    private void saveState() throws IOException {
        position = stream.getChannel().position();
    }

    /**
     * Revert stream's position.
     * 
     * @throws   IOException I/O exception with cause.
     */
    private void revertState() throws IOException {
        // Seeking and then truncating drops everything past the saved point. For example, with 100
        // saved and 130 in the file, the last 30 bytes are removed.
        stream.getChannel().position(position);
        stream.getChannel().truncate(position);
    }
    
}
