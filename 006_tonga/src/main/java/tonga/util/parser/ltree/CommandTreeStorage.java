/*
 * Holds a parsed command list and runs it in order through an ObjectExecutor. Status codes
 * returned by prepareObjExecution and executeComponent decide whether to skip a component, go on,
 * or return to the caller. Once a javac command fails, later javac, java and svm commands are
 * skipped. When saving is turned on with configureToSaveStatus, the "?" value after each exec or
 * loop component is recorded. Other methods count exec statements, pass output and error handle
 * ids down to nested statements, clone the list, and print each command to the test log before it
 * runs.
 */
package tonga.util.parser.ltree;

import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.IfStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LoopStatment;

public class CommandTreeStorage extends LangComponentList {
    public static final int INI_CONFIG_SERVER = 1;
    public static final int INI_CONFIG_CLIENT = 2;
    public static final int TESTLISTLEVEL_CONFIG = 3;
    public static final int SUITELEVEL_CONFIG = 4;
    public static final int TESTLEVEL_CONFIG = 5;
    public static final int APPLEVEL_CONFIG = 6;
    public static final int FUNCTIONLEVEL_CONFIG = 7;

    /**
     * One of the *_CONFIG constants; getType returns it and cloneList copies it.
     */
    protected int configFileType = TESTLEVEL_CONFIG;
    protected LangComponent current = null;
    protected boolean hadExec = false;
    /**
     * Stays null while saving is off. After configureToSaveStatus it collects one entry per saved
     * exec or loop component, in the order they ran.
     */
    protected Vector exitValSet = null;
    /**
     * Set through setZobieKillFlag. When true, each exec statement is given component param 5
     * before it runs.
     */
    private boolean zombieKillFlag = false;
    /**
     * Stays true until a javac command ends with a nonzero "?". While it is false, later javac,
     * java and svm commands are skipped and keep it false.
     */
    private boolean prevJavacCmdStatus = true;

    public CommandTreeStorage() {
        configFileType = TESTLEVEL_CONFIG;
    }

    public CommandTreeStorage(int configType) {
        configFileType = configType;
    }

    public CommandTreeStorage(CommandTreeStorage commTrStor, int configType) {
        this(configType);

        head = commTrStor.head;
        last = commTrStor.last;
    }

    public boolean hadExecution() {
        return hadExec;
    }

