/*
 * Runs prepared tests concurrently as a producer and a consumer. A TestPreparator thread takes
 * each test from TestList, readies its suite through initSuite, and builds a level control and a
 * PreparedTest with its thread. It appends the PreparedTest to preparedTestVec, holding back while
 * maxPrep tests are already queued. _runScheduler, on the calling thread, moves queued tests into
 * runningPreparedTestArr (one slot per TEST_CONCURRENCY), starts them, and for each finished one
 * writes resultTL.tl, logs it and calls finish. initTestConcurrency must run before the slot array
 * is used; the queue is guarded by locking on the Vector itself, while only the scheduling thread
 * touches the slot array.
 */
package tonga.ctl.scd.tonga;

import java.util.Vector;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.tlc.DTongaTestLevelControl;
import tonga.ctl.lvl.tlc.JckTestLevelControl;
import tonga.ctl.lvl.tlc.JtregTestLevelControl;
import tonga.ctl.lvl.tlc.TongaTestLevelControl;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.misc.StrUtil;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

public class TongaScheduler extends TongaTestScheduler {

    /**
     * Number of tests allowed to run at once; stays 1 when TEST_CONCURRENCY is absent or not an
     * integer.
     */
    protected int testConcur = 1;
    /**
     * Queue of tests the preparator has made ready, filled by TestPreparator and drained from the
     * front by _runScheduler; every compound check-and-act on it is done under a lock on this
     * Vector.
     */
    protected final Vector<PreparedTest> preparedTestVec = new Vector(); 

    /**
     * One slot per concurrent test, where null means free; sized in initTestConcurrency, so it is
     * null until that runs.
     */
    protected PreparedTest []runningPreparedTestArr = null;

    // execution mode override taken from the -execution parameter.

    protected String comporexecoverride = "";

    /**
     * Reads the -execution parameter, turning null into the empty string so later equals checks
     * work, and the first TEST_CONCURRENCY value, then allocates one slot per concurrent test. A
     * parse failure is logged at debug level and testConcur keeps its prior value.
     */
    protected void initTestConcurrency(EnvTable env) {    
        // to handle prep only mode stuff.
        comporexecoverride = (String) params.get("-execution");
        if (comporexecoverride == null)
            comporexecoverride = "";

        try {
            Object []obj = (Object []) env.getEnv("TEST_CONCURRENCY");
            if (obj != null) {
                testConcur = Integer.parseInt(obj[0].toString());
            }
        } catch (Exception e) {
            Logger.debugMessageOut(StrUtil.getFullStackTrace(e));
        }

        runningPreparedTestArr = new PreparedTest[testConcur];
    }

