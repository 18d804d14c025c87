package tonga.external.appsync.interfaces;

/**
 * Receives the events that the harness posts to the tested program.
 */
public interface SyncEventListener
{
    public void eventReceived(String event);
}
