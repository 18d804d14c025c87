package tonga.util.misc;

import java.util.concurrent.TimeUnit;

/**
 * This is a class that implements the algorithm of repeatedly attempting to
 * perform a task when problems occur.
 */
public abstract class Attempt {

    /**
     * Overall retry window in milliseconds: 600000 ms is ten minutes, so with the 500 ms pause at
     * most about 1200 attempts fit.
     */
    private static final long timeout = 600000;
    /**
     * The window starts when the object is created, not when perform() is called, so any delay
     * between the two counts against it.
     */
    private final long starttime = System.currentTimeMillis();

    /**
     * attempt() is implemented by subclasses; it should throw Exception if the
     * problem occurs. The normal exit from attempt() should be a successful
     * attempt. When it exits with an exception that leads to another attempt,
     * waitBeforeNextTry will be called and another attempt is made. Otherwise,
     * the exception is encapsulated in the attempt expiration exception.
     */
    public void perform() throws AttemptExpirationException {
        while (true) {
            try {
                attempt();
                return;
            } catch (Exception e) {
                // Checked only after a failure, so the first attempt always runs and a slow
                // attempt may finish past the window.
                if (tryAgain() && !Thread.currentThread().isInterrupted()) {
                    waitBeforeNextTry();
                } else {
                    throw new AttemptExpirationException(e);
                }
            }
        }
    }

    public abstract void attempt() throws Exception;

    private boolean tryAgain() {
        return System.currentTimeMillis() - starttime < timeout;
    }

    public static void waitBeforeNextTry() {
        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
