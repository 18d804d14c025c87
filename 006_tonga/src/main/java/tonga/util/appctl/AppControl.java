package tonga.util.appctl;

import java.io.IOException;
import java.util.Hashtable;

import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.tsync.ThreadsSync;
import tonga.util.tsync.TimeOutReachedException;

public class AppControl extends Object
{
	public static int STATUS_WAIT_TIMEOUT = 300000;

	protected static Hashtable<String, SyncData> registeredApps = new Hashtable<String, SyncData>();
	private static AppControl appControl = null;

	protected AppControl()
	{
	}

	public static AppControl getControl()
	{
		if(appControl == null)
			appControl = new AppControl();
		return appControl;
	}
	
	public static void setGlobalTimeout(int seconds) { STATUS_WAIT_TIMEOUT = seconds*1000; }
	public static void setGlobalTimeout(String seconds) throws NumberFormatException
	{
		setGlobalTimeout(Integer.parseInt(seconds));
	}

	/**
	*  Adds the application name application reference in "registeredApps"
	*
	* @param appName Application name unique id
	* @param poster Application reference  which rgistres in control
	*/
	public static void registerApplication(String appName, AppEventPoster poster)
	{
		synchronized(registeredApps)
		{
			SyncData sd = registeredApps.get(appName);
			Logger.debugMessage("registerApplication if: " + appName + "; poster: " + poster + "; SyncData: " + sd);
			Logger.debugMessage("registerApplication registeredApps: " + registeredApps);
			if(sd != null)
			{
				sd.accessPoster(poster);
				Logger.debugMessage("registerApplication: " + appName + "; poster: " + poster + "; SyncData: " + sd);
				try{ThreadsSync.threadWaitInterrupt(registeredApps);} catch (InterruptedException ie){}
			}
			else
			{
				Logger.debugMessage("registerApplication: " + appName + "; poster: " + poster);
				registeredApps.put(appName, new SyncData(appName, poster));
			}
		}
	}

	public static void setRegExpectant(String appName, int timeout) throws AppWaitStatTimeOutException
	{
		synchronized(registeredApps)
		{
			SyncData sd = registeredApps.get(appName);
			if(sd != null)
				return;
			sd = new SyncData(appName);
			registeredApps.put(appName, sd);
			try{sd.startWaiting(registeredApps, timeout);}
			catch (AppWaitStatTimeOutException awe)
			{
				registeredApps.remove(appName);
				throw awe;
			}
		}
	}

	public static void unregisterApplication(String appName)
	{
		if(registeredApps == null) return;
		SyncData appData = null;
		synchronized(registeredApps)
		{
		    appData = registeredApps.remove(appName);
		}
		if(appData == null) return;
		try{ThreadsSync.threadWaitInterrupt(appData);} catch (InterruptedException ie){}
	}

	public static String checkForStatusOrWait(String appName, String stat) throws
		NoSuchAppException,
		AppEndedException,
		AppWaitStatTimeOutException
	{
		return checkForStatusOrWait(appName, stat, -1);
	}

	public static String checkForStatusOrWait(String appName, String stat, int timeout) throws
		NoSuchAppException,
		AppEndedException,
		AppWaitStatTimeOutException
	{
		SyncData appData = null;
		String  context = null;

		synchronized(registeredApps){ appData = registeredApps.get(appName);}
		if(stat != null && stat.equals("registration"))
		{
			if(appData == null)
				setRegExpectant(appName, timeout);
			return "Application \"" + appName + "\" is registred.\n";
		}

		if(appData == null)
			throw new NoSuchAppException("Wait ERROR: Application \"" +
				appName + "\" was not registred for sync; waiting for event: " +
				stat);
		if(stat.equals("finish_session"))
		{
			appData.finishSession();
			unregisterApplication(appName);
			return "";
		}
		try
		{
			synchronized(appData)
			{
				String resp = null;
				if((resp = appData.setExpectedEvent(stat)) != null)
				{
					return resp;
				}

				Logger.debugMessageOut("Start wating on: " + appData);
				ThreadsSync.startWaiting(appData, timeout != -1 ? timeout*1000 : STATUS_WAIT_TIMEOUT);
				context = appData.getContext();
			}
		}
		catch (TimeOutReachedException tore)
		{
			throw new AppWaitStatTimeOutException
				("Did not receive the status '" + stat + "' from app: " + appName);
		}
		finally
		{
			ThreadsSync.deleteThreadInfo(appData);
		}
		return context;
	}

	public static void postEventToApplication(String appName, String event)
		throws NoSuchAppException, IOException
	{
		postEventToApplication(appName, event, false);
	}

	public static void postEventToApplication(String appName, String event, boolean withInterpolation)
		throws NoSuchAppException, IOException
	{
		Logger.debugMessageOut("Posting event " + event + " to " + appName);

		if(registeredApps == null)
			throw new NoSuchAppException("Post ERROR: Application \"" +
				appName + "\" was not registredfor sync");

		SyncData appData = null;

		synchronized(registeredApps){ appData = registeredApps.get(appName);}

		if(appData == null)
			throw new NoSuchAppException("Post ERROR: Application \"" +
				appName + "\" was not registred for sync");

		appData.postEventToApplication(withInterpolation ? parseString(event) : event, withInterpolation);
		return;
	}

	public static void postApplicationEvent(String appName, AppControlObj ctlObj) throws NoSuchAppException
	{
		Logger.debugMessageOut("Received event from " + appName + "; found in context: " + ctlObj);
		
		SyncData appData = null;
		synchronized(registeredApps){ appData = registeredApps.get(appName);}
		Logger.debugMessageOut("Received event from " + appName + "; SyncData: " + appData);

		if(appData == null)
		{
			if(ctlObj.getStatus() != AppControlObj.FINISH_SESSION)
				throw new NoSuchAppException("postApplicationEvent ERROR: Application \"" +
					appName + "\" was not registred for sync");
			return;
		}
		synchronized(appData)
		{
			appData.setContext(ctlObj.getContext());
			if(ctlObj.getStatus() == AppControlObj.FINISH_SESSION)
				unregisterApplication(appName);
			Logger.debugMessageOut("Received event from " + appName + "; context: " + ctlObj.getContext());
			try{ThreadsSync.threadWaitInterrupt(appData);} catch (InterruptedException ie){}
		}
		Logger.debugMessageOut("Received event from " + appName + " done.");
	}

	// Replaces backslash escape sequences (\n, \t, ...) with the characters they stand for
	public static String parseString(String text)
	{
		if(text == null || text.length() == 0) return "";
		StringBuffer buffer = new StringBuffer(text);
		StringBuffer newStr = new StringBuffer();
		int chPos = 0, length = buffer.length();
		char ch = 'p';
		while(chPos < length-1)
		{
			ch = buffer.charAt(chPos++);
			if(ch == '\\')
				switch(buffer.charAt(chPos))
				{
					case '\\':
						ch = '\\';
					break;
					case 'n':
						ch = '\n';
					break;
					case 'r':
						ch = '\r';
					break;
					case 'f':
						ch = '\f';
					break;
					case 'v':
						ch = '\u000b';
					break;
					case 'a':
						ch = '\u0007';
					break;
					case 't':
						ch = '\t';
					break;
					case 'b':
						ch = '\b';
					break;
					default:
						newStr.append(buffer.charAt(chPos++));
						continue;
				}
			else
			{
				newStr.append(ch);
				continue;
			}
			newStr.append(ch);
			chPos++;
		}
		if(chPos < length) newStr.append(buffer.charAt(chPos));
		return newStr.toString();
	}
}
