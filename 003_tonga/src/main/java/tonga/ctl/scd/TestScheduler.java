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
import tonga.util.misc.ArrayOps;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatmentBase;
import tonga.util.recovery.RecoveryManager;
import tonga.util.testlist.TestList;

/**
 * Is the abstract superclass for test schedulers.
 **/

public abstract class TestScheduler
{
	/**
	 * Shared by every scheduler instance; stays null until runScheduler copies the ARGV table into
	 * it.
	 */
	protected static Hashtable params = null;
	/**
	 * This method will run all tests in the testlist.
	 * It will set needed streams and create objects for
	 * controlling each test environment and execution.
	 * @param flowControl the reference to object that will control the flow.
	 * @param initControl the reference to level controller of the top of
	 * harness.
	 * @param serviceCtrlUnit the reference to object that controls service
	 * provider instantiation.
	 **/
	protected abstract void _runScheduler(
		ServerFlowControl flowControl
		, InitLevelControl initControl
		, ServiceProviderManager serviceCtrlUnit
		)
		throws Exception
		;

	/**
	 * Called from runScheduler before any testlist or policy file is written, so subclasses can
	 * prepare state those writers use.
	 */
	protected abstract void _initScheduler(
		ServerFlowControl flowControl
		, InitLevelControl initControl
		, ServiceProviderManager serviceCtrlUnit
		)
		throws Exception
		;

	// ----------------------- EXTERNAL METHODS --------------------------------------

