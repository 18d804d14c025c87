package tonga.util.parser;

public class ParserException extends Exception
{
    public ParserException(String msg)
    {
        super(msg);
    }
}
