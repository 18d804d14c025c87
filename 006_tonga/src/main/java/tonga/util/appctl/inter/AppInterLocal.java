/*
 * Matches an application's output against an expected regular expression in the same way as
 * AppInterClient. Matches and the session end go to receiveEvent, inherited from AppInterServer,
 * instead of a network channel. Posted events are written straight to the application's writer.
 * The constructor passes the name with null and 0L to the AppInterServer constructor.
 */
package tonga.util.appctl.inter;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.util.appctl.AppControlObj;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public class AppInterLocal extends AppInterServer
{
	protected String appName = null;
	private String savedTail = null;
	protected OutputStreamDataSeparator nextSeparator = null;
	protected Writer output = null;
	protected Pattern expectedPattern;

	public AppInterLocal(String _appName)
	{
	    super(_appName, null, 0L);
		appName = _appName;
	}

	public void setNextSeparator(OutputStreamDataSeparator nSepar)
	{
		nextSeparator = nSepar;
	}

	public void setStream(Writer oStream)
	{
		Logger.debugMessageOut("Seting output stream: " + oStream);
		output = oStream;
	}

	/**
	 * Compiles the context with DOTALL and at once checks the buffered text, returning any match
	 * to the caller rather than to receiveEvent. The check itself runs under the lock in
	 * _writeBytes.
	 */
	public Object setExpectedEvent(AppControlObj ctlObj)
	{
		expectedPattern = Pattern.compile(ctlObj.getContext(), Pattern.DOTALL);
		Logger.debugMessage("Starting new Thread... : " + expectedPattern);
		try{return _writeBytes(null, 0, 0);}
		catch(Exception e){Logger.reportException(e); return null;}
	}

	public void writeString(String text) throws IOException
	{
		char[] arr = new char[text.length()];
		text.getChars(0, text.length(), arr, 0);
		writeBytes(arr, 0, arr.length);
    }

	public void writeBytes(char[] buff, int offset, int length) throws IOException
	{
		AppControlObj aco = _writeBytes(buff, offset, length);
		if(aco != null) receiveEvent(aco);
	}

	/**
	 * Works like the client version, but returns null at once when the tail and the new chunk are
	 * both empty. The pattern stays set, so even an empty regex cannot match empty text.
	 */
	public synchronized AppControlObj _writeBytes(char[] buff, int offset, int length) throws IOException
	{
		Logger.debugMessageOut("Reading bytes from application: " + expectedPattern + " : "
			+ (buff != null ? new String(buff, offset, length) : "") + " : " + this);
		if(nextSeparator != null && buff != null)
		{
			nextSeparator.writeString(new String(buff, offset, length));
		}

		int totLen = savedTail == null ? 0 : savedTail.length()+length;
		Logger.debugMessage("Have: " + expectedPattern + ":" + savedTail +
			":" + (buff != null ? new String(buff, offset, length):""));
		if(expectedPattern == null)
		{
			savedTail = (savedTail == null ? "" : savedTail) +
				(buff != null ? new String(buff, offset, length):"");
			return null;
		}
		StringBuffer writeString = new StringBuffer((savedTail == null ? "" : savedTail)+
			(buff != null ? new String(buff, offset, length):""));
		if(writeString.length() == 0) return null;
		String text = writeString.toString();

		savedTail = null;
		Logger.debugMessage("Comp: " + expectedPattern.pattern() + " : " + text);
		Matcher m = expectedPattern.matcher(text);
		if(m.find())
		{
			int res = m.end();
			savedTail = text.substring(res);
			expectedPattern = null;
			Logger.debugMessageOut("Found in string: " + text + " : " + expectedPattern);
			return new AppControlObj(text.substring(0, res));
		}
		savedTail = text;
		return null;
    }

	/**
	 * Reports FINISH_SESSION through receiveEvent, the same path matched events take, then closes
	 * the next separator.
	 */
	public void close() throws IOException
	{
		Logger.reportError("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");
		receiveEvent(new AppControlObj(AppControlObj.FINISH_SESSION, null));
		if(nextSeparator != null)
			nextSeparator.close();
	}

	public void postEvent(AppControlObj ctlObj) throws IOException
	{
		postToApplication(ctlObj.getContext(), ctlObj.getInterPolationFlag());
	}

	/**
	 * Appends a newline unless the event is marked for interpolation.
	 */
	private void postToApplication(String text, boolean interpol) throws IOException
	{
		if(output == null)
        	throw new IOException("No OutputStream defined for synchronization");
		Logger.debugMessage("Posting event to application: " + text);
		output.write(interpol ? text : text+ "\n");
		output.flush();
	}
}
