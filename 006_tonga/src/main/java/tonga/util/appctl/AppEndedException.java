/*
 * Checked exception declared by AppControl's status waits, carrying only a message.
 */
package tonga.util.appctl;

public class AppEndedException extends Exception
{
	public AppEndedException(String message)	{ super(message);}
}
