/*
 * Collects everything read from an input stream, one line at a time on its own thread, into a
 * buffer that getData returns as text with a newline after each line. stopReading clears a
 * volatile flag and interrupts the thread so the read loop ends.
 */
package tonga.util.parser.lcomponent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;

import tonga.util.logger.Logger;

class StreamReaderThread extends Thread {

    private BufferedReader reader;
    private StringBuffer buffer = new StringBuffer();
    private volatile boolean reading = true;

    public StreamReaderThread(InputStream stream) {
        reader = new BufferedReader(new InputStreamReader(stream));
    }

    public void run() {
        try {
            String s = null;
            // On the first pass s is still null, so nothing is appended; the flag is checked only
            // after readLine returns, so a line read after stopReading is dropped.
            do {
                if (s != null) {
                    buffer.append(s);
                    buffer.append('\n');
                    Logger.debugMessage("read: "+s);
                }
                s = reader.readLine();
            }
            while (reading && s != null);
        }
        catch (InterruptedIOException e) {
        }
        catch (IOException e) {
            // An interrupted read ends the thread quietly, while any other read error leaves it as
            // an unchecked exception.
            throw new RuntimeException(e);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    Logger.reportException(e);
                }
            }
        }
    }

    public String getData() {
        return buffer.toString();
    }

    public void stopReading() {
        reading = false;
        interrupt();
    }
}
