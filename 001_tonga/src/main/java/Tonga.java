/*
 * Works as a command-line and service entry point. Unlike DTonga's main, it fills in defaults for
 * harness type, work directory, ini file, port and backup flag, and clears
 * ExecStatment.isDTongaExecution. It then hands the options to the server flow control, or to the
 * client one when "-client" is present. Its argument parser also lets "-vmopts" take a value that
 * begins with '-'.
 */
import external.interfaces.AgentLauncher;
import external.interfaces.CallInterface;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.flow.ClientFlowControl;
import tonga.ctl.flow.FlowControl;
import tonga.ctl.flow.ServerFlowControl;
import tonga.util.logger.Logger;
import tonga.util.misc.HtNullObject;
import tonga.util.parser.lcomponent.ExecStatment;

public class Tonga implements CallInterface {
    public static final String identStr = "DTonga(Distributed Tonga). Version: 4.0.2";

    public static void main(String argv[]) {
        Hashtable ht = traverseParam(argv);

        //Some default que for tonga!
        if (ht.get("-harnesstype") == null) {
            ht.put("-harnesstype", "tonga");
        }
        //The directory to place the temporary files
        if (ht.get("-workdir") == null) {
            ht.put("-workdir", System.getProperty("user.dir"));
        }
        if (ht.get("-inifile") == null) {
            ht.put("-inifile", "TongaSetup.ini");
        }
        //Commadline port, 0=unspecified
        if (ht.get("-port") == null) {
            ht.put("-port", "0");
        }
        // This is checked after the "-inifile" default, so a "-iniFile" value such as "-iniFile
        // my.ini" replaces it.
        if (ht.get("-iniFile") != null) {
            ht.put("-inifile", ht.get("-iniFile"));
        }
        if (ht.get("-dobackup") == null) {
            ht.put("-dobackup", "true");
        }
        try {
            FlowControl fc = null;
            if (ht == null || ht.get("-client") == null) {
                fc = ServerFlowControl.getServerFlowControl();
            } else {
                fc = ClientFlowControl.getClientFlowControl();
            }
            // Cleared before startRun so it holds for the whole run started from main; the
            // runService path leaves the flag as it is.
            ExecStatment.isDTongaExecution = false;
            fc.startRun(ht, identStr);
        } catch (Exception e) {
            Logger.reportException(e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    public Object runService(Object CallBackLink, Hashtable params, PrintStream out, PrintStream err) throws Exception {
        return runService(CallBackLink, params);
    }

    public Object runService(Object CallBackLink, Hashtable params) throws Exception {
        FlowControl fc = null;
        if (params == null || params.get("-client") == null) {
            fc = ServerFlowControl.getServerFlowControl();
            fc.addAgentLauncher((AgentLauncher) CallBackLink);
        } else {
            fc = ClientFlowControl.getClientFlowControl();
        }
        fc.startRun(params, identStr);
        return null;
    }

    /**
     * Uses the same pairing rules as DTonga's parser, and a trailing argument always maps to
     * HtNullObject, even "-vmopts". Example: "-vmopts -Xmx1g -client" gives "-vmopts" the value
     * "-Xmx1g" and "-client" HtNullObject.
     */
    protected static Hashtable traverseParam(String argv[]) {
        Hashtable ht = new Hashtable();
        Vector envVec = new Vector();
        for (int i = 0; i < argv.length; i++) {
            if (i + 1 >= argv.length) {
                ht.put(argv[i], new HtNullObject());
                break;
            }
            if (argv[i + 1].indexOf('-') != 0) {
                if (argv[i].indexOf("-env") != 0)
                    ht.put(argv[i], argv[++i]);
                else
                    envVec.add(argv[++i]);
            } else {
                if (argv[i].equals("-vmopts")) {
                    //The value of -vmopts may itself start with '-'
                    ht.put(argv[i], argv[++i]);
                } else {
                    ht.put(argv[i], new HtNullObject());
                }
            }
        }
        // Stored last, so this vector replaces any "-env" flag put into the table earlier.
        ht.put("-env", envVec);
        return ht;
    }
}
