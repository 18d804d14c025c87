package tonga.ctl.scd.tonga;

import java.io.IOException;

import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.TestLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.util.logger.Logger;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.recovery.RecoveryManager;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Is to encapsulate a running thread and its
 * environment for one test to have a way
 * to start the thread when it's container object
 * is complete.
 **/
public class PreparedTest
{
    // ----------------------------- ATTRIBUTES --------------------------------
    /**
     * The reference to element from test list.
     **/
    public TestListItem testItem = null;

    /**
     * The reference to test thread.
     **/
    public Thread testThread = null;

    /**
     * The test level controller for the thread.
     **/
    public TestLevelControl testLevel = null;

    /**
     * Hold the reference to suite context info, this will be used
     * e.g. to update tested environment logs.
     **/
    public SuiteLevelControl suiteLevel = null;

    // ------------------------------ CONSTRUCTORS -----------------------------
    /**
     * standart and the only constructor for this class.
     * @param testItem the reference to test item.
     * @param testLevel the reference to test level controller.
     * @param slc the reference to suite level controller.
     **/
    public PreparedTest(
            TestListItem testItem
            , TestLevelControl testLevel
            , SuiteLevelControl slc)
    {
            this.testItem = testItem;
            this.testLevel = testLevel;
            suiteLevel = slc;
    }

    // --------------------------------- METHODS -------------------------------

    public void createThread(ServiceProvider sp)
        throws Exception
    {
            // The caller starts and joins the returned thread.
            testThread = testLevel.prepareToRun(sp);
    }
    
    /**
     * Simple Finish - null presString
     * @see finish(test, resRemove, initOutput, presString, testStatus)
     */
    public static void finish(TestListItem testItem, byte resRemove,
                    Output initOutput) {
    	finish(testItem, resRemove, initOutput, null);
    }
    
    /**
     * Simple Finish - default testStatus == INCOMPLETE
     * @see finish(test, resRemove, initOutput, presString, testStatus)
     */
    public static void finish(TestListItem testItem, byte resRemove,
                    Output initOutput, String presStr) {
    	finish(testItem, resRemove, initOutput, presStr, "INCOMPLETE");
    }
    
    /**
     * Simple Finish
     * @see cleanAndReportResult(resRemove, initOutput)
     */
    public static void finish(TestListItem testItem, byte resRemove,
                    Output initOutput, String presStr, String testStatus) {
        // The backup is made before the report and before finishSuite, so recovery records the
        // item even if a later step fails.
        RecoveryManager.instance().getRecoverer(
                    RecoveryManager.RecoveryType.TLI).backup(testItem);
        Logger.debugMessageOut("RESUME: called backup() for TLI: " + 
            testItem.toString());
        String testMsg = testStatus;
        
        // Joined with a space, for example "TEST x WAS_NOT_RUN"; the instance finish joins with no
        // space.
        if (presStr != null) testMsg = presStr + " " + testMsg;
        Logger.printlnToOut(testMsg);
        try {initOutput.printlnToOutput(testMsg);} catch(IOException ioe) {}
        // A failed Summary.report write is ignored, so the lines above are the only record then.
        try {initOutput.printlnToStream("Summary.report", testMsg);} catch(IOException ioe) {}
        
        // Only the last test of a suite triggers the suite cleanup.
        if (testItem.isLastTest())
        	{
            TongaTestScheduler.finishSuite(testItem, resRemove);
        	}
        // Here the unexpected list is updated after finishSuite; the instance finish updates it
        // inside cleanAndReportResult, before finishSuite.
        updateUnexpectedFile(testItem, initOutput);
    }

    /**
     * To check the test result and to flush the issued message.
     * @param initOutput the reference to output object.
     **/
    public void finish(Output initOutput, byte resRemove)
    {
    	// -1 means no time is appended, since only values above 0 are printed.
    	finish(initOutput, resRemove, null, -1L);
    }

    public void finish(Output initOutput, byte resRemove, String presStr)
    {
    	finish(initOutput, resRemove, presStr, -1);
    }

    public void finish(Output initOutput, byte resRemove, long timestamp)
    {
    	finish(initOutput, resRemove, null, timestamp);
    }

