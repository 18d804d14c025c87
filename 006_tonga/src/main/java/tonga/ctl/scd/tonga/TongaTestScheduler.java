/*
 * Shared suite and test-list handling for the Tonga schedulers. _initScheduler builds and filters
 * the test list synchronously before any test runs. initSuite readies each suite and caches it in
 * the static readySuiteSet, keyed by base info plus "/" plus suite name. getSuite reads that
 * cache, and finishSuite cleans the suite's work directory by the removal mask and drops the
 * entry. getResRemove turns the TONGA_REMOVE words into that mask.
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
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;
import tonga.util.tsync.ThreadsSync;

public abstract class TongaTestScheduler extends TestScheduler {
    /**
     * Created lazily in initSuite and shared by all threads; every lookup or change holds its
     * lock.
     */
    protected static Hashtable readySuiteSet = null;
    protected static String suiteDir = null;

    /**
     * Steps run in this order: failure and exclude filters, list setup, building the list from
     * -testlist or else the TESTLIST entries joined by ArrayOps.arrToStr, keyword additions then
     * removals, TestList.resetTL, and the bad-test report.
     */
    protected void _initScheduler(ServerFlowControl flowCtrl, InitLevelControl initControl, SrvProvControlUnit sCtrlUnit) 
        throws Exception
    {

        EnvTable env = initControl.getEnvTable();
        String workDir = (String)params.get("-workdir");
        
        TestList.filterExcNExpTLList((String) params.get("-failListFilter"),
                                     (String) params.get("-excFilter"));
        TestList.initTestList(env, (String) params.get("-filter"));

        String testlistFile = (params.get("-testlist") == null)?
                                ArrayOps.arrToStr((Object[])env.getEnv("TESTLIST")) : (String)params.get("-testlist");




        env.setEnv("run.reference.dir", (String)params.get("-oldworkdir"));

        Logger.printToOut("Preparing testlist...");
        Logger.debugMessage("Preparing testlist...");



        
        TestListLevelControl testlistControl = new 
            TestListLevelControl(testlistFile,
                                 workDir+"/"+InitLevelControl.outputDirName, 
                                 initControl, (String)params.get("-mapfile"),
                                 ServerFlowControl.getHarnessType()
                                 );


        // Joined at once, so the list is complete before keyword edits are applied.
        Thread th = testlistControl.prepareToRun(sCtrlUnit.getLocalServiceProvider());	
        th.start(); 
	th.join();


        
        String addKeyWordFile = (String) params.get("-addKeyWords");
        String remKeyWordFile = (String) params.get("-remKeyWords");

        if (addKeyWordFile != null && !addKeyWordFile.equals(""))
            testlistControl.getNewTestList(addKeyWordFile, false);
	

        if (remKeyWordFile != null && !remKeyWordFile.equals(""))
            testlistControl.getNewTestList(remKeyWordFile, true);
	

        TestList.resetTL();

        Logger.printlnToOut(" Done.");
        Logger.debugMessage(" Done.");
        
        // ---- reports statistics about test List 
        testlistControl.printOutBadTests(); 


    }

    /**
     * Returns only the -testlist parameter, without the TESTLIST fallback used by _initScheduler,
     * so the result may be null.
     */
    public static String getTestList()
    {
        String testlistFile = (String) params.get("-testlist");
        return testlistFile;
    }


    /**
     * Builds a suite rooted at <base>/<suite offset>, plus /<-suiteDir> when that parameter is not
     * blank, runs its preparation and caches it. A missing suite directory gives a placeholder
     * suite that is cached and reported READY. Any other construction error returns null without
     * caching, so the next test of that suite tries again.
     */
    public static SuiteLevelControl initSuite(TestListItem test, LevelControl parent, SrvProvControlUnit sCtrlUnit){

        EnvTable iniEnv = parent.getEnvTable();
        SuiteLevelControl suite = null;

	// Locks the class, since readySuiteSet cannot be locked while it is still null.
	synchronized (TongaTestScheduler.class) { if(readySuiteSet == null) readySuiteSet = new Hashtable(); }
        synchronized (readySuiteSet)
            {if((suite = (SuiteLevelControl) 
                 readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex()) + "/" + test.getTestSuite())) != null) return suite;}

	
        Logger.printToOut("SUITE RUN PREPARATION "+test.getTestSuite()+": ");



	ArrayOps.arrToStr((Object[])iniEnv.getEnv("TONGA_ENCODING"));
	try{
            suiteDir = (String) params.get("-suiteDir");
	    if ((suiteDir != null) && (!(suiteDir.equals(""))) && (!(suiteDir.trim().equals("")))){
		suite = new SuiteLevelControl(test.getTestSuite(), 
					      TestList.getBaseInfo(test.getTestBaseIndex())+"/"+test.getTestSuiteOffset()+"/"+suiteDir,
					      (String)iniEnv.getEnv("init.work.dir"),
					      parent,
                                              ServerFlowControl.getHarnessType()
					      );
		suite.setSuiteInfo(test.getSuitesTotalNumber(),
                                   test.getSuiteNumber());
	    }
	    else {
		suite = new SuiteLevelControl(test.getTestSuite(), 
					      TestList.getBaseInfo(test.getTestBaseIndex())+"/"+test.getTestSuiteOffset(),
					      (String)iniEnv.getEnv("init.work.dir"),
					      parent,
                                              ServerFlowControl.getHarnessType()
					      );
		suite.setSuiteInfo(test.getSuitesTotalNumber(),
                                   test.getSuiteNumber());
	    }
	} 
        catch(FileNotFoundException fnfe){
            suite = new SuiteLevelControl(parent);
            suite.setSuiteInfo(test.getSuitesTotalNumber(),
                               test.getSuiteNumber());  
            synchronized (readySuiteSet)
                {readySuiteSet.put(TestList.getBaseInfo(test.getTestBaseIndex())+"/"+test.getTestSuite(), suite);}
            
	    Logger.printlnToOut("READY");

            return suite;
	}
	catch(Exception e)
            {
                Logger.reportException(e);
                Logger.printlnToOut("FAIL");
                return null;
            }
        
        try{

            ServiceProvider sp = sCtrlUnit.getLocalServiceProvider();
            Thread th = suite.prepareToRun( sp );	

            if (th != null){  

                th.start();

		Logger.debugMessage("Main thread start waiting: "+Thread.currentThread().getClass().getName());
		// The flag is read under the suite's lock, so the wait is skipped when pre-execution
		// finished before this point.
		synchronized (suite) { if (!suite.suitePreExecDone) ThreadsSync.startWaiting(suite); }
		Logger.debugMessage("Main thread continue: "+Thread.currentThread().getClass().getName());
            }

            // Cached even when initFailed is true, so later tests of the suite get the failed
            // suite back and are skipped by TestPreparator rather than retried.
            synchronized (readySuiteSet)
                {readySuiteSet.put(TestList.getBaseInfo(test.getTestBaseIndex())+"/"+test.getTestSuite(), suite);}
            
            if(suite.initFailed() == false) Logger.printlnToOut("READY");
            else Logger.printlnToOut("FAIL");
            
            return suite;
        }
	catch(Exception e){
            // A preparation error leaves the suite uncached but still returns it.
            Logger.reportException(e); Logger.printlnToOut("FAIL"); }
        
        return suite;
    }

    public static SuiteLevelControl getSuite(TestListItem test)
    {
        if (readySuiteSet == null)
            return null;
	
        SuiteLevelControl suite = null;
        
        synchronized (readySuiteSet)
            {suite = (SuiteLevelControl) 
                 readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex())+"/"+test.getTestSuite());}

        return suite;
        
    }





    /**
     * A zero result from noMoreTestInSuiteNotify checks bit 1 (PASS), any other result bit 2
     * (FAIL); a set bit cleans the work directory. The entry is then removed; a suite that was
     * never cached is ignored.
     */
    public static void finishSuite(TestListItem test, byte testResRemove)
    {
        if (readySuiteSet == null) return;

        SuiteLevelControl slc = null;

        synchronized (readySuiteSet)
            {slc = (SuiteLevelControl) 
                 readySuiteSet.get(TestList.getBaseInfo(test.getTestBaseIndex())+"/"+test.getTestSuite());}	

        if(slc == null) return;

        if(slc.noMoreTestInSuiteNotify() == 0){
            if( (testResRemove & 1) !=0 ) slc.workdirCleanUp();
        }
        else { 
            if( (testResRemove & 2) !=0 ) slc.workdirCleanUp();
        }


        synchronized (readySuiteSet)
            {readySuiteSet.remove(TestList.getBaseInfo(test.getTestBaseIndex())+"/"+test.getTestSuite());}

    }


    /**
     * PASS adds 1, FAIL 2, INCOMPLETE 4, ALL 7, so {"PASS","INCOMPLETE"} gives 5. NONE anywhere
     * returns 0 at once, so {"FAIL","NONE"} gives 0. Unknown words add nothing. A null array gives
     * 0 and an empty one gives 1, because the reset to 0 happens only inside the loop.
     */
    public static byte getResRemove(Object[] envSet)
    {
        if(envSet == null) return 0;

        byte statFilter = 1;

        for(int i=0; i<envSet.length; i++)
        {
            if(i == 0) statFilter = 0;

            if(envSet[i].equals("NONE"))
                { statFilter    = 0;  return statFilter;}
            if(envSet[i].equals("PASS"))
                { statFilter   |= 1;}
            if(envSet[i].equals("FAIL"))
                { statFilter   |= 2;}
            if(envSet[i].equals("INCOMPLETE"))
                { statFilter   |= 4;}
            if(envSet[i].equals("ALL"))
                { statFilter   |= 7;}
        }

        return statFilter;
    }


    /**
     * Writes the map to testlist.map under output.dir.
     */
    protected static void updateMapFile(EnvTable env){
        TestList.updateTestMapFile((String)env.getEnv("output.dir")+"/testlist.map");
    }



}
