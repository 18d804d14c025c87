/*
 * Loads the test list and manages the suite level controls shared by all scheduler threads.
 * _initScheduler resolves the testlist from parameters or the environment, may generate a
 * temporary testlist from a directory of testlist files, then runs TestListLevelControl to load it
 * and applies keyword edits. initSuite returns a cached SuiteLevelControl keyed by "<base
 * info>/<suite>" or creates one, runs its preparation thread, waits for it and caches it;
 * finishSuite drops the entry and cleans the suite work directory according to the mask from
 * getResRemove. The cache and its locks are static, so every scheduler instance shares them.
 */
package tonga.ctl.scd.tonga;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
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
import tonga.util.misc.StrUtil;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;
import tonga.util.tsync.ThreadsSync;

/**
 * Test scheduler for the run with Tonga test bases support.
 * Utilize TestList class for helping in test list handling.
 */

public abstract class TongaTestScheduler extends TestScheduler {
	

	/**
	* Ready suites
   * Use readySuiteSet for synchronizing TongaTestScheduler methods.
	*/
  protected static final Hashtable readySuiteSet = new Hashtable();

  // Serializes initSuite so a suite is looked up and prepared by one caller at a time.
  private static final Object initSuiteLock = new Object();
  
	// suite directory taken from the -suiteDir parameter, default null;
	protected static String suiteDir = null;


    /**
     * Initialize scheduler (process testlist)
     *
     * @param flowCtrl
     *            - flow control unit
     * @param initControl
     *            - initialization level control responsible for operations
     *            with Environment table, temporal output directories, etc.
     * @param spMgr
     *            - Service Providers Manager
     */
	@Override
    protected void _initScheduler(ServerFlowControl flowCtrl, InitLevelControl initControl,
    		ServiceProviderManager spMgr)
    throws Exception {
		
		// The -testlist parameter wins over the TESTLIST environment entry.
		String testlistFile, workDir;
        EnvTable env = initControl.getEnvTable();
		workDir = (String)params.get("-workdir");

    testlistFile = (params.get("-testlist") == null)
                    ? ArrayOps.arrToStr((Object[])env.getEnv("TESTLIST"))
                    : (String)params.get("-testlist");

        // Stores the -oldworkdir parameter as is, including null when it is absent.
        env.setEnv("run.reference.dir",
        		(String)params.get("-oldworkdir"));
		
		// Filters are configured before initTestList so they apply while the list is read.
		TestList.filterExcNExpTLList((String)params.get("-failListFilter"), (String)params.get("-excFilter"));
		TestList.initTestList(env, (String)params.get("-filter"));

        // A temporary testlist is built only when no testlist was found and a non-empty -test
        // string was given; if generation throws, testlistFile keeps its empty value and " Fail"
        // is printed.
        if(StrUtil.isEmpty(testlistFile) && params.get("-test") != null && params.get("-test") instanceof String
        && ((String)params.get("-test")).length() > 0)
        {
            try {
                Logger.printToOut("Generating temporary testlist...");
                testlistFile = genTempFullTestList(env, initControl.getLevelOutput(), workDir + "/" + "tonga.output");
            } catch (Exception e) {
                Logger.reportWarning("Got exception when generate temp full testlist: ", e);
            }
            if(!StrUtil.isEmpty(testlistFile)) {
                Logger.printlnToOut(" Done");
            } else {
                Logger.printlnToOut(" Fail");
            }
        }

        Logger.printToOut("Preparing testlist...");
        Logger.debugMessage("Preparing testlist...");
        TestListLevelControl testlistControl =
        	new TestListLevelControl(
				                        testlistFile, 
				                        workDir + "/" + "tonga.output",
				                        initControl,
				                        (String)params.get("-mapfile"),
                                                        ServerFlowControl.getHarnessType());
        // Loading runs on its own thread but is joined at once, so the list is complete before the
        // keyword edits below.
        Thread th = testlistControl.prepareToRun(spMgr.getLocalServiceProvider());
        th.setName("TestListLevelControl");
        th.start();
        th.join();

        String addKeyWordFile = (String)params.get("-addKeyWords");
        String remKeyWordFile = (String)params.get("-remKeyWords");
        // The add-keyword file is applied before the remove-keyword file.
        if (addKeyWordFile != null && addKeyWordFile.length() != 0) {
            testlistControl.getNewTestList(addKeyWordFile,false);
        }
        if (remKeyWordFile != null && remKeyWordFile.length() != 0) {
            testlistControl.getNewTestList(remKeyWordFile,true);
        }

        // Called after loading and all keyword edits, before the scheduler starts requesting
        // tests.
        TestList.resetTL();

        Logger.printlnToOut(" Done.");
        Logger.debugMessage(" Done.");

        testlistControl.printOutBadTests();
    }

    /**
     * Returns only the raw -testlist parameter, null when absent, with no environment fallback.
     */
    public static String getTestList(){

        String testlistFile = (String)params.get("-testlist");

        return testlistFile;
    }

