package tonga.util.tsync;

public class TimeOutReachedException extends Exception
{
    public TimeOutReachedException(String msg)
    {
        super(msg);
    }
}
