/*
 * Prepares the test list once and then prepares, caches and releases one suite control per suite
 * for the tests being scheduled. _initScheduler reads the inherited params table, filters and
 * initialises the static TestList, runs a TestListLevelControl thread to completion, and then
 * applies optional keyword additions and removals. initSuite, getSuite and finishSuite share
 * readySuiteSet. It is keyed by the test's base info, "/" and the suite name, and each access
 * locks the table. initSuite fills an entry, getSuite reads it and finishSuite removes it.
 * getResRemove turns result names into the bit flags that finishSuite tests.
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

    /**
     * Prepared suites keyed "baseInfo/suiteName", shared by every thread that schedules tests, so
     * every read or write below is done while holding this table's lock.
     */
    protected static final Hashtable readySuiteSet = new Hashtable();

    /**
     * Holds the last -suiteDir value read by initSuite; it is static and overwritten on each
     * preparation.
     */
    protected static String suiteDir = null;

    protected void _initScheduler (ServerFlowControl flowCtrl, InitLevelControl initControl, ServiceProviderManager spMgr) throws Exception {
      EnvTable env = initControl.getEnvTable();
      String workDir = (String)params.get("-workdir");
      // The -testlist parameter wins; only when it is absent is the TESTLIST environment entry, an
      // Object array, joined into one string.
      String testlistFile = (String)((params.get("-testlist") == null) ? ArrayOps.arrToStr((Object[])env.getEnv("TESTLIST")) : params.get("-testlist"));
      env.setEnv("run.reference.dir",(String)params.get("-oldworkdir"));
      // Exclusion and fail-list filters are installed before the test list is initialised with the
      // -filter value.
      TestList.filterExcNExpTLList((String)params.get("-failListFilter"),
    		  (String)params.get("-excFilter"));
      TestList.initTestList(env,(String)params.get("-filter"));
      Logger.printToOut("Preparing testlist...");
      Logger.debugMessage("Preparing testlist...");
      TestListLevelControl testlistControl = new TestListLevelControl(testlistFile,
              workDir+"/"+"tonga.output",
              initControl,
              (String)params.get("-mapfile"),
              ServerFlowControl.getHarnessType());
      // The preparation thread is started and joined at once, so the caller blocks until the test
      // list is fully prepared before keyword files are applied.
      Thread th =
              testlistControl.prepareToRun(spMgr.getLocalServiceProvider());
      th.setName("TestListLevelControl");
      th.start();
      th.join();
      String addKeyWordFile = (String)params.get("-addKeyWords");
      String remKeyWordFile = (String)params.get("-remKeyWords");
      // A missing or empty file name skips its pass; additions (false) are applied before removals
      // (true).
      if(addKeyWordFile!=null && addKeyWordFile.length() != 0) {
          testlistControl.getNewTestList(addKeyWordFile, false);
      }
      if(remKeyWordFile!=null && remKeyWordFile.length() != 0) {
          testlistControl.getNewTestList(remKeyWordFile, true);
      }
      TestList.resetTL();
      Logger.printlnToOut(" Done.");
      Logger.debugMessage(" Done.");
      testlistControl.printOutBadTests();
  }

  /**
   * Returns only the raw -testlist parameter, not the TESTLIST fallback used in _initScheduler, so
   * it is null when the parameter was not given.
   */
  public static String getTestList(){
    String testlistFile = (String)params.get("-testlist");
    return testlistFile;
  }


  /**
   * Prepares the suite of the given test, or returns the already prepared
   * suite if there is one.
   *
   */

  public static SuiteLevelControl initSuite(TestListItem test,
          LevelControl parent,
          ServiceProviderManager sCtrlUnit){
      // Fast path: a suite already cached under the test's key is returned without printing any
      // preparation message.
      SuiteLevelControl suite;
      EnvTable iniEnv = parent.getEnvTable();
      synchronized(readySuiteSet){
          if ((suite = (SuiteLevelControl)readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite())) != null) {
              Logger.debugMessageOut("T_PREP:SCHED: SLC reused for test "+test);
              return suite;
          }
      }

      Logger.printToOut("SUITE RUN PREPARATION "+test.getTestSuite()+": ");
      Logger.debugMessageOut("T_PREP:SCHED: SUITE RUN PREPARATION "+test.getTestSuite()+": ");

      // the 'suiteDir' parameter, when set, is appended to the suite path
      try {
          suiteDir = (String)params.get("-suiteDir");
          // A null, empty or whitespace-only -suiteDir counts as unset; for example "  " gives
          // base/offset, while "x" gives base/offset/x as the suite path.
          if ((suiteDir == null) || (suiteDir.equals("")) ||
                  (suiteDir.trim().equals(""))) {
              suite = new SuiteLevelControl(test.getTestSuite(),
                      TestList.getBaseInfo(test.getTestBaseIndex()) +
                      "/" + test.getTestSuiteOffset(),
                      (String)iniEnv.getEnv("init.work.dir"),
                      parent, ServerFlowControl.getHarnessType());
              suite.setSuiteInfo(test.getSuitesTotalNumber(), test.getSuiteNumber());
          } else {
              suite = new SuiteLevelControl(test.getTestSuite(),
                      TestList.getBaseInfo(test.getTestBaseIndex()) +
                      "/" + test.getTestSuiteOffset() + "/" + suiteDir,
                      (String)iniEnv.getEnv("init.work.dir"),
                      parent, ServerFlowControl.getHarnessType());
              suite.setSuiteInfo(test.getSuitesTotalNumber(), test.getSuiteNumber());
          }
      } catch (FileNotFoundException fnfe) {
          // When the constructor throws FileNotFoundException, a suite built from the parent alone
          // is cached and reported READY without running any preparation.
          suite = new SuiteLevelControl(parent);
          suite.setSuiteInfo(test.getSuitesTotalNumber(), test.getSuiteNumber());
          synchronized (readySuiteSet) {
              readySuiteSet.put(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite(), suite);
          }
          Logger.printlnToOut("READY");
          Logger.debugMessageOut("T_PREP:SCHED: SUITE READY (without preparation)");
          return suite;
      } catch (Exception e) {
          // Any other constructor failure returns null and caches nothing, so the next call for
          // this suite tries again.
          Logger.reportException(e);
          Logger.printlnToOut("FAIL");
          return null;
      }

      try{
          ServiceProvider sp = sCtrlUnit.getLocalServiceProvider();
          Thread th;
          // prepareToRun may return null; then no thread runs and the suite is cached straight
          // away.
          if((th = suite.prepareToRun(sp))!=null){
              th.setName("SuiteLevelControl");
              Logger.debugMessageOut("T_PREP:SCHED: starting SLC thread...");
              th.start();
              Logger.debugMessageOut("T_PREP:SCHED: start waiting (in initSuite()) on suite lock: "+Thread.currentThread().getClass().getName());
              synchronized(suite){
                  // The flag is checked under the suite lock, so a preparation that already
                  // finished does not leave this thread waiting for a notification that came
                  // earlier.
                  if(!suite.suitePreExecDone){
                      Logger.debugMessageOut("T_PREP:SCHED: start waiting (in initSuite()) for notification on suite: "+Thread.currentThread().getClass().getName());
                      ThreadsSync.startWaiting(suite);
                      Logger.debugMessageOut("T_PREP:SCHED: end waiting (in initSuite()) for notification: "+Thread.currentThread().getClass().getName());
                  }
              }
          }
          // The suite is cached whether or not initFailed reports failure; later calls get it from
          // the fast path.
          synchronized(readySuiteSet){
              readySuiteSet.put(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite(),suite);
          }
          if(!suite.initFailed()){
              Logger.printlnToOut("READY");
              Logger.debugMessageOut("T_PREP:SCHED: suite READY (after preparation)");
          } else {
              Logger.printlnToOut("FAIL");
              Logger.debugMessageOut("T_PREP:SCHED: suite FAIL (after preparation)");
          }
      }catch(Exception e){
          // If preparation throws before the put, the suite is still returned but left uncached.
          Logger.reportException(e);
          Logger.printlnToOut("FAIL");
      }
      return suite;
  }

  /**
   * Returns the suiteControl that has been created for the test
   * @param test TestListItem
   * @return SuiteLevelControl
   */
  public static SuiteLevelControl getSuite(TestListItem test){
      // Returns null when no suite is cached for the test's key.
      synchronized(readySuiteSet){
          return (SuiteLevelControl) readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite());
      }
  }

  /**
   * Notifies the suite of the test that a test has finished, cleans up the
   * suite work directory if requested and forgets the prepared suite
   * @param test TestListItem
   * @param testResRemove byte
   */
  public static void finishSuite(TestListItem test,byte testResRemove) {
      Logger.debugMessageOut("T_PREP: finishSuite() entered for: "+test.getTestSuite());
      SuiteLevelControl slc = null;
      synchronized(readySuiteSet) {
          slc = (SuiteLevelControl) readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite());
      }
      if (slc == null) return;
      // When noMoreTestInSuiteNotify returns 0, bit 1 of testResRemove decides cleanup; otherwise
      // bit 2 does. For example, 3 cleans in both cases, while 1 cleans only when the result is 0.
      if(slc.noMoreTestInSuiteNotify()==0) { //can do cleanup for the suite
	      if ((testResRemove & 1) != 0) {
	          slc.workdirCleanUp();
	      }
      } else { // if there are tests to run in this suite later
	      if ((testResRemove & 2) != 0) { // need to cleanup suite
	          slc.workdirCleanUp();
	      }
      }
      // The entry is dropped either way, so a later initSuite for the same suite builds and
      // prepares a new control.
      synchronized(readySuiteSet) {
          readySuiteSet.remove(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite());
      }
      Logger.debugMessageOut("T_PREP: finishSuite() ended for: "+test.getTestSuite());
  }

  public static byte getResRemove(Object [] envSet){
    // Null gives 0. An empty array keeps the initial 1 because the loop never runs. Otherwise the
    // first element resets the flags to 0 before they are combined: {"PASS","FAIL"} gives 3,
    // {"ALL"} gives 7, {"PASS","NONE"} returns 0 at once, and an unknown name adds nothing.
    if (envSet == null) return 0;
    byte statFilter = 1;
    for (int i = 0; i < envSet.length; i++) {
      // flags of all listed conditions are combined
      if (i == 0) statFilter = 0;
      if (envSet[i].equals("NONE")) return 0;
      if (envSet[i].equals("PASS")) statFilter |= 1;
      if (envSet[i].equals("FAIL")) statFilter |= 2;
      if (envSet[i].equals("INCOMPLETE")) statFilter |= 4;
      if (envSet[i].equals("ALL")) statFilter |= 7;
    }
    return statFilter;
  }

  protected static void updateMapFile(EnvTable env){
    // The map is written to output.dir/testlist.map.
    TestList.updateTestMapFile((String)env.getEnv("output.dir") +
        "/" + "testlist.map");
  }


}
