/*
 * Runs the tests from the global TestList one at a time. For each test it prepares the test's
 * suite. If the suite is ready, it builds a TestRunSet around a DTongaTestLevelControl, writes
 * resultTL.tl into the test's work directory, runs the test on its own thread and waits for it,
 * then logs and finishes the result. If the suite is not ready, the test is logged and reported as
 * WAS_NOT_RUN. Any exception marks the test INCOMPLETE.
 */
package tonga.ctl.scd.tonga;

import com.sun.jsd.jpr.ccr.reslog.ResultData;

import java.util.Vector;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.tlc.DTongaTestLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * This scheduler runs each test through a DTongaTestLevelControl and
 * writes a result testlist into the test work directory.
 */
public class DTongaScheduler extends TongaTestScheduler {

    @Override
    protected void _runScheduler(ServerFlowControl flowCtrl, 
				 InitLevelControl initControl,
				 SrvProvControlUnit sCtrlUnit) throws Exception {
    String testMsg = null;
    TestListItem currTest = null;
    EnvTable env = initControl.getEnvTable();
    Output initOutput = initControl.getLevelOutput();
    // Bit mask built from TONGA_REMOVE and handed to every finish call, where it decides which
    // result kinds get their work directory cleaned up.
    byte resRemove = getResRemove((Object[]) env.getEnv("TONGA_REMOVE"));


    while ( (currTest = TestList.getNextTest()) != null) {
	TestRunSet trs = null;
	
	try {
	    SuiteLevelControl slc = null;
	    // The suite counts as ready only when initSuite returns an object and its init did not
	    // fail; a null suite and a failed init both take the skip branch.
	    if ( ! ( (slc = initSuite(currTest, initControl, sCtrlUnit)) == null
		     || slc.initFailed())) {
		trs = new TestRunSet(currTest, 
				     new DTongaTestLevelControl(currTest,
								(String) env.getEnv("init.work.dir"),
								slc,
								initOutput),
				     slc);
		// For example, an init.work.dir of "/w" and a test work dir of "t1" give
		// "/w/t1/resultTL.tl".
		String resDir =  (String)env.getEnv("init.work.dir") + "/" +
		    currTest.getTestWorkDir() + "/" + "resultTL.tl";
		initOutput.addStreamAbsPath(resDir);
		try {
		    TestList.writeResultTestlist(((FileOutputStreamStd)initOutput.getStream(resDir)), currTest);
		} finally {
		    // Closing in finally releases the stream registered under resDir even when writing the
		    // testlist throws.
		    initOutput.closeStream(resDir);
		}
		slc.updateTlogWithTestInfo(currTest.getTestWorkDir(),
					   currTest.getTestName());
		
		ServiceProvider sp = sCtrlUnit.getLocalServiceProvider();
		// With no local service provider no thread is created, so the test does not run, but its
		// result is still logged and finished.
		if (sp != null) {
		    trs.createThread(sp);
		    trs.testThread.start();
		    // Joining right away makes each test end before the next one is taken from the list.
		    trs.testThread.join();
		}
		
		// The cast holds because testLevel was built above as a DTongaTestLevelControl.
		Logger.logData((ResultData)((DTongaTestLevelControl)trs.testLevel).getLogDescription());
		trs.finish(initOutput, resRemove);
	    } else {
		Logger.debugMessage("Suite `" + currTest.getTestSuite() 
				    + "' skipped: can not make suite ready.");
		
		// Description of test.
		TestDescription testDescription = currTest.getTestDescription(slc != null ? 
									      slc.getEnvTable() : 
									      env);
		if (slc != null)
		    testDescription.addAppDescr((Vector)slc.getLogDescription());
		Logger.logData(testDescription);
		TestRunSet.finish(currTest, resRemove, initOutput, "TEST " + currTest.toString(), "WAS_NOT_RUN");
	    }
	} catch(Exception e) {
	    // Any exception from the setup, run or join leaves the test marked INCOMPLETE, and the
	    // static finish prints that status.
	    Logger.reportException(e);
	    // status 2 is INCOMPLETE
	    currTest.setTestStatus((byte) 2);
	    TestRunSet.finish(currTest, resRemove, initOutput);
	}
	}
    }
}
