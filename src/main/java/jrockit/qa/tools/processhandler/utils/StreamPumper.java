package jrockit.qa.tools.processhandler.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Daemon thread that copies an input stream to an output stream until end of stream. The output
 * stream is flushed but never closed, so several pumpers may write to the same one.
 */
public class StreamPumper extends Thread {

    private InputStream in;

    private OutputStream out;

    public StreamPumper(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        setDaemon(true);
    }

    public void run() {
        byte[] buffer = new byte[4096];
        int readBytes;
        try {
            while ((readBytes = in.read(buffer)) != -1) {
                // Writes are synchronized on out, so chunks from pumpers sharing it don't mix.
                synchronized (out) {
                    out.write(buffer, 0, readBytes);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // The stream was closed or broke, e.g. when the process was killed; stop pumping.
        }
    }
}
