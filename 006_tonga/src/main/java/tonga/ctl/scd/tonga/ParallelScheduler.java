/*
 * Runs tests in parallel, one thread per suite. The main thread reads the TestList and starts a
 * ParSchedulerTestQueue for each new suite name, then pushes every test into its suite's queue.
 * Tests within a suite run one after another, while different suites run at the same time.
 * SuitePool and all the queues are used only under synchObj. Each queue thread removes its own
 * slot once its queue is empty and calls notifyAll. The main thread then waits until the pool is
 * empty.
 */
package tonga.ctl.scd.tonga;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.tlc.TongaTestLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

public class ParallelScheduler extends TongaTestScheduler {

    /**
     * Maps a suite name to its live queue thread; an entry exists only while that thread will
     * still take new tests.
     */
    private HashMap SuitePool = new HashMap(100, 0.25f);
    private Object  synchObj  = new Object();

    @Override
    protected void _runScheduler(ServerFlowControl flowCtrl, 
				 InitLevelControl initControl, 
				 SrvProvControlUnit sCtrlUnit) throws Exception {
	TestListItem currTest = null;

	while ( (currTest = TestList.getNextTest()) != null) {
	    String cSuite = currTest.getTestSuite();
	    // Lookup, creation and push share one lock with the queue thread's empty check and slot
	    // removal. So a test never lands on a queue whose thread has already stopped; once a slot
	    // is gone, the same suite gets a new thread.
	    synchronized(synchObj) {
	    if (!SuitePool.containsKey(cSuite)) {
		// we have a new test suite: start a queue thread for it
		ParSchedulerTestQueue ptq = new ParSchedulerTestQueue(initControl, sCtrlUnit);
		setSuiteSlot(cSuite, ptq);
		ptq.setSuiteName(currTest);
		// The first test is pushed before start, so the thread's first removeFirst always finds an
		// item.
		updateSuiteSlot(cSuite, currTest);
		ptq.start();
	    } else {
		updateSuiteSlot(cSuite, currTest);
	    }
	    }
	}

	// we have to wait while all items in SuitePool will be removed
	synchronized(synchObj){
	    // The loop rechecks emptiness after each wakeup, because every finishing queue thread
	    // calls notifyAll, not only the last one.
	    while (!SuitePool.isEmpty())
		synchObj.wait();
        }
    }

    private void setSuiteSlot(String suite, ParSchedulerTestQueue q) {
	SuitePool.put(suite, q);
    }

    private void updateSuiteSlot(String suite, TestListItem tc) {
	ParSchedulerTestQueue pstq = (ParSchedulerTestQueue) SuitePool.get(suite);
	pstq.push(tc);
    }

    private void unsetSuiteSlot(String suite) {
	SuitePool.remove(suite);
    }


    /**
     * One thread per each suite will run all tests within this suite
     */
    final  class ParSchedulerTestQueue extends Thread {

	 String suiteName = null;
	private LinkedList queue;
	private boolean  stopFlag = false;
	InitLevelControl initControl;
	SrvProvControlUnit sCtrUnit;
	Output initOutput;
	final String comporexecoverride = "";
	EnvTable env;
	byte resRemove;
	
	ParSchedulerTestQueue(InitLevelControl _initControl, 
			      SrvProvControlUnit _sCtrUnit) {
	    initControl = _initControl;
	    sCtrUnit = _sCtrUnit; 
	    initOutput = initControl.getLevelOutput();
	    env = initControl.getEnvTable();
	    // Each queue thread reads TONGA_REMOVE itself and keeps its own copy of the mask for all
	    // its tests.
	    resRemove = getResRemove((Object[]) env.getEnv("TONGA_REMOVE"));
	    queue = new LinkedList();
	}

	public void setSuiteName(TestListItem tc) {
	    suiteName = tc.getTestSuite();
	}

	public String getSuiteName() {
	    return suiteName;
	}

	/**
	 * Not locked here; the caller in _runScheduler holds synchObj.
	 */
	public void push(TestListItem tc) {
	    queue.addLast(tc);
	}

