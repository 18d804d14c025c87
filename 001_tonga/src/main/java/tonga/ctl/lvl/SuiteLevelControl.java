package tonga.ctl.lvl;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.srv.ServiceProvider;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.tsync.ThreadsSync;

/**
 * Class, which controls objects, deployed by the TS-suite.
 * It updates the object name table from the suite directory, parses the
 * suite configuration file and runs the suite prolog and epilog.
 */
public class SuiteLevelControl extends LevelControl {

    /** Suite status: PASSED */
    public static final byte SUITE_PASS = 0;
    /** Suite status: FAILED */
    public static final byte SUITE_FAIL = 1;

    private boolean suiteInitFailure = false;

    private String suiteWorkDir = null;

    private final Object finalReleaseDoneLock = new Object();
    /**
     * The lock is a separate final object because this field is reassigned. Synchronizing on the
     * Boolean itself would lock a different object after the reassignment.
     */
    private Boolean finalReleaseDone = new Boolean(false);

    /** Set to true when TSuiteScheduler able to start suite execution */
    public boolean suitePreExecDone = false;

    private int totalSuites = 0;
    private int currentSuite = 0;

    public SuiteLevelControl(LevelControl parent) { 
	levelEnvTable       = parent.getEnvTable();	
	levelFunctionMap = parent.getFunctionMap();	
    }

    /**
     * Creates SuiteControler for the given suite.
     * @param _suiteName name of the controlled suite. Suite name should be have
     * unique within <code>TSuite</code>.
     * @param _suiteDir path to the test suite dir. <code>SuiteLevelController</code>
     * search for the suite configuration file in the given dir.     
     * @param _sWorkDir working directory.
     */
    public SuiteLevelControl(String _suiteName, 
			     String _suiteDir, 
			     String _sWorkDir, 
			     LevelControl parent) 
	throws Exception {
	this(_suiteName, _suiteDir, _sWorkDir, parent, false);
    }

    
    /**
     * Creates SuiteControler for the given suite.
     * @param _suiteName name of the controlled suite. Suite name should be have
     * unique within <code>TSuite</code>.
     * @param _suiteDir path to the test suite dir. <code>SuiteLevelController</code>
     * search for the suite configuration file in the given dir.     
     * @param _sWorkDir working directory.
     */
    public SuiteLevelControl(String _suiteName, 
			     String _suiteDir, 
			     String _sWorkDir, 
			     LevelControl parent,
			     boolean tongaType) 
	throws Exception {
	
	// Config file type 4 is passed to the base class, and prepareToRun and executeCmdTree cast the
	// parsed tree to SuiteCommandTreeStorage.
	super(_suiteName, _suiteName, _suiteDir, parent, 4);

	// This is a provisional value. It is rebuilt below from the directory name that prepareWorkDir
	// returns.
	levelWorkDirName = _sWorkDir + "/" + _suiteName;

	suiteWorkDir = _suiteName;

	//updating name table from parent map file dir
	File ntFile = getNTFile (levelName, levelInitDirName);
	if (ntFile != null) {
	    ObjectNameTable.updateNameTable (ntFile);	
	}

	/*-- try to find config file --*/

	File cfgFile = getCfgFile(levelName, levelInitDirName);

	// The prepared directory name may differ from the suite name, so suiteWorkDir and
	// levelWorkDirName are taken from the result.
	suiteWorkDir = FileOps.prepareWorkDir (levelInitDirName + "/" + _suiteName,
					       _sWorkDir,
					       _suiteName,
					       _suiteName,
					       ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("TONGA_PREP_ENCODING")),
					       true);
	levelWorkDirName = _sWorkDir +"/"+ suiteWorkDir;

