package tonga.util.parser.ltree;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.IfStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LoopStatment;

/**
 * Linked list of parsed components for one configuration file, executed in order by executeTree.
 */
public class CommandTreeStorage extends LangComponentList {

    public static final int INI_CONFIG_SERVER = 1;
    public static final int INI_CONFIG_CLIENT = 2;
    public static final int TESTLISTLEVEL_CONFIG = 3;
    public static final int SUITELEVEL_CONFIG = 4;
    public static final int TESTLEVEL_CONFIG = 5;
    public static final int APPLEVEL_CONFIG = 6;
    public static final int FUNCTIONLEVEL_CONFIG = 7;
    protected int configFileType = TESTLEVEL_CONFIG;
    protected LangComponent current = null;
    // Tells whether an execution was done on the configuration file - regardless of whether it succeeded
    protected boolean hadExec = false;
    /**
     * Null means exit statuses are not recorded; configureToSaveStatus turns recording on.
     */
    protected Vector exitValSet = null;
    private boolean zombieKillFlag = false;
    /**
     * Starts true so the first compile command runs.
     */
    private boolean prevJavacCmdStatus = true;

    public CommandTreeStorage() {
        super();
        this.configFileType = TESTLEVEL_CONFIG;
    }

    public CommandTreeStorage(int storageType) {
        super();
        this.configFileType = storageType;
    }

    public CommandTreeStorage(CommandTreeStorage storage, int storageType) {
        this(storageType);
        // Shares the same component chain as the given storage without copying it. Saved statuses
        // and flags are not carried over.
        this.head = storage.head;
        this.last = storage.last;
    }

    public boolean hadExecution() {
        return hadExec;
    }

    /*
     * Executes the tree and returns the value that the command sequence was terminated at
     */
    public long executeTree(ObjectExecutor objExec) throws Exception {
        LangComponent runPointer = head;
        ExecStatment exstmt = null;

        while (runPointer != null) {
            //Specific condition added for javac command
            //If the execution is javac command and previous javac command was failed, then
            //this javac command will be ignored
            if (runPointer instanceof ExecStatment) {
                exstmt = (ExecStatment) runPointer;
            } else {
                exstmt = null;
            }

            // Module names are matched with or without a trailing ")". After a failed javac, later
            // javac, java and svm commands are all skipped and the flag stays false.
            if ((exstmt != null &&
                    (exstmt.getModuleName().toLowerCase().endsWith("javac")
                    || exstmt.getModuleName().toLowerCase().endsWith("javac)")))
                    && prevJavacCmdStatus == false) {
                Logger.debugMessage("Ignoring current JAVAC command as the previous JAVAC command failed");
                // "?" still holds the failed compile's status, so skipped commands record that
                // failure.
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();

                //If JAVAC command is ignored, prevJavacCmdStatus stays FALSE, so following compilations are skipped as well
                prevJavacCmdStatus = false;

                continue;
            }

            // Disable java run with ignored java compilation
            if ((exstmt != null &&
                    (exstmt.getModuleName().toLowerCase().endsWith("java")
                    || exstmt.getModuleName().toLowerCase().endsWith("java)")))
                    && prevJavacCmdStatus == false) {
                Logger.debugMessage("Ignoring current JAVA command as the JAVAC command failed");
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();

                //If java command is ignored, prevJavacCmdStatus stays FALSE
                prevJavacCmdStatus = false;

                continue;
            }

            // Disable svm run with ignored additional files compilation
            if ((exstmt != null &&
                    (exstmt.getModuleName().toLowerCase().endsWith("svm")
                    || exstmt.getModuleName().toLowerCase().endsWith("svm)")))
                    && prevJavacCmdStatus == false) {
                Logger.debugMessage("Ignoring current SVM command as the JAVAC command failed");
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();

                //If svm command is ignored, prevJavacCmdStatus stays FALSE
                prevJavacCmdStatus = false;

                continue;
            }

            Logger.debugMessage("Executing component: " + runPointer);
            hadExec = true;
            long execId = objExec.prepareObjExecution(runPointer);
            // Return values 1, 2, 21 and 22 end the sequence before this component runs; 5 skips
            // the component with its status saved.
            if (execId == 1L ||
                    execId == 2L) {
                return execId;
            }
            if (execId == LangComponent.HAVE_NEXT_COMPONENT) {
                // Nothing to execute for this component, save its status and go on
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
                continue;
            }
            if (execId == 21L ||
                    execId == 22L) {
                return execId;
            }

            printComponentToTlog(objExec, runPointer);
            // Parameter 5 is set only on ExecStatment components, and only while the zombie kill
            // flag is on.
            if (zombieKillFlag && ExecStatment.class.isInstance(runPointer)) {
                objExec.setComponentParam(runPointer.getComponentId(),
                        5, true);
            }
            execId = objExec.executeComponent(execId);
            saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));

