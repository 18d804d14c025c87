/*
 * Signals that an operation named an application missing from AppControl's registry.
 */
package tonga.util.appctl;

public class NoSuchAppException extends Exception
{
	public NoSuchAppException(String message)	{ super(message);}
}
