/*
 * Runs one test-harness session around an abstract scheduling step. runScheduler first stores the
 * command line table and calls _initScheduler. It then writes the work test list, a policy file
 * and, when asked, a new test list. In rerun or resume mode it merges in completed results. It
 * writes start lines to the console and the summary report, calls _runScheduler, closes the
 * recoverer, and writes end lines and the pass, fail and undefined test lists. The private helpers
 * format timestamps from the logger's calendar and write the policy file.
 */
package tonga.ctl.scd;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.recovery.RecoveryManager;
import tonga.util.testlist.TestList;

/*
 * The super class of the different scheduler implementation.
 * Covers the general scheduling functionalities which are
 * independent from the implementation languages of tests.
 * <p>
 * Call sequence of the TestScheduler's methods:
 * <p>
 * <code><pre>
 * TestScheduler.runScheduler(ServerFlowControl, InitLevelControl, ServiceProviderManager)
 *    TestScheduler._initScheduler(...), abs
 *    TestList.replaceCompleted()
 *    TestScheduler._runScheduler(...), abs
 *    TestList.writeSeparatedTestlist()
 * </pre></code>
 */
public abstract class TestScheduler {

    // holds parsed command line parameters
    protected static Hashtable params = null;

    /*
     * Runs the tests of the test list; implemented by the
     * concrete schedulers.
     *
     * @param initControl InitLevelControl object
     * @throws Exception on many occasions
     */
    protected abstract void _runScheduler(ServerFlowControl flowControl, InitLevelControl initControl,
            ServiceProviderManager spMgr) throws Exception;

    /**
     * Initialize scheduler, e.g. initialize JPT language enviroment
     */
    protected abstract void _initScheduler(ServerFlowControl flowControl, InitLevelControl initControl,
            ServiceProviderManager spMgr) throws Exception;

    /**
     * This method start and run the different test schedulers
     * and orders the test log according to the test results.
     *
     * @param initControl InitLevelControl object implementor
     */
    public void runScheduler(ServerFlowControl flowControl, InitLevelControl initControl, ServiceProviderManager spMgr)
            throws Exception {

        // The static params is overwritten here for every subclass. It is set before
        // _initScheduler runs, and the checks of -generateTL and the keyword options below read
        // from it.
        EnvTable env = initControl.getEnvTable();
        params = (Hashtable) env.getEnvRefVar("ARGV");
        Output initOutput = initControl.getLevelOutput();

        _initScheduler(flowControl, initControl, spMgr);

        // The unexpected test list stream is opened before any test runs and stays open through
        // _runScheduler. It is closed only after the run has ended.
        initOutput.addStream("testlist.unexpected");
        initOutput.addStream("testlist.work");
        // The work list is written and closed before the -generateTL check, so in that mode the
        // file is complete when the process exits.
        TestList.writeToTestlistWork((FileOutputStreamStd) initOutput.getStream("testlist.work"));
        initOutput.closeStream("testlist.work");

        if (params.get("-generateTL") != null) {
            Logger.printlnToOut("\n TEST LIST IS GENERATED AND TOTAL NO OF TEST IT CONTAINS : "
                    + TestList.getTotalTestNumber());
            // Generation mode ends the process with status 1 right here, so no policy file,
            // summary report or test run follows.
            System.exit(1);
        }
        initOutput.addStream("tonga.policy");
        // Written on every run that gets past generation mode. It holds a single grant of
        // java.security.AllPermission.
        writeToTongaPolicy((FileOutputStreamStd) initOutput.getStream("tonga.policy"));
        initOutput.closeStream("tonga.policy");

        String addKeyWordFile = (String) params.get("-addKeyWords");
        String remKeyWordFile = (String) params.get("-remKeyWords");
        // Either keyword option with a non-empty value causes testlist.new to be written. A
        // missing option and an empty string are both treated as absent.
        if ((addKeyWordFile != null && !addKeyWordFile.equals("")) || (remKeyWordFile != null && !remKeyWordFile.equals(""))) {
            initOutput.addStream("testlist.new");
            TestList.writeToTestlistNew((FileOutputStreamStd) initOutput.getStream("testlist.new"));
            initOutput.closeStream("testlist.new");
        }

        if (env.getEnv("rerun.mode") != null || env.getEnv("resume.mode") != null) {
            // replaceCompleted returns how many tests were recovered from an earlier run. Only
            // rerun mode without resume mode treats zero as fatal and exits with status 0. Resume
            // mode continues even when nothing was recovered.
            int testsRecovered = TestList.replaceCompleted();
            if ((env.getEnv("rerun.mode") != null) && (env.getEnv("resume.mode") == null)) {
                if (testsRecovered == 0) {
                    Logger.printlnToOut("\nNo previous run found.");
                    System.exit(0);
                }
            }
        }

        final String SEP = "---------------------------------------------------------";

        // WRITE THE STARTED/RESUMED TIME
        StringBuilder sbHarnOp = new StringBuilder();
        sbHarnOp.append("HARNESS");
        // For example, resume mode together with rerun mode value "fail" gives the prefix "HARNESS
        // RESUMED (RE-RUN MODE: fail)".
        if (env.getEnv("resume.mode") == null) {
            sbHarnOp.append(" STARTED");
        } else {
            sbHarnOp.append(" RESUMED");
        }
        if (env.getEnv("rerun.mode") != null) {
            sbHarnOp.append(" (RE-RUN MODE: ").append(env.getEnv("rerun.mode")).
                    append(")");
        }

        // Both start lines share the same prefix. The first uses Date.toString and the second uses
        // the ISO-like format of getDateTime.
        String harnessStartStr = sbHarnOp.toString() + ": " + new Date().toString();
        String harnessStartUTCStr = sbHarnOp.toString() + " UTC: " + getUTCDateTime();

        Logger.printlnToOut(harnessStartStr);

        // In rerun or resume mode, two separator lines go ahead of the new start lines in the
        // summary report.
        if (env.getEnv("rerun.mode") != null || env.getEnv("resume.mode") != null) {
            initOutput.printlnToStream("Summary.report", "\n" + SEP);
            initOutput.printlnToStream("Summary.report", SEP);
        }
        initOutput.printlnToStream("Summary.report", harnessStartStr);
        initOutput.printlnToStream("Summary.report", harnessStartUTCStr);
        // now run Scheduler
        _runScheduler(flowControl, initControl, spMgr);

        // The TLI recoverer is closed after all tests have run and before the end time is
        // recorded.
        RecoveryManager.instance().getRecoverer(RecoveryManager.RecoveryType.TLI).close();

        Logger.printlnToOut("HARNESS ENDED: " + new Date().toString());

        initOutput.printlnToStream("Summary.report", "HARNESS ENDED: " + new Date().toString());
        initOutput.printlnToStream("Summary.report", "HARNESS ENDED UTC: " + getUTCDateTime() + "\n");

        initOutput.closeStream("testlist.unexpected");
        initOutput.addStream("testlist.pass");
        initOutput.addStream("testlist.fail");
        initOutput.addStream("testlist.undefined");

        // The pass, fail and undefined streams are opened only once the run is over, and each is
        // closed straight after the lists are written.
        TestList.writeSeparatedTestlist(
                (FileOutputStreamStd) initOutput.getStream("testlist.pass"),
                (FileOutputStreamStd) initOutput.getStream("testlist.fail"),
                (FileOutputStreamStd) initOutput.getStream("testlist.undefined"));
        initOutput.closeStream("testlist.pass");
        initOutput.closeStream("testlist.fail");
        initOutput.closeStream("testlist.undefined");
    }

