/*
 * Holds the static state shared by the Tonga schedulers: it builds the test list before a run and
 * keeps a cache of prepared suites so that tests of one suite reuse a single SuiteLevelControl.
 * initSuite creates and prepares a suite on first use and caches it under base info plus suite
 * name. getSuite reads that cache, and finishSuite reports the end of a suite, cleans its work
 * directory according to the mask from getResRemove and drops it from the cache. Cache access is
 * synchronized on the Hashtable itself, which initSuite creates lazily.
 */
package tonga.ctl.scd.tonga;

import java.io.FileNotFoundException;
import java.util.Hashtable;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.TestListLevelControl;
import tonga.ctl.scd.TestScheduler;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;
import tonga.util.tsync.ThreadsSync;

public abstract class TongaTestScheduler extends TestScheduler {

    // prepared suites, keyed by base info and suite name.
    protected static  Hashtable readySuiteSet = null;
    
    /**
     * Last -suiteDir value read by initSuite; rewritten on every suite preparation.
     */
    protected static String suiteDir = null;

    /** 
     * Method used initialize the scheduler and prepare it to run the
     * tests.
     * It prepares the test list to run using
     * TestListLevelControl.
     * 
     * @param flowCtrl      The flow control object to be used.
     * @param initControl   The Init Level Control object to be used. 
     * @param spMgr         The server control unit to be used.
     */
    protected void _initScheduler(
        ServerFlowControl flowCtrl, 
        InitLevelControl  initControl,
        ServiceProviderManager spMgr)
        throws Exception
    {
        EnvTable env = initControl.getEnvTable();
        String workDir = (String) params.get("-workdir");

        // get the testlist file name.
        String testlistFile;

        if (params.get("-testlist") != null) {
            testlistFile = (String) params.get("-testlist");
        } else {
            // Without -testlist the TESTLIST environment values are joined into the file name by
            // ArrayOps.arrToStr.
            testlistFile = ArrayOps.arrToStr((Object[]) env.getEnv("TESTLIST"));
        }

        // Makes the earlier work directory from -oldworkdir available to later levels as
        // run.reference.dir.
        env.setEnv("run.reference.dir",   (String) params.get("-oldworkdir"));

        TestList.filterExcNExpTLList(
            (String) params.get("-failListFilter"), 
            (String) params.get("-excFilter"));

        // initialize the static object containing test list.
        TestList.initTestList(env, (String) params.get("-filter"));

        // preparing the test list      
        Logger.printToOut("Preparing testlist...");
        Logger.debugMessage("Preparing testlist...");

        TestListLevelControl testlistControl =
            new TestListLevelControl(testlistFile, workDir + "/" + "tonga.output",
                initControl, (String) params.get("-mapfile"),
                ServerFlowControl.getHarnessType());
        
        // Preparation runs in its own thread but is joined at once, so the list is complete before
        // the keyword files edit it.
        Thread th = testlistControl.prepareToRun(spMgr.getLocalServiceProvider());

        th.start();
        th.join();
        
        String addKeyWordFile = (String) params.get("-addKeyWords");
        String remKeyWordFile = (String) params.get("-remKeyWords");

        // Keyword files are applied after preparation, adding first and removing second; a missing
        // or empty path skips that step.
        if (addKeyWordFile != null && !addKeyWordFile.equals("")) {
            testlistControl.getNewTestList((String) addKeyWordFile, false);
        }

        if (remKeyWordFile != null && !remKeyWordFile.equals("")) {
            testlistControl.getNewTestList((String) remKeyWordFile, true);
        }

        TestList.resetTL();

        Logger.printlnToOut(" Done.");
        Logger.debugMessage(" Done.");
        testlistControl.printOutBadTests();      
    }

    /**
     * Returns the raw -testlist parameter, which is null when the list came from the TESTLIST
     * environment instead.
     */
    public static String getTestList() {
        String testlistFile = (String) params.get("-testlist");

        return testlistFile;
    } 

