/*
 * Runs tests concurrently, with one worker thread per suite. The main loop hands each test from
 * TestList to its suite's queue, starting a new queue thread the first time a suite appears. Each
 * queue thread runs its tests in order, one at a time, and removes its slot from SuitePool when
 * its queue is empty. The main thread then waits on synchObj until the pool is empty. SuitePool
 * and every queue are shared between threads and touched only while holding synchObj, which also
 * carries the wait and notify signals.
 */
package tonga.ctl.scd.tonga;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.tlc.TongaTestLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Parallel scheduler, one thread one suite.
 * <p>
 * Caller of this class' method:
 * <code><pre>
 * TestScheduler.runScheduler(ServerFlowControl, InitLevelControl, ServiceProviderManager)
 *    ParallelScheduler._runScheduler(ServerFlowControl, InitLevelControl, ServiceProviderManager)
 * </pre></code>
 */
public class ParallelScheduler extends TongaTestScheduler {

    /**
     * An initial capacity of 100 with load factor 0.25 gives a table of 128 buckets that resizes
     * once more than 32 suites are present.
     */
    private HashMap SuitePool = new HashMap(100, .25F);
    /**
     * The lock object for SuitePool and all queue contents. The main thread waits on it, and queue
     * threads notify it when they finish.
     */
    private final Object synchObj = new Object();

    /**
     * Here takes place running all the prepared test jobs.
     */
    @Override
    protected void _runScheduler(ServerFlowControl flowCtrl,
            InitLevelControl initControl,
            ServiceProviderManager sCtrlUnit) throws Exception {
        TestListItem currTest = null;

        while ((currTest = (TestList.getNextTestToRun())) != null) {
            String cSuite = currTest.getTestSuite();
            synchronized (synchObj) {
                // For a suite's first test the queue is registered, filled and only then started,
                // all under the lock. The thread's first removeFirst therefore always finds an
                // item.
                if (!SuitePool.containsKey(cSuite)) {
                    ParSchedulerTestQueue ptq = new ParSchedulerTestQueue(initControl, sCtrlUnit);
                    setSuiteSlot(cSuite, ptq);
                    ptq.setSuiteName(currTest);
                    updateSuiteSlot(cSuite, currTest);
                    ptq.start();
                } else {
                    // Later tests are appended to the running queue. If that thread has already
                    // emptied its queue and removed its slot, the branch above starts a new thread
                    // for the suite.
                    updateSuiteSlot(cSuite, currTest);
                }
            }
        }
        //All tests inited here but they are not finished
        //we have to wait
        synchronized (synchObj) {
            // The loop rechecks after each wakeup, because a notify means only one suite thread
            // ended while others may still hold slots.
            while (!(SuitePool.isEmpty())) {
                synchObj.wait();
            }
        }
    }

    private void setSuiteSlot(String suite, ParSchedulerTestQueue q) {
        SuitePool.put(suite, q);
    }

    private void updateSuiteSlot(String suite, TestListItem tc) {
        ParSchedulerTestQueue pstq = (ParSchedulerTestQueue) SuitePool.get(suite);
        pstq.push(tc);
    }

    private void unsetSuiteSlot(String suite) {
        SuitePool.remove(suite);
    }

    /**
     * One test suite has one thread.
     */
    final class ParSchedulerTestQueue extends Thread {

        String suiteName = null;
        private LinkedList queue;
        /**
         * Checked before each test, so a test that is already running finishes first. It is set by
         * stopThread.
         */
        private boolean stopFlag = false;
        InitLevelControl initControl;
        ServiceProviderManager sCtrUnit;
        Output initOutput;
        /**
         * This empty string is passed unchanged to every TongaTestLevelControl this queue builds.
         */
        final String comporexecoverride = "";
        EnvTable env;
        byte resRemove;

        ParSchedulerTestQueue(InitLevelControl _initControl,
                ServiceProviderManager _sCtrUnit) {
            initControl = _initControl;
            sCtrUnit = _sCtrUnit;
            initOutput = initControl.getLevelOutput();
            env = initControl.getEnvTable();
            // Each queue derives its own resRemove from TONGA_REMOVE and uses it for every test it
            // finishes.
            resRemove = getResRemove((Object[]) env.getEnv("TONGA_REMOVE"));
            queue = new LinkedList();
        }

        public void setSuiteName(TestListItem tc) {
            suiteName = tc.getTestSuite();
        }

        public String getSuiteName() {
            return suiteName;
        }

        public void push(TestListItem tc) {
            // push does no locking of its own. Both callers in the main loop hold synchObj while
            // calling it.
            queue.addLast(tc);
        }

