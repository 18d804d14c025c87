/*
 * Runs the test list one test at a time for the distributed variant. Each test taken from TestList
 * needs its suite ready first. If the suite is not ready, the test is logged and finished as not
 * run. Otherwise a DTongaTestLevelControl is built for the test, a result test list is written
 * into its work directory, and the test runs on a thread that is joined before the next test. Any
 * exception marks the current test with status 2 and finishes it, and the loop then moves on.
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
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Executes the processing of a test list for Distributed Tonga.
 * Extends class TongaTestScheduler. The method runs the test and
 *  also log the output to the log file.
 * <p>
 * Caller of this class' method:
 * <code><pre>
 * TestScheduler.runScheduler(ServerFlowControl, InitLevelControl, ServiceProviderManager)
 *    DTongaScheduler._runScheduler(ServerFlowControl, InitLevelControl, ServiceProviderManager)
 * </pre></code>
 */
public class DTongaScheduler extends TongaTestScheduler {

    /**
     * Here takes place the running of any test
     * from the different suites in order to perform
     * the expected output on each test.
     */
    @Override
    protected void _runScheduler(ServerFlowControl flowCtrl,
            InitLevelControl initControl,
            ServiceProviderManager sCtrlUnit) throws Exception {

        EnvTable env = initControl.getEnvTable();
        Output initOutput = initControl.getLevelOutput();
        TestListItem currTest;
        // resRemove is computed once from TONGA_REMOVE and passed to every finish call in the
        // loop.
        byte resRemove = getResRemove((Object[]) env.getEnv("TONGA_REMOVE"));

        // The loop ends when getNextTestToRun returns null. Because each test thread is joined, no
        // two tests overlap.
        while ((currTest = (TestList.getNextTestToRun())) != null) {
            PreparedTest trs;
            try {
                SuiteLevelControl slc;
                // A null suite control and a suite whose initialization failed are handled alike:
                // the test is not run.
                if (((slc = initSuite(currTest, initControl, sCtrlUnit)) == null)
                        || (slc.initFailed())) {
                    Logger.debugMessage("Suite `" + currTest.getTestSuite()
                            + "' skipped: can not make suite ready.");

                    // The description uses the suite's environment when a suite control exists,
                    // and otherwise the init-level environment.
                    TestDescription testDescription = currTest.getTestDescription(
                            (slc != null) ? slc.getEnvTable() : env);

                    if (slc != null) {
                        testDescription.addAppDescr((Vector) slc.getLogDescription());
                    }

                    Logger.logData(testDescription);
                    // The test is finished with a "WAS_NOT_RUN" status line. continue skips the
                    // result file and the execution steps.
                    PreparedTest.finish(currTest, resRemove, initOutput,
                            "TEST " + currTest.toString(),
                            "WAS_NOT_RUN");
                    continue;
                }

                trs = new PreparedTest(currTest,
                        new DTongaTestLevelControl(currTest,
                        (String) env.getEnv("init.work.dir"),
                        slc, initOutput),
                        slc);
                // For example, init.work.dir "/w" and test work dir "t1" give the path
                // "/w/t1/resultTL.tl".
                final String resDir = (String) env.getEnv("init.work.dir")
                        + "/" + currTest.getTestWorkDir() + "/"
                        + "resultTL.tl";
                initOutput.addStreamAbsPath(resDir);
                // The finally block closes the result stream even if writing throws. The exception
                // then reaches the outer catch, which finishes the test as status 2.
                try {
                    TestList.writeResultTestlist(
                            (FileOutputStreamStd) initOutput.getStream(resDir),
                            currTest);
                } finally {
                    initOutput.closeStream(resDir);
                }
                slc.updateTlogWithTestInfo(currTest.getTestWorkDir(),
                        currTest.getTestName());
                ServiceProvider sp;
                // Without a local service provider no thread is created or run. The log data and
                // finish steps below still execute for the test.
                if ((sp = sCtrlUnit.getLocalServiceProvider()) != null) {
                    trs.createThread(sp);
                    trs.testThread.start();
                    trs.testThread.join();

                }

                // testLevel is the DTongaTestLevelControl built above, so the cast holds. Its log
                // description is logged as ResultData.
                Logger.logData( (ResultData)
                ((DTongaTestLevelControl)trs.testLevel).getLogDescription());

                trs.finish(initOutput, resRemove);

            }
            catch (Exception e) {
                Logger.reportException(e);
                // Status 2 is set before finish, so finishing the test sees that status.
                currTest.setTestStatus((byte) 2);
                PreparedTest.finish(currTest, resRemove, initOutput);
            }
        }
    }
}
