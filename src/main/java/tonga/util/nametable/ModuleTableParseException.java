package tonga.util.nametable;

public class ModuleTableParseException extends Exception
{
    public ModuleTableParseException(String msg)
    {
        super(msg);
    }
}