	String enc = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("TONGA_ENCODING"));
	if (cfgFile != null) {
	    EnvParser parser = new EnvParser(cfgFile, enc, tongaType);

	    levelCmdTree = parser.parseIt(levelConfigFileType);
	    mergeFunctionMaps(parser.getFunctionMap());
	    // The configuration is copied into the work directory with the same encoding that was used
	    // to parse it.
	    FileOps.copy_writer (levelInitDirName + "/" + _suiteName + ".cfg",
				 levelWorkDirName + "/" + _suiteName + ".cfg",
				 enc, true);
	} 
    }

    /**
     * Prepeares this object to run and prepares the suite command tree.
     * @param sp <code>ServiceProvider</code> to be passed down to the <code>ObjectExecutor</code>
     */
    @Override
    public Thread prepareToRun(ServiceProvider sp) throws Exception {
	Thread th = super.prepareToRun (sp);
	if (levelCmdTree != null) ((SuiteCommandTreeStorage)levelCmdTree).prepareToRunSuite ();
	return (th);
    }

    @Override
    protected void postEnvInit() throws Exception {
	checkForDirExistence(levelWorkDirName);
	levelEnvTable.setEnvWithAccessCheck ("suite.name", levelName, (byte) 2);
	levelEnvTable.setEnvWithAccessCheck ("suite.case.name",suiteWorkDir, (byte) 2);
	// For example, init.work.dir "/w" and suiteWorkDir "s1" give "/w/s1".
	levelEnvTable.setEnvWithAccessCheck ("suite.work.dir",levelEnvTable.getEnv("init.work.dir") + "/" + suiteWorkDir, (byte) 2);
	// test.work.dir is set without an access check, unlike the suite.* names.
	levelEnvTable.setEnv ("test.work.dir",levelEnvTable.getEnv("init.work.dir") + "/" + suiteWorkDir);
	levelEnvTable.setEnvWithAccessCheck ("suite.rel.dir", levelEnvTable.getEnv("init.rel.dir") + "/" + suiteWorkDir, (byte) 2);	
    }
    
    @Override
    protected void postOutputInit() throws Exception {
    	super.postOutputInit();
        // Write failures are ignored. The suite continues without these tlog lines.
        try {
		// export all exported variables in the tlog
		Hashtable ht = levelEnvTable.getExportedEnv();
		Enumeration e = ht.keys();

		while(e.hasMoreElements()){
		    String name = (String)e.nextElement();
		    levelOutput.printlnToTlog("export " + name);
		}

		if(ExecStatment.isDTongaExecution) {
		levelOutput.printlnToTlog("cwd=`echo $0 | sed \'s/[^\\/]*.tlog//\'`");
		levelOutput.printlnToTlog("\n# Dtonga deploy function sub.");
		// Emits a shell function that pipes a nested tlog to a remote shell. It is written only
		// for distributed execution.
		levelOutput.printlnToTlog("deploy () {\n\trsh $1 sh -s << --EOF--");
		levelOutput.printlnToTlog("\t`cat ${cwd}/${2}/${3}.tlog`\n--EOF--\n}\n");
		}
	}
    	catch(IOException e){ }
    }
    

    /**
     * Runs object executor machine.
     */
    @Override
    public void run() {
	Logger.debugMessageOut ("SLC: thread started");
	try {
	    Logger.debugMessageOut("SLC: acquiring lock on: " + finalReleaseDone);
	    // The suite thread holds this lock through prolog, test wait, epilog and cleanup.
	    // noMoreTestInSuiteNotify blocks on it, so the scheduler can read TEST_STATUS only after
	    // the suite has fully closed.
	    synchronized(finalReleaseDoneLock) {   // lock access to finalReleaseDone object
                Logger.debugMessageOut("SLC: acquiring lock on: " + this);
		try {
		    synchronized(this) {
		        Logger.debugMessageOut ("SLC: executing suite prolog");
			// Flag 21 runs the prolog section of the suite configuration.
			executeCmdTree(levelExecutor, 21L);

			// An exit status of 0 from the prolog lets the scheduler start tests. Any other value
			// marks the suite as failed, and the epilog is skipped.
			if(((Integer)levelEnvTable.getEnv("?")).intValue() == 0) {
			    suitePreExecDone = true;	
			} else {
			    suiteInitFailure = true;
			}
		    }		    
		    if (!suiteInitFailure) {
                        Logger.debugMessageOut("SLC: Notifying on: " + this);
                        // Wakes the scheduler, which waits on this object for the prolog result.
                        // The call is made only on success.
                        ThreadsSync.threadWaitInterrupt(this);
                        Logger.debugMessageOut("SLC: start waiting for tests to complete on: " + this);
                        // Blocks until noMoreTestInSuiteNotify interrupts this thread once the
                        // suite has no free tests left.
                        ThreadsSync.startWaiting(this);  // waiting for tests to complete
                        Logger.debugMessageOut("SLC: resumed after waiting for tests to complete on: " + this);
                        Logger.debugMessageOut ("SLC: executing suite epilog");
			// Flag 24 runs the epilog section.
			executeCmdTree(levelExecutor, 24L);
		    } else {
                        Logger.debugMessageOut("SLC: suite prolog failed");
		    }
                    Logger.debugMessageOut("SLC ended with status: "+((Integer)levelEnvTable.getEnv("?")).intValue());

		    // report about suite status
		    setTestStatus ();

		} finally {
		    // Runs even when the prolog or epilog throws, so the channel, output and environment
		    // table are always closed.
		    levelSrvProvider.closeChannel(levelChannelId, true);

		    levelOutput.close(levelExecutor.getUsedVarSet());
		    levelEnvTable.close();
		}

		finalReleaseDone = new Boolean(true);
	    } // -- end of finalReleaseDone lock -- 

	    Logger.debugMessage ("TSuite finishes and Releases lock");
                // Issued after the lock is released, so a waiting scheduler can get past its
                // synchronized block.
                ThreadsSync.threadWaitInterrupt(this); // informing that TSuite thread has ended

	} catch(Exception e) {
	    Logger.reportException(e);
	}
        Logger.debugMessageOut("SLC: thread ended");
    }
		
    /**
     * After TSuiteScheduler catch that's not more free tests in the suite then
     * it acquires lock on the final release lock <code>Object</code> and
     * waits untill the suite thread releases it.
     * @return value of TEST_STATUS, or 0 if it is not set
     */
    public int noMoreTestInSuiteNotify() {
	Logger.debugMessage("TScheduler is holded on suite init lock" + Thread.currentThread().getPriority());
	try {
	    // The pause gives the suite thread time to reach startWaiting before it is interrupted. If
	    // this sleep is interrupted, the wake-up is still sent.
	    try {
		Thread.sleep(500);
	    } finally {
		ThreadsSync.threadWaitInterrupt (this);
	    }
	} catch(InterruptedException e) {}
	Logger.debugMessage("TScheduler is holded on lock");

	// This block is empty on purpose. Acquiring the lock only waits for run to finish.
	synchronized (finalReleaseDoneLock) {
	    Logger.debugMessage("TSchedule thread continue");
	}

	Logger.debugMessage("noMoreTest continue");
	Object stat = levelEnvTable.getEnv("TEST_STATUS");
	// An unset TEST_STATUS is reported as 0.
	if (stat == null) return 0;
	return ((Integer)stat).intValue ();
    }

    
    /**
     * Executes particular tree stored in the container.
     * @param objExec <code>ObjectExecutor</code> to be used for container
     * executin.
     * @param execFlag flag notifying poisition in the configuration file
     * which will be executed.
     */
    public void executeCmdTree(ObjectExecutor objExec, long execFlag) throws Exception {
	// Without a parsed configuration there is nothing to run. The call just pauses for one second.
	if (levelCmdTree != null) ((SuiteCommandTreeStorage)levelCmdTree).executeTree(levelExecutor, execFlag);
	else Thread.sleep(1000);
    }	
    

    /**
     * Sets total number of suites and index of current one (starting from zero)
     */
    public void setSuiteInfo (int total, int current) {
	totalSuites = total;
	currentSuite = current;
    }
    
    public void updateTlogWithTestInfo(String testWd, String testName) {
	try {
	    levelOutput.printlnToTlog("#Launch test " + testWd + "/" + testName);
	    levelOutput.printlnToTlog("TEST_WORK_DIR=" + testWd);
	    // The test's own tlog is sourced from the suite tlog. IO errors are ignored.
	    levelOutput.printlnToTlog(". " + testWd + "/" + testName + ".tlog\n");
	} catch(IOException e) {
	}
    }
    

    /*
     * Util functions.
     */
    
    /**
     * @see tonga.ctl.lvl.LevelControl#getTestlistInfo(String) super 
     * for details 
     */
    @Override
    protected int getTestlistInfo (String param) {
	
	// Results follow shell convention: 0 means true, 1 means false, and 2 means a bad or empty
	// parameter.
	if (param != null && !param.equals ("")) {
	    if (param.equals ("total_suites")) {	
		return (totalSuites);
	    }
	    if (param.equals ("current_suite")) {
		return (currentSuite);
	    }
	    if (param.equals ("isfirst_suite")) {
		return ((currentSuite == 0)?0:1);
	    }
	    if (param.equals ("islast_suite")) {
		// For example, with 3 suites and currentSuite 2 the result is 0, meaning last.
		return ((currentSuite == totalSuites - 1)?0:1);
	    }
	    Logger.reportError ("Error: tlinfo: parameter error: \"" + param + "\" : no such parameter.");
	    return 2;	   
	}
	Logger.reportError ("Error: tlinfo: parameter error: \"" + param + "\"");
	return 2;
	
    }
    
    public SuiteCommandTreeStorage getSuiteCommandTreeStorage () {
	return ((SuiteCommandTreeStorage)levelCmdTree);
    }
    
    public boolean initFailed() {
	return (suiteInitFailure);
    }
    
    @Override
    public Object getLogDescription() {
	Vector vec = new Vector();

	// Locked so that iteration does not overlap other code that synchronizes on this table.
	synchronized(deployedAppThreadInfos) { // to serialize output
	    Enumeration e = deployedAppThreadInfos.keys();
	    
	    while (e.hasMoreElements()){
		String appName = (String)e.nextElement();
		ApplicationData ad = (ApplicationData)deployedAppThreadInfos.get(appName);
		vec.add(ad.applInfo.getLogDescription());
	    }
	}
	return vec;
    }
}
