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
 * Suite level
 */
public class SuiteLevelControl extends LevelControl {

	/**
	 * Pass suite execution flag.
	 */
	public static final byte SUITE_PASS = 0;

	/**
	 * Fail suite execution flag.
	 */
	public static final byte SUITE_FAIL = 1;

	/**
	 * Indicates that the suite prolog did not end with status 0.
	 */
	private boolean suiteInitFailure = false;
	/**
	 * Work directory of suite
	 */
	private String suiteWorkDir = null;

    /**
     * Lock held while the suite runs; replaced once the suite has finished.
     */
    private Boolean finalReleaseDone = new Boolean(false);
	
	/**
	 * Will be set to TRUE if the suite prolog ends with status 0
	 */
	public boolean suitePreExecDone = false;

	private int totalSuites = 0;
	private int currentSuite = 0;

    /**
     * Creates a suite level control sharing the parent's env table and function map.
     * @param parent  Parent level control.
     */
    public SuiteLevelControl(LevelControl parent)
    {
        levelEnvTable = parent.getEnvTable();
        levelFunctionMap = parent.getFunctionMap();
    }

    /**
     * Creates temp working directory for the suite and reads suite's command tree.
     * @param _suiteName     Name of the suite.
     * @param _suiteDir      Directory where init file of current  level is placed.
     * @param _sWorkDir      Work dir for suite-level directory.
     * @param parent         Parent level control, i.e. top level control.
     * @throws Exception     On io or file format error.
     */
	public SuiteLevelControl(String _suiteName, String _suiteDir, String _sWorkDir, LevelControl parent)
		throws Exception {
		this(_suiteName,_suiteDir,_sWorkDir, parent, false);
	}

    /**
     * Creates temp working directory for the suite and reads suite's command tree.
     * @param _suiteName     Name of the suite.
     * @param _suiteDir      Directory where init file of current  level is placed.
     * @param _sWorkDir      Work dir for suite-level directory.
     * @param parent         Parent level control, i.e. top level control.
     * @param tongaType      Harness type passed to the parser.
     * @throws Exception     On io or file format error.
     */
	public SuiteLevelControl(String _suiteName, String _suiteDir, String _sWorkDir, LevelControl parent, boolean tongaType)
		throws Exception {
		super(_suiteName,_suiteName,_suiteDir, parent, 4);
	
		// Provisional value. It is recomputed below from the directory name that prepareWorkDir
		// returns, which need not equal the suite name.
		levelWorkDirName = _sWorkDir + "/" + _suiteName;
		suiteWorkDir = _suiteName;

		
		// The name table is updated before the cfg file is parsed.
		File ntFile = getNTFile(levelName,levelInitDirName);
		if (ntFile != null)
			ObjectNameTable.updateNameTable(ntFile);

		File cfgFile = getCfgFile(levelName,levelInitDirName);
		suiteWorkDir = FileOps.prepareWorkDir(
				levelInitDirName + "/" + _suiteName, 
				_sWorkDir, 
				_suiteName, 
				_suiteName, 
				ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("TONGA_PREP_ENCODING")),
				true);
		levelWorkDirName = _sWorkDir + "/" + suiteWorkDir;

