/*
 * Runs the loaded test list with one preparator thread that feeds a shared queue and several
 * scheduler threads that drain it. The TestPreparator pulls items from TestList, readies each
 * suite through initSuite, builds a test level control chosen by test type, and appends a
 * PreparedTest to preparedTestVec, sleeping while the queue is full. Scheduler threads take tests
 * from the front of the queue, run and join each one, then write its result testlist and log
 * through finishTest. When more than one scheduler thread runs, tests marked "nonconcurrent" are
 * set aside and run one at a time on the calling thread after every scheduler thread has ended;
 * the map file is updated last.
 */
package tonga.ctl.scd.tonga;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Test scheduler for the run with Tonga based test bases support.
 * Tests are prepared by a preparator thread and executed by a configurable
 * number of scheduler threads; tests marked "nonconcurrent" are run one by one
 * after the concurrent ones.
 */

public class TongaScheduler extends TongaTestScheduler {
    /**
     * Fallback thread count, used when no positive concurrency comes out of the configuration.
     */
    protected static int DEFAULT_TEST_CONCURRENCY = 1;
    /**
     * Number of scheduler threads; 0 means not yet resolved, and initTestConcurrency always leaves
     * a positive value here.
     */
    protected int testConcur = 0;

    /**
     * Queue shared by the preparator, which only adds, and the scheduler threads, which only
     * remove from the front; every access in this class synchronizes on the vector itself.
     */
    protected final Vector<PreparedTest> preparedTestVec = new Vector<PreparedTest>();
    /**
     * Filled by scheduler threads under its own lock and read only after all of them have been
     * joined, so the serial pass sees the complete list.
     */
    private final List<PreparedTest> nonConcurrentTestVec = new ArrayList<PreparedTest>();
    private SchedulerThread testSchedulers[] = null;

    private EnvTable env;
    private Output initOutput;
    /**
     * Removal mask from getResRemove (1 PASS, 2 FAIL, 4 INCOMPLETE), handed to every finish call.
     */
    private byte testResRemove;

    private TestPreparator tp;
    /**
     * Value of the -execution parameter, or an empty string; "precompile" clears the removal mask,
     * and the value is passed to every test level control.
     */
    protected String comporexecoverride = "";

    /**
     * Resolves testConcur in order: explicit TEST_CONCURRENCY, then the dynamic setting, then
     * DEFAULT_TEST_CONCURRENCY; it must run before the scheduler threads are created because it
     * allocates their array.
     */
    protected void initTestConcurrency(EnvTable env) {
       comporexecoverride = (String) params.get("-execution");
       if (comporexecoverride == null) {
	   comporexecoverride =  "";
       }
        try {
            Object obj[] = (Object[])env.getEnv("TEST_CONCURRENCY");
            // Only a non-empty first element counts as explicit; an unparsable value leaves
            // testConcur at 0, and 0 or a negative number is turned into the default, so an
            // explicit setting never reaches the dynamic path.
            if (obj != null && obj.length != 0 && !obj[0].toString().equals("")) {
                    try {
                        testConcur = Integer.parseInt(obj[0].toString());
                    }
                    catch (Exception e) {
                            Logger.debugMessageOut(StrUtil.getFullStackTrace(e));
                    }
                if (testConcur <= 0) {
                    testConcur = DEFAULT_TEST_CONCURRENCY;
                }
                Logger.printlnToOut("Test concurrency was explicitly setup to " + testConcur);
            }
        }
        catch (Exception e) {
                Logger.debugMessageOut(StrUtil.getFullStackTrace(e));
        }

        // Reached only when TEST_CONCURRENCY was absent or empty, or reading it threw before any
        // value was assigned.
        if (testConcur == 0) {
            initDynTestConcurrency(env);
        }

        // The dynamic path can also leave 0, when it is disabled or when the maximum caps it to 0.
        if (testConcur == 0) {
            testConcur = DEFAULT_TEST_CONCURRENCY;
        }
        Logger.printlnToOut("Test concurrency level: " + testConcur);
        testSchedulers = new SchedulerThread[testConcur];
    }

