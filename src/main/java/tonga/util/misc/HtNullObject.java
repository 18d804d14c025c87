package tonga.util.misc;

/**
 * Marks an option that was given without a value.
 */
public class HtNullObject implements java.io.Serializable
{
    public String toString()
    {
        return "";
    }
}