            //If compilation command fails, make prevJavacCmdStatus as false for next javac command
            if ((exstmt != null &&
                    (exstmt.getModuleName().toLowerCase().endsWith("javac")
                    || exstmt.getModuleName().toLowerCase().endsWith("javac)")))
                    && objExec.getEnv().getEnv("?").toString().equals("0") == false) {
                prevJavacCmdStatus = false;
                Logger.debugMessage("As compilation failed, making prevJavacCmdStatus false");
            }

            // After execution, only 5 moves on to the next component; every other value ends the
            // sequence.
            if (execId == 1L) {
                return execId;
            } else if (execId == LangComponent.HAVE_NEXT_COMPONENT) {
                runPointer = runPointer.getNext();
            } else {
                // Any other result terminates the sequence with that value
                return execId;
            }
        }
        // Reached when every component ran or was skipped, or when the list is empty.
        return 0L;
    }

    //Counts the components in the tree storage that save an exit status (see saveExitStatus)
    public int countExecStatments() {
        int cntRec;
        LangComponent tmpPnt;

        cntRec = 0;
        tmpPnt = this.head;

        while (tmpPnt != null) {
            if (ExecStatment.class.isInstance(tmpPnt) || LoopStatment.class.isInstance(tmpPnt)) {
                cntRec++;
            }
            tmpPnt = tmpPnt.next;
        }

        return cntRec;
    }

    public void configureToSaveStatus() {
        if (exitValSet == null) {
            exitValSet = new Vector();
        }
    }

    /* Saves the return status of the components that set the exit status (such as ExecStatment and LoopStatment) */
    public void saveExitStatus(LangComponent comp, Object obj) {
        // Does nothing until configureToSaveStatus has been called.
        if (exitValSet == null) {
            return;
        }

        // Only these two kinds are recorded, so array positions follow those components in run
        // order.
        if (ExecStatment.class.isInstance(comp) == false &&
                LoopStatment.class.isInstance(comp) == false) {
            return;
        }

        exitValSet.add(obj);
    }

    public Object[] getExitValSet() {
        // Null when recording was never enabled.
        if (exitValSet == null) {
            return null;
        }
        return exitValSet.toArray();
    }

    /* Returns the configuration type of this storage */
    public int getType() {
        return this.configFileType;
    }

    /* The following sets an external handle to the child output handlers */
    public void setComponentHandlId(boolean type, long id) {
        // true sets the output handle and false the error handle; loop and if statements pass it
        // on to their own components.
        LangComponent runPointer;

        //Iterate through the components and set the output or error handle
        // on every ExecStatment, passing it on to loop and if statements
        runPointer = head;
        while (runPointer != null) {
            if (ExecStatment.class.isInstance(runPointer) == true) {
                if (type == true) {
                    ((ExecStatment) runPointer).setOutputHandlId(id);
                } else {
                    ((ExecStatment) runPointer).setErrorHandlId(id);
                }
            } else if (LoopStatment.class.isInstance(runPointer) == true) {
                ((LoopStatment) runPointer).setComponentHandlId(type, id);
            } else if (IfStatment.class.isInstance(runPointer) == true) {
                ((IfStatment) runPointer).setComponentHandlId(type, id);
            }
            runPointer = runPointer.next;
        }
    }

    @Override
    public LangComponentList cloneList() {
        LangComponentList lcl;
        LangComponent runPointer;

        // The clone keeps this storage's type. Saved statuses and flags are not copied; only
        // status recording is enabled again, starting empty.
        lcl = new CommandTreeStorage(configFileType);

        //Iterate through the other list and add components to clone object
        runPointer = head;
        while (runPointer != null) {
            lcl.addNext(runPointer.cloneComponent());
            runPointer = runPointer.next;
        }
        if (this.exitValSet != null) {
            ((CommandTreeStorage) lcl).configureToSaveStatus();
        }
        return lcl;
    }

    public static void printComponentToTlog(ObjectExecutor objExec,
            LangComponent comp) {
        // toString fills refVarSet and excludeVarName as side effects, so the used-variable set is
        // updated even when nothing is printed.
        HashSet refVarSet = new HashSet();
        StringBuffer excludeVarName = new StringBuffer();
        String str = comp.toString(refVarSet, excludeVarName);
        objExec.updateUsedVarSet(refVarSet, excludeVarName.toString());
        if (str == null) {
            return;
        }

        str = str.trim();
        try {
            // The below checks if ".eout's are to be removed from the output
            // It replaces the .eout's with ""
            if (str.endsWith(".eout")) {
                // Every token ending in ".eout" is dropped and the rest joined by single spaces:
                // "cmd a > x.eout" becomes "cmd a >".
                String str_t = new String("");
                StringTokenizer st = new StringTokenizer(str, " ");
                int space = 1;
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (!s.endsWith(".eout")) {
                        if (space != 1) {// distribute one space
                            str_t += " " + s;
                        } else {
                            str_t += s;
                        }
                        space++;
                    }
                }
                str = str_t;
            }
            //do special handling by replacing ${ARG} to real value
            if (comp instanceof ExecStatment) {
                try {
                    EnvTable env = objExec.getEnv();
                    for (String envName : new String[]{"TEST_ARGS", "JAVA_OPTS"}) {
                        // indexOf > 0 means a placeholder at the very start of the text is not
                        // replaced.
                        if (str.indexOf("${" + envName + "}") > 0) {
                            // A value that is not an Object array fails the cast; the error is
                            // logged and printing goes on.
                            Object[] obj_args = (Object[]) env.getEnv(envName);
                            String ret = "";
                            if (obj_args != null) {
                                Vector v = new Vector<Object>(Arrays.asList(obj_args));
                                Object[] obj = env.convertToEnvValueNative(v);
                                for (int i = 0; i < obj.length; i++) {
                                    String st = obj[i].toString();
                                    // Values containing a space are quoted: ["-Xmx1g", "-Dp=a b"]
                                    // gives -Xmx1g "-Dp=a b".
                                    st = ((st.indexOf(' ') != -1) ? "\"" + st + "\"" : st);
                                    ret += ((i == 0) ? "" : " ") + st;
                                }
                            }

                            //replace text
                            if (ret.contains("\"")) {
                                // Only the first occurrence is replaced, and only when some value
                                // was quoted; quoteReplacement keeps "$" and "\" literal.
                                str = str.replaceFirst("\\$\\{" + envName + "\\}", Matcher.quoteReplacement(ret));
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.reportError(e.toString());
                    e.printStackTrace();
                }
            }

            // The tlog gets the display text, while the log gets the text resolved against the
            // environment.
            objExec.getOutput().printlnToTlog(str);

            objExec.getOutput().printlnToLog("# Actual: " + comp.toString(objExec.getEnv()));
        } catch (IOException ioe) {
        }
    }

    public void setZobieKillFlag(boolean flag) {
        this.zombieKillFlag = flag;
    }
}
