package tonga.net.conn;

public class ConnectionAttemptTimeoutException extends Exception
{
    public ConnectionAttemptTimeoutException(String msg)
    {
        super(msg);
    }
}