    /**
     * Acts only when the first TEST_CONCURRENCY_DYN element is "true" in any letter case;
     * otherwise testConcur stays 0.
     */
    protected void initDynTestConcurrency(EnvTable env) {
        Object obj[] = (Object[])env.getEnv("TEST_CONCURRENCY_DYN");
        if (obj == null || obj.length == 0 || !obj[0].toString().toUpperCase().equals("TRUE")) {
            return;
        }
        int cpuCnt = Runtime.getRuntime().availableProcessors();
        // Ceiling of the square root of the processor count: 8 CPUs give ceil(2.83) = 3, 16 give
        // 4.
        testConcur = (int)Math.ceil(Math.sqrt(cpuCnt));
        // Without a parsable TEST_CONCURRENCY_MAX the cap equals the computed value and has no
        // effect.
        int testConcurMax = testConcur;

        obj = (Object[])env.getEnv("TEST_CONCURRENCY_MAX");
        if (obj != null && obj.length != 0 && !obj[0].toString().equals("")) {
            try {
                testConcurMax = Integer.parseInt(obj[0].toString());
            }
            catch (Exception e) {
                    Logger.debugMessageOut(StrUtil.getFullStackTrace(e));
            }
        }
        // With 8 CPUs and a maximum of 2 the result is 2; a negative maximum yields 0, which the
        // caller replaces with the default.
        testConcur = Math.max(0, Math.min(testConcur, testConcurMax));
        Logger.printlnToOut("Test concurrency was dynamically setup to " + testConcur);
    }

    /**
     * Execute test run
     *
     * @param flowCtrl
     *            - flow control unit
     * @param initControl
     *            - initialization level control responsible for operations
     *            with Environment table, temporal output directories, etc.
     * @param sCtrlUnit
     *            - ServiceProvider Manager
     */
    @Override
    protected void _runScheduler(ServerFlowControl flowCtrl, InitLevelControl initControl,
                                ServiceProviderManager sCtrlUnit
    )
            throws Exception
    {
        try {
            ServerFlowControl.launchAllServiceProviders();

            env = initControl.getEnvTable();
            initOutput = initControl.getLevelOutput();
            initTestConcurrency(env);
            // The "precompile" override forces the mask to 0, so no result bit ever triggers
            // removal.
            testResRemove = getResRemove((Object[])env.getEnv("TONGA_REMOVE"));
            if (comporexecoverride != null && comporexecoverride.equals("precompile"))
            { testResRemove = 0; }

            // The preparator must be started before the scheduler threads, because
            // getNextPreparedTest treats a preparator that is not alive with an empty queue as the
            // end of the run.
            tp = new TestPreparator(initControl, sCtrlUnit, (Object[])env.getEnv("TEST_CONCURRENT_PREP"), testResRemove);
            tp.setName("TestPreparator");
            tp.start();

            for (int i = 0; i < testConcur; i++) {
                testSchedulers[i] = new SchedulerThread("SchedulerThread-" + i);
                testSchedulers[i].start();
            }
            // Waits for every scheduler thread; only then is the non-concurrent list complete and
            // free of concurrent writers.
            for(SchedulerThread st : testSchedulers) {
                st.join();
            }
            // Any "timestamp" entry, whatever its value, turns on timing; otherwise 0 is passed as
            // the elapsed time.
            boolean countExecTime = (env.getEnv("timestamp") != null);
            long elapsedTime = 0;
            // Set-aside tests run strictly one after another on the calling thread, each started
            // and joined before the next.
            for(PreparedTest test : nonConcurrentTestVec) {
                if (countExecTime) {
                    elapsedTime = System.currentTimeMillis();
                }
                test.start();
                test.join();
                if (countExecTime) {
                    elapsedTime = System.currentTimeMillis() - elapsedTime;
                }
                finishTest(test, elapsedTime);
            }

            // Runs only after every test, concurrent and serial, has finished.
            updateMapFile(env);
        }
        catch (Exception e) {
            Logger.printlnToOut("ERROR! Exception in TongaScheduler!");
            throw e;
        }
    }

