/*
 * Signals that a wait for an application status or registration ran out.
 */
package tonga.util.appctl;

public class AppWaitStatTimeOutException extends Exception
{
	public AppWaitStatTimeOutException(String message)	{ super(message);}
}
