package tonga.util.svm;

import java.io.PrintWriter;
import java.util.Hashtable;

import tonga.util.logger.Logger;

/**
 * <p>
 * <b>SameVM</b> is an engine to execute <b>requests</b> in the same VM. A
 * <b>request</b> consists of a classpath, classname, method and arguments
 * written in a <b>Vector</b> object. Prepared requests are kept in an
 * execution queue; execution runs in a separate thread.
 * </p>
 * 
 */

public abstract class SameVM {
	private static final Hashtable execQueue = new Hashtable();

	abstract PrintWriter genSVMPrintWriter(long id, long requestId, long channelId, int streamType);

	private static void addToExecQueue(final Object obj, final long id) {
		synchronized (execQueue) {
			execQueue.put(new Long(id), obj);
		}
	}

	public static Object getRequestFromExecQueue(final long id) {
		synchronized (execQueue) {
			return execQueue.remove(new Long(id));
		}
	}

	/**
	 * <b>proceedWithObject</b> handles a request object. Command index 1
	 * prepares the request for execution, command index 4 executes it.
	 * 
	 * @param newObject
	 *            an input request object.
	 * @return the resulting status or <b>null</b> for other requests
	 * @see SVMExecRequest
	 */
	public static SVMExecStatus proceedWithObject(final SVMExecRequest newObject) {
		if (newObject != null)
			if (newObject.getCommandIndex() == 1)
				return prepForExecOnSVM(newObject);
			else if (newObject.getCommandIndex() == 4) return execOnSVM(newObject);
		return null;
	}

	protected static SVMExecStatus prepForExecOnSVM(final SVMExecRequest req) {
		SVMExecStatus prepStat = null;
		try {
			final ExecQueueItem[] eqiArr = ExecQueueItem.initAndPrepareForExec(req, 1);
			addToExecQueue(eqiArr, req.getRequestId());
			prepStat = new SVMExecStatus(2, req.getRequestId());
		} catch (final Exception e) {
			Logger.reportException(e);
			prepStat = new SVMExecStatus(3, e.toString(), req.getRequestId());
		} catch (final Error err) {
			Logger.reportError(err);
			prepStat = new SVMExecStatus(3, err.toString(), req.getRequestId());
		}

		return prepStat;
	}

	protected static SVMExecStatus execOnSVM(final SVMExecRequest req) {
		SVMExecStatus execStat = null;
		try {
			final ExecThread et = new ExecThread(req);
			et.start();
			et.join();
			execStat = et.status;
		} catch (final Exception e) {
			Logger.reportException(e);
			execStat = new SVMExecStatus(6, e.toString(), req.getRequestId());
		}
		Logger.debugMessage("execStat: " + execStat.execRes);
		return execStat;
	}
}
