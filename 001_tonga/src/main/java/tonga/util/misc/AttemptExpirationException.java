package tonga.util.misc;

/**
 * This exception corresponds to the fact that previous attempts to perform a
 * task have not been successful within the specified timeout.
 */
public class AttemptExpirationException extends RuntimeException {

    /**
     * Unchecked, so callers of perform() are not forced to catch it; the cause is the last
     * failure.
     */
    public AttemptExpirationException(Throwable cause) {
        super(cause);
    }
}
