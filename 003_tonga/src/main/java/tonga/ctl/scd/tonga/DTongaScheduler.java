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
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * TODO    need to implement the usage of levels.
 * This scheduler runs the tests of the testlist one by one
 * on the local service provider.
 **/
public class DTongaScheduler
	extends TongaTestScheduler
{
	@Override
	protected void _runScheduler(
			ServerFlowControl flowCtrl
			, InitLevelControl initControl
			, ServiceProviderManager sCtrlUnit
			) throws Exception {

		TestListItem currTest = null;
		PreparedTest trs = null;
		SuiteLevelControl slc = null;
		EnvTable env = initControl.getEnvTable();

		// Without "timestamp", elapsedTime stays 0 and finish prints no time, because it only
		// appends values above 0.
		boolean countExecTime = (env.getEnv("timestamp") != null);
		long elapsedTime = 0;

		Output initOutput = initControl.getLevelOutput();

		// Check if we should remove test resources.
		byte resRemove = 
			getResRemove((Object[]) env.getEnv("TONGA_REMOVE"));

		// Tests run one at a time; each thread is joined before the next item is taken.
		while( (currTest = TestList.getNextTestToRun()) != null )
		{
			try
			{
				// A null or failed suite means the test is logged and finished as WAS_NOT_RUN
				// without running.
				if ( (slc = initSuite(
						currTest,
						initControl,
						sCtrlUnit)) == null || slc.initFailed())
				{
					Logger.debugMessage("Suite `" +
					currTest.getTestSuite() +
					"' skipped: can not make suite ready.");
				
					TestDescription testDescription =
						currTest.getTestDescription(
							(slc != null) ? 
								slc.getEnvTable()
							:	
								env);
					if (slc != null)
						testDescription.addAppDescr((Vector) slc.getLogDescription());
					
					Logger.logData(testDescription);
					PreparedTest.finish(currTest, resRemove, initOutput,
							"TEST " + currTest.toString(), "WAS_NOT_RUN");
					continue;
				}

				// create objects which will control test environment and
				// set threads for xtest harness.
				// TODO: if more levels in harness then this should be
				// recursive...
				trs = new PreparedTest(currTest,
					new DTongaTestLevelControl(currTest
					, (String) env.getEnv("init.work.dir")
					, slc
					, initOutput
					)
				, slc);

                // For example, init.work.dir "/w" and test work dir "s/t1" give
                // "/w/s/t1/resultTL.tl".
                String resDir = (String) env.getEnv("init.work.dir") + "/" + currTest.getTestWorkDir() + "/" + "resultTL.tl";
                initOutput.addStreamAbsPath(resDir);
                try {
                    TestList.writeResultTestlist(
                        (FileOutputStreamStd) initOutput.getStream(resDir), currTest);
                } finally {
                    initOutput.closeStream(resDir);
                }
				
				slc.updateTlogWithTestInfo(
				currTest.getTestWorkDir(), currTest.getTestName());

				// run the test on local machine.
				ServiceProvider sp = sCtrlUnit.getLocalServiceProvider();
				// Without a local provider no thread runs, but the result below is still logged
				// and finished.
				elapsedTime = 0;
				if( sp != null ) // prepare thread here
				{
					trs.createThread(sp);

					/*
					* result data will not be filled here, because result log
					* will take the result data when the test gives it back to
					* harness JVM.
					*/

					if (countExecTime)
						elapsedTime = System.currentTimeMillis();
					// join has no timeout, so this loop waits as long as the test thread runs.
					trs.testThread.start();
					trs.testThread.join();
					if (countExecTime)
						elapsedTime = System.currentTimeMillis() - elapsedTime;
				}

				Logger.logData((ResultData) ((DTongaTestLevelControl)
					trs.testLevel).getLogDescription());

				trs.finish(initOutput, resRemove, elapsedTime);
			}
			catch( Exception e )
			{
				Logger.reportException( e );

				// mark the test as incomplete
				currTest.setTestStatus(TestListItem.TEST_INCOMPLETE);

				// The three-argument finish reports "INCOMPLETE" and does no workdir cleanup.
				PreparedTest.finish(currTest, resRemove, initOutput);
			}
		}
	} // _runScheduler()
}