	/**
	 * This is a basic method of this scheduler. The supposed use is
	 * to call this method from main() method.
	 * it should be called ONLY ONCE !
	 * @param flowControl the reference to object that will control the flow.
	 * @param initControl the reference to level controller of the top of harness.
	 * @param serviceCtrlUnit the reference to object that controls service
	 * provider instantiation.
	 */
	public void runScheduler(
		ServerFlowControl flowControl
		, InitLevelControl initControl
		, ServiceProviderManager serviceCtrlUnit
		)
		throws Exception
	{

		EnvTable env = initControl.getEnvTable();
		// The ARGV entry must be a Hashtable; if it is missing, params.get below throws
		// NullPointerException.
		params = (Hashtable) env.getEnvRefVar("ARGV");
		
		Output initOutput = initControl.getLevelOutput();
		_initScheduler(flowControl, initControl, serviceCtrlUnit);

		// Set needed output streams to store results.
		// Unexpected failures are just stored here, seps are set in finishSuite
		initOutput.addStream("testlist.unexpected");

		// Create file for testlist.work
		initOutput.addStream("testlist.work");
		// testlist.work is written before the -generateTL check, so the generated list is on disk
		// even when the run stops there.
		TestList.writeToTestlistWork(
				(FileOutputStreamStd) initOutput.getStream("testlist.work"));
		initOutput.closeStream("testlist.work");
		
		//if generateTL=true then exit after the completion of generating test list.
		if(params.get("-generateTL") != null) {
			Logger.printlnToOut("\n TEST LIST IS GENERATED AND TOTAL NO OF TEST IT CONTAINS : "+TestList.getTotalTestNumber());
			// Ends the process with status 1; tonga.policy, testlist.new and the Summary.report
			// lines are never written in this mode.
			System.exit(1);
		}

		// Write grant all permission to tonga.policy
		initOutput.addStream("tonga.policy");
		writeToTongaPolicy((FileOutputStreamStd) initOutput.getStream("tonga.policy"));
		initOutput.closeStream("tonga.policy");

		// If add/rem KeyWords used, then create testlist.new file...
		String addKeyWordFile = (String) params.get("-addKeyWords");
		String remKeyWordFile = (String) params.get("-remKeyWords");
		// An empty string value counts as unset, the same as an absent option.
		if ( (addKeyWordFile != null && !addKeyWordFile.equals(""))
			|| (remKeyWordFile != null && !remKeyWordFile.equals("")) ) {
			initOutput.addStream("testlist.new");
			TestList.writeToTestlistNew(
				(FileOutputStreamStd) initOutput.getStream("testlist.new"));
			initOutput.closeStream("testlist.new");
		}

		// load testlist.work into TestList structures:
		if ( ( env.getEnv("rerun.mode") != null ) ||
				(env.getEnv("resume.mode") != null) ) {

			// Loaded in either mode, but the count is only checked for rerun without resume.
			int testsRecovered = TestList.loadLastRun();
			if ( ( env.getEnv("rerun.mode") != null ) &&
					(env.getEnv("resume.mode") == null) ) {
				if (testsRecovered == 0) {
					Logger.printlnToOut("\nNo completed (and thus failed) tests found in last run.");
					// Status 0 here; the harness banner and Summary.report lines are never
					// written.
					System.exit(0);
				}
			}

		}

		String SEP = "---------------------------------------------------------";

		StringBuilder sbHarnOp = new StringBuilder();
		sbHarnOp.append("HARNESS");
		if (env.getEnv("resume.mode") == null) {
			sbHarnOp.append(" STARTED");
		} else {
			sbHarnOp.append(" RESUMED");
		}
		if (env.getEnv("rerun.mode") != null) {
			sbHarnOp.append(" (RE-RUN MODE: ").append(
				env.getEnv("rerun.mode"))
				.append(")");
		}

		// For example "HARNESS RESUMED (RE-RUN MODE: x): " followed by Date.toString() in the
		// local zone.
		String harnessStartStr = sbHarnOp.toString() + ": " + new Date().toString();
		String harnessStartUTCStr = sbHarnOp.toString() + " UTC: " + getUTCDateTime();

		Logger.printlnToOut(harnessStartStr);

		if ((env.getEnv("rerun.mode") != null) ||
				(env.getEnv("resume.mode") != null)) {
			// Two separator lines mark where a rerun or resumed section starts in Summary.report.
			initOutput.printlnToStream("Summary.report",
				"\n" + SEP);
			initOutput.printlnToStream("Summary.report",
				SEP);
		}

		initOutput.printlnToStream("Summary.report",
			harnessStartStr);
		initOutput.printlnToStream("Summary.report",
			harnessStartUTCStr);

		// Revised after _initScheduler and just before the tests run, so the tests see the final
		// TONGA_DUMP_CORE value.
		revise_tonga_core_dump_option(env);
		// An exec's timeout handler asks for a core when the revised value is on (not empty nor "false").
		ExecStatmentBase.timeoutHandlerProvider.setDefaultCoreDump(!ArrayOps.arrToStr((Object[]) env.getEnv("TONGA_DUMP_CORE")).trim().matches("|false"));

		// Potential Time Consuming Call
		this._runScheduler(flowControl, initControl, serviceCtrlUnit);

		// Reached only when _runScheduler returns normally; if it throws, the recoverer stays open
		// and no closing or separated-list step below runs.
		RecoveryManager.instance().getRecoverer(
				RecoveryManager.RecoveryType.TLI).close();

		Logger.printlnToOut("HARNESS ENDED: " + new Date().toString());
		initOutput.printlnToStream("Summary.report", "HARNESS ENDED: " + new Date().toString());
		initOutput.printlnToStream("Summary.report", "HARNESS ENDED UTC: " + getUTCDateTime() + "\n");

		// close "testlist.unexpected" stream
		initOutput.closeStream("testlist.unexpected");

		// create separated.tl file(s)
		initOutput.addStream("testlist.pass");
		initOutput.addStream("testlist.fail");
		initOutput.addStream("testlist.undefined");

		// Written after every test has finished, so each item is sorted by its final status.
		TestList.writeSeparatedTestlist(
			(FileOutputStreamStd) initOutput.getStream("testlist.pass")
			, (FileOutputStreamStd) initOutput.getStream("testlist.fail")
			, (FileOutputStreamStd) initOutput.getStream("testlist.undefined")
			);

		initOutput.closeStream("testlist.pass");
		initOutput.closeStream("testlist.fail");
		initOutput.closeStream("testlist.undefined");
	} // runScheduler()

