/*
 * Checked exception thrown when an environment variable's access flag forbids the requested read
 * or write.
 */
package tonga.util.env;

public class EnvChangeAccessDenideException extends Exception
{
    public EnvChangeAccessDenideException(String s)
    {
        super(s);
    }
}
