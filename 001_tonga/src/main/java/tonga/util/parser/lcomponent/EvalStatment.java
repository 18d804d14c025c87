/*
 * Evaluates its parameters as script text. The parameters are resolved through the environment,
 * joined into one string, parsed by EnvParser into a CommandTreeStorage at test-level config, and
 * run with the caller's loop executor. executeComponent wraps this step and, when output capture
 * is active, waits for the capture and stores the captured lines under execRefVar. lObjExec holds
 * the executor only while the tree runs, so stopComponentExecution can forward a stop request;
 * each normal return resets it to null.
 */
package tonga.util.parser.lcomponent;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.EnvParser;
import tonga.util.parser.ltree.CommandTreeStorage;

public class EvalStatment extends ExecStatment {

    private CommandTreeStorage cmdStorage = null;
    private ObjectExecutor lObjExec = null;

    public EvalStatment() {
        super();
    }

    public EvalStatment(String name) {
        super(name);
    }

    public EvalStatment(String name, Vector param) {
        super(name, param);
    }

    /**
     * Before the first execution this returns a new, empty storage that is not kept.
     */
    public CommandTreeStorage getList() {
        if (cmdStorage == null) {
            return new CommandTreeStorage();
        }
        return cmdStorage;
    }

    public long executeComponent(ObjectExecutor objExec) throws Exception {
        // The reader streams are already closed when this returns, so the capture can be waited on
        // and read in full.
        long exitStat = __executeComponent(objExec);

        if (outputCapture != null) {
            EnvTable env = objExec.getEnv();

            outputCapture.setExecThreadWait();
            env.setEnvRefVar(execRefVar, outputCapture.getStringArr());
        }

        return exitStat;
    }

    public long __executeComponent(ObjectExecutor objExec) throws Exception {
        String str = ArrayOps.arrToStr(objExec.getEnv().adjustParamNativ(parameters));
        BufferedReader br = new BufferedReader(new StringReader(str));
        EnvParser parser = new EnvParser(br);
        cmdStorage = parser.parseIt(CommandTreeStorage.TESTLEVEL_CONFIG);

        // The component id is passed to the parsed tree with true when stdout is merged or
        // captured into execRefVar, and with false when stderr is merged; both calls can happen.
        if (mergeOutObj != null || execRefVar != null) {
            cmdStorage.setComponentHandlId(true, componentId);
        }
        if (mergeErrObj != null) {
            cmdStorage.setComponentHandlId(false, componentId);
        }

        // Prints only when debug output is on.
        printOutTree(Logger.getOutStream());

        lObjExec = objExec.getLoopObjectExecutor();
        if (cmdStorage != null) {
            long execId = cmdStorage.executeTree(lObjExec);
            // these execution results are passed on to the caller unchanged
            if (execId != 1L && execId != 2L
                    && execId != 21L && execId != 22L) {
                // Any other result is replaced by the usual chaining value; for example, a result
                // of 0 becomes HAVE_NEXT_COMPONENT when a next component is linked.
                lObjExec = null;
                closeOutStreams();
                return (next == null ? NO_MORE_COMPONENTS : HAVE_NEXT_COMPONENT);
            }
            lObjExec = null;
            closeOutStreams();
            return execId;
        }
        // Reached only when parsing produced no tree; this is treated as success with exit status
        // 0.
        objExec.getEnv().setExitStat(0);
        lObjExec = null;
        closeOutStreams();
        return (next == null ? NO_MORE_COMPONENTS : HAVE_NEXT_COMPONENT);
    }

    private void closeOutStreams() throws Exception {
        if (outThread != null) {
            outThread.close();
        }
        if (errThread != null) {
            errThread.close();
        }
        Logger.debugMessage("Stoped reading");
    }

    public int stopComponentExecution() throws Exception {
        // Returns 1 when no parsed tree is running.
        if (lObjExec == null) {
            return 1;
        }
        return lObjExec.stopCurrComponentExec();
    }

    public LangComponent cloneComponent() {
        // Only the module name and parameters are passed on; execRefVar, componentId and the
        // parsed tree are not set on the clone here.
        return new EvalStatment(moduleName, parameters);
    }

    public void printOutTree(PrintStream ps) {
        if (!Logger.debugOn()) return;
        ps.println("BEGIN_EVAL_STATEMENT----------------------------------------------------------");
        ps.println("Ref var: " + execRefVar + "; componentId: " + componentId);
        if (parameters != null) {
            for (int i = 0; i < parameters.size(); ++i) {
                ps.println(i + " " + parameters.get(i));
            }
        }
        ps.println("LIST-----------------------------------------------------------");
        // With no parsed tree, the END marker is not printed.
        if (cmdStorage == null) {
            ps.println("cmdStorage = null");
            return;
        }
        cmdStorage.printOutTree(ps);
        ps.println("END_EVAL_STATEMENT-----------------------------------------------------------");
    }

    public String toString() {
        return "EvalStatment";
    }

    public String toString(Object env) {
        // Both environment-aware renderings return null.
        return null;
    }

    public String toString(HashSet refVarsSet, StringBuffer excludeVarName) {
        return null;
    }
}
