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
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Tests scheduler.
 * 
 */


public class TongaScheduler extends TongaTestScheduler {

    /**
     * Default value of the number of simultaneously running tests.
     */
    protected static int 	DEFAULT_TEST_CONCURRENCY=1;
    
    /**
     * Number of concurrently running tests.
     */
    protected int 	testConcur = 0;
    
    /**
     * Test prepared and ready to be run.
     */
    protected final Vector<PreparedTest>           preparedTestVec = new Vector<PreparedTest>();

    /**
     * Test prepared which can not be run in concurrent mode.
     */
    private final List<PreparedTest>            nonConcurrentTestVec = new ArrayList<PreparedTest>();

    /**
     * Tests taken from the queue and not finished yet.
     */
    private final List<PreparedTest>            unfinishedTestVec = new ArrayList<PreparedTest>();

    /**
     * Test schedulers.
     */
    private SchedulerThread[]                   testSchedulers = null;

    
    private EnvTable	                        env;
    private Output	                        initOutput;
    private byte		                testResRemove;
    private TestPreparator	                tp;
    protected String 		                comporexecoverride = "";

    protected void initTestConcurrency(EnvTable env) {
    	// A missing -execution parameter becomes an empty string, so later comparisons never see
    	// null.
    	comporexecoverride = (String)params.get("-execution");
    	if (comporexecoverride == null) comporexecoverride = "";

	// explicitly specified test concurrency
	try {
		Object[] obj = (Object[]) env.getEnv("TEST_CONCURRENCY");
		if (obj != null && obj.length != 0 && !obj[0].toString().equals("")) {
			try {
			testConcur = Integer.parseInt(obj[0].toString());
			} catch (Exception ex) {
				Logger.debugMessageOut(StrUtil.getFullStackTrace(ex));
			}
			// An unparsable or non-positive TEST_CONCURRENCY falls back to the default of 1.
			if (testConcur <= 0) testConcur = DEFAULT_TEST_CONCURRENCY;

			Logger.printlnToOut("Test concurrency was explicitly setup to " + testConcur);
		}
	} catch (Exception ex) {
		Logger.debugMessageOut(StrUtil.getFullStackTrace(ex));
	}
	// The dynamic setting is consulted only when no explicit concurrency was given.
	if (testConcur == 0) {
		// Initialize testConcur for case when dynamical approach is specified 
		initDynTestConcurrency(env);
	}
	if (testConcur == 0) testConcur = DEFAULT_TEST_CONCURRENCY;

	Logger.printlnToOut("Test concurrency level: " + testConcur);

	// Sized once here; _runScheduler starts exactly testConcur threads into it.
	testSchedulers = new SchedulerThread[testConcur];
    }

    protected void initDynTestConcurrency(EnvTable env) {
	// Test concurrency level is set dynamically if specified
    	Object[] obj = (Object[]) env.getEnv("TEST_CONCURRENCY_DYN");
    	// The comparison ignores case, so "true" and "True" also enable the dynamic level.
    	if (obj != null && obj.length != 0 &&
    			obj[0].toString().toUpperCase().equals("TRUE")) {
    		// Set up test concurrency level 
       	int cpuCnt = Runtime.getRuntime().availableProcessors();
       	// Dynamic level is the ceiling of the square root of the CPU count, e.g. 8 CPUs gives
       	// 2.83, so 3, and 1 CPU gives 1.
       	testConcur = (int)Math.ceil(Math.sqrt(cpuCnt));

       	// take into account the maximum value if specified
       	int testConcurMax = testConcur;
       	obj = (Object[]) env.getEnv("TEST_CONCURRENCY_MAX");
       	if (obj != null && obj.length != 0 && !obj[0].toString().equals("")) {
       		try { testConcurMax = Integer.parseInt(obj[0].toString()); }
       		catch (Exception ex) { Logger.debugMessageOut(StrUtil.getFullStackTrace(ex)); }
       	}
       	// TEST_CONCURRENCY_MAX only lowers the computed level. An unparsable value leaves the
       	// computed level unchanged.
       	testConcur = Math.max(0, Math.min(testConcur, testConcurMax));
       	Logger.printlnToOut("Test concurrency was dynamically setup to " + testConcur);
    	}
    }
    