    public void finish(Output initOutput, byte resRemove, String presStr,
    	long elapsedTime)
    {
    	RecoveryManager.instance().getRecoverer(
            RecoveryManager.RecoveryType.TLI).backup(testItem);
    	Logger.debugMessageOut("RESUME: called backup() for TLI: " + 
            testItem.toString());
        String testMsg = cleanAndReportResult(resRemove, initOutput);

        // No separator is added, so presStr must carry its own trailing space if one is wanted.
        if (presStr != null) testMsg = presStr + testMsg;
    	// A time of 0 is also left out; 1523 gives "PASS 1523".
    	if (elapsedTime > 0)
    		testMsg = testMsg + " " + Long.toString(elapsedTime);

    	Logger.printlnToOut(testMsg);
    	try {initOutput.printlnToOutput(testMsg);} catch(IOException ioe) {}
    	try {initOutput.printlnToStream // FOR SUMMARY.report
    		("Summary.report", testMsg);} catch(IOException ioe) {}

    	// last test of suite causes, that this suite is cleaned up,...
    	if (testItem.isLastTest())
        {
    		TongaTestScheduler.finishSuite(testItem, resRemove);
    		Logger.debugMessage("TRunSet finish suite");
        }
    	Logger.debugMessage("TRunSet1 finish suite " + testItem.isLastTest());
    }

    /**
     * @param testResRemove bit mask of the results whose resources are removed
     */
    protected String cleanAndReportResult(byte testResRemove, Output initOutput)
    {
            String localReport = "";

            // Status codes handled: 0 PASS, 1 FAIL, 2 INCOMPLETE, 5 UNDEFINED. Any other code
            // reports WAS NOT RUN and never cleans up.
            switch (testItem.getTestStatus())
            {
                    case TestListItem.TEST_PASS: // PASS

                            localReport = "PASS"
                                    + (testItem.isTestTimeouted() ? "(TIMEOUT)" : "");

                            // testResRemove bits: 1 PASS, 2 FAIL, 4 INCOMPLETE, 0x20 UNDEFINED.
                            // For example, 5 removes work dirs of passed and incomplete tests.
                            if ((testResRemove & 1)
                                        != 0)
                                    testLevel.workdirCleanUp();

                            break;

                    case TestListItem.TEST_FAIL: // FAIL

                            localReport = "FAIL"
                                    + (testItem.isTestTimeouted() ? "(TIMEOUT)" : "");

                            if ((testResRemove & 2)
                                        != 0)
                                    testLevel.workdirCleanUp();

                            break;

                    case TestListItem.TEST_INCOMPLETE: // INCOMPLETE

                            localReport = "INCOMPLETE";

                            if ((testResRemove & 4)
                                        != 0)
                                    testLevel.workdirCleanUp();

                            break;

                    case TestListItem.TEST_UNDEFINED: // UNDEFINED

                            localReport = "UNDEFINED";

                            if ((testResRemove & 0x20)
                                        != 0)
                                    testLevel.workdirCleanUp();

                            break;

                    default :

                            localReport = "WAS NOT RUN";
                            break;
            }

        // Runs for every status, including the default branch.
        updateUnexpectedFile(testItem, initOutput);

        return localReport;
    }

    /**
    * Updates the unexpected failures testlist when needed.
    */
    protected static void updateUnexpectedFile(TestListItem tli, Output initOutput)
    {
        try
        {
            // update tonga.output.unexpected
            // (this is done also from finishSuite())
            if (tli.isUnexpectedFailure())
            {
                // One increment per line written to testlist.unexpected; the counter is shared
                // across all instances, so the increment is synchronized.
                synchronized (PreparedTest.class) {
                    unExpectedTests++;
                }
                ((FileOutputStreamStd)initOutput.getStream(
                    "testlist.unexpected")).println(tli.printToTestListFile());
            }
        }
        catch (IOException ioe) { }
    }
    
    /**
     * Total unexpected failures written so far in this JVM; it is never reset.
     */
    public static int unExpectedTests = 0;
    
    /*
    * retrieves unexpectedFailures statically
    */
    public static int getUnExpectedTests() {
        return unExpectedTests;
    }

}