    /**
     * Drives a whole run: starts the preparator, then loops filling, harvesting and waiting on
     * slots until the preparator has ended with the queue empty, and finally drains the tests
     * still running. Any exception is printed and swallowed, so callers see a normal return.
     */
    protected void _runScheduler(ServerFlowControl flowCtrl, InitLevelControl initControl, ServiceProviderManager sCtrlUnit) throws Exception {
        try {
            ServerFlowControl.launchAllServiceProviders();
            
            EnvTable env = initControl.getEnvTable();
            Output initOutput = initControl.getLevelOutput();

            initTestConcurrency(env);

            // get the preferences for the test resources removing.
            byte testResRemove = getResRemove((Object []) env.getEnv("TONGA_REMOVE"));

            // In precompile mode nothing is removed, so a zero mask goes to the preparator and to
            // every finish call; otherwise the TONGA_REMOVE mask applies, e.g. PASS and FAIL give
            // 3.
            if (comporexecoverride != null && comporexecoverride.equals("precompile")) {
                testResRemove = 0;
            }

            // create and start test preparator
            TestPreparator tp = new TestPreparator(initControl, sCtrlUnit, (Object[]) env.getEnv("TEST_CONCURRENT_PREP"), testResRemove);

            // The preparator runs alongside this thread; from here on preparedTestVec is shared
            // between the two.
            tp.start();

            int readyTestsNum = 0;
            synchronized (preparedTestVec) {
                readyTestsNum = preparedTestVec.size();
            }
            // Polls every 50 ms until the first test is queued or the preparator ends; if it ends
            // with nothing queued, the main loop below is skipped entirely.
            while (tp.isAlive() && (readyTestsNum == 0)) {
                synchronized (preparedTestVec) {
                    readyTestsNum = preparedTestVec.size();
                }
                Thread.sleep(50);
            }
                
            synchronized (preparedTestVec) {
                readyTestsNum = preparedTestVec.size();
            }
            // Each pass fills free slots, records tests that have finished, and otherwise blocks
            // briefly on running ones; the loop ends once the queue is empty after the preparator
            // has stopped, leaving tests still in slots to the drain after it.
            while (readyTestsNum > 0) {
                boolean newLoop = false;
                if (readyTestsNum > 0) {
                    // Starts queued tests in free slots in index order; the break leaves the for
                    // loop as soon as the queue runs dry, so later free slots stay null.
                    for (int i = 0; i < testConcur; i++) {
                        if (runningPreparedTestArr[i] == null)
                        synchronized (preparedTestVec) {
                            if (preparedTestVec.size() > 0) {
                                runningPreparedTestArr[i] = (PreparedTest) preparedTestVec.remove(0);
                                runningPreparedTestArr[i].testThread.start();
                            } else {
                                break;
                            }
                        }
                    }
                }

                // Harvests every slot whose thread has ended: its result test list goes to
                // <init.work.dir>/<test work dir>/resultTL.tl, its log description is recorded,
                // and finish gets a label such as "TEST 3/10 25/200 name " built by getNumbers.
                // Clearing the slot marks it free for the next fill.
                for (int i = 0; i < testConcur; i++) {
                    if (runningPreparedTestArr[i] != null && !runningPreparedTestArr[i].testThread.isAlive()) {
                        String resDir = env.getEnv("init.work.dir") + "/" + runningPreparedTestArr[i].testItem.getTestWorkDir() + "/" + "resultTL.tl";
                        initOutput.addStreamAbsPath(resDir);
                        TestList.writeResultTestlist((FileOutputStreamStd) initOutput.getStream(resDir),runningPreparedTestArr[i].testItem);
                        initOutput.closeStream(resDir);
                        Logger.logData(runningPreparedTestArr[i].testLevel.getLogDescription());
                        runningPreparedTestArr[i].finish(initOutput, testResRemove, "TEST " + getNumbers(runningPreparedTestArr[i].testItem) + " " + runningPreparedTestArr[i].testItem.toString() + " ");
                        runningPreparedTestArr[i] = null;
                        newLoop = true;
                    }
                }

                synchronized (preparedTestVec) {
                    readyTestsNum = preparedTestVec.size();
                }

                // If a slot was freed and work is waiting, go straight back to fill it rather than
                // block on the running tests.
                if (newLoop && (readyTestsNum > 0)) {
                    continue;
                }

                // Nothing was freed, so wait on each running test for up to 100 ms in turn; the
                // first one to end is recorded as above and sets newLoop, which skips the waits on
                // the remaining slots for this pass.
                for (int i = 0; i < testConcur; i++) {
                    if (newLoop) {
                        break;
                    }
                    
                    if (runningPreparedTestArr[i] != null && runningPreparedTestArr[i].testThread.isAlive()) {
                        try {
                            runningPreparedTestArr[i].testThread.join(100);
                        } catch (Exception e) {
                            Logger.debugMessageOut(StrUtil.getFullStackTrace(e));
                        }
                        if (!runningPreparedTestArr[i].testThread.isAlive()) {
                            String resDir = env.getEnv("init.work.dir") + "/" + runningPreparedTestArr[i].testItem.getTestWorkDir() + "/" + "resultTL.tl";
                            initOutput.addStreamAbsPath(resDir);
                            TestList.writeResultTestlist((FileOutputStreamStd) initOutput.getStream(resDir),runningPreparedTestArr[i].testItem);
                            initOutput.closeStream(resDir);

                            Logger.logData(runningPreparedTestArr[i].testLevel.getLogDescription());
                            runningPreparedTestArr[i].finish(initOutput,testResRemove, "TEST " + getNumbers(runningPreparedTestArr[i].testItem) + " " + runningPreparedTestArr[i].testItem.toString() + " ");
                            runningPreparedTestArr[i] = null;
                            newLoop = true;
                        }
                    }
                }

                synchronized (preparedTestVec) {
                    readyTestsNum = preparedTestVec.size();
                }
                // With the queue empty this waits at 50 ms intervals for the preparator to queue
                // more or to end; finished tests in the slots are not recorded during this wait.
                while (tp.isAlive() && (readyTestsNum == 0)) {
                    synchronized (preparedTestVec) {
                        readyTestsNum = preparedTestVec.size();
                    }
                    Thread.sleep(50);
                }
                synchronized (preparedTestVec) {
                    readyTestsNum = preparedTestVec.size();
                }
            }

            // Drain: waits without a timeout for each test still in a slot, then records it the
            // same way, here logging its description before writing resultTL.tl.
            for (int i = 0; i < testConcur; i++) {
                if (runningPreparedTestArr[i] != null) {
                    if (runningPreparedTestArr[i].testThread.isAlive()) {
                        try {
                            runningPreparedTestArr[i].testThread.join();
                        } catch (Exception e) {
                            Logger.debugMessageOut(StrUtil.getFullStackTrace(e));
                        }
                    }
                    Logger.logData(runningPreparedTestArr[i].testLevel.getLogDescription());
                    String resDir = env.getEnv("init.work.dir") + "/" + runningPreparedTestArr[i].testItem.getTestWorkDir() + "/" + "resultTL.tl";
                    initOutput.addStreamAbsPath(resDir);
                    TestList.writeResultTestlist((FileOutputStreamStd) initOutput.getStream(resDir),runningPreparedTestArr[i].testItem);
                    initOutput.closeStream(resDir);

                    runningPreparedTestArr[i].finish(initOutput, testResRemove, "TEST " + getNumbers(runningPreparedTestArr[i].testItem) + " " + runningPreparedTestArr[i].testItem.toString() + " ");
                    runningPreparedTestArr[i] = null;
                }
            }
            // Writes the updated test map to testlist.map under output.dir once every slot has
            // been finished.
            TongaScheduler.updateMapFile(env);

        } catch (Exception ere) {
            ere.printStackTrace();
        }
    }