    @Override
	protected void _runScheduler(ServerFlowControl flowCtrl, InitLevelControl initControl,
	    ServiceProviderManager sCtrlUnit) throws Exception {
	try {
		// this call launches all service providers
		ServerFlowControl.launchAllServiceProviders();
    	env = initControl.getEnvTable(); 
		initOutput = initControl.getLevelOutput();

		initTestConcurrency(env);

		// Test pipe preparation thread
		testResRemove = getResRemove((Object[])
				env.getEnv("TONGA_REMOVE"));
		// test results are kept in precompile mode
		if (comporexecoverride!=null && comporexecoverride.equals("precompile"))
			testResRemove = 0;
		tp = new TestPreparator(initControl, sCtrlUnit,
				(Object[]) env.getEnv("TEST_CONCURRENT_PREP"), testResRemove);
		tp.setName("TestPreparator");
		// The preparator must be started before the scheduler threads, because they exit as soon
		// as it is not alive and the queue is empty.
		tp.start();
		// Start all test schedulers
		for (int i = 0; i < testConcur; i++) {
			testSchedulers[i] = new SchedulerThread("SchedulerThread-" + i);
			testSchedulers[i].start();
		}

		// Wait for all test schedulers to finish
		for (SchedulerThread st : testSchedulers)
			st.join();

		// Start all tests which can not be run concurrently
		boolean countExecTime = ( env.getEnv("timestamp") != null );
		long elapsedTime = 0L;
		// Runs only after every scheduler thread has been joined, so these tests run one at a time
		// in this thread and never overlap concurrent ones.
		for (PreparedTest test : nonConcurrentTestVec) {
			if (countExecTime) elapsedTime = System.currentTimeMillis();
			test.testThread.start();
			test.testThread.join();
			if (countExecTime) elapsedTime = System.currentTimeMillis() - elapsedTime;
			finishTest(test, elapsedTime);
		}

		updateMapFile(env);

	} catch (Exception ex) {
		Logger.printlnToOut("ERROR! Exception in TongaScheduler!");
		// Rethrown after logging, so the caller still sees the failure.
		throw(ex);
	}
    }

    /**
     * Any test whose filter fields contain the substring "nonconcurrent" is treated as
     * non-concurrent.
     */
    private boolean isConcurrentTest(PreparedTest test) {
	String keywords = test.testItem.getTestFilterFields();
	if ( keywords != null && keywords.contains("nonconcurrent") ) {
	    return false;
	}
	return true;
    }
    
    /**
     * Returns test prepared and ready to be run.
     */
    private synchronized PreparedTest getNextPreparedTest() 
    	throws InterruptedException {

    	int readyTestNum = 0;
    	// Loops until a test is queued or the preparator has ended. Returns null only when the
    	// TestPreparator thread is dead and the queue is empty, which is what ends each
    	// SchedulerThread. The method is synchronized on the scheduler, so only one scheduler
    	// thread polls at a time. Only scheduler threads remove from the queue, so a size seen
    	// here is still at least that large at the remove below.
    	while ( readyTestNum == 0 ) {
    		boolean prepAlive = tp.isAlive();
    		synchronized (preparedTestVec) {
    			readyTestNum = preparedTestVec.size();
    		}
    		if ( prepAlive && readyTestNum == 0) {
    			Thread.sleep(100);
    		} else if ( !prepAlive && readyTestNum == 0 ) {
    			return null;
    		}
    	}

    	PreparedTest test;
    	synchronized (preparedTestVec) {
    		test = preparedTestVec.remove(0);
    	}
    	unfinishedTestVec.add(test);

    	return test;
    }

