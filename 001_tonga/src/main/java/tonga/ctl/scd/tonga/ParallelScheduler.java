/*
 * Runs the test list with one worker thread per test suite, so different suites run at the same
 * time while the tests of a single suite run one after another in list order. The calling thread
 * only dispatches: it looks up the suite's queue in SuitePool, creating and starting one if none
 * exists, and appends the test. Each queue thread takes tests until its queue is empty, removes
 * its own pool entry and wakes the caller. The caller returns once the pool is empty. The synchObj
 * lock guards SuitePool and the contents of every queue.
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
 * ParallelScheduler: scheduler that allows to run several test suites in parallel
 * In any time only one test from each suite is run
 * As soon as previous test finishes, next test is started
 *
 */

public class ParallelScheduler extends TongaTestScheduler {
    /**
     * Maps a suite name to its queue thread. An entry exists only while that thread still has
     * tests to take, and it is read and written only while synchObj is held.
     */
    private HashMap SuitePool = new HashMap(100, 0.25f);
    /**
     * Lock for SuitePool and for every ParSchedulerTestQueue's list, and the monitor the
     * dispatching thread waits on.
     */
    final private Object synchObj = new Object();

    public ParallelScheduler() {
        super();
    }

    protected void _runScheduler(ServerFlowControl flowCtrl,
        InitLevelControl initControl,
        ServiceProviderManager sCtrlUnit)
        throws Exception
    {
        TestListItem currTest = null;

        while ((currTest = TestList.getNextTestToRun()) != null) {

            String cSuite = currTest.getTestSuite();

            synchronized (synchObj) {
            // suite cSuite is not in the pool - new test queue should be created
            if (!SuitePool.containsKey(cSuite)) {
                // The slot is registered and the first test is pushed before start, so the
                // thread's first removeFirst always finds an element.
                ParSchedulerTestQueue ptq = new ParSchedulerTestQueue(initControl, sCtrlUnit);
                // set suite slot in pool
                setSuiteSlot(cSuite, ptq);
                ptq.setSuiteName(currTest);
                // add test to a queue
                updateSuiteSlot(cSuite, currTest);
                // start test queue
                ptq.start();

            // if we have that suite's queue in pool - just add test to that queue
            } else {
                // Slots are removed under this same lock at the moment a queue is seen empty, so a
                // slot found here belongs to a thread that will still dequeue this test.
                updateSuiteSlot(cSuite, currTest);
            }
            }
        }
        synchronized (synchObj) {
            // Each finishing queue thread calls notifyAll, and the loop rechecks the pool after
            // every wake-up.
            while (!(SuitePool.isEmpty())) {
                synchObj.wait();
            }
        }
    }

    private void setSuiteSlot(String suite, ParSchedulerTestQueue q) {
        SuitePool.put(suite, q);
    }

    /**
     * Expects the slot to exist and the caller to hold synchObj.
     */
    private void updateSuiteSlot(String suite, TestListItem tc) {
        ParSchedulerTestQueue pstq = (ParSchedulerTestQueue) SuitePool.get(suite);
        pstq.push(tc);
    }

    private void unsetSuiteSlot(String suite) {
        SuitePool.remove(suite);
    }


    /**
     * queue of tests for each test suite
     * one queue -> one thread
     * each thread works with its own test suite
     */
    final class ParSchedulerTestQueue extends Thread {
        /**
         * Set through setSuiteName before start and used as the SuitePool key when the thread
         * removes itself.
         */
        String suiteName = null;
        private LinkedList queue;
        /**
         * Checked only between tests, so a test already running is not interrupted.
         */
        private boolean stopFlag = false;
        InitLevelControl initControl;
        ServiceProviderManager sCtrUnit;
        Output initOutput;
        /**
         * Passed as the last argument to every TongaTestLevelControl this thread creates.
         */
        final String comporexecoverride = "";
        EnvTable env;
        byte resRemove;

        ParSchedulerTestQueue(InitLevelControl _initControl, ServiceProviderManager _sCtrUnit) {
            super();
            initControl = _initControl;
            sCtrUnit = _sCtrUnit;
            initOutput = initControl.getLevelOutput();
            env = initControl.getEnvTable();
            // Computed once per thread from TONGA_REMOVE and reused for every test of the suite.
            resRemove = getResRemove((Object[])(env.getEnv("TONGA_REMOVE")));
            queue = new LinkedList();
        }

