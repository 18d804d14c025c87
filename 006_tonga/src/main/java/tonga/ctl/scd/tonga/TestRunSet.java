/*
 * Groups the objects of one test run and reports its outcome. The instance methods turn the status
 * code into text and may clean the work directory according to the remove mask. They print the
 * result to the console, the level output and Summary.report, and finish the suite after its last
 * test. The static finish variants report tests that never got a TestRunSet, such as those whose
 * suite was not ready or that failed with an exception. Unexpected failures are counted and
 * written to testlist.unexpected.
 */
package tonga.ctl.scd.tonga;

import java.io.IOException;

import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.TestLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.util.logger.Logger;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * The class TestRunSet stores the references to any object
 * related to running of one test
 */
public class TestRunSet {
    /**
     * Test list item of the test being run
    */

    public TestListItem testItem   =  null;
    public Thread testThread = null;
    public TestLevelControl testLevel = null;
    public SuiteLevelControl suiteLevel = null;
    /** Number of unexpected test results.
     *  Counting and writing the testlist.unexpected stream are in
     *  method -- updateUnexpectedFile
     */
    public static int unExpectedTests = 0;

    /**
     * slc must not be null; its active test count goes up here and comes down in
     * cleanAndReportResult.
     */
    public TestRunSet(TestListItem testItem, TestLevelControl testLevel, SuiteLevelControl slc) {
	this.testItem = testItem;
	this.testLevel = testLevel;
        this.suiteLevel = slc;
        // Register this test as active in its suite
        this.suiteLevel.increaseActiveTestNum();
    }

    public  void createThread(ServiceProvider sp) throws Exception {
	// testThread stays null until this call; the thread comes from prepareToRun and is not started
	// here.
	testThread = testLevel.prepareToRun(sp);
    }
    
    public void finish(Output initOutput, byte resRemove) {
	finish(initOutput, resRemove, null);
    }

    public static void finish(TestListItem testItem, byte resRemove, Output initOutput) {
	finish(testItem, resRemove, initOutput, null);
    }

    public static void finish(TestListItem testItem, byte resRemove, Output initOutput, String presStr) {
	finish(testItem, resRemove, initOutput, presStr, "INCOMPLETE");
    }

    public static void finish(TestListItem testItem, 
			      byte resRemove, 
			      Output initOutput, 
			      String presStr, 
			      String testStatus) {
	// For example, presStr "TEST a" with status "WAS_NOT_RUN" prints "TEST a WAS_NOT_RUN".
	String testMsg = testStatus;
	if (presStr != null)
	    testMsg = presStr  + " " + testMsg;
	
	Logger.printlnToOut(testMsg);
	
	// A failed write to Summary.report is ignored, so suite finishing and unexpected-failure
	// tracking still happen.
	try {
	    initOutput.printlnToStream("Summary.report", testMsg);
	} catch(IOException ioe) {
	    // NOP
	}
	// Only the suite's last test triggers finishSuite.
	if (testItem.isLastTest())
	    TongaTestScheduler.finishSuite(testItem, resRemove);
	updateUnexpectedFile(testItem,initOutput);
    }

    public void finish(Output initOutput, byte resRemove, String presStr) {
	String testMsg = cleanAndReportResult(resRemove, initOutput);
	if (presStr != null)
	    testMsg = presStr + testMsg;
	Logger.printlnToOut(testMsg);
	
	try {
	    initOutput.printlnToOutput(testMsg);
	} catch(IOException ioe) {
	    // NOP
	}
	try {
	    initOutput.printlnToStream("Summary.report", testMsg);
	} catch(IOException ioe) {
	    // NOP
	}
	if (testItem.isLastTest()) {
	    TongaTestScheduler.finishSuite(testItem, resRemove);
	    Logger.debugMessage("TRunSet finish suite");
	}
	Logger.debugMessage("TRunSet1 finish suite " + testItem.isLastTest());
    }
    
    protected String cleanAndReportResult(byte testResRemove, Output initOutput) {
	String testMsg = "";
	// Status 0, 1, 2 and 5 map to PASS, FAIL, INCOMPLETE and UNDEFINED, each cleaned when mask bit
	// 1, 2, 4 or 0x20 is set. For example, a mask of 5 cleans PASS and INCOMPLETE work directories
	// but keeps FAIL.
	switch(testItem.getTestStatus()) {
	case 0 :
	    testMsg = "PASS" + (testItem.isTestTimeouted() ? "(TIMEOUT)" : "");
	    if((testResRemove & 1) != 0) {
		testLevel.workdirCleanUp();
		suiteLevel.decreaseActiveTestNum();
	    }
	    break;
	case 1 :
	    testMsg = "FAIL" + (testItem.isTestTimeouted() ? "(TIMEOUT)" : "");
	    if((testResRemove & 2) != 0) {
		testLevel.workdirCleanUp();
		suiteLevel.decreaseActiveTestNum();
	    }
	    break;
	case 2 :
	    testMsg = "INCOMPLETE";
	    if((testResRemove & 4) != 0) {
		testLevel.workdirCleanUp();
		suiteLevel.decreaseActiveTestNum();
	    }
	    break;
	case 5 :
	    testMsg = "UNDEFINED";
	    if((testResRemove & 0x20) != 0) {
		testLevel.workdirCleanUp();
		suiteLevel.decreaseActiveTestNum();
	    }
	    break;
	default :
	    // Any other status code skips work directory cleanup but still lowers the suite's active
	    // count.
	    testMsg = "WAS NOT RUN";
	    // we must decrease in any case
	    suiteLevel.decreaseActiveTestNum();
	}
	updateUnexpectedFile(testItem,initOutput);
	return testMsg;
    }
    
    protected static void updateUnexpectedFile(TestListItem tli,
					       Output initOutput){
	// Each unexpected failure raises the shared count and appends the item's testlist line to the
	// testlist.unexpected stream.
	if(tli.isUnexpectedFailure()){ 
	    unExpectedTests++;
	    try{
		((FileOutputStreamStd)initOutput.getStream("testlist.unexpected")).println(tli.printToTestListFile());
	    }catch(IOException ioe) {};
	}
    }
    
    public static int getUnExpectedTests(){
	return unExpectedTests;
    }
}
