/*
 * Runs the test list one test at a time on the calling thread. For each test, the inherited
 * initSuite prepares its suite. If the suite is ready, the test gets a resultTL.tl file in its
 * work directory, runs in a PreparedTest thread that is joined at once, and is finished with an
 * optional elapsed time. A suite that cannot be made ready is logged and finished as WAS_NOT_RUN.
 * An exception marks the test with status 2.
 */
package tonga.ctl.scd.tonga;

import com.sun.jsd.jpr.ccr.reslog.ResultData;

import java.util.Vector;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.tlc.DTongaTestLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * DTongaScheduler.
 *
 */
public class DTongaScheduler extends TongaTestScheduler {

    protected void _runScheduler(ServerFlowControl flowCtrl,
			      InitLevelControl initControl,
			      ServiceProviderManager sCtrlUnit)
	throws Exception
    {
	SuiteLevelControl slc=null;
	ServiceProvider sp=null;
	TestListItem currTest=null;
	EnvTable env=initControl.getEnvTable();
	// Timing happens only when the "timestamp" variable is set; otherwise elapsedTime stays 0, and
	// finish appends a time only when it is positive.
	boolean countExecTime = env.getEnv("timestamp")!=null;
	long elapsedTime = 0;

	Output initOutput=initControl.getLevelOutput();

	// A bitmask choosing which result statuses have their work directories removed;
	// cleanAndReportResult in PreparedTest reads it.
	byte resRemove=getResRemove((Object[])(env.getEnv("TONGA_REMOVE")));

	while ((currTest = TestList.getNextTestToRun())!=null) {
	    try {
		if ((slc=initSuite(currTest, initControl, sCtrlUnit))!=null && slc.initFailed()==false) {
		    sp=sCtrlUnit.getLocalServiceProvider();

		    PreparedTest trs=new PreparedTest(currTest,
						      new DTongaTestLevelControl(currTest, (String)env.getEnv("init.work.dir"), slc, initOutput),
						      slc,
						      sp);

                    // Example: with init.work.dir "/w" and test work dir "s/t1", the file is
                    // "/w/s/t1/resultTL.tl".
                    String resDir = (String)env.getEnv("init.work.dir") + "/" + currTest.getTestWorkDir() + "/resultTL.tl";
                    initOutput.addStreamAbsPath(resDir);
                    try {
                        TestList.writeResultTestlist(initOutput.getStream(resDir), currTest);
                    } finally {
    	                // Closed even when writing fails, so the stream is released before the
    	                // test runs.
    	                initOutput.closeStream(resDir);
                    }


		    slc.updateTlogWithTestInfo(currTest.getTestWorkDir(),currTest.getTestName());

		    elapsedTime = 0;
		    // With no local service provider the test is never started and keeps whatever status
		    // it already has.
		    if (sp!=null) { //run test
			if (countExecTime) elapsedTime=System.currentTimeMillis();
			trs.start();
			trs.join();
			if(countExecTime) elapsedTime=System.currentTimeMillis()-elapsedTime;
		    }

		    Logger.logData((ResultData)((DTongaTestLevelControl)trs.testLevel).getLogDescription());
		    trs.finish(initOutput, resRemove, elapsedTime);
		} else {
		    Logger.debugMessage("Suite `" + currTest.getTestSuite()
					+ "' skipped: can not make suite ready.");
		    TestDescription testDescription =
			currTest.getTestDescription((slc!=null) ? slc.getEnvTable() : env);
		    if (slc != null)
			testDescription.addAppDescr((Vector)slc.getLogDescription());
		    Logger.logData(testDescription);
		    PreparedTest.finish(currTest, resRemove, initOutput,
					"TEST " + currTest.toString(),
					"WAS_NOT_RUN");
		}
	    } catch (Exception e) {
		Logger.reportException(e);
		// mark the test as incomplete
		currTest.setTestStatus((byte) 2);
		PreparedTest.finish(currTest, resRemove, initOutput);
	    }
	}
    }
}
