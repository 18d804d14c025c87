/*
 * Holds one test item together with its test-level control, suite-level control and service
 * provider. start asks the test level for a thread and starts it, and join waits for it. The
 * static finish overloads handle tests that never ran and report a fixed status text; the instance
 * overloads turn the recorded status into text through cleanAndReportResult. Both paths back up
 * the item through the TLI recoverer, print to the console and to Summary.report, and finish the
 * suite when the item is its last test.
 */
package tonga.ctl.scd.tonga;

import java.io.IOException;

import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.TestLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.Output;
import tonga.util.recovery.RecoveryManager;
import tonga.util.testlist.interfaces.TestListItem;

public class PreparedTest {
    public TestListItem testItem=null;
    private Thread testThread=null;

    private ServiceProvider serviceProvider;
    public TestLevelControl testLevel=null;
    public SuiteLevelControl suiteLevel=null;
    /**
     * Counts unexpected failures over all tests and threads; it is incremented under the
     * PreparedTest class lock.
     */
    public static int unExpectedTests = 0;

    public PreparedTest(TestListItem testItem,
	    TestLevelControl testLevel,
	    SuiteLevelControl slc,
	    ServiceProvider serviceProvider) {

	this.testItem=testItem;
	this.testLevel=testLevel;
	this.serviceProvider=serviceProvider;
	this.suiteLevel=slc;
    }

    public void start() throws Exception {
	// join must follow start, because testThread stays null until this line runs.
	testThread=testLevel.prepareToRun(serviceProvider);

	testThread.start();
    }

    public void join() throws InterruptedException {
	testThread.join();
    }

    public static void finish(TestListItem testItem,
            byte resRemove,
            Output initOutput) {
        finish(testItem, resRemove, initOutput, null);
    }

    public static void finish(TestListItem testItem,
            byte resRemove,
            Output initOutput,
            String presStr) {
        finish(testItem, resRemove, initOutput, presStr, "INCOMPLETE");
    }

    public static void finish(TestListItem testItem,
            byte resRemove,
            Output initOutput,
            String presStr,
            String testStatus) {

	// At this point the result of the test i.e. pass/fail have been found
	// So we now call backup() for creating backup for resuming.
	RecoveryManager.instance().getRecoverer(
            RecoveryManager.RecoveryType.TLI).backup(testItem);
        Logger.debugMessageOut("RESUME: called backup() for TLI: " + testItem.toString());

        // Example: presStr "TEST x" with status "WAS_NOT_RUN" gives "TEST x WAS_NOT_RUN"; with no
        // presStr only the status is printed.
        String testMsg = testStatus;
        if (presStr != null) {
            testMsg = presStr + " " + testMsg;
        }
        Logger.printlnToOut (testMsg);
        try
        {
            initOutput.printlnToStream("Summary.report", testMsg);
        } catch (IOException e) {}

	if (testItem.isLastTest())
        {
	    TongaTestScheduler.finishSuite(testItem, resRemove);
        }
        // The static path records unexpected failures here; the instance path does it inside
        // cleanAndReportResult.
        updateUnexpectedFile(testItem, initOutput);
    }

    public void finish(Output initOutput, byte resRemove) { finish(initOutput, resRemove, null); }

    public void finish(Output initOutput, byte resRemove, String presStr) {
	finish(initOutput, resRemove, presStr, -1);
    }

    public void finish(Output initOutput, byte resRemove, long timestamp) {
		finish(initOutput, resRemove, null, timestamp);
    }

    public void finish(Output initOutput, byte resRemove, String presStr,
    	long elapsedTime) {

	// At this point the result of the test i.e. pass/fail have been found
	// So we now call backup() for creating backup for resuming.
	RecoveryManager.instance().getRecoverer(RecoveryManager.RecoveryType.TLI).backup(testItem);
        Logger.debugMessageOut("RESUME: called backup() for TLI: " + testItem.toString());

    	// This may delete the work directory, depending on resRemove, before the result is
    	// printed.
    	String testMsg=cleanAndReportResult(resRemove, initOutput);
    	if (presStr != null) {
	    testMsg = presStr + testMsg;
    	}

	// The default -1 and a 0 from an untimed run both leave out the time; a positive value gives,
	// for example, "PASS 1532".
	if (elapsedTime>0) testMsg+=" "+elapsedTime;

    	Logger.printlnToOut (testMsg);
    	try
	    {
	    // Only the instance path also writes the result to the level output; the static path
	    // writes just the console and Summary.report.
	    initOutput.printlnToOutput(testMsg);
	} catch (IOException e) {}
    	try
	    {
	    initOutput.printlnToStream("Summary.report", testMsg);
	} catch (IOException e) {}

	if (testItem.isLastTest()) {
	    TongaTestScheduler.finishSuite(testItem, resRemove);
	    Logger.debugMessage("TRunSet finish suite");
	}
	Logger.debugMessage("TRunSet1 finish suite " + testItem.isLastTest());
    }

    // maps the test status to its report text and cleans the work dir if the status bit is set in testResRemove
    protected String cleanAndReportResult(byte testResRemove, Output initOutput){
	String testMsg="";
	// Status 0 maps to PASS (bit 1), 1 to FAIL (bit 2), 2 to INCOMPLETE (bit 4) and 5 to UNDEFINED
	// (bit 0x20). Example: resRemove 3 cleans passed and failed tests. A timed-out pass or fail
	// gets "(TIMEOUT)" added, and any other status gives "WAS NOT RUN" with no cleanup.
	switch (testItem.getTestStatus()) {
	case 1:
	    testMsg = "FAIL"+(testItem.isTestTimeouted()?"(TIMEOUT)":"");
	    if((testResRemove&2)!=0)
		testLevel.workdirCleanUp();
	    break;
	case 5:
	    testMsg = "UNDEFINED";
	    if((testResRemove&0x20)!=0)
		testLevel.workdirCleanUp();
	    break;
	case 2:
	    testMsg = "INCOMPLETE";
	    if((testResRemove&4)!=0)
		testLevel.workdirCleanUp();
	    break;
	case 0:
	    testMsg = "PASS"+(testItem.isTestTimeouted()?"(TIMEOUT)":"");
	    if((testResRemove&1)!=0)
		testLevel.workdirCleanUp();
	    break;
	default:
	    testMsg = "WAS NOT RUN";
	    }
        updateUnexpectedFile(testItem, initOutput);
        return testMsg;
    }

    /**
     * Needs the testlist.unexpected stream that runScheduler opens before any test runs; a write
     * error is ignored after the counter has already been raised.
     */
    protected static void updateUnexpectedFile(TestListItem tli, Output initOutput) {
        if (tli.isUnexpectedFailure()) {
    	    synchronized (PreparedTest.class) {
    	        unExpectedTests++;
    	    }
	    try {
	        initOutput.getStream("testlist.unexpected").println(tli.printToTestListFile());
	    }
	    catch (IOException e) {
            }
	}
    }

    public static int getUnExpectedTests() {
        return unExpectedTests;
    }
}
