/*
 * Holds the per-application entry of AppControl's registry: the name, the poster used to reach the
 * application, and the last context text it reported. AppControl locks and waits on it while a
 * status is expected, and the event path stores the context and wakes the waiter. Calls that
 * forward to the poster need it non-null, which startWaiting waits for.
 */
package tonga.util.appctl;

import java.io.IOException;

import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.tsync.ThreadsSync;

class SyncData
{
	protected String appName = null;
	protected AppEventPoster poster = null;
	protected String context = null;

	public SyncData(String name)
	{
		appName = name;
	}

	public SyncData(String name, AppEventPoster poster)
	{
		appName = name;
		this.poster = poster;
	}

	public SyncData(AppEventPoster poster)
	{
		this.poster = poster;
	}

	/**
	 * A null argument only reads the poster, and a non-null one replaces it; it is synchronized so
	 * startWaiting's polling sees what registerApplication sets.
	 */
	public synchronized AppEventPoster accessPoster(AppEventPoster poster)
	{
		if(poster != null)
		{
			this.poster = poster;
		}
		return this.poster;
	}

	/**
	 * Loops until a poster is set, waiting on waitObj with a timeout in seconds (5 becomes 5000
	 * ms), or STATUS_WAIT_TIMEOUT milliseconds for -1. Any failure of the wait becomes
	 * AppWaitStatTimeOutException.
	 */
	public void startWaiting(Object waitObj, int timeout) throws AppWaitStatTimeOutException
	{
		while(accessPoster(null) == null)
		{
			try
			{
				Logger.debugMessage("Start " + appName + " waiting on: " + waitObj);
				ThreadsSync.startWaiting(waitObj, timeout != -1 ? timeout*1000 : AppControl.STATUS_WAIT_TIMEOUT);
				Logger.debugMessage("Continue " + appName + " waiting on: " + waitObj);
			}
			catch (Exception e)
			{
			    throw new AppWaitStatTimeOutException
					("Did not received the status registration from app: " + appName);
			}
		}
	}

	/**
	 * Never returns null, so callers get an empty string when no context arrived.
	 */
	public String getContext()
	{
		return context == null ? "" : context;
	}

	public void setContext(String context) { this.context = context; }

	/**
	 * Returns the context of a match the poster already found, or null when nothing matched yet or
	 * on any error, so the caller goes on to wait.
	 */
	public String setExpectedEvent(String event)
	{
		try
		{
			AppControlObj aco =
				(AppControlObj)poster.setExpectedEvent(new AppControlObj(AppControlObj.EVENT_RECEIVED, event));
			if(aco == null) return null;
			return aco.getContext();
		}
		catch(Exception e)
		{
			Logger.reportException(e);
			return null;
		}
	}

	public void finishSession()
	{
		try
		{
			poster.setExpectedEvent(new AppControlObj(AppControlObj.FINISH_SESSION, null));
		}
		catch(Exception e){Logger.reportException(e);}
	}

	public void postEventToApplication(String event, boolean interpol) throws IOException
	{
      poster.postEvent(new AppControlObj(AppControlObj.EVENT_RECEIVED, event, interpol));
	}
}
