package tonga.ctl.lvl;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.srv.ServiceProvider;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.tsync.ThreadsSync;

/**
 * This class directs the execution of a suite.
 */
public class SuiteLevelControl extends LevelControl
{
	/** To indicate a suite execution pass */
	public static final byte SUITE_PASS = 0;
	/** To indicate a suite execution fail */
	public static final byte SUITE_FAIL = 1;

	/** The status of the execution of the pre-execution section */
	private boolean suiteInitFailure = false;
	/** Name of the suite work directory */
	private String suiteWorkDir = null;
	/** The lock held until the execution of the suite finishes
	 *before initializing next suite. */
	private final Object finalReleaseDoneLock = new Object();
	/** The state of the final release lock. */
	private Boolean finalReleaseDone = new Boolean(false);
	/** The state of the suite prolog execution. */
	public boolean suitePreExecDone = false;
	/** The total number of suites to run. */
	private int totalSuites = 0;
	/** The current number of the suite. */
	private int currentSuite = 0;


	/**
	 * Constructor for a SuiteLevelControl object.
	 * @param parent - The parent level control.
	 */
	public SuiteLevelControl( LevelControl parent)
	{
		// This constructor shares the parent's env table and function map objects rather than
		// copying them, so changes made here are seen by the parent too.
		levelEnvTable = parent.getEnvTable();
		levelFunctionMap = parent.getFunctionMap();
	}

	/**
	 * Constructor for a SuiteLevelControl object.
	 * @param _suiteName - Suite name.
	 * @param _suiteDir - Suite directory.
	 * @param _sWorkDir - Suite work directory.
	 * @param parent - The parent level control.
	 */
	public SuiteLevelControl( String _suiteName,  String _suiteDir, String _sWorkDir, LevelControl parent)
		throws Exception
	{
		// Same as the five-argument constructor with tongaType false.
		this(_suiteName, _suiteDir, _sWorkDir, parent, false);
	}//end of constructor

	/**
	 * Constructor for a SuiteLevelControl object.
	 * @param _suiteName - Suite name.
	 * @param _suiteDir - Suite directory.
	 * @param _sWorkDir - Suite work directory.
	 * @param parent - The parent level control.
	 * @param tongaType - True if the suite belongs to TongaSuite.
	 *              False if not.
	 */
	public SuiteLevelControl( String _suiteName,  String _suiteDir, String _sWorkDir,
	    LevelControl parent, boolean tongaType)
		throws Exception
	{
		super( _suiteName, _suiteName, _suiteDir, parent, CommandTreeStorage.SUITELEVEL_CONFIG);

		//temporary work dir
		levelWorkDirName = _sWorkDir + "/" + _suiteName;
		// These are provisional values; both are replaced below once prepareWorkDir returns the
		// directory name it actually used.
		suiteWorkDir = _suiteName;
		//Read and update the Name_table
		File ntFile = getNTFile(levelName, levelInitDirName);

		// A suite without a name table file keeps the current name table unchanged.
		if (ntFile != null) {
			ObjectNameTable.updateNameTable(ntFile);
		}

		//Parse suite config, then prepare result directories
		File cfgFile = getCfgFile(levelName, levelInitDirName);
		// The returned name, not _suiteName, is the suite's directory from here on, and it is what
		// postEnvInit publishes as suite.case.name and suite.work.dir.
		suiteWorkDir = FileOps.prepareWorkDir(levelInitDirName + "/" + _suiteName,
											  _sWorkDir, 
											  _suiteName,
											  _suiteName,
											  ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("TONGA_PREP_ENCODING")),
											  true);
		levelWorkDirName = _sWorkDir + "/" + suiteWorkDir;