    /**
     * preparing provided suite to run.<br>
     * @param test The test to retrieve suite.
     * @param parent Parent Level Control object.
     */
    public static  SuiteLevelControl initSuite(
        TestListItem test, 
        LevelControl parent, 
        ServiceProviderManager sCtrlUnit) {

        EnvTable iniEnv = parent.getEnvTable();

        // Cache hit: the suite already prepared for this base and suite name is returned even if
        // its preparation failed, so callers must check initFailed.
        if (readySuiteSet != null) {
            synchronized (readySuiteSet) {
                SuiteLevelControl suite = null;
                if ((suite = (SuiteLevelControl) readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite())) != null) {
                    Logger.debugMessageOut("T_PREP:SCHED: SLC reused for test " + test);
                    return suite;
                }
            }
        } else {
            readySuiteSet = new Hashtable();
        }
        
        Logger.printToOut("SUITE RUN PREPARATION " + test.getTestSuite() + ": ");
        Logger.debugMessageOut("T_PREP:SCHED: SUITE RUN PREPARATION " + test.getTestSuite() + ": ");

        SuiteLevelControl suite = null;

        try {
            suiteDir = (String) params.get("-suiteDir");
            // An empty or blank -suiteDir uses <base>/<suite offset> as the suite path; otherwise
            // suiteDir is appended as one more level, giving <base>/<offset>/<suiteDir>.
            if ((suiteDir == null) || suiteDir.equals("") || suiteDir.trim().equals("")) {
                suite = new SuiteLevelControl(test.getTestSuite(), TestList.getBaseInfo(test.getTestBaseIndex()) + "/" +
                            test.getTestSuiteOffset(), (String) iniEnv.getEnv("init.work.dir"), (LevelControl) parent,
                            ServerFlowControl.getHarnessType()); 

            suite.setSuiteInfo(test.getSuitesTotalNumber(), test.getSuiteNumber());

            } else {
                suite = new SuiteLevelControl(test.getTestSuite(), TestList.getBaseInfo(test.getTestBaseIndex()) + "/" +
                            test.getTestSuiteOffset() + "/" + suiteDir , (String) iniEnv.getEnv("init.work.dir"), (LevelControl) parent,
                            ServerFlowControl.getHarnessType()); 

            suite.setSuiteInfo(test.getSuitesTotalNumber(), test.getSuiteNumber());

            }
        } catch (FileNotFoundException fnfe) {
            // A missing suite file yields a bare suite built only from the parent; it is cached
            // and reported READY without any preparation step.
            suite = new SuiteLevelControl(parent);
            suite.setSuiteInfo(test.getSuitesTotalNumber(), test.getSuiteNumber());

            synchronized (readySuiteSet) {
                readySuiteSet.put(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite(), suite);
            }

            Logger.printlnToOut("READY");
            Logger.debugMessageOut("T_PREP:SCHED: SUITE READY (without preparation)");
            return suite;
        }
        catch (Exception e) {
            // Any other construction failure returns null without caching, so a later test of the
            // same suite tries again.
            Logger.reportException(e);
            Logger.printlnToOut("FAIL");
            return null;
        }

