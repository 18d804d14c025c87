package tonga.util.parser.util;

/**
 * Names for the internal reference variables of the parser.
 */
public class VarNameGenerator
{
    private static long counter = 0;

    public static synchronized String getVarName()
    {
        return "tonga.ref.var." + (++counter);
    }
}