    /**
     * Builds the position part of a test label: suite order/suite total, then overall
     * order/overall test count, e.g. 3/10 25/200.
     */
    private String getNumbers(TestListItem tli) {
        return tli.getSuiteOrderNumber() + "/" + tli.getSuiteTotalNumber() + " " + tli.getTotalOrderNumber() + "/" + TestList.getTotalTestNumber();
    }

    /**
     * Producer thread that readies tests one at a time in TestList order and hands them to the
     * scheduler through preparedTestVec. _runScheduler creates just one, so no other producer can
     * add between its size check and its add.
     */
    class TestPreparator extends Thread {
        
        // Initialize control units to use
        InitLevelControl initControl = null;
        ServiceProviderManager sCtrlUnit = null;
        Output initOutput = null;
        EnvTable env = null;

        /**
         * Upper bound on queued tests not yet started; taken from the first TEST_CONCURRENT_PREP
         * value, and stays 1 when that is missing or unparseable.
         */
        private int maxPrep = 1;

        /**
         * Removal mask from getResRemove, passed to finish for tests that are ended here without
         * being queued.
         */
        private byte testResRemove = 0;

        public TestPreparator(InitLevelControl initControl, ServiceProviderManager sCtrlUnit, Object []prepEnv, byte testRemove) {
            this.initControl = initControl;
            this.sCtrlUnit = sCtrlUnit;

            initOutput = initControl.getLevelOutput();
            env = initControl.getEnvTable();

            testResRemove = testRemove;

            // Without a TEST_CONCURRENT_PREP value the default maxPrep of 1 stands.
            if (prepEnv == null || prepEnv[0] == null) {
                return;
            }

            try {
                maxPrep = Integer.parseInt(prepEnv[0].toString());
            } catch (Exception e) {
                Logger.debugMessageOut(StrUtil.getFullStackTrace(e));
            }
        }