    /**
     * Walks from head. Each component is first prepared and then, unless skipped, executed. The
     * first status that is not 5 ends the walk and is returned. 0 means the list ran to its end.
     */
    public long executeTree(ObjectExecutor objExec) throws Exception {
        objExec.getEnv();
        LangComponent runPointer = head;

        while (runPointer != null) {
            ExecStatment exstmt = null;
            if (runPointer instanceof ExecStatment)
                exstmt = (ExecStatment) runPointer;
            // Matching is on the lowercase module name, so "JAVAC" and a name ending "javac)" both
            // match. "javac" does not end with "java", so the java check that follows never
            // catches a compiler call.
            if (exstmt != null &&
                    (exstmt.getModuleName().toLowerCase().endsWith("javac") ||
                            exstmt.getModuleName().toLowerCase().endsWith("javac)")) &&
                    !prevJavacCmdStatus) {
                Logger.debugMessage("Ignoring current JAVAC command as the previous JAVAC command failed");
                // The current "?" is saved even though nothing ran, so the saved values keep one
                // slot for each exec statement.
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
                /* The skipped compilation counts as failed as well */
                prevJavacCmdStatus = false;
                continue;
            }
            if (exstmt != null &&
                    (exstmt.getModuleName().toLowerCase().endsWith("java") ||
                            exstmt.getModuleName().toLowerCase().endsWith("java)")) &&
                    !prevJavacCmdStatus) {
                Logger.debugMessage("Ignoring current JAVA command as the JAVAC command failed");
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
                // The flag stays false, so later runs are skipped as well.
                prevJavacCmdStatus = false;
                continue;
            }
            if (exstmt != null &&
                    (exstmt.getModuleName().toLowerCase().endsWith("svm") ||
                            exstmt.getModuleName().toLowerCase().endsWith("svm)")) &&
                    !prevJavacCmdStatus) {
                Logger.debugMessage("Ignoring current SVM command as the JAVAC command failed");
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
                prevJavacCmdStatus = false;
                continue;
            }
            Logger.debugMessage("Executing component: " + runPointer);
            hadExec = true;
            // Statuses 1 and 2 end the run, 5 means nothing to execute, and 21 or 22 go back to an
            // enclosing loop. Any other value is handed to executeComponent.
            long compExecStatus = objExec.prepareObjExecution(runPointer);
            if ((compExecStatus == 1) || (compExecStatus == 2)) {
                return compExecStatus;
            } else if (compExecStatus == 5) {
                /* Nothing to execute here, going to next component */
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
            } else if ((compExecStatus == 21) || (compExecStatus == 22)) {
                return compExecStatus;
            } else {
                /* Print out LangComponent we are going to exec */
                printComponentToTlog(objExec, runPointer);
                if (zombieKillFlag && ExecStatment.class.isInstance(runPointer)) {
                    /* 5 is the zombie kill parameter of the component */
                    objExec.setComponentParam(runPointer.getComponentId(), 5, new Boolean(true));
                }
                compExecStatus = objExec.executeComponent(compExecStatus);
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                /* If the javac execution fails set prevJavacCmdStatus false */
                if (exstmt != null &&
                        (exstmt.getModuleName().toLowerCase().endsWith("javac") ||
                                exstmt.getModuleName().toLowerCase().endsWith("javac)")) &&
                        !objExec.getEnv().getEnv("?").toString().equals("0")) {
                    prevJavacCmdStatus = false;
                    Logger.debugMessage("As compilation failed, making prevJavacCmdStatus false");
                }
                // After execution, 1 is returned, 5 moves on to the next component, and any other
                // status stops the walk and is returned.
                if (compExecStatus == 1) {
                    return compExecStatus;
                } else if (compExecStatus == 5) {
                    /* Going to next component */
                    runPointer = runPointer.getNext();
                    continue;
                }
                /* There doesn't seem to be anything to do...just return*/
                return compExecStatus;
            }
        }

        return 0;
    }

    /* The method counts how many components in the list are ExecStatment */
    public int countExecStatments() {
        int cntRec = 0;
        LangComponent tmpPnt = head;
        while (tmpPnt != null) {
            if (ExecStatment.class.isInstance(tmpPnt))
                cntRec++;
            tmpPnt = tmpPnt.next;
        }

        return cntRec;
    }

    public void configureToSaveStatus() {
        // Calling it again keeps the values already saved.
        if (exitValSet == null)
            exitValSet = new Vector();
    }

    public void saveExitStatus(LangComponent comp, Object obj) {
        if (exitValSet == null)
            return;

        String modName = null;
        // Components other than ExecStatment and LoopStatment are ignored, so the saved values
        // line up with exec and loop steps only.
        if (!ExecStatment.class.isInstance(comp) && !LoopStatment.class.isInstance(comp))
            return;

        exitValSet.add(obj);
    }

    /**
     * Returns null when saving is off, otherwise a snapshot array of the values saved so far.
     */
    public Object[] getExitValSet() {
        if (exitValSet == null)
            return null;
        return exitValSet.toArray();
    }

    public int getType() {
        return configFileType;
    }

