/*
 * Drives one whole harness run. runScheduler first stores the ARGV table in the shared static
 * params and lets the subclass initialise through _initScheduler. It then writes the work test
 * list and a policy file, and in re-run or resume mode it reloads the last run. Next it prints a
 * start banner to the console and to Summary.report and hands control to the subclass's
 * _runScheduler. Afterwards it closes the TLI recoverer, writes the end banner and splits the
 * final results into pass, fail and undefined test lists.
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
import tonga.util.output.FileOutputStream;
import tonga.util.output.interfaces.Output;
import tonga.util.recovery.RecoveryManager;
import tonga.util.testlist.TestList;

/**
 * TestScheduler base class.
 *
 */
public abstract class TestScheduler {
    /**
     * Shared by every scheduler instance and replaced on each runScheduler call; the code below
     * looks up option keys such as "-generateTL" and "-addKeyWords" in it.
     */
    protected static Hashtable params=null;

    protected abstract void _runScheduler(ServerFlowControl flowCtrl,
	    InitLevelControl initControl,
	    ServiceProviderManager sCtrlUnit) throws Exception;
    protected abstract void _initScheduler(ServerFlowControl flowCtrl,
	    InitLevelControl initControl,
	    ServiceProviderManager sCtrlUnit) throws Exception;

    public void runScheduler(ServerFlowControl flowControl,
            InitLevelControl initControl,
            ServiceProviderManager spMgr) throws Exception {

        EnvTable env = initControl.getEnvTable();
        // ARGV must be present in the environment, because params is dereferenced below without a
        // null check.
        params = (Hashtable)env.getEnvRefVar("ARGV");

        Output initOutput = initControl.getLevelOutput();
        _initScheduler(flowControl, initControl, spMgr);

        // Opened here and left open through the whole run, so that
        // PreparedTest.updateUnexpectedFile can append to it while tests finish; it is closed only
        // after _runScheduler returns.
        initOutput.addStream("testlist.unexpected");

        initOutput.addStream("testlist.work");
        TestList.writeToTestlistWork(
                initOutput.getStream("testlist.work"));

        initOutput.closeStream("testlist.work");

	// With -generateTL the run stops right after the work list is written and exits with status 1,
	// before the policy file, the banner or any test.
	if(params.get("-generateTL") != null) {
            Logger.printlnToOut("\n TEST LIST IS GENERATED AND TOTAL NO OF TEST IT CONTAINS : "+TestList.getTotalTestNumber());
            System.exit(1);
	}

        initOutput.addStream("tonga.policy");
        // The policy written here grants java.security.AllPermission to all code.
        writeToTongaPolicy(initOutput.getStream("tonga.policy"));
        initOutput.closeStream("tonga.policy");

        // check for keywords here
        String addKeyWordFile  = (String) params.get("-addKeyWords");
        String remKeyWordFile = (String) params.get("-remKeyWords");
        // Either option with a non-empty value is enough to write testlist.new.
        if ((addKeyWordFile != null && !addKeyWordFile.equals("")) ||
            (remKeyWordFile != null && !remKeyWordFile.equals("")))
        {
            initOutput.addStream("testlist.new");
            TestList.writeToTestlistNew(
                initOutput.getStream("testlist.new"));
            initOutput.closeStream("testlist.new");
        }

		if (env.getEnv("rerun.mode") != null ||
			env.getEnv("resume.mode") != null)
		{
			// Returns how many tests were restored from the previous run.
			int testsRecovered = TestList.loadLastRun();

			// in pure re-run mode there is nothing to do without recovered tests
			if ((env.getEnv("rerun.mode") != null &&
				 env.getEnv("resume.mode") == null &&
				 testsRecovered == 0) )
			{
				// This point is reached only with rerun.mode set, resume.mode unset and zero
				// recovered tests; if resume.mode is also set, the run goes on even when nothing
				// was recovered.
				Logger.printlnToOut("\nNo completed (and thus failed) tests found in last run.");
	            System.exit(0);
			}
		}

        final String SEP = "---------------------------------------------------------";
        StringBuilder sbHarnOp = new StringBuilder( );

        // Builds the banner prefix, for example "HARNESS RESUMED (RE-RUN MODE: x)", shared by the
        // local-time line and the UTC line.
        sbHarnOp.append("HARNESS");
        if (env.getEnv("resume.mode") == null)
        {
            sbHarnOp.append(" STARTED");
        }
        else
        {
            sbHarnOp.append(" RESUMED");
        }

        if (env.getEnv("rerun.mode") != null)
        {
            sbHarnOp.append(" (RE-RUN MODE: ").append(env.getEnv("rerun.mode")).append(")");
        }
        String harnessStartStr    = sbHarnOp.toString() + ": " + (new Date( ).toString( ));
        String harnessStartUTCStr = sbHarnOp.toString() + " UTC: " + getUTCDateTime( );

        Logger.printlnToOut (harnessStartStr);
        // A continued run appends to an existing Summary.report, so two separator lines set the
        // new section apart from the earlier one.
        if ((env.getEnv("rerun.mode") != null) ||
            (env.getEnv("resume.mode") != null) ){
		    initOutput.printlnToStream("Summary.report", "\n" + SEP);
		    initOutput.printlnToStream("Summary.report", SEP);
        }
	    initOutput.printlnToStream("Summary.report", harnessStartStr);
        initOutput.printlnToStream("Summary.report", harnessStartUTCStr);

        _runScheduler(flowControl, initControl, spMgr);

        // Closed only after every test is finished, because each test's finish calls backup on
        // this recoverer.
        RecoveryManager.instance().getRecoverer(RecoveryManager.RecoveryType.TLI).close();
        Logger.printlnToOut ("HARNESS ENDED: " + (new Date( ).toString( )));
        initOutput.printlnToStream("Summary.report", "HARNESS ENDED: " + (new Date( ).toString( )));
        initOutput.printlnToStream("Summary.report", "HARNESS ENDED UTC: " + getUTCDateTime( ) + "\n");

        initOutput.closeStream("testlist.unexpected");

    	initOutput.addStream("testlist.pass");
        initOutput.addStream("testlist.fail");
    	initOutput.addStream("testlist.undefined");

        // Runs only after _runScheduler returns, when every test has its final status.
        TestList.writeSeparatedTestlist(
                initOutput.getStream("testlist.pass"),
                initOutput.getStream("testlist.fail"),
                initOutput.getStream("testlist.undefined"));

    	initOutput.closeStream("testlist.pass");
        initOutput.closeStream("testlist.fail");
        initOutput.closeStream("testlist.undefined");
    }



