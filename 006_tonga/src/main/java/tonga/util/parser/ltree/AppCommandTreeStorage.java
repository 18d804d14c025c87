/*
 * Keeps the components of an application-level config and runs them one after another through an
 * ObjectExecutor, which returns a status code for each step. Leading set statements whose variable
 * starts with APP_PARAM_IDENT are treated as application parameters instead of commands.
 * getAppParametrs moves them into appArguments and advances head past them, so it must run before
 * executeTree for them to be skipped. getApplicationArguments then resolves the stored values
 * against an EnvTable.
 */
package tonga.util.parser.ltree;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.ParserException;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.SetStatment;

public class AppCommandTreeStorage extends CommandTreeStorage {

    public static final int INI_CONFIG = 1;
    public static final int SUITELEVEL_CONFIG = 2;
    public static final int TESTLEVEL_CONFIG = 3;
    public static final int APPLEVEL_CONFIG = 4;

    public static final String APP_PARAM_IDENT = "app_properties_";

    /**
     * Maps each parameter name, with the prefix removed, to the unresolved value Vector of its set
     * statement. It stays null until getAppParametrs runs.
     */
    protected Hashtable appArguments = null;

    protected int configFileType = APPLEVEL_CONFIG;
    protected LangComponent current = null;

    public AppCommandTreeStorage() {
        super(APPLEVEL_CONFIG);
    }

    public AppCommandTreeStorage(CommandTreeStorage commTrStor) {
        super(commTrStor, APPLEVEL_CONFIG);
    }

    @Override
    public long executeTree(ObjectExecutor objExec) throws Exception {
        Logger.debugMessage("executeTree");

        LangComponent runPointer = head;

        while (runPointer != null) {
            Logger.debugMessage("Have LangComponent for exec: " + runPointer);
            hadExec = true;
            long compExecStatus = objExec.prepareObjExecution(runPointer);
            // 1 ends the run, 5 saves "?" and moves on, and 21 or 22 go back to the enclosing
            // loop. Any other status is executed.
            if (compExecStatus == 1) {
                return compExecStatus;
            } else if (compExecStatus == 5) {
                /* Nothing to execute here, going to next component */
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
            } else if ((compExecStatus == 21) || (compExecStatus == 22)) {
                Logger.debugMessage("Return to LoopStatment: " + compExecStatus);
                return compExecStatus;
            } else {
                /* Print out LangComponent we are going to exec */
                printComponentToTlog(objExec, runPointer);
                compExecStatus = objExec.executeComponent(compExecStatus);
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                /* Going to next component */
                if (compExecStatus == 5) {
                    runPointer = runPointer.getNext();
                    continue;
                }
                /* There doesn't seem to be anything to do...just return*/
                return compExecStatus;
            }
        }

        return 0;
    }

    /**
       Gets application parameters specified in APP_PARAM_IDENT.
     */

    public void getAppParametrs() throws ParserException {
        if (appArguments == null)
            appArguments = new Hashtable();

        LangComponent runPointer = head;
        // Only a run of set statements at the very start counts. The scan stops at the first
        // component that is not a SetStatment, has another prefix, or has no value vector.
        while (runPointer != null && SetStatment.class.isInstance(runPointer)) {
            String var = ((SetStatment)runPointer).getSetVariable();
            Vector vec = ((SetStatment)runPointer).getSetValueVector();
            if (var.indexOf(APP_PARAM_IDENT) != 0 || vec == null)
                break;
            // For example, "app_properties_heap" is stored under "heap". A repeated name keeps the
            // later vector.
            appArguments.put(var.substring(APP_PARAM_IDENT.length(), var.length()), vec);
            runPointer = runPointer.getNext();
        }

        // The consumed set statements are cut off the front, so executeTree never runs them. If
        // every component was consumed, head becomes null.
        head = runPointer;
    }

    public Hashtable getApplicationArguments(EnvTable env) {
        // Always returns a new table, so callers can change it without touching appArguments.
        if (appArguments == null || appArguments.size() == 0)
            return new Hashtable(0);

        Hashtable retHt = new Hashtable();
        Enumeration e = appArguments.keys();
        while (e.hasMoreElements()) {
            String varName = (String)e.nextElement();
            Vector argVec = (Vector)appArguments.get(varName);
            if (argVec == null)
                continue;

            try {
                // A value that cannot be resolved is left out of the result without any error.
                retHt.put(varName, env.convertToEnvValueNative(argVec));
            } catch (EnvTableUnresolvedException etue) {
            }
        }
        return retHt;
    }
}