        try {
            ServiceProvider sp =
             sCtrlUnit.getLocalServiceProvider();

            // When prepareToRun gives a thread, it is started and this thread waits on the suite's
            // monitor through ThreadsSync; the suitePreExecDone check only chooses a debug
            // message, and the wait is entered either way. A null thread skips the wait.
            Thread th = suite.prepareToRun(sp);
            // wait until the suite preparation is finished
            if (th != null) {
                Logger.debugMessageOut("T_PREP:SCHED: starting SLC thread...");
                th.start();
                
                Logger.debugMessageOut("T_PREP:SCHED: start waiting (in initSuite()) on suite lock: " + Thread.currentThread().getClass().getName());
                synchronized (suite) {
                    if (!suite.suitePreExecDone) {
                        Logger.debugMessageOut("T_PREP:SCHED: start waiting (in initSuite()) for notification on suite: " + Thread.currentThread().getClass().getName());
                    }
                    ThreadsSync.startWaiting(suite);
                    Logger.debugMessageOut("T_PREP:SCHED: end waiting (in initSuite()) for notification: " + Thread.currentThread().getClass().getName());
                }
            }
            synchronized (readySuiteSet) {
                // The suite is cached whether or not preparation succeeded; READY or FAIL only
                // reports initFailed.
                readySuiteSet.put(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite(), suite);
            }
                // return results accordingly
            if (!suite.initFailed()) {
                Logger.printlnToOut("READY");
                Logger.debugMessageOut("T_PREP:SCHED: suite READY (after preparation)");
            } 
            else {
                Logger.printlnToOut("FAIL");
                Logger.debugMessageOut("T_PREP:SCHED: suite FAIL (after preparation)");
            }

            return suite;
        }
        catch (Exception e) {
            Logger.reportException(e);
            Logger.printlnToOut("FAIL");
            // A failure during preparation still returns the suite, which is not cached on this
            // path.
            return suite;
        }    
    }

    /**
     * Returns the cached suite for the test's base and suite name, or null before any suite has
     * been prepared or after finishSuite removed it.
     */
    public static  SuiteLevelControl getSuite(TestListItem test) {
        if (readySuiteSet == null) {
            return null;
        }
        synchronized (readySuiteSet) {
            return  ((SuiteLevelControl) readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex())+ "/"+test.getTestSuite()));
        }
    }


    /**
     * Ends a suite: when noMoreTestInSuiteNotify returns 0 the work directory is cleaned only if
     * mask bit 1 is set, otherwise only if bit 2 is set. The suite is then removed from the cache,
     * so a later test of the same suite would prepare it again; nothing happens if it is not
     * cached.
     */
    public static  void finishSuite(TestListItem test, byte testResRemove) {
        Logger.debugMessageOut("T_PREP: finishSuite() entered for: " + test.getTestSuite());

        if (readySuiteSet == null) {
            return;
        }

        SuiteLevelControl slc = null;
        synchronized (readySuiteSet) {
            slc = ((SuiteLevelControl) readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" +test.getTestSuite()));
        }
        if (slc == null)
            return;

        if (slc.noMoreTestInSuiteNotify() == 0){
            if ((testResRemove & 1) != 0 ) {
                slc.workdirCleanUp();
            }
        } else {
            if ((testResRemove & 2) != 0) {
                slc.workdirCleanUp();
            }
        }

        synchronized (readySuiteSet) {
            readySuiteSet.remove(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" +test.getTestSuite());
       }

        Logger.debugMessageOut("T_PREP: finishSuite() ended for: " + test.getTestSuite());
    }

    /**
     * Turns TONGA_REMOVE values into a bit mask: PASS 1, FAIL 2, INCOMPLETE 4, ALL 7, with unknown
     * values ignored. NONE anywhere returns 0 at once and null gives 0; for example {PASS,
     * INCOMPLETE} gives 5.
     */
    public static byte getResRemove(Object []envSet) {
        if (envSet == null)
            return 0;

        byte statFilter = 1;

        for (int i = 0;i < envSet.length; i++ ){
            // The mask starts at 1 only for an empty array, which never enters the loop and
            // returns 1; the first element clears it so only listed values count.
            if (i == 0)
                statFilter = 0;
            if (envSet[i].equals("NONE"))
                return 0;
            if (envSet[i].equals("PASS"))
                statFilter |= 1;
            if (envSet[i].equals("FAIL"))
                statFilter |= 2;
            if (envSet[i].equals("INCOMPLETE"))
                statFilter |= 4;
            if (envSet[i].equals("ALL"))
                statFilter |= 7;
        }
        return statFilter;
    }

    protected static  void updateMapFile(EnvTable env) {
        // Writes the test map to <output.dir>/testlist.map.
        TestList.updateTestMapFile((String) env.getEnv("output.dir") + "/" + "testlist.map");
    }
}
