package tonga.util.recovery;

public class RecoveryException extends RuntimeException
{
    public RecoveryException(String msg)
    {
        super(msg);
    }
    public RecoveryException(Throwable cause)
    {
        super(cause);
    }
    public RecoveryException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
