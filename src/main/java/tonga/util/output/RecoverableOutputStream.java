package tonga.util.output;

import java.io.IOException;
import java.io.OutputStream;

import tonga.util.misc.Attempt;

/**
 * Output stream which repeats a write until it is made durable.
 * It is used over <code>UnbreakableFileOutputStream</code>, which cuts the file
 * back to its last flushed point on an I/O error, so every write is flushed
 * and on an error the same write is repeated.
 *
 */
public class RecoverableOutputStream extends OutputStream {

    /** An underlying output stream. */
    private OutputStream out;

    /**
     * Constructs a new <code>RecoverableOutputStream</code> over the given stream.
     *
     * @param      out   the underlying output stream.
     */
    public RecoverableOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> and flushes them.
     *
     * @param      b     the data.
     * @param      off   the start offset in the data.
     * @param      len   the number of bytes to write.
     */
    @Override
    public void write(final byte[] b, final int off, final int len) {
        new Attempt() {

            @Override
            public void attempt() throws IOException {
                out.write(b, off, len);
                out.flush();
            }
        }.perform();
    }

    /**
     * Writes the specified byte and flushes it.
     *
     * @param      b   the byte to be written.
     */
    @Override
    public void write(final int b) {
        new Attempt() {

            @Override
            public void attempt() throws IOException {
                out.write(b);
                out.flush();
            }
        }.perform();
    }

    /**
     * Flushes the underlying stream.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Flushes and closes the underlying stream.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        out.flush();
        out.close();
    }
}