    private static Calendar getCalendar() {
        // Returns the Logger's own Calendar object reset to the current time, not a copy. Its time
        // zone therefore decides the field values that getDateTime reads.
        Calendar before_cal = Logger.log_calendar;
        Date before_date = new Date();
        before_cal.setTime(before_date);
        return before_cal;
    }

    private static String getUTCDateTime() {
        // A null argument makes getDateTime read the current time through getCalendar. The result
        // reflects whatever time zone the logger calendar has.
        return getDateTime(null);
    }

    private static String getDateTime(Calendar cal) {
        if (cal == null) {
            cal = getCalendar();
        }

        int year = cal.get(Calendar.YEAR);
        // Calendar months are zero-based
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int millisecond = cal.get(Calendar.MILLISECOND);

        // Every field after the year is zero-padded, and the year is not. For example, month 3,
        // day 2, hour 9, minute 5, second 7 and millisecond 45 give "-03-02T09:05:07.045" after
        // the year. A millisecond of 7 gets two zeros and becomes "007".
        String datetime = Integer.toString(year) + "-"
                + (month < 10 ? "0" : "") + Integer.toString(month) + "-"
                + (day < 10 ? "0" : "") + Integer.toString(day) + "T"
                + (hour < 10 ? "0" : "") + Integer.toString(hour) + ":"
                + (minute < 10 ? "0" : "") + Integer.toString(minute) + ":"
                + (second < 10 ? "0" : "") + Integer.toString(second) + "."
                + (millisecond < 10 ? "0" : "") + (millisecond < 100 ? "0" : "") + Integer.toString(millisecond);

        return datetime;
    }

    private static void writeToTongaPolicy(FileOutputStreamStd fsWork) {
        try {
            fsWork.println("grant {");
            fsWork.println("\tpermission java.security.AllPermission;");
            fsWork.println("};");
        } catch (IOException ioe) {
            // An IOException is reported and not rethrown, so runScheduler carries on and closes
            // the stream.
            Logger.reportException(ioe);
        }
    }
}
