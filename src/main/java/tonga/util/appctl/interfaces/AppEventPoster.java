package tonga.util.appctl.interfaces;

import java.io.IOException;

import tonga.util.appctl.AppControlObj;

/**
 * Passes events to a registered application, and asks it for an expected event (null when it
 * has not been seen yet).
 */
public interface AppEventPoster
{
    public void postEvent(AppControlObj ctlObj) throws IOException;
    public Object setExpectedEvent(AppControlObj ctlObj) throws IOException;
}