	@Override
	public void run() {
	    TestListItem tc = null;
	    try {

		synchronized(ParallelScheduler.this.synchObj) {
		    tc = (TestListItem) queue.removeFirst();
		}
		// stopFlag is checked only between tests, so a running test always completes first.
		while(!stopFlag && tc != null) {
		    Logger.debugMessage("Suite thread " + suiteName + " is running " + tc.getTestName());
		    runTest(tc, initControl, sCtrUnit, env, resRemove, initOutput, comporexecoverride);
		    // Taking the next test and removing the slot on an empty queue happen under one lock.
		    synchronized(ParallelScheduler.this.synchObj) {
			if (!queue.isEmpty())
			    tc = (TestListItem) queue.removeFirst();
			else {
			    tc = null;
			    // the empty check and the slot removal form one step
			    ParallelScheduler.this.unsetSuiteSlot(suiteName);
			}
		    }
		}
	    } catch (Exception e) {
		Logger.reportException(e);
		return;
	    }
	    // this suite queue is over , we should remove corresponding slot.
	    synchronized(ParallelScheduler.this.synchObj){
		// tc is still non-null here only when the loop ended on stopFlag; then the slot is still
		// present and must be removed. Otherwise the loop has already removed it.
		if (tc != null)
		    ParallelScheduler.this.unsetSuiteSlot(suiteName);
		// Wakes the main thread so it can recheck whether SuitePool is empty.
		ParallelScheduler.this.synchObj.notifyAll();
	    }
	}

	public void stopThread() {
	    stopFlag = true;
	}
    private String getNumbers(TestListItem tls){
	// Yields suite position/suite size, then overall position/total, for example "3/10 25/200".
	return tls.getSuiteOrderNumber() + "/" + tls .getSuiteTotalNumber()
	      + " " + tls.getTotalOrderNumber() + "/" + TestList.getTotalTestNumber();
    }
    	void runTest(TestListItem currTest, 
		     InitLevelControl initControl, 
		     SrvProvControlUnit sCtrlUnit, 
		     EnvTable env, 
		     byte resRemove, 
		     Output initOutput, 
		     String comporexecoverride) {
	    
	    try {
		SuiteLevelControl slc;
		if ( ( (slc = initSuite(currTest, initControl, sCtrlUnit)) == null)
		     || slc.initFailed()) {
		    Logger.debugMessage("Suite `" + currTest.getTestSuite() + "' skipped: can not make suite ready.");
		    
		    // Description of test.
		    TestDescription testDescription = currTest.getTestDescription(slc != null ? 
										  slc.getEnvTable() : 
										  env);
		    if (slc != null)
			testDescription.addAppDescr((Vector)slc.getLogDescription());
		    Logger.logData(testDescription);
		    // The static finish formats this as "TEST <test> WAS_NOT_RUN".
		    TestRunSet.finish(currTest, resRemove, initOutput, "TEST " + currTest.toString(), "WAS_NOT_RUN");
		    return;
		}
		TestRunSet trs = new TestRunSet(currTest, 
						new TongaTestLevelControl(currTest,
									  (String) env.getEnv("init.work.dir"),
									  slc,
									  sCtrlUnit,
									  initOutput,
									  comporexecoverride),
						slc);
		slc.updateTlogWithTestInfo(currTest.getTestWorkDir(),
					   currTest.getTestName());
		
		ServiceProvider sp = sCtrlUnit.getLocalServiceProvider();
		if (sp != null) {
		    trs.createThread(sp);
		    trs.testThread.start();
		    // Joining keeps the tests of one suite sequential on this suite thread.
		    trs.testThread.join();
		}
		
		Logger.logData(trs.testLevel.getLogDescription());
		// The prefix ends in a space because the instance finish joins prefix and status with no
		// separator.
		trs.finish(initOutput, resRemove, "TEST " + getNumbers(currTest) + " " + currTest.toString() + " ");
	    } catch(Exception e) {
		Logger.reportException(e);
		// status 2 is INCOMPLETE
		currTest.setTestStatus((byte) 2);
		TestRunSet.finish(currTest, resRemove, initOutput);
	    } catch (Error er) {
	      Logger.reportError(er);
	      currTest.setTestStatus((byte) 2);
	      TestRunSet.finish(currTest,resRemove,initOutput);
	    }
	}
    }
}