    /**
     * Synchronized so that scheduler threads and the main thread write result testlists and log
     * output one at a time.
     */
    private synchronized void finishTest(PreparedTest test, long elapsedTime) throws IOException {

    	// The suite is finished by the last of its tests to end (one may still run or be deferred
    	// as nonconcurrent), not by the last one listed.
    	unfinishedTestVec.remove(test);
    	for (PreparedTest other : unfinishedTestVec)
    		if (test.testItem.isLastTest() && other.suiteLevel == test.suiteLevel) {
    			test.testItem.unsetLastOfSuite();
    			other.testItem.setAsLastOfSuite();
    		}

	// init output is used for the aggregated test output
    	String resDir =  env.getEnv("init.work.dir") + "/" +
    			test.testItem.getTestWorkDir() + "/"+"resultTL.tl";
    	initOutput.addStreamAbsPath(resDir);
    	try {
    		TestList.writeResultTestlist((FileOutputStreamStd)initOutput.getStream(resDir),
    				test.testItem);
    	} finally {
    		initOutput.closeStream(resDir);
    	}

    	// Output test desctiption into the log
    	Logger.logData( test.testLevel.getLogDescription() );
    	
    	test.finish(initOutput, testResRemove,
    			"TEST " + getNumbers(test.testItem) + " " + test.testItem.toString() + " ",
    			elapsedTime);

    }
    
    /**
     * Test scheduler. Run concurrently during the test session.
     */
    class SchedulerThread extends Thread {
	public SchedulerThread(String name) {
	    super(name);
	}

	public void run() {
	    try {
	    	// Timing is taken only when the "timestamp" env entry exists. Otherwise elapsedTime
	    	// stays 0. The same variable holds the start time first, then the duration.
	    	boolean countExecTime = ( env.getEnv("timestamp") != null );
	    	long elapsedTime = 0L;
	    	PreparedTest test;
	    	while ((test = getNextPreparedTest()) != null) {
	    		// Non-concurrent tests are deferred only when more than one scheduler thread runs.
	    		// With a concurrency of 1 they run inline, in list order.
	    		if (!isConcurrentTest(test) && testConcur > 1) {
	    			// add it to the array to be run sequentially after running all concurrent tests
	    		    	synchronized (nonConcurrentTestVec) {
	    		    		nonConcurrentTestVec.add(test);
	    		    	}
	    			continue;
	    		}
	    		try {
	    			if (countExecTime) elapsedTime = System.currentTimeMillis();
	    			test.testThread.start();
	    			test.testThread.join();
	    			if (countExecTime) elapsedTime = System.currentTimeMillis() - elapsedTime;
	    			finishTest(test, elapsedTime);
	    		} catch (Exception ex) {
	    			Logger.reportException(ex);
	    		}
	    	}
	    } catch (Exception ex) {
	    	Logger.reportException(ex);
	    	// Ends only this scheduler thread. The other threads keep consuming the queue, and the
	    	// join in _runScheduler still returns.
	    	throw(new RuntimeException());
	    }
	}
    }

    private String getNumbers(TestListItem tli) {
	// Produces e.g. "3/10 25/200": position within the suite, then position within the whole run.
	return tli.getSuiteOrderNumber() + "/" + tli.getSuiteTotalNumber() + " " +
	    tli.getTotalOrderNumber() + "/" + TestList.getTotalTestNumber();
    }
    
    /**
     * Test preparator. Run concurrently during the test session.
     */
    class TestPreparator extends Thread {
    	InitLevelControl        initControl = null;
    	ServiceProviderManager  sCtrlUnit = null;
    	Output 			initOutput = null;
    	EnvTable                env = null;
    	private int		maxPrep = 1;
    	private byte                testResRemove = 0;

    	public TestPreparator(InitLevelControl initControl,
    			ServiceProviderManager sCtrlUnit,  
    			Object[] obj, byte testRemove) {
    		this.initControl = initControl;
    		this.sCtrlUnit = sCtrlUnit;
    		initOutput = initControl.getLevelOutput();   
    		env = initControl.getEnvTable();
    		testResRemove = testRemove;
    		// Set up test numbers to prepared
    		if (obj == null || obj[0] == null) return;
    		try {
    			maxPrep = Integer.parseInt(obj[0].toString());
    		} catch (Exception ex) {
    			Logger.debugMessageOut(StrUtil.getFullStackTrace(ex));
    		}
    	}