    /**
     * true sets the output handle and false sets the error handle on each exec statement. Loop and
     * if statements get the same call so they can pass it on to their own contents.
     */
    public void setComponentHandlId(boolean type, long id) {
        LangComponent runPointer = head;
        while (runPointer != null) {
            if (ExecStatment.class.isInstance(runPointer)) {
                if (type)
                    ((ExecStatment) runPointer).setOutputHandlId(id);
                else
                    ((ExecStatment) runPointer).setErrorHandlId(id);
            } else if (LoopStatment.class.isInstance(runPointer)) {
                ((LoopStatment) runPointer).setComponentHandlId(type, id);
            } else if (IfStatment.class.isInstance(runPointer)) {
                ((IfStatment) runPointer).setComponentHandlId(type, id);
            }

            runPointer = runPointer.next;
        }
    }

    @Override
    public LangComponentList cloneList() {
        // The copy keeps this list's type. Saved values are not copied; only saving being
        // enabled carries over.
        CommandTreeStorage lcl = new CommandTreeStorage(configFileType);
        LangComponent runPointer = head;
        while (runPointer != null) {
            // addNext clears each clone's next link, so the copy's chain is built only from the
            // clones. The javac and zombie flags start at their defaults.
            lcl.addNext(runPointer.cloneComponent());
            runPointer = runPointer.next;
        }

        if (exitValSet != null)
            lcl.configureToSaveStatus();

        return (LangComponentList) lcl;
    }

    public static void printComponentToTlog(ObjectExecutor objExec, LangComponent comp) {
        HashSet refVarSet = new HashSet();
        StringBuffer excludeVarName = new StringBuffer();
        // The component fills refVarSet and excludeVarName while it renders itself. The executor
        // is updated with them even when the text is null and nothing is printed.
        String str = comp.toString(refVarSet, excludeVarName);
        objExec.updateUsedVarSet(refVarSet, excludeVarName.toString());
        if (str == null)
            return;

        str = str.trim();
        try {

            // Removes every space-separated token ending ".eout" and joins the rest with single
            // spaces, e.g. "run a b.eout" becomes "run a".
            if (str.endsWith(".eout")) {
                String str_t = new String("");
                StringTokenizer st = new StringTokenizer(str, " ");
                int space = 1;
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (s.endsWith(".eout")) continue;
                    if (space != 1)
                        str_t += " " + s;
                    else
                        str_t += s;

                    space++;
                }
                str = str_t;
            }

            String ret = "";
            if (comp instanceof ExecStatment) {
                try {
                    EnvTable env = objExec.getEnv();
                    Object[] obj_args = (Object[]) env.getEnv("TEST_ARGS");
                    if (obj_args != null) {
                        Vector v = new Vector();
                        for (Object O : obj_args) {
                            v.add(O);
                        }
                        Object[] obj = env.convertToEnvValueNative(v);
                        for (int i = 0; i < obj.length; i++) {
                            String st = obj[i].toString();
                            // 32 is the space character. Arguments that contain a space are
                            // quoted, e.g. ["a b", "c"] gives "\"a b\" c".
                            if (st.indexOf(32) != -1) {
                                st = "\"" + st + "\"";
                            }
                            ret += ((i == 0) ? "" : " ") + st;
                        }
                    }
                    // The rewrite happens only when some argument was quoted and "${TEST_ARGS}"
                    // appears after the first character. Everything from that marker to the end is
                    // replaced by the quoted list.
                    if (ret.contains("\"")) {
                        if (str.indexOf("${TEST_ARGS}") > 0) {
                            String sub = str.substring(0, str.indexOf("${TEST_ARGS}"));
                            sub += ret;
                            str = sub;
                        }
                    }

                } catch (Exception e) {
                    // A failure while building the argument text is reported, and the unchanged
                    // command text is still printed.
                    Logger.reportError(e.toString());
                    e.printStackTrace();
                }
            }
            // The test log gets the command as written; the log also gets its form resolved
            // against the current environment.
            objExec.getOutput().printlnToTlog(str);
            objExec.getOutput().printlnToLog("# Actual: " + comp.toString(objExec.getEnv()));
        } catch (IOException ioe) {
        }
    }

    public void setZobieKillFlag(boolean flag) {
        this.zombieKillFlag = flag;
    }
}
