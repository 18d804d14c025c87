/*
 * Deletes finished test or suite work directories in the background, one new thread per request,
 * each registered with a single shared daemon controller. The controller is created and started
 * lazily on first use.
 */
package tonga.ctl.lvl;

import java.io.IOException;

import tonga.util.ThreadController;
import tonga.util.logger.Logger;
import tonga.util.misc.FileOps;

/**
 * This class controls execution of the cleanup thread for working directory
 * (test/suite directory and anything inside it).
 */
public class WorkDirCleanUpController extends ThreadController {

    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully constructed,
     * started instance.
     */
    private volatile static WorkDirCleanUpController instance;

    private WorkDirCleanUpController() {
        super("Remove finished WorkDirCleanUpThreads from WorkDirCleanUpController");
    }

    public static WorkDirCleanUpController getInstance() {
        if (instance == null) {
            synchronized (WorkDirCleanUpController.class) {
                if (instance == null) {
                    instance = new WorkDirCleanUpController();
                    // Daemon, so it does not keep the JVM running.
                    instance.setDaemon(true);
                    instance.start();
                }
            }
        }
        return instance;
    }

    public void startWorkdirCleanUp(final String levelWorkDirName) {
        final Thread t = new Thread("Test directory cleanup thread (" + levelWorkDirName + ")") {
            @Override
            public void run() {
                try {
                    FileOps.deleteDir(levelWorkDirName);
                } catch (IOException ioe) {
                    Logger.reportException(ioe);
                }
            }
        };
        // Registered before it starts, so the controller knows of the thread from the beginning;
        // deletion errors are only logged.
        registerThread(t);
        t.start();
    }

}
