/*
 * Watches an application's output text for an expected regular expression and sends matches over a
 * network channel, while writing events received from the channel to the application's input. The
 * constructor announces the session with an INIT_SESSION_INTER message carrying the channel id.
 * Output arrives through writeString or writeBytes, is copied to the next separator and is
 * buffered in savedTail until setExpectedEvent installs a pattern that matches it. Incoming
 * InterDataTransf objects reach checkObject, which either sets the expected pattern and replies,
 * or writes the event text to the writer given by setStream.
 */
package tonga.util.appctl.inter;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public class AppInterClient implements AppEventPoster, OutputStreamDataSeparator, ObjectReceiver
{
	/**
	 * Text seen but not yet consumed by a match, kept across calls so a pattern can match output
	 * split over several writes or output that arrived before the pattern was set.
	 */
	private String savedTail = null;
	protected ChannelOperator channelOper = null;
	protected OutputStreamDataSeparator nextSeparator = null;
	protected Writer output = null;
	private long channelId = 0;
	/**
	 * The pattern currently awaited; while null, output is only buffered.
	 */
	protected Pattern expectedPattern = null;

	public AppInterClient(ChannelOperator chOper, long _cid) throws IOException
	{
		channelOper = chOper;
		channelId = _cid;
		Logger.debugMessage("Writing object AppControlObj in to channel with id: " + channelId);
		channelOper.writeObject(new AppControlObj
			(AppControlObj.INIT_SESSION_INTER, channelId));
	}

	public void setNextSeparator(OutputStreamDataSeparator nSepar)
	{
		nextSeparator = nSepar;
	}

	public void setStream(Writer wStream)
	{
		Logger.reportError("Setting stream");
		output = wStream;
	}

	/**
	 * Compiles the context with DOTALL so '.' also spans line breaks, then checks the already
	 * buffered text at once, returning the matched AppControlObj or null; errors are logged and
	 * give null.
	 */
	public synchronized Object setExpectedEvent(AppControlObj ctlObj) throws IOException
	{
		expectedPattern = Pattern.compile(ctlObj.getContext(), Pattern.DOTALL);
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
		if(aco != null) sendInterData(aco);
	}

	/**
	 * With no pattern it only appends to savedTail. Otherwise it searches savedTail plus the new
	 * chunk, returns everything up to the end of the first match and keeps the rest as the new
	 * tail. For example, tail "abc", chunk "OK\nxy" and pattern "OK" return "abcOK" and keep
	 * "\nxy". A match clears the pattern, so each expected event is matched once.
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
		Logger.debugMessage("Have: " + expectedPattern+
			":" + savedTail + ":" +
			(
				buff != null ? new String(buff, offset, length):""
			)
		);
		if(expectedPattern == null)
		{
			savedTail = (savedTail == null ? "" : savedTail)+(buff != null ? new String(buff, offset, length):"");
			return null;
		}
		String text = (savedTail == null ? "" : savedTail)+(buff != null ? new String(buff, offset, length):"");
		savedTail = null;
		Logger.debugMessage("Comp: " + expectedPattern.pattern() + " : " + text);
		Matcher m = expectedPattern.matcher(text);
		if(m.find())
		{
			int res = m.end();
			savedTail = text.substring(res);
			expectedPattern = null;
			Logger.debugMessageOut("Found in string: " + text + " : " + expectedPattern
				+ "; tail: " + savedTail);
			return new AppControlObj(text.substring(0, res));
		}
		savedTail = text;
		return null;
    }

	public void sendInterData(AppControlObj ctlObj) throws IOException
	{
		channelOper.writeObject(new InterDataTransf(ctlObj,channelId));
	}

	public void sendInterData(int cmd, AppControlObj ctlObj) throws IOException
	{
		channelOper.writeObject(new InterDataTransf(cmd, ctlObj,channelId));
	}

	/**
	 * Returns false once it has consumed an InterDataTransf, and true for any other object, which
	 * it leaves untouched.
	 */
	public boolean checkObject(Object obj)
	{
		if(InterDataTransf.class.isInstance(obj))
		{
			Logger.debugMessage("@#$%^&*()Have object: " + obj);
			try
			{
				// command 1 asks for the expected event, the answer goes back as command 2
				if(((InterDataTransf)obj).getCmd() == 1)
					sendInterData(2,
						(AppControlObj)setExpectedEvent((AppControlObj)((InterDataTransf)obj).getObject()));
				else
				{
					postEvent((AppControlObj)((InterDataTransf)obj).getObject());
				}
			}
			catch(IOException ioe)
			{
				Logger.reportError("Can not post event \""+
					((InterDataTransf)obj).getObject() + "\" to application");
			}
			return false;
		}
		return true;
    }

	public void postEvent(AppControlObj ctlObj) throws IOException
	{
		postToApplication(ctlObj.getContext(), ctlObj.getInterPolationFlag());
	}

	private void postToApplication(String text) throws IOException
	{
		if(output == null)
        	throw new IOException("No OutputStream defined");
		Logger.reportError("Posting event to client: " + text + " via " + output);
		output.write(text);
		output.flush();
	}

	/**
	 * Without interpolation a newline is appended so a plain event arrives as one line, while
	 * interpolated text, already unescaped by AppControl.parseString, is written as is.
	 */
	private void postToApplication(String text, boolean interpol) throws IOException
	{
		if(output == null)
        	throw new IOException("No OutputStream defined for synchronization");
		Logger.debugMessage("Posting event to application: " + text);
		output.write(interpol ? text : text+ "\n");
		output.flush();
	}

	public void checkNetCtlOperation(int code){}

	/**
	 * Tells the other end with a FINISH_SESSION message that the session ended, then closes the
	 * next separator.
	 */
	public void close() throws IOException
	{
		Logger.reportError("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");
		sendInterData(new AppControlObj(AppControlObj.FINISH_SESSION, null));
		if(nextSeparator != null)
			nextSeparator.close();
	}
}
