/*
 * Contract for reacting to a handled process that exceeded its time limit.
 */
package tonga.util;

import jrockit.qa.tools.processhandler.HandledProcess;

public abstract class TimeoutHandler {
	public abstract void handleTimeout(HandledProcess process) throws Exception;
}
