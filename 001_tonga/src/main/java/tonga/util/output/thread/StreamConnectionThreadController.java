package tonga.util.output.thread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tonga.util.ThreadController;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
 * Controller of the stream connection thread.
 */
public class StreamConnectionThreadController extends ThreadController {
    /**
     * volatile makes the double-checked locking in getInstance safe: no thread can see a partly
     * constructed instance.
     */
    private static volatile StreamConnectionThreadController instance;
    private List<StreamConnectionThread> streamConnectionThreads = new ArrayList<StreamConnectionThread>();

    private StreamConnectionThreadController() {
        super("Remove finished StreamConnectionThreads from StreamConnectionThreadController");
        // The base class gets this very list, so it and stopReadingForced work on the same
        // threads.
        setThreadList(streamConnectionThreads);
    }

    /**
     * Factory method to get instance of the StreamConnectionThreadController.
     * On the first call it also creates an instnace and make it to be run.
     * 
     * @return  the instance of the StreamConnectionThreadController
     */
    public static StreamConnectionThreadController getInstance() {
        if (instance == null) {
            synchronized (StreamConnectionThreadController.class) {
                if (instance == null) {
                    instance = new StreamConnectionThreadController();
                    // Being a daemon, the controller never keeps the JVM alive; it is started
                    // once, on the first getInstance call.
                    instance.setDaemon(true);
                    instance.start();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the a stream connection thread.
     *
     * @param container the output stream separator
     * @param description the text describing thread
     * @return an instance of the stream connection thread created
     * @throws IOException If an IOException occurs.
     */
    public StreamConnectionThread createStreamConnectionThread(OutputStreamDataSeparator container, String description) throws IOException {
        StreamConnectionThread streamConnectionThread = new StreamConnectionThread(container);
        // The description goes into the thread name, which appears in the "Thread ended" debug
        // message.
        streamConnectionThread.setName("StreamConnectionThread (" + description + ")");
        registerThread(streamConnectionThread);
        return streamConnectionThread;
    }

    /**
     * Creates the a stream connection thread.
     *
     * @param container the output stream separator
     * @param makePipe flag that if pipe is required to be created
     * @param description the text describing thread
     * @return an instance of the stream connection thread created
     * @throws IOException If an IOException occurs.
     */
    public StreamConnectionThread createStreamConnectionThread(OutputStreamDataSeparator container, boolean makePipe, String description) throws IOException {
        StreamConnectionThread streamConnectionThread = new StreamConnectionThread(container, makePipe);
        streamConnectionThread.setName("StreamConnectionThread (" + description + ")");
        registerThread(streamConnectionThread);
        return streamConnectionThread;
    }



    /**
     * Closes the separators of all registered threads.
     */
    public synchronized void stopReadingForced() {
        // Only the separators are closed; the input readers stay open. A RuntimeException from one
        // close stops the loop for the threads after it.
        for (StreamConnectionThread streamConnectionThread : streamConnectionThreads) {
            streamConnectionThread.notifyNotWait();
        }
    }
}