        public void run() {
            Logger.debugMessageOut("T_PREP thread: started.");
            
            TestListItem currTest = null;
            SuiteLevelControl slc = null;

            PreparedTest prepTest = null;
            TestListItem prevTest = null;

            int qTests = 0;

            // Runs until TestList has no test left; a failing step finishes that test at once and
            // moves on, so one bad test or suite does not stop the others.
            while((currTest = TestList.getNextTestToRun()) != null) {
                Logger.debugMessageOut("T_PREP: Got next test to exec: " + currTest.toString());
                prevTest = currTest;
                prepTest = null;
                DTongaTestLevelControl tlc = null;
                try {
                    // A suite that cannot be built (null) or whose preparation failed makes the
                    // test WAS_NOT_RUN; its description uses the suite's environment when there is
                    // a suite, else the init environment, and carries the suite's log lines.
                    if ((slc = initSuite(currTest,initControl,sCtrlUnit)) == null || slc.initFailed()) {
                        Logger.debugMessageOut("T_PREP: Suite " + currTest.getTestSuite() + " skipped: can not make suite ready.");
                        TestDescription testDescription = currTest.getTestDescription(slc!=null?slc.getEnvTable():env);
                        if (slc != null)
                            testDescription.addAppDescr((Vector) slc.getLogDescription());
                        Logger.logData(testDescription);
                        PreparedTest.finish(currTest,testResRemove,initOutput,"TEST " + currTest.toString(),"WAS_NOT_RUN");
                        continue;
                    }
                    Logger.debugMessageOut("T_PREP: Suite " + currTest.getTestSuite() + " is ready.");
                    
                    // Picks the level control by test type prefix: jck first, then jtreg or
                    // globalsuite, and any other type gets the plain Tonga control.
                    if (currTest.getTestType().indexOf("jck") == 0) {
                        tlc = new JckTestLevelControl(currTest, (String) env.getEnv("init.work.dir"), slc, sCtrlUnit, initOutput,comporexecoverride);
                    } else if ((currTest.getTestType().indexOf("jtreg") == 0) || (currTest.getTestType().indexOf("globalsuite") == 0)) {
                        tlc = new JtregTestLevelControl(currTest, (String) env.getEnv("init.work.dir"), slc, sCtrlUnit, initOutput,comporexecoverride);
                    } else {
                        tlc = new TongaTestLevelControl(currTest, (String) env.getEnv("init.work.dir"), slc, sCtrlUnit, initOutput,comporexecoverride);
                    }
                    
                    // Updating Tlog.tl file with test information.
                    slc.updateTlogWithTestInfo(currTest.getTestWorkDir(),currTest.getTestName());
                    // prepare to run test
                    prepTest = new PreparedTest(currTest, tlc, slc);
                    // The test thread is only created here; _runScheduler starts it when a slot
                    // frees up.
                    prepTest.createThread(sCtrlUnit.getLocalServiceProvider());

                } catch (Exception e) {
                    // Logs the most complete description available (from the prepared test, else
                    // the level control, else a plain message), then finishes the test and sets
                    // its status to 2.
                    Logger.reportException(e);
                    if(prepTest!=null) {
                        Logger.logData(prepTest.testLevel.getLogDescription());
                    } else if (tlc != null) {
                        Logger.logData(tlc.getLogDescription());
                    } else {
                        Logger.printToOut("Got Exception " + e + " while running test" + currTest);
                    }
                    PreparedTest.finish(currTest, testResRemove, initOutput, "TEST " + TongaScheduler.this.getNumbers(currTest) + " " + currTest.toString() + " ");
                    currTest.setTestStatus((byte) 2);
                    continue;
                }
                
                synchronized (preparedTestVec) {
                    qTests = preparedTestVec.size();
                }
                // Back-pressure: while maxPrep tests are already queued, polls every 100 ms until
                // the scheduler takes one, so with maxPrep 2 a third prepared test waits here
                // instead of being queued.
                while (qTests >= maxPrep) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Logger.debugMessageOut(StrUtil.getFullStackTrace(e));
                    }
                    synchronized (preparedTestVec) {
                        qTests = preparedTestVec.size();
                    }
                }

                
                synchronized (preparedTestVec) {
                    preparedTestVec.add(prepTest);
                }
                Logger.debugMessageOut("T_PREP: test prepared: " + currTest.toString());
            }

            Logger.debugMessageOut("T_PREP thread: ended.");
        }
    }
}
