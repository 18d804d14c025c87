/*
 * Runs one same-VM request. It fetches the queued items for the request id, starts all of them,
 * then waits for each in turn until that item's deadline of launchTime plus timeOut. An item still
 * alive at its deadline, an interrupted wait, or a result code of -2 after the wait marks the item
 * EXEC_TIMEOUT. The result of the last such item, or of the first item when none failed, is logged
 * if it is an exception and stored in status.
 */
package tonga.util.svm;

import tonga.util.logger.Logger;
import tonga.util.parser.lcomponent.ExecStatmentBase;
import tonga.util.tsync.TimeOutReachedException;

class ExecThread extends Thread {
    private long reqIndex = -1;
    /**
     * Stays null until run finishes, and stays null if no items are found for the id.
     */
    public SVMExecStatus status = null;

    /**
     * Only the id is kept, so the items must be queued before the thread is started.
     */
    public ExecThread(SVMExecRequest reqArr) throws Exception {
        this.reqIndex = reqArr.getRequestId();
    }

    public void run() {
        Logger.debugMessage("int ExecThread::run");
        int lastFailure = -1;
        ExecQueueItem[] execItemArr = (ExecQueueItem[])SameVM.getRequestFromExecQueue(reqIndex);

        if(execItemArr == null) {
            Logger.reportException(new Exception("No ExecQueueItem found for id: "+reqIndex));
            return;
        }

        if(execItemArr[0] == null) {
            Logger.reportException(new Exception("No ExecQueueItem found for id: "+reqIndex));
            return;
        }

        int concurrency  = execItemArr.length;
        Logger.debugMessage("int ExecThread::run:concurrency "+concurrency);

        // All items start before any waiting begins, so they run concurrently and their deadlines
        // count from nearly the same moment.
        for(int i = 0; i < concurrency; i++) {
            execItemArr[i].launchTime = System.currentTimeMillis();
            execItemArr[i].start();
        }

        for(int i = 0; i < concurrency; i++) {
            try {
                long curTime = System.currentTimeMillis();
                Logger.debugMessage("Time to wait: "+(execItemArr[i].launchTime + execItemArr[i].timeOut)+"; cur Time: "+curTime);

                // With launchTime 1000, timeOut 500 and now 1200, the else branch joins for 300
                // ms. If now were already 1600, there is no wait, and a still-running item is
                // marked timed out.
                if(execItemArr[i].launchTime + execItemArr[i].timeOut < curTime) {
                    Logger.debugMessage("Join 0");
                    // A timeOut of 0 waits without limit.
                    if(execItemArr[i].timeOut == 0) {
                        execItemArr[i].join(0);
                    } else if(execItemArr[i].isAlive()) {
                        throw new TimeOutReachedException("Test Timedout Exception");
                    }
                } else {
                    Logger.debugMessage("Join "+((execItemArr[i].timeOut + execItemArr[i].launchTime) - curTime));
                    execItemArr[i].join((execItemArr[i].timeOut + execItemArr[i].launchTime) - curTime);
                    if(execItemArr[i].isAlive()) {
                        throw new TimeOutReachedException("Test Timedout Exception");
                    }
                }
            } catch(InterruptedException ie) {
                lastFailure = i;
                execItemArr[i].execResCode = ExecStatmentBase.EXEC_TIMEOUT;
                execItemArr[i].execRes = ie;
            } catch(TimeOutReachedException te) {
                lastFailure = i;
                execItemArr[i].execResCode = ExecStatmentBase.EXEC_TIMEOUT;
                execItemArr[i].execRes = te;
            }
            // A result code of -2 left after the wait is also turned into a timeout.
            if(execItemArr[i].execResCode == -2) {
                lastFailure = i;
                execItemArr[i].execResCode = ExecStatmentBase.EXEC_TIMEOUT;
                execItemArr[i].execRes = new Exception("Execution timeout");
            }
        }
        // A later failure overrides an earlier one, so only the highest failing index is reported.
        int reportId  = lastFailure == -1?0:lastFailure;
        Logger.debugMessage("execItemArr[reportId].execRes: "+execItemArr[reportId].execRes);
        
        if(Exception.class.isInstance(execItemArr[reportId].execRes))
            Logger.reportException((Exception)execItemArr[reportId].execRes);
        
        status = new SVMExecStatus(execItemArr[reportId].execResCode, execItemArr[reportId].execRes,
                                   execItemArr[reportId].requestId);
        
        //clean-up
        execItemArr[reportId].closeOutput();
    }
}
