package tonga.util.svm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import tonga.util.logger.Logger;

/**
 * Drains a stream of the same-VM child process line by line into the debug log, so the child
 * never blocks on a full pipe.
 */
class ReadThread extends Thread
{
    private String prefix = null;
    private InputStream in = null;

    ReadThread(String prefix, InputStream in)
    {
        super("ReadThread " + prefix);
        setDaemon(true);
        this.prefix = prefix;
        this.in = in;
    }

    public void run()
    {
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null)
                Logger.debugMessage(prefix + line);
        } catch (IOException ioe)
        {
        }
    }
}