        @Override
        public void run() {
            try {
                TestListItem tc;
                synchronized (synchObj) {
                    // Taken under the lock. The dispatch order in _runScheduler guarantees the
                    // queue is not empty at this point.
                    tc = (TestListItem) queue.removeFirst();
                }
                while (!stopFlag && tc != null) {
                    Logger.debugMessage
                            ("Suite thread " + suiteName + " is running " +
                            tc.getTestName());
                    runTest(tc, initControl, sCtrUnit, env, resRemove, initOutput,
                            comporexecoverride);

                    // The thread ends once its queue is empty; its slot is removed in the same step.
                    synchronized (synchObj) {
                        if (!(queue.isEmpty())) {
                            tc = (TestListItem) queue.removeFirst();
                        } else {
                            tc = null;
                            unsetSuiteSlot(suiteName);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception here returns at once, skipping the slot check and notifyAll below.
                // runTest catches its own exceptions and errors.
                Logger.reportException(e);
                return;
            }
            synchronized (synchObj) {
                // The slot is removed only if it still maps to this thread. The loop may already
                // have removed it, and the main loop may since have registered a new thread for
                // the same suite.
                if (SuitePool.get(suiteName) == this) {
                    unsetSuiteSlot(suiteName);
                }
                synchObj.notifyAll();
            }
        }

        public void stopThread() {
            stopFlag = true;
        }

        /**
         * Internal method that helps to generate header
         * output about the current test
         */
        private String getNumbers(TestListItem tls) {

            // For example, suite order 3 of 10 and total order 42 of 200 give "3/10 42/200".
            return tls.getSuiteOrderNumber() + "/" +
                    tls.getSuiteTotalNumber() +
                    " " +
                    tls.getTotalOrderNumber() +
                    "/" +
                    TestList.getTotalTestNumber();
        }

        void runTest(TestListItem currTest, InitLevelControl initControl,
                ServiceProviderManager sCtrlUnit, EnvTable env,
                byte resRemove, Output initOutput, String comporexecoverride) {
            try {
                SuiteLevelControl slc;
                // This is the same skip rule as the distributed scheduler: a null or failed suite
                // control means the test is logged and finished as not run.
                if (((slc = initSuite(currTest, initControl, sCtrlUnit)) == null)
                        || (slc.initFailed())) {
                    Logger.debugMessage("Suite `" + currTest.getTestSuite()
                            + "' skipped: can not make suite ready.");

                    TestDescription testDescription = currTest.getTestDescription(
                            (slc != null) ? slc.getEnvTable() : env);

                    if (slc != null) {
                        testDescription.addAppDescr(
                                (Vector) slc.getLogDescription());
                    }

                    Logger.logData(testDescription);
                    PreparedTest.finish(currTest, resRemove, initOutput,
                            "TEST " + currTest.toString(),
                            "WAS_NOT_RUN");
                    return;
                }

                // Unlike the distributed variant, the level control also receives the service
                // provider manager and the override string, and no result test list is written.
                PreparedTest trs = new PreparedTest(currTest,
                        new TongaTestLevelControl(currTest,
                        (String) env.getEnv("init.work.dir"),
                        slc, sCtrlUnit, initOutput,
                        comporexecoverride), slc);
                slc.updateTlogWithTestInfo(currTest.getTestWorkDir(),
                        currTest.getTestName());

                ServiceProvider sp;
                // join blocks only this suite thread, so tests of other suites keep running
                // meanwhile.
                if ((sp = sCtrlUnit.getLocalServiceProvider()) != null) {
                    trs.createThread(sp);
                    trs.testThread.start();
                    trs.testThread.join();
                }

                Logger.logData(trs.testLevel.getLogDescription());
                // The status line carries the numbers from getNumbers, for example "TEST 3/10
                // 42/200 <test> ".
                trs.finish(initOutput, resRemove,
                        "TEST " + getNumbers(currTest) +
                        " " + currTest.toString() + " ");
            }
            catch (Exception e) {
                // Both Exception and Error are caught so one failing test does not end its suite
                // thread. Status 2 is set before the test is finished, so its backup and report
                // see it.
                Logger.reportException(e);
                currTest.setTestStatus(TestListItem.TEST_INCOMPLETE);
                PreparedTest.finish(currTest, resRemove, initOutput);
            }
            catch (Error er) {
                Logger.reportError(er);
                currTest.setTestStatus(TestListItem.TEST_INCOMPLETE);
                PreparedTest.finish(currTest, resRemove, initOutput);
            }
        }
    }
}