    /**
     * Initialize suite (and run suite preparation)
     */
    public static SuiteLevelControl initSuite(TestListItem test, LevelControl parent,
                                                ServiceProviderManager sCtrlUnit) 
    {
    // initSuiteLock serializes the whole method, so two tests of the same uncached suite cannot
    // both prepare it, while readySuiteSet is locked only around map access so getSuite and
    // finishSuite are not blocked during a long preparation.
    synchronized(initSuiteLock) {
        EnvTable iniEnv = parent.getEnvTable();
        SuiteLevelControl suite;

    synchronized(readySuiteSet)
    {
      // The key is the base info, "/", and the suite name, the same form getSuite and finishSuite
      // use.
      if( (suite = (SuiteLevelControl)readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite()))
	    != null ) { 
              Logger.debugMessageOut("T_PREP:SCHED: SLC reused for test " + test);
              return suite;
          }
      }
  
        Logger.printToOut("SUITE RUN PREPARATION " + test.getTestSuite() + ": ");
        Logger.debugMessageOut("T_PREP:SCHED: SUITE RUN PREPARATION " + test.getTestSuite() + ": ");

            try  {
    	    	// A blank or whitespace-only -suiteDir gives the path base/offset; otherwise
    	    	// suiteDir is appended as base/offset/suiteDir.
    	    	suiteDir = (String)params.get("-suiteDir");
        		// Try default suite reference file
        		if( (suiteDir == null) || suiteDir.equals("") || suiteDir.trim().equals("")) { 
                    suite = new SuiteLevelControl(test.getTestSuite(),
                                                      TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuiteOffset(),
                                                      (String)iniEnv.getEnv("init.work.dir"),
                                                      parent, 
                                                      ServerFlowControl.getHarnessType());
                    suite.setSuiteInfo(test.getSuitesTotalNumber(), test.getSuiteNumber());					
        		} else {
                    suite = new SuiteLevelControl(test.getTestSuite(),
                                                      TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuiteOffset() + "/" + suiteDir,
                                                      (String)iniEnv.getEnv("init.work.dir"),
                                                      parent, 
                                                      ServerFlowControl.getHarnessType());
                    suite.setSuiteInfo(test.getSuitesTotalNumber(), test.getSuiteNumber());
        		}
            }
    catch(FileNotFoundException fnfe) {
        // A suite without a reference file is built from the parent alone, cached and returned
        // without running any preparation; any other exception returns null and caches nothing.
        suite = new SuiteLevelControl(parent);
        suite.setSuiteInfo(test.getSuitesTotalNumber(), test.getSuiteNumber());

        synchronized(readySuiteSet)
        {
          readySuiteSet.put(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite(), suite);
        }

        Logger.printlnToOut("READY");
        Logger.debugMessageOut("T_PREP:SCHED: SUITE READY (without preparation)");
              return suite;
      }
      catch(Exception e)
      {
                Logger.reportException(e);
                Logger.printlnToOut("FAIL");
                return null;
      }


            try 
            {
              ServiceProvider sp = sCtrlUnit.getLocalServiceProvider();
              // prepareToRun may return no thread, in which case there is nothing to wait for.
              Thread th = suite.prepareToRun(sp);
              
              if(th != null) {
		                      Logger.debugMessageOut("T_PREP:SCHED: starting SLC thread...");
                          th.setName("SuiteLevelControl");
                          th.start();

   			                  // Wait for suite preparation
                      Logger.debugMessageOut("T_PREP:SCHED: start waiting (in initSuite()) on suite lock: "
                                             + Thread.currentThread().getClass().getName());

                      // The flags are checked while holding the suite lock, and waiting is skipped
                      // when preparation has already finished or failed.
                      synchronized(suite)
                      {
                        if(!suite.suitePreExecDone && !suite.initFailed())
                        {
                          Logger.debugMessageOut("T_PREP:SCHED: start waiting (in initSuite()) for notification on suite: "
							                         + Thread.currentThread().getClass().getName());
                          ThreadsSync.startWaiting(suite); // wait for suite preexec done
                          Logger.debugMessageOut("T_PREP:SCHED: end waiting (in initSuite()) for notification: " 
							                         + Thread.currentThread().getClass().getName());
                        }
                      }//synchronized(suite)
              }

          synchronized(readySuiteSet)
              {
              // Cached even when initialization failed, so later tests of the same suite reuse it
              // and see initFailed instead of preparing it again.
              readySuiteSet.put(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite(), suite);
              }

                if(! suite.initFailed())
                {
                        Logger.printlnToOut("READY");
                        Logger.debugMessageOut("T_PREP:SCHED: suite READY (after preparation)");
                }
                else
                {
                   Logger.printlnToOut("FAIL");
                   Logger.debugMessageOut("T_PREP:SCHED: suite FAIL (after preparation)");
                }
                return suite;
      }
      catch(Exception e)
      {
        // Returns the suite object rather than null, and it is cached only if the exception came
        // after the put above.
        Logger.reportException(e);
        Logger.printlnToOut("FAIL");
        return suite;
      }
    }
  }
  
    
  public static SuiteLevelControl getSuite(TestListItem test)
  {
    SuiteLevelControl control;
    synchronized(readySuiteSet)
    {
      // Null when the suite is not cached, either never prepared or already finished.
      control = (SuiteLevelControl)readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite());
    }
    return control;
  }


  /**
   * Finish suite, clean-up some resources
   */
  public static void finishSuite(TestListItem test, byte testResRemove) 
  {
      Logger.debugMessageOut("T_PREP: finishSuite() entered for: " + test.getTestSuite());

      SuiteLevelControl slc = null;
      
      synchronized(readySuiteSet)
      {
      slc = (SuiteLevelControl)readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite());
      }
      
      // A suite that is not cached, or was already finished, needs no work.
      if(slc == null) return;

      // delete workdir
 
       if( slc.noMoreTestInSuiteNotify() == SuiteLevelControl.SUITE_PASS) {
        // After a passing suite, cleanup needs bit 1 of the mask; for any other outcome it needs
        // bit 2, and bit 4 is not checked here.
        if((testResRemove & 1) != 0) {
          slc.workdirCleanUp();
        }
       } else {
           if((testResRemove & 2) != 0) {
            slc.workdirCleanUp();
           }
       }

  synchronized(readySuiteSet)
  {
      // The entry is removed whether or not cleanup ran, so a later test of the same suite would
      // go through full preparation again.
      readySuiteSet.remove(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite());
  }
      Logger.debugMessageOut("T_PREP: finishSuite() ended for: " + test.getTestSuite());
  }

  // bit mask: 1 - PASS, 2 - FAIL, 4 - INCOMPLETE
  public static byte getResRemove(Object[] envSet) {
      // Null gives 0 and an empty array gives 1; otherwise the names are ORed, unknown ones
      // ignored, and "NONE" anywhere returns 0 at once. {"FAIL", "INCOMPLETE"} gives 2|4 = 6,
      // {"PASS", "NONE"} gives 0.
      byte statFilter = 1;
      int i = 0;
      if(envSet == null) return 0;
      
      if(envSet.length > 0) statFilter = 0;
      for(i = 0; i < envSet.length; i++) {
          if( (envSet[i]).equals("NONE")) return 0;
          if( (envSet[i]).equals("PASS")) statFilter |= 1;
          if( (envSet[i]).equals("FAIL")) statFilter |= 2;
          if( (envSet[i]).equals("INCOMPLETE")) statFilter |= 4;
          if( (envSet[i]).equals("ALL")) statFilter |= 7;
      }
      return statFilter;
  }

  /**
   * Update map file
   */
  protected static void updateMapFile(EnvTable env) {

          // The map file always sits directly under output.dir as testlist.map.
          TestList.updateTestMapFile((String)env.getEnv("output.dir") + "/testlist.map");
  }

    private String genTempFullTestList(EnvTable env, Output initOutput, String initWorkDir)
            throws IOException
    {
        // The directory comes from -testlistdir, else TESTLIST_DIR, else TESTBASE + "/testlist";
        // an empty return string tells the caller generation failed.
        String testListDir = params.get("-testlistdir") == null
                ? ArrayOps.arrToStr((Object[])env.getEnv("TESTLIST_DIR"))
                : (String) params.get("-testlistdir");

        if(StrUtil.isEmpty(testListDir)) {
            String testBase = ArrayOps.arrToStr((Object[])env.getEnv("TESTBASE"));
            if(StrUtil.isEmpty(testBase)) {
                Logger.reportWarning("Failed to guess testlist directory through TESTBASE environment option since it's not defined or empty");
                return "";
            }
            testListDir = testBase + "/testlist";
        }
        File tDir = new File(testListDir);
        if(!(tDir.exists() && tDir.isDirectory())) {
            Logger.reportWarning(testListDir + " is not a valid testlist directory");
            return "";
        }

        // Accepts regular files named like "core.testlist" or "testlist.core".
        File[] files = tDir.listFiles(new FileFilter(){
            public boolean accept(File file) {
                return file.isFile()
                        && (file.getName().matches( ".*\\.testlist$")
                            || file.getName().matches("^testlist\\..*"));
            }
        });

        if(files.length > 0) {
            String outputName = "testlist.full.tmp";
            initOutput.addStream(outputName);
            // Each line is ". " plus the absolute path with backslashes turned into forward
            // slashes.
            for(File file : files) {
                initOutput.printlnToStream(outputName, ". "
                        + file.getAbsolutePath().replaceAll("\\\\", "/"));
            }
            initOutput.closeStream(outputName);
            return initWorkDir + "/" + outputName;
        } else {
            Logger.reportWarning("Not found valid testlist files under " + testListDir);
            return "";
        }
    }
}
