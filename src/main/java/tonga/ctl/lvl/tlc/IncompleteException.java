package tonga.ctl.lvl.tlc;

public class IncompleteException extends Exception
{
    public IncompleteException(String msg)
    {
        super(msg);
    }
}