		String enc = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("TONGA_ENCODING"));
		if (cfgFile != null)
		{
			EnvParser parser = new EnvParser(cfgFile, enc, tongaType);
			levelCmdTree = parser.parseIt(this.levelConfigFileType);

            mergeFunctionMaps(parser.getFunctionMap());
			// The cfg is copied into the work dir only when a cfg file was found.
			FileOps.copy_writer(levelInitDirName+"/"+_suiteName+".cfg", levelWorkDirName+"/"+_suiteName+".cfg", enc, true);
		}

	}

    /**
     * Prepares the level to run and the suite command tree, if any.
     *
     * @param sp            Service provider.
     * @return              Thread that will run this level.
     * @throws Exception    On preparation error.
     */
	public Thread prepareToRun(ServiceProvider sp) throws Exception
	{
		Thread th = super.prepareToRun(sp);
		// Assumes the command tree of a suite level is a SuiteCommandTreeStorage.
		if ( levelCmdTree != null ) ((SuiteCommandTreeStorage)levelCmdTree).prepareToRunSuite();
		return th;
	}

	protected void postEnvInit() throws Exception 
	{
		checkForDirExistence(levelWorkDirName);

		levelEnvTable.setEnvWithAccessCheck
			("suite.name", 
			 levelName,
			 (byte) 2);		

		levelEnvTable.setEnvWithAccessCheck
			("suite.case.name",
			 suiteWorkDir,
			 (byte) 2);		

		levelEnvTable.setEnvWithAccessCheck
			("suite.work.dir",
			 levelEnvTable.getEnv("init.work.dir")+"/"+suiteWorkDir,
			 (byte) 2);		

		// Set without an access check, unlike the suite.* entries.
		levelEnvTable.setEnv("test.work.dir",
			 levelEnvTable.getEnv("init.work.dir")+"/"+suiteWorkDir);	

		levelEnvTable.setEnvWithAccessCheck
			("suite.rel.dir",
			 levelEnvTable.getEnv("init.rel.dir")+"/"+suiteWorkDir,
			 (byte) 2);		
	}

	protected void postOutputInit() throws Exception 
	{
		super.postOutputInit();

		try {
			// Each exported env name becomes an "export" line in the tlog.
			Hashtable ht = levelEnvTable.getExportedEnv();
			for(Enumeration e = ht.keys(); e.hasMoreElements();)
			{
				String name = (String) e.nextElement();
				levelOutput.printlnToTlog("export "+name);
			}
			// For distributed execution the tlog gets a deploy shell function. cwd is derived from
			// $0 by stripping the tlog file name.
			if ( ExecStatment.isDTongaExecution )
			{ levelOutput.printlnToTlog("cwd=`echo $0 | sed 's/[^\\/]*.tlog//'`");
			  levelOutput.printlnToTlog("\n# Dtonga deploy function sub."); 
			  levelOutput.printlnToTlog("deploy () {\n\trsh $1 sh -s << --EOF--"); 
			  levelOutput.printlnToTlog("\t" + "`cat ${cwd}/${2}/${3}.tlog`" + "\n--EOF--\n}\n");
			}
		} catch (IOException ioe)
		{
		}
	}

    /**
     * Executes level, i.e. suite level setup and cleanup stages.
     * All the tests in suite must be executed while holding the same lock.
     */
	public void run()
	{
        Logger.debugMessageOut("SLC: thread started");
		try
		{
            Logger.debugMessageOut("SLC: acquiring lock on: "+finalReleaseDone);
			// finalReleaseDone is held through the prolog, test wait, epilog and cleanup.
			// noMoreTestInSuiteNotify blocks on this object until that work is done.
			synchronized( finalReleaseDone	)
			{
				try {
                Logger.debugMessageOut("SLC: acquiring lock on: " + this);
				synchronized( this ) {
                    Logger.debugMessageOut("SLC: executing suite prolog");

					// Flag 21 runs the prolog stage of the suite tree; flag 24 below runs the
					// epilog.
					executeCmdTree(levelExecutor,21L);

                    // "?" must hold an Integer exit status. Zero marks a successful prolog.
                    if (((Integer)levelEnvTable.getEnv("?")).intValue() == 0)
                        suitePreExecDone = true;
                    else
                        suiteInitFailure = true;

				}
				if (!suiteInitFailure) {
                    Logger.debugMessageOut("SLC: Notifying on: " + this);

					// Wakes threads waiting on this suite, then blocks until the tests signal
					// completion. When the prolog failed, both the test wait and the epilog are
					// skipped.
					ThreadsSync.threadWaitInterrupt(this);
                    Logger.debugMessageOut("SLC: start waiting for tests to complete on: " + this);

					ThreadsSync.startWaiting(this);

                    Logger.debugMessageOut("SLC: resumed after waiting for tests to complete on: " + this);
                    Logger.debugMessageOut("SLC: executing suite epilog");

					executeCmdTree(levelExecutor,24L);
				} else {
					Logger.debugMessageOut("SLC: suite prolog failed");
				}
                Logger.debugMessageOut("SLC ended with status: " + ((Integer)levelEnvTable.getEnv("?")).intValue());
				
				// The status is set before the channel, output and env table are closed. The env
				// table is closed last because the steps before it still read from it.
				setTestStatus();
				
				} finally {
				levelSrvProvider.closeChannel(levelChannelId, true);
				levelOutput.close(levelExecutor.getUsedVarSet());
				levelEnvTable.close();
				}

				finalReleaseDone = new Boolean(true);
			}

            Logger.debugMessage("TSuite finishes and Releases lock");
			// Second notification, sent after cleanup, releases waiters on this suite.
			ThreadsSync.threadWaitInterrupt(this);
		}
		catch (Exception e)
		{
			Logger.reportException(e);
		}

        Logger.debugMessageOut("SLC: thread ended");
	}

    /**
     * Notifies the suite that no more tests will run and waits for the suite to finish.
     *
     * @return  Value of TEST_STATUS or 0 if no status is available.
     */
	public int noMoreTestInSuiteNotify()
	{
		Logger.debugMessage(
				"TScheduler is holded on suite init lock"
				+Thread.currentThread().getPriority());
		try {
			// An interrupted sleep still sends the notification before going to the lock.
			Thread.currentThread();
			try {
				Thread.sleep(500);
			} finally {
				ThreadsSync.threadWaitInterrupt(this);
			}
		}
		catch(InterruptedException ie) {
		}

		Logger.debugMessage("TScheduler is holded on lock");
		// Entered only once run() has left its block on finalReleaseDone.
		synchronized(finalReleaseDone) {
			Logger.debugMessage("TSchedule thread continue");
		}

		Logger.debugMessage("noMoreTest continue");

		// A missing TEST_STATUS is reported as 0.
		Object stat = levelEnvTable.getEnv("TEST_STATUS");
		if(stat == null) {
			return 0;
		}
		return ((Integer)stat).intValue();
	}

    /**
     * executeCmdTree()
     * This method Calls Suite command Tree.
     *
     * @param objExec ObjectExecutor
     * @param execFlag on which type of suite statment command tree is called.
     */
	public void executeCmdTree (ObjectExecutor objExec, long execFlag) throws Exception
	{	
		if (levelCmdTree!=null) 
		{
			((SuiteCommandTreeStorage)levelCmdTree).executeTree(levelExecutor, execFlag);
		}
		else
		{
			// With no command tree, a stage only waits one second.
			Thread.currentThread();
			Thread.sleep(1000);
		}

	}

	public void setSuiteInfo(int total, int current)
	{
		totalSuites=total;
		currentSuite=current;
	}

	public void updateTlogWithTestInfo(String testWd, String testName)
	{
		try
		{
			levelOutput.printlnToTlog("#Launch test "+testWd+"/"+testName);
			levelOutput.printlnToTlog("TEST_WORK_DIR="+ testWd +""); 
			levelOutput.printlnToTlog(". "+testWd+"/"+testName+".tlog\n"); 
		} catch (IOException ioe) {
			;
		}
	}

	protected int getTestlistInfo(String param)
	{
		// Returns 2 on error. The is*_suite queries use shell style: 0 means true. currentSuite is
		// zero based, so total 3 and current 2 make islast_suite return 0.
		if (param == null || param.equals("")) {
			Logger.reportError("Error: tlinfo: parameter error: \""+param+"\"");
			return 2;
		}
		if (param.equals("total_suites"))
			return totalSuites;
		if (param.equals("current_suite"))
			return currentSuite;
		if (param.equals("isfirst_suite"))
			return currentSuite == 0 ? 0 : 1;
		if (param.equals("islast_suite"))
			return currentSuite == totalSuites-1 ? 0 : 1;
		Logger.reportError("Error: tlinfo: parameter error: \""+param+"\" : no such parameter.");
		return 2; 
	}

	public SuiteCommandTreeStorage getSuiteCommandTreeStorage() {
		return (SuiteCommandTreeStorage)levelCmdTree;
	}

	public boolean initFailed()
	{
		return suiteInitFailure;
	}

	public Object getLogDescription() {
		Vector vec = new Vector();
		// Returns an empty vector when no applications are deployed. Iteration holds the table's
		// lock.
		if (deployedAppThreadInfos == null)
			return vec;
		synchronized (deployedAppThreadInfos) {
			for (Enumeration e = deployedAppThreadInfos.keys(); e.hasMoreElements();) {
				String appName =(String) e.nextElement();
				ApplicationData ad = (ApplicationData)deployedAppThreadInfos.get(appName);
				vec.add(ad.applInfo.getLogDescription());
			}
		}
		return vec;
	}
}
