/*
 * Checked exception for environment values that cannot be resolved; EnvOutputCollectorThread logs
 * it on close.
 */
package tonga.util.env;

public class EnvTableUnresolvedException extends Exception
{
    public EnvTableUnresolvedException(String s)
    {
        super(s);
    }
}