		// The same encoding is used to parse the config file and to copy it into the work
		// directory.
		String enc = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("TONGA_ENCODING"));

		// When no config file is found, levelCmdTree is not assigned here, and executeCmdTree then
		// only sleeps.
		if (cfgFile != null) {
			EnvParser parser = new EnvParser(cfgFile, enc, tongaType);
			levelCmdTree = parser.parseIt(levelConfigFileType);
			mergeFunctionMaps(parser.getFunctionMap());
			// The copy must come after prepareWorkDir because the destination lies inside the
			// prepared directory.
			FileOps.copy_writer(levelInitDirName + "/" + _suiteName + ".cfg",
			    levelWorkDirName + "/" + _suiteName + ".cfg", enc, true);
		}
	}//end of constructor


	///@see tonga.ctl.lvl.LevelControl#prepareToRun
	public Thread prepareToRun( ServiceProvider sp)
		throws Exception
	{
		// The cast requires the tree to be a SuiteCommandTreeStorage, which is what the
		// suite-level parse is expected to produce.
		Thread th = super.prepareToRun( sp);
		if (levelCmdTree != null) {
			((SuiteCommandTreeStorage)levelCmdTree).prepareToRunSuite();
		}
		return th;
	}

	///@see tonga.ctl.lvl.LevelControl#postEnvInit
	protected void postEnvInit() throws Exception
	{
		// The work directory must exist before the variables pointing at it are published.
		checkForDirExistence(levelWorkDirName);

		levelEnvTable.setEnvWithAccessCheck("suite.name",
											levelName,
											EnvTable.R_ACCESS);
		levelEnvTable.setEnvWithAccessCheck("suite.case.name",
											suiteWorkDir,
											EnvTable.R_ACCESS);
		levelEnvTable.setEnvWithAccessCheck("suite.work.dir",
											levelEnvTable.getEnv("init.work.dir")
											+ "/" + suiteWorkDir,
											EnvTable.R_ACCESS);
		// test.work.dir uses the unchecked setter and starts out equal to suite.work.dir.
		levelEnvTable.setEnv("test.work.dir",
		                   levelEnvTable.getEnv("init.work.dir")
		                   + "/" + suiteWorkDir);
		levelEnvTable.setEnvWithAccessCheck("suite.rel.dir",
											levelEnvTable.getEnv("init.rel.dir")
											+ "/" + suiteWorkDir,
		                  					EnvTable.R_ACCESS);
	}//end of postEnvInit()

	///@see tonga.ctl.lvl.LevelControl#postOutputInit
	protected void postOutputInit() throws Exception
	{
		// super runs first so that levelOutput is open before anything is written to the tlog.
		super.postOutputInit();

		try {
			// The tlog is a shell script, so each exported variable gets an "export NAME" line.
			Hashtable ht = levelEnvTable.getExportedEnv();
			Enumeration e = ht.keys();
			while (e.hasMoreElements()) {
				String name = (String)e.nextElement();
				levelOutput.printlnToTlog("export " + name);
			}
			// For distributed runs, cwd is $0 with the tlog file name stripped. "deploy HOST DIR
			// NAME" pipes ${cwd}/DIR/NAME.tlog to sh on HOST over rsh.
			if (ExecStatment.isDTongaExecution) {//init dtonga vars.
				levelOutput.printlnToTlog("cwd=`echo $0 | sed 's/[^\\/]*.tlog//'`");
				levelOutput.printlnToTlog("\n# Dtonga deploy function sub.");
				levelOutput.printlnToTlog("deploy () {\n\trsh $1 sh -s << --EOF--");
				levelOutput.printlnToTlog("\t`cat ${cwd}/${2}/${3}.tlog`\n--EOF--\n}\n");				
			}
		}
		catch( IOException ioe) {;}
	}//end of postOutputInit()

	///@see tonga.ctl.lvl.LevelControl#run
	public void run()
	{
		Logger.debugMessageOut( "SLC: thread started");
		try {
			//following is need to syncronize with TestScheduller
			Logger.debugMessageOut( "SLC: acquiring lock on: " + finalReleaseDone);
			// This lock is held for the whole life of the suite. noMoreTestInSuiteNotify blocks on
			// it, so it reads TEST_STATUS only after the epilog has run and resources are closed.
			synchronized (finalReleaseDoneLock) {
				Logger.debugMessageOut( "SLC: acquiring lock on: " + this);
				// Execute suite init
				try {
					// The prolog runs with flag 21 and the epilog with flag 24. "?" holds the exit
					// status of the prolog, and only 0 counts as success.
					synchronized( this) {
						Logger.debugMessageOut( "SLC: executing suite prolog");
						executeCmdTree( levelExecutor, SuiteCommandTreeStorage.SUITE_PRE_EXEC);
						if (((Integer)levelEnvTable.getEnv("?")).intValue() == 0) {
							suitePreExecDone = true;
						} else {
							suiteInitFailure = true;
						}
					}
					// If the prolog failed, the thread neither wakes the scheduler nor waits for
					// tests, and the epilog is skipped.
					if (!suiteInitFailure) {
						//Notifying all other threads that suite init complete.
						// (especially TestScheduller)
						//wake up tests execution
						Logger.debugMessageOut( "SLC: Notifying on: " + this);
						// This wakes the scheduler waiting on this object; the thread then waits
						// on the same object until noMoreTestInSuiteNotify interrupts it.
						ThreadsSync.threadWaitInterrupt( this);

						Logger.debugMessageOut( "SLC: start waiting for tests to complete on: " + this);
						// Wait for tests complete
						ThreadsSync.startWaiting( this);
						Logger.debugMessageOut( "SLC: resumed after waiting for tests to complete on: " + this);

						//executeTree
						Logger.debugMessageOut( "SLC: executing suite epilog");
						executeCmdTree( levelExecutor, SuiteCommandTreeStorage.SUITE_POST_EXEC);
					} else {
						Logger.debugMessageOut( "SLC: suite prolog failed");
					}
					Logger.debugMessageOut( "SLC ended with status: "
											+ ((Integer)levelEnvTable.getEnv("?")).intValue());
					
					setTestStatus();					
				} finally {
					// The channel, output and env table are closed even when the prolog or epilog
					// throws, and this happens before the lock is released.
					levelSrvProvider.closeChannel(levelChannelId, true);
					levelOutput.close(levelExecutor.getUsedVarSet());
					levelEnvTable.close();
				}
				// This is reached only when the block above completes without an exception.
				finalReleaseDone = new Boolean( true);
			}
			Logger.debugMessage( "TSuite finishes and Releases lock");
			// After the lock is released, threads still waiting on this object are woken again.
			ThreadsSync.threadWaitInterrupt( this);
		}
		catch (Exception e) {
			Logger.reportException( e);
		}
		Logger.debugMessageOut( "SLC: thread ended");
	}//end of run()


	/**
	 * This method is called from test executor to indicate that 
	 * there is no more tests within this test suite .
	 * @return the status SUITE_PASS or SUITE_FAIL
	 */
	 public int noMoreTestInSuiteNotify() {

		Logger.debugMessage( "TScheduler is holded on suite init lock" + Thread.currentThread().getPriority());

		//Sleep here to avoid a deadlock:
		//if the suite thread is interrupted
		//before it starts waiting, a deadlock occurs.
		try {
			try {
				Thread.sleep(500);
			} finally {
				// This ends the suite thread's wait for tests, which lets the epilog run, also
				// when the sleep is interrupted.
				ThreadsSync.threadWaitInterrupt( this);
			}
		}
		catch( java.lang.InterruptedException ie) { ; }


		Logger.debugMessage( "TScheduler is holded on lock");
		// The empty block only waits until run() has released the lock.
		synchronized (finalReleaseDoneLock) { //SCHEDULER_SYNC
			Logger.debugMessage( "TSchedule thread continue");
		}
		Logger.debugMessage( "noMoreTest continue");

		Object stat = levelEnvTable.getEnv("TEST_STATUS");
		// A missing TEST_STATUS is reported as 0, the value of SUITE_PASS.
		if (stat == null) {
			return SUITE_PASS;
		} else {
			return ((Integer)stat).intValue();
		}

	}//end of noMoreTestInSuiteNotify()

	/**
	 * Executes the suite command tree for the given execution flag,
	 * or just sleeps when there is no command tree.
	 */
	public void executeCmdTree( ObjectExecutor objExec,  long execFlag)
		throws Exception
	{
		if (levelCmdTree != null) {
			((SuiteCommandTreeStorage)levelCmdTree).executeTree( levelExecutor, execFlag);
		} else {
			// With no command tree, each phase just takes one second.
			Thread.sleep(1000);
		}
	}//end of executeCmdTree

	/**
	 * This method set the suites information.
	 * @param total - The total number of suites to run.
	 * @param current - The current sutite number.
	 */
	public void setSuiteInfo( int total, int current) {
		totalSuites = total;
		currentSuite = current;
	}//end of setSuiteInfo


	/**
	 * This method sends the path of test's TLOG file
	 * to the suite tlog file
	 *
	 * @param testWd work directory of the test
	 * @param testName test name
	 */
	public void updateTlogWithTestInfo( String testWd, String testName) {
		try {
			levelOutput.printlnToTlog("#Launch test "
									  + testWd
									  + "/"
									  + testName);
			levelOutput.printlnToTlog("TEST_WORK_DIR=" + testWd);
			levelOutput.printlnToTlog(". " + testWd + "/" + testName + ".tlog\n");
		}
		catch( IOException ioe) {;}
	}//end of updateTlogWithTestInfo


	///@see tonga.ctl.lvl.LevelControl#getTestlistInfo
	protected int getTestlistInfo( String param) {
		// Results follow shell convention: 0 means true and 1 means false. 2 signals a bad
		// parameter.
		if ( param == null || param.equals("") ) {
			Logger.reportError( "Error: tlinfo: parameter error: " + "\"" + param + "\"" );
			return 2;
		}
		else if ( param.equals("total_suites") ) {
			return totalSuites;
		}
		else if ( param.equals("current_suite") ) {
			return currentSuite;
		}
		else if ( param.equals("isfirst_suite") ) {
			return (( currentSuite == 0 ) ? 0 : 1);
		}
		else if ( param.equals("islast_suite") ) {
			// currentSuite is zero-based; with total 3, suite 2 is the last one.
			return (( currentSuite == totalSuites - 1 ) ? 0 : 1);
		}
		else {
			Logger.reportError( "Error: tlinfo: parameter error: "
								+ "\"" + param + "\""
								+ " : no such parameter." );
			return 2;
		}
	}//end of getTestlistInfo

	public SuiteCommandTreeStorage getSuiteCommandTreeStorage()
	{
		return (SuiteCommandTreeStorage)levelCmdTree;
	}//end of getSuiteCommandTreeStorage()

	/**
	* It returns whether the suite pre-execution failed.
	* @return true if suite pre-execution failed, false otherwise.
	*/
	public boolean initFailed()
	{
		return suiteInitFailure;
	}//end of initFailed

	
	public Object getLogDescription() {
		Vector vec = new Vector();
		// The keys are walked while holding the monitor of deployedAppThreadInfos. The result
		// holds one description per deployed application, in enumeration order; none deployed
		// gives an empty vector.
		if (deployedAppThreadInfos == null)
			return vec;
		synchronized (deployedAppThreadInfos) {
			Enumeration e = deployedAppThreadInfos.keys();
			while (e.hasMoreElements()) {
				String appName = (String) e.nextElement();
				ApplicationData ad = (ApplicationData)deployedAppThreadInfos.get(appName);
				vec.add(ad.applInfo.getLogDescription());
			}
		}
		return vec;
	}//end of getLogDescription
}//end of class SuiteLevelControl