    /**
     * The match is a plain substring search over the filter fields, so "nonconcurrent" anywhere in
     * them counts; null fields mean concurrent.
     */
    private boolean isConcurrentTest(PreparedTest test) {
        String keywords = test.testItem.getTestFilterFields();
        if (keywords != null && keywords.contains("nonconcurrent")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Synchronized on the scheduler, so threads take turns waiting; the caller polls every 100 ms
     * while the queue is empty and the preparator is alive. Liveness is sampled before the size,
     * so a test added just before the preparator ends is still seen instead of being lost to a
     * premature null.
     */
    private synchronized PreparedTest getNextPreparedTest() throws InterruptedException {
        int readyTestNum = 0;
        while (readyTestNum == 0) {
            boolean prepAlive = tp.isAlive();
            synchronized(preparedTestVec) {
                readyTestNum = preparedTestVec.size();
            }
            if (prepAlive && readyTestNum == 0) {
                Thread.sleep(100);
            } else if (!prepAlive && readyTestNum == 0) {
                return null;
            }
        }

        PreparedTest test;
        synchronized(preparedTestVec) {
            // Taking from the front keeps tests in the order the preparator queued them.
            test = (PreparedTest)preparedTestVec.remove(0);
        }
        return test;
    }

    /**
     * Synchronized so result files and log entries from different scheduler threads do not
     * interleave. The result testlist goes to init.work.dir/<test work dir>/resultTL.tl, then the
     * test level description is logged and the test finishes with a label such as "TEST 3/10
     * 42/500 <test> ".
     */
    private synchronized void finishTest(PreparedTest test, long elapsedTime) throws IOException
    {
        String resDir = env.getEnv("init.work.dir")
                + "/" + test.testItem.getTestWorkDir()
                + "/resultTL.tl";
        initOutput.addStreamAbsPath(resDir);
        TestList.writeResultTestlist(initOutput.getStream(resDir), test.testItem);
        initOutput.closeStream(resDir);

        Logger.logData(test.testLevel.getLogDescription());

        test.finish(initOutput, testResRemove, "TEST " + getNumbers(test.testItem) + " " + test.testItem.toString() + " ", elapsedTime);
    }

    class SchedulerThread extends Thread {
        public SchedulerThread(String name) {
            super(name);
        }

        public void run() {
            try {
                boolean countExecTime = (env.getEnv("timestamp") != null);
                long elapsedTime = 0;
                PreparedTest test;
                while ( (test = getNextPreparedTest()) != null) {
                    // With a single scheduler thread, non-concurrent tests run in place, since
                    // nothing else runs beside them.
                    if (isConcurrentTest(test) || testConcur <= 1) {
                        if (countExecTime) {
                            elapsedTime = System.currentTimeMillis();
                        }
                        test.start();
                        test.join();
                        if (countExecTime) {
                            elapsedTime = System.currentTimeMillis() - elapsedTime;
                        }
                        finishTest(test, elapsedTime);
                    } else {
                        // does not support concurrent execution
                        synchronized(nonConcurrentTestVec) {
                            nonConcurrentTestVec.add(test);
                        }
                    }
                }
            } catch(Exception e) {
                Logger.reportException(e);
                // The exception has already been reported; the thread then ends, and the join in
                // _runScheduler still returns.
                throw new RuntimeException();
            }
        }
    }

    /**
     * Suite order over suite total, then overall order over the total test count, e.g. "3/10
     * 42/500".
     */
    private String getNumbers(TestListItem tli) {
        return      tli.getSuiteOrderNumber() + "/" + tli.getSuiteTotalNumber()
                + " " + tli.getTotalOrderNumber() + "/" + TestList.getTotalTestNumber();
    }

    /**
     * Sole producer for preparedTestVec; it ends when TestList has no more tests, which is how
     * scheduler threads learn the run is over.
     */
    private class TestPreparator extends Thread {
      InitLevelControl initControl = null;
      ServiceProviderManager sCtrlUnit = null;
      Output initOutput = null;
      EnvTable env = null;

      /**
       * Queue limit from TEST_CONCURRENT_PREP; with the default of 1 at most one prepared test
       * waits ahead of the scheduler threads.
       */
      private int maxPrep = 1;
      private byte testResRemove = 0;

      public TestPreparator(InitLevelControl initControl, ServiceProviderManager sCtrlUnit, Object[] obj, byte testRemove)
      {
          this.initControl = initControl;
          this.sCtrlUnit = sCtrlUnit;
          this.initOutput = initControl.getLevelOutput();
          this.env = initControl.getEnvTable();
          this.testResRemove = testRemove;
          // A missing or unparsable first value keeps maxPrep at 1.
          if(obj == null || obj[0] == null) {
              return;
          } else {
              try {
                  maxPrep = Integer.parseInt(obj[0].toString());
              }
              catch (Exception e) {
                      Logger.debugMessageOut(StrUtil.getFullStackTrace(e));
              }
          }
      }

      public void run() {
          Logger.debugMessageOut("T_PREP thread: started.");

          PreparedTest prepTest = null;
          SuiteLevelControl slc;
          TestListItem test;
          TestListItem prevTest = null;
          int qTests;

          while( (test = TestList.getNextTestToRun()) != null )
          {
              Logger.debugMessageOut("T_PREP: Got next test to exec: " + test.toString());
              prevTest = test;
              prepTest = null;
              DTongaTestLevelControl tlc = null;
              try {
                  // A suite that could not be made ready is never queued: the test is logged,
                  // using the suite environment when a suite object exists, and finished as
                  // "WAS_NOT_RUN".
                  if( (slc = initSuite(test, initControl, sCtrlUnit)) == null || slc.initFailed()) {
                      Logger.debugMessageOut("T_PREP: Suite " + test.getTestSuite() + " skipped: can not make suite ready.");
                      TestDescription testDescription = test.getTestDescription((slc != null) ? slc.getEnvTable() : this.env);
                      if (slc != null) {
                        testDescription.addAppDescr((Vector)slc.getLogDescription());
                      }
                      Logger.logData(testDescription);
                      PreparedTest.finish(test, testResRemove, initOutput, "TEST " + test.toString(), "WAS_NOT_RUN");
                      continue;
                  }
                  Logger.debugMessageOut("T_PREP: Suite " + test.getTestSuite() + " is ready.");
                  // The test type prefix picks the controller: "jck", then "jtreg" or
                  // "globalsuite", and everything else gets the Tonga controller.
                  if (test.getTestType().indexOf("jck") == 0) {
                          tlc = new JckTestLevelControl(test,
                                                          (String)this.env.getEnv("init.work.dir"),
                                                          slc,
                                                          sCtrlUnit,
                                                          initOutput,
                                                          comporexecoverride);
                  } else
                  if (test.getTestType().indexOf("jtreg") == 0 || test.getTestType().indexOf("globalsuite") == 0) {
                          tlc = new JtregTestLevelControl(test,
                                                          (String)this.env.getEnv("init.work.dir"),
                                                          slc,
                                                          sCtrlUnit,
                                                          initOutput,
                                                          comporexecoverride);
                  }
                  else {
                          tlc = new TongaTestLevelControl(test,
                                                          (String)this.env.getEnv("init.work.dir"),
                                                          slc,
                                                          sCtrlUnit,
                                                          initOutput,
                                                          comporexecoverride);
                  }
                  slc.updateTlogWithTestInfo(test.getTestWorkDir(), test.getTestName());
                  prepTest = new PreparedTest(test, tlc, slc, sCtrlUnit.getLocalServiceProvider());
              }
              catch(Exception e) {
                  // On failure the most specific available description is logged, the test is
                  // finished without running, marked with status 2 and not queued.
                  Logger.reportException(e);
                  if (prepTest != null) {
                    Logger.logData(prepTest.testLevel.getLogDescription());
                  } else if (tlc != null) {
                    Logger.logData(tlc.getLogDescription());
                  } else {
                    Logger.printToOut("Got Exception " + e + " while running test" + test);
                  }
                  PreparedTest.finish(test, testResRemove, initOutput, "TEST " + getNumbers(test) + " " + test.toString() + " ");
                  test.setTestStatus((byte) 2);
                  continue;
              }
              synchronized(preparedTestVec) {
                  qTests = preparedTestVec.size();
              }
              // Back-pressure: the preparator sleeps while maxPrep or more tests, and at least one,
              // are already queued. The preparator is the only producer and scheduler threads only
              // remove, so the size can only drop between this check and the add.
              while (qTests >= maxPrep && qTests > 0) {
                  try {
                      Thread.sleep(100);
                  }catch (Exception e) {
                          Logger.debugMessageOut(StrUtil.getFullStackTrace(e));
                  }
                  synchronized(preparedTestVec) {
                      qTests = preparedTestVec.size();
                  }
              }

              // The back-pressure wait above guarantees fewer than maxPrep entries at this point,
              // apart from a queue limit of 0 or less, which never waits.
              synchronized(preparedTestVec) {
                  preparedTestVec.add(prepTest);
              }

              Logger.debugMessageOut("T_PREP: test prepared: " + test.toString());
          }
          Logger.debugMessageOut("T_PREP thread: ended.");
      }
  }
}