        public void setSuiteName(TestListItem tc) {
            suiteName = tc.getTestSuite();
        }

        public String getSuiteName() {
            return suiteName;
        }

        public void push(TestListItem tc) {
            queue.addLast(tc);
        }

        public void run() {
            try {
                TestListItem tc;
                synchronized (synchObj) {
                    tc = (TestListItem) queue.removeFirst();
                }
                // run test
                while (!(stopFlag) && (tc != null)) {
                    Logger.debugMessage("Suite thread " + suiteName + " is running " + tc.getTestName());
                    runTest(tc, initControl, sCtrUnit, env, resRemove, initOutput, comporexecoverride);
                    // get one more test from queue
                    synchronized (synchObj) {
                        if (!(queue.isEmpty()))
                            tc = (TestListItem) queue.removeFirst();
                        else {
                            tc = null;
                            // The slot is dropped in the same locked step that finds the queue
                            // empty, so a later test of this suite makes the dispatcher start a
                            // fresh queue thread.
                            unsetSuiteSlot(suiteName);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.reportException(e);
                return;
            }
            synchronized(synchObj) {
                // The identity check keeps a newer thread started for the same suite name from
                // being removed, and it still clears the slot when the loop ended through
                // stopFlag.
                if (SuitePool.get(suiteName) == this)
                    unsetSuiteSlot(suiteName);
                synchObj.notifyAll();
            }
        }

        public void stopThread() {
            stopFlag = true;
        }


        /**
         * Example: the 3rd of 10 tests in its suite and the 25th of 200 overall gives "3/10
         * 25/200".
         */
        private String getNumbers(TestListItem tls) {
            return tls.getSuiteOrderNumber()+"/"+
                   tls.getSuiteTotalNumber()+" "+
                   tls.getTotalOrderNumber()+"/"+
                   TestList.getTotalTestNumber();
        }

        /**
         * Handles one test in the same way as DTongaScheduler but without timing, and prefixes the
         * result with the test's position numbers. It also catches Error, so one failing test does
         * not end the suite's thread.
         */
        void runTest(TestListItem currTest,
            InitLevelControl initControl,
            ServiceProviderManager sCtrlUnit,
            EnvTable env,
            byte resRemove,
            Output initOutput,
            String comporexecoverride) {
        try {
            SuiteLevelControl slc;

            if (((slc = initSuite(currTest, initControl, sCtrlUnit)) == null) ||
                (slc.initFailed())) {
                Logger.debugMessage("Suite `" + currTest.getTestSuite() + "' skipped: can not make suite ready.");
                TestDescription testDescription = (currTest.getTestDescription((slc != null) ? slc.getEnvTable() : env));
                if (slc != null) {
                    testDescription.addAppDescr((Vector)slc.getLogDescription());
                }
                Logger.logData(testDescription);
                PreparedTest.finish(currTest, resRemove, initOutput, "TEST " + currTest.toString(), "WAS_NOT_RUN");
                return;
            }

            ServiceProvider sp = sCtrlUnit.getLocalServiceProvider();
            PreparedTest trs = new PreparedTest(currTest,
                    new TongaTestLevelControl(currTest,
                            (String) env.getEnv("init.work.dir"),
                            slc,
                            sCtrlUnit,
                            initOutput,
                            comporexecoverride),
                    slc, sp);

            slc.updateTlogWithTestInfo(currTest.getTestWorkDir(),
                                    currTest.getTestName());
            if (sp != null) { //run test
                trs.start();
                trs.join();
            }
            Logger.logData(trs.testLevel.getLogDescription());
            // The prefix ends with a space because the instance finish joins it to the status with
            // no separator, for example "TEST 3/10 25/200 x PASS".
            trs.finish(initOutput, resRemove, "TEST " + getNumbers(currTest) + " " + currTest.toString() + " ");
        } catch (Exception e) {
            Logger.reportException(e);
            // mark the test as incomplete before it is finished, so its backup sees the status
            currTest.setTestStatus((byte) 2);
            PreparedTest.finish(currTest, resRemove, initOutput);
        } catch (Error er) {
            Logger.reportError(er);
            currTest.setTestStatus((byte) 2);
            PreparedTest.finish(currTest, resRemove, initOutput);
           }
        }
    }
}