    	public void run() {
    		Logger.debugMessageOut("T_PREP thread: started.");
    		TestListItem currTest;
    		TestListItem prevTest = null;
    		PreparedTest prepTest = null;
    		while ((currTest = TestList.getNextTestToRun()) != null) {
    			Logger.debugMessageOut("T_PREP: Got next test to exec: "+currTest.toString());
    			prevTest = currTest;
    			prepTest = null;
    			DTongaTestLevelControl tlc = null;
    			try {
    				SuiteLevelControl slc;
    				// A suite that cannot be made ready reports its test as WAS_NOT_RUN and queues
    				// nothing.
    				if ((slc = initSuite(currTest, initControl, sCtrlUnit)) == null || slc.initFailed()) {
    					// suite could not be made ready: the test is reported as not run
    					Logger.debugMessageOut("T_PREP: Suite "+currTest.getTestSuite() + " skipped: can not make suite ready.");
    					TestDescription testDescription = currTest.getTestDescription( slc != null ? slc.getEnvTable() : env );
    					if (slc != null) testDescription.addAppDescr( (Vector)slc.getLogDescription() );
    					Logger.logData( testDescription );
    					PreparedTest.finish(currTest, testResRemove, initOutput, "TEST " +
    							"" +
    							currTest.toString(), "WAS_NOT_RUN");
    					continue; // breaking test run for empty or failed suite 
    				}
    				Logger.debugMessageOut("T_PREP: Suite "+currTest.getTestSuite() + " is ready.");
    				// The test type is matched by prefix, e.g. any type starting with "jck".
    				if (currTest.getTestType().indexOf("jck") == 0) {
    					tlc = new JckTestLevelControl(currTest, (String)env.getEnv("init.work.dir"),
    							slc, sCtrlUnit, initOutput,comporexecoverride );
    				} else if (currTest.getTestType().indexOf("jtreg") == 0 || currTest.getTestType().indexOf("globalsuite") == 0) { // add also support GS
    					tlc = new JtregTestLevelControl (currTest, (String)env.getEnv("init.work.dir"),
    							slc, sCtrlUnit, initOutput,comporexecoverride );    		
    				} else {
    					tlc = new TongaTestLevelControl(currTest, (String)env.getEnv("init.work.dir"),
    							slc,
    							sCtrlUnit, initOutput,comporexecoverride);
    				}

    				// Set the test info in the *.tlog file
    				slc.updateTlogWithTestInfo(currTest.getTestWorkDir(), currTest.getTestName());
        
    				prepTest = new PreparedTest(currTest, tlc, slc);
    				// The thread is created but not started; a SchedulerThread starts and joins
    				// it.
    				prepTest.createThread(sCtrlUnit.getLocalServiceProvider());
    			} catch (Exception ex) {
    				Logger.reportException(ex);
    				if (prepTest != null) {
    					// Output test desctiption into the log
    					Logger.logData( prepTest.testLevel.getLogDescription() );
    				} else if (tlc != null) {
    					Logger.logData( tlc.getLogDescription() );
    				} else {
    					Logger.printlnToOut("Got Exception "+ex+" while running test "+currTest);
    				}
    				// make report for this erroneous test

    				PreparedTest.finish(currTest, testResRemove, initOutput, "TEST " +
    						getNumbers(currTest) + " " +
    						currTest.toString() + " ");
    				currTest.setTestStatus(TestListItem.TEST_INCOMPLETE);
    				continue;
    			}
    			int qTests;
    			synchronized (preparedTestVec) {   				
    				qTests = preparedTestVec.size();
    			}

    			// Back-pressure: preparation waits while maxPrep tests, and at least one, are
    			// already queued. The default is 1, and TEST_CONCURRENT_PREP overrides it.
    			while (qTests >= maxPrep && qTests > 0) {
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
    				// Appended at the tail while schedulers remove from the head, so tests start
    				// in the order the test list yields them.
    				preparedTestVec.add(prepTest);
    			}
    			Logger.debugMessageOut("T_PREP: test prepared: "+currTest.toString());
    		}
    		Logger.debugMessageOut("T_PREP thread: ended.");
    	}

    }

}