    /**
     * Copies the logger's calendar, so the result uses that calendar's time zone, and sets the
     * copy to the current time.
     */
    private static Calendar getCalendar( )
    {
        Calendar before_cal = Logger.getCopyOfLogCalendar( );

        Date before_date = new java.util.Date( );
        before_cal.setTime(before_date);
        return before_cal;
    }

    private static String getUTCDateTime( )
    {
        return getDateTime(null);
    }

    /**
     * A null calendar means the current time. Example: March (MONTH 2) 5, 09:07:03.045 in 2024
     * formats as "2024-03-05T09:07:03.045". The milliseconds get up to two leading zeros, so 7 ms
     * becomes "007".
     */
    private static String getDateTime( Calendar cal )
    {
        if (cal == null) cal = getCalendar( );

        int yr = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int ms = cal.get(Calendar.MILLISECOND);

        String datetime = Integer.toString( yr )           + "-" +
                          (month < 10 ? "0" : "") + Integer.toString( month ) + "-" +
                          (day < 10 ? "0" : "")   + Integer.toString( day ) + "T" +
                          (hour < 10 ? "0" : "")  + Integer.toString( hour ) + ":" +
                          (minute < 10 ? "0" : "")   + Integer.toString( minute ) + ":" +
                          (second < 10 ? "0" : "")   + Integer.toString( second ) + "." +
                          (ms < 10 ? "0" : "")   + ((ms < 100) ? "0" : "") + Integer.toString( ms );
        return datetime;
    }

    /**
     * An IOException is reported through the logger and not rethrown, so the run carries on
     * without a complete policy file.
     */
    private static void writeToTongaPolicy(FileOutputStream fsWork) {
        try {
            fsWork.println("grant {");
            fsWork.println("\tpermission java.security.AllPermission;");
            fsWork.println("};");
        } catch(IOException ioe) {
            Logger.reportException(ioe);
        }
    }
}
