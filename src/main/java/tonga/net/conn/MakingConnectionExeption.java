package tonga.net.conn;

public class MakingConnectionExeption extends Exception
{
    public MakingConnectionExeption(String msg)
    {
        super(msg);
    }
    public MakingConnectionExeption(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