	// ---------------------------- SUPPORTINGS -----------------------------

	private static Calendar getCalendar() {

		// Only the time is set on the logger's calendar; its time zone is kept, and getUTCDateTime
		// reports in that zone.
		Calendar before_cal = Logger.getCopyOfLogCalendar();

		Date before_date = new Date();
		before_cal.setTime(before_date);
		return before_cal;
	}

	private static String getUTCDateTime() {
		return getDateTime(null);
	}

	/**
	 * A null calendar means the current time. Month, day, hour, minute and second are padded to
	 * two digits (3 gives "03"), milliseconds to three (7 gives "007", 45 gives "045"); the year
	 * is not padded.
	 */
	private static String getDateTime(Calendar cal) {
		if (cal == null)
			cal = getCalendar();

		int year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millisecond = cal.get(Calendar.MILLISECOND);

		String datetime = Integer.toString(year)
			+ "-" + (month < 10 ? "0" : "")
				+ Integer.toString(month)
			+ "-" + (day < 10 ? "0" : "")
				+ Integer.toString(day)
			+ "T" + (hour < 10 ? "0" : "")
			+ Integer.toString(hour)
			+ ":" + (minute < 10 ? "0" : "")
			+ Integer.toString(minute)
			+ ":" + (second < 10 ? "0" : "")
			+ Integer.toString(second)
			+ "." + (millisecond < 10 ? "0" : "")
			+ (millisecond < 100 ? "0" : "")
			+ Integer.toString(millisecond);

		return datetime;
	}


	/**
	 * This method will write into tonga.policy all needed permissions to run
	 * tests.
	 * java.security.AllPermission is set.
	 * @param fsWork the instance of stream{ NOT = null ! }
	 */
	private static void writeToTongaPolicy(FileOutputStreamStd fsWork) {
		try {
			// Every codebase gets AllPermission. An IOException is only logged, so the file may be
			// left partial.
			fsWork.println("grant {");
			fsWork.println("\tpermission java.security.AllPermission;");
			fsWork.println("};");
		}
		catch(IOException ioe)
		{
			Logger.reportException(ioe);
		}
	}

	private static void revise_tonga_core_dump_option(EnvTable env)
	{
		// The configured value is joined to one string and trimmed before the checks below.
		String tonga_dump_core_base_str =
			ArrayOps
				.arrToStr((Object[]) env.getEnv("TONGA_DUMP_CORE"))
					.trim();

		String tonga_dump_core_env_str =
			System.getenv("TONGA_DUMP_CORE");

		// Configured value is on unless it is empty or exactly "false".
		boolean tonga_dump_core_base = (
	       		!tonga_dump_core_base_str.equals("") &&
				!tonga_dump_core_base_str.equals("false")
				);
			
		// Environment value is on whenever the variable is set and not exactly "false", so an
		// empty variable counts as on.
		boolean tonga_dump_core_env = (
	       		tonga_dump_core_env_str != null &&
				!tonga_dump_core_env_str.equals("false")
				);
 
		// Exact match on os.name. Here the option is forced to "false", with a warning only if
		// either source asked for it.
		if (System.getProperty("os.name").equals("Mac OS X")) {
			// Disable dump.core

			if (tonga_dump_core_env || tonga_dump_core_base) {
				env.setEnv("TONGA_DUMP_CORE", new String[] {"false"});
				Logger.printlnToOut("WARNING: TONGA_DUMP_CORE is not supported for Mac OS X");
			}

			return;
		}
 
		// The environment variable overrides the configured value only when it is set and
		// disagrees; an unset variable leaves the configuration alone.
		if ((tonga_dump_core_env_str != null) && 
				(tonga_dump_core_env != tonga_dump_core_base)) {
			env.setEnv("TONGA_DUMP_CORE",
				new String[] {Boolean.toString(tonga_dump_core_env)});

			Logger.printlnToOut("WARNING: TONGA_DUMP_CORE was changed to '" +
				Boolean.toString(tonga_dump_core_env) +
				"' by environment variable");
		}
	}
}
