/*
 * Wraps a run around a subclass-supplied scheduler. runScheduler reads the ARGV table from the
 * init level's environment and calls _initScheduler, then writes the pending test list, a policy
 * file and, if asked, a keyword-modified test list through the level's Output streams before
 * calling _runScheduler. After the run it closes the TLI recoverer, stamps start and end times
 * into Summary.report, and splits the test list into pass, fail and undefined streams. The params
 * table is static, so all instances share it, and each call to runScheduler replaces it.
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

public abstract class TestScheduler	{

    protected static Hashtable params=null;
    protected abstract void _runScheduler(ServerFlowControl flCtl, InitLevelControl initCtl, ServiceProviderManager spMgr);
    protected abstract void _initScheduler(ServerFlowControl flCtl, InitLevelControl initCtl, ServiceProviderManager spMgr)throws Exception;

    public void runScheduler(ServerFlowControl flCtl, InitLevelControl initCtl, ServiceProviderManager spMgr)throws Exception	{
	EnvTable env = initCtl.getEnvTable();
        // ARGV must be present in the environment, because params.get below dereferences this
        // table without a null check.
        params = (Hashtable)env.getEnvRefVar("ARGV");
	Output initOutput=initCtl.getLevelOutput();
	_initScheduler( flCtl, initCtl, spMgr);
	// testlist.unexpected is opened before the run and closed only after _runScheduler returns, so
	// it stays open for the whole scheduling phase.
	initOutput.addStream("testlist.unexpected");
	initOutput.addStream("testlist.work");
	// Copying the remaining testlist (work..to be processed) to stream testlist.work
	TestList.writeToTestlistWork(((FileOutputStreamStd)initOutput.getStream("testlist.work")));
	initOutput.closeStream("testlist.work");

	// Any value for -generateTL stops the process with status 1 right after testlist.work is
	// written, so no policy file, summary header or run happens.
	if(params.get("-generateTL")!=null) {
	    Logger.printlnToOut("\n TEST LIST IS GENERATED AND TOTAL NO OF TEST IT CONTAINS : "+TestList.getTotalTestNumber());
	    System.exit(1);
	}
	// Generating stream for tonga.policy
	initOutput.addStream("tonga.policy");
	// Writing default permissions to the stream
	writeToTongaPolicy( ((FileOutputStreamStd)initOutput.getStream("tonga.policy")));
	// closing tonga.policy stream
	initOutput.closeStream("tonga.policy");

	String addKeyWordFile=(String)params.get("-addKeyWords");
	String remKeyWordFile=(String)params.get("-remKeyWords");
	// Modifying testlist keywords
	if(!(addKeyWordFile==null || addKeyWordFile.equals("")) || (!(remKeyWordFile==null || remKeyWordFile.equals("")))) {
	    initOutput.addStream("testlist.new");
	    TestList.writeToTestlistNew( ((FileOutputStreamStd)initOutput.getStream("testlist.new")));
	    initOutput.closeStream("testlist.new");
	}
	if(env.getEnv("rerun.mode")!=null || env.getEnv("resume.mode")!=null) {
	    // replaceCompleted reports how many tests it recovered. In rerun mode without resume mode,
	    // a count of zero exits with status 0 before any summary is written.
	    int testsRecovered = TestList.replaceCompleted();
	    if (env.getEnv("rerun.mode")!=null && env.getEnv("resume.mode")==null && testsRecovered==0) {
		Logger.printlnToOut("\nNo previous run found.");
		System.exit(0);
	    }
	}
	String SEP = "---------------------------------------------------------";
	StringBuilder sbHarnOp = new StringBuilder();
	sbHarnOp.append("HARNESS");
	// The header is built from both modes, for example resume off and rerun mode "X" gives
	// "HARNESS STARTED (RE-RUN MODE: X)".
	if(env.getEnv("resume.mode")==null) {
	    sbHarnOp.append(" STARTED");
	} else {
	    sbHarnOp.append(" RESUMED");
	}
	if(env.getEnv("rerun.mode")!=null) {
	    sbHarnOp.append(" (RE-RUN MODE: ").append(env.getEnv("rerun.mode")).append(")");
	}
	String harnessStartStr = sbHarnOp.toString()+": "+(new Date()).toString();
	String harnessStartUTCStr = sbHarnOp.toString()+" UTC: "+getUTCDateTime();
	Logger.printlnToOut(harnessStartStr);
	if (env.getEnv("rerun.mode")!=null || env.getEnv("resume.mode")!=null) {
	    // In rerun or resume mode, two separator lines are written to Summary.report before this
	    // run's start stamps to mark them off.
	    initOutput.printlnToStream("Summary.report", "\n"+SEP);
	    initOutput.printlnToStream("Summary.report", SEP);
	}
	initOutput.printlnToStream("Summary.report", harnessStartStr);
	initOutput.printlnToStream("Summary.report", harnessStartUTCStr);	
	_runScheduler( flCtl,initCtl,spMgr);
	RecoveryManager.instance().getRecoverer(RecoveryManager.RecoveryType.TLI).close();
	Logger.printlnToOut("HARNESS ENDED: "+(new Date()).toString());
	initOutput.printlnToStream("Summary.report", "HARNESS ENDED: "+(new Date()).toString());
	initOutput.printlnToStream("Summary.report", "HARNESS ENDED UTC: "+getUTCDateTime()+"\n");
	initOutput.closeStream("testlist.unexpected");
	initOutput.addStream("testlist.pass");
	initOutput.addStream("testlist.fail");
	initOutput.addStream("testlist.undefined");
	TestList.writeSeparatedTestlist( ((FileOutputStreamStd)initOutput.getStream("testlist.pass")), 
	                                 ((FileOutputStreamStd)initOutput.getStream("testlist.fail")), 
	                                 ((FileOutputStreamStd)initOutput.getStream("testlist.undefined")) );
	initOutput.closeStream("testlist.pass");
	initOutput.closeStream("testlist.fail");
	initOutput.closeStream("testlist.undefined");
    }

    // Returns the logger's calendar set to the current time
    private static Calendar getCalendar() {
        // Returns the shared Logger.log_calendar itself, not a copy, so setTime moves that shared
        // calendar to the current time, and its time zone sets the fields read below.
        Calendar before_cal = Logger.log_calendar;
        Date before_date = new Date();
        before_cal.setTime( before_date );
        return before_cal;
    }

    // Formats the current time using the logger's calendar
    private static String getUTCDateTime() {
        // Passing null makes getDateTime read a freshly set logger calendar instead of a
        // caller-supplied one.
        return getDateTime(null);
    }

    private static String getDateTime(Calendar cal) {
        if (cal==null) cal = getCalendar();
        int year = cal.get ( Calendar.YEAR ) ;
        // Calendar.MONTH is zero-based
        int month = cal.get ( Calendar.MONTH ) +1;
        int day = cal.get ( Calendar.DAY_OF_MONTH );
        int hour = cal.get ( Calendar.HOUR_OF_DAY ) ;
        int minute = cal.get ( Calendar.MINUTE ) ; 
        int second = cal.get ( Calendar.SECOND ) ; 
        int millisecond = cal.get ( Calendar.MILLISECOND ) ; 

        // Format: YYYY-MM-DDThh:mm:ss.SSS
        String datetime = Integer.toString(year)+"-"+
                          ((month<10)?"0":"")+Integer.toString(month)+"-"+
                          ((day<10)?"0":"")+Integer.toString(day)+"T"+
                          ((hour<10)?"0":"")+Integer.toString(hour)+":"+
                          ((minute<10)?"0":"")+Integer.toString(minute)+":"+
                          ((second<10)?"0":"")+Integer.toString(second)+"."+
	                  ((millisecond<10)?"0":"")+((millisecond<100)?"0":"")+Integer.toString(millisecond);
 
        return datetime;
    }

    //
    // Generates the default Tonga permissions
    //
    private static void writeToTongaPolicy(FileOutputStreamStd fsWork){
	try{
	    // Writes a single grant block giving AllPermission. A write failure is only logged, and
	    // the caller still closes the stream.
	    fsWork.println("grant {");
	    fsWork.println("\tpermission java.security.AllPermission;");
	    fsWork.println("};");
	}catch(IOException ioe){
	    Logger.reportException(ioe);
	}
    }


}
