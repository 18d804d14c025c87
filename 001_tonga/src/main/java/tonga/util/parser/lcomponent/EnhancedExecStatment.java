/*
 * Runs an exec statement's native command through a process handler and bounds the run with a
 * timeout. execNativModule builds the handler from the command array, the environment list turned
 * into a map, and, when required, the working directory. It starts the process and connects its
 * streams to the inherited output and error reader threads, then waits on a separate thread for at
 * most timeout milliseconds. If the process is still alive after that, a handler from
 * timeoutHandlerProvider receives it and the exit status becomes EXEC_TIMEOUT. handledProcess is
 * shared with stopComponentExecution, so a stop request can kill the running process tree.
 */
package tonga.util.parser.lcomponent;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jrockit.qa.tools.processhandler.HandledProcess;
import jrockit.qa.tools.processhandler.ProcessHandler;
import jrockit.qa.tools.processhandler.ProcessHandlerFactory;

import tonga.util.Subprocess;
import tonga.util.TimeoutHandler;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.Output;

/**
 * This class represents exec statement language element with added handling
 * of timeouts of the executed process.
 */
public class EnhancedExecStatment extends ExecStatment {

    /**
     * Set by execNativModule once the process has started, and left pointing at the last process
     * after it is closed.
     */
    private HandledProcess handledProcess;

    public EnhancedExecStatment() {
        super();
    }

    public EnhancedExecStatment(String moduleName) {
        super(moduleName);
    }

    public EnhancedExecStatment(String moduleName, Vector vector) {
        super(moduleName, vector);
    }

    public EnhancedExecStatment(String moduleName, String arg) {
        super(moduleName, arg);
    }

    @Override
    public int stopComponentExecution() throws Exception {
        // Returns 1 when no process has been started yet, and 0 after the tree has been killed and
        // closed.
        if (handledProcess == null) {
            return 1;
        }
        handledProcess.killTree();
        handledProcess.close();
        return 0;
    }

    @Override
    protected ExecStatmentBase create(String moduleName, Vector vec) {
        // Builds this subclass, not the plain exec statement, from the given module name and
        // argument vector.
        return new EnhancedExecStatment(moduleName, vec);
    }

    @Override
    protected int execNativModule(EnvTable env, String[] cmdArray, Output output, File testWD, String[] envp) {
        boolean timeoutReached = false;
        ProcessHandler processHandler = ProcessHandlerFactory.createProcessHandler();
        processHandler.setCommand(cmdArray);
        processHandler.setEnvironment(envListToMap(envp));
        if (isChangeDirectoryRequired(env)) {
            processHandler.setDir(testWD);
        }
        try {
            handledProcess = processHandler.execute();
            try {

                outThread.setStream(handledProcess.getInputStream());

                outThread.setStream(handledProcess.getOutputStream());
                errThread.setStream(handledProcess.getErrorStream());

                // The readers start before the wait so that the child's output is drained while it
                // runs; a full pipe could otherwise block the child and make it look timed out.
                outThread.start();
                errThread.start();

                // waitFor runs on its own thread so that the join below can bound the wait. This
                // thread writes exitStatus when the process ends.
                Thread waitingProcessThread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            exitStatus = handledProcess.waitFor();
                            Logger.debugMessage("Process exec done");
                        } catch (Exception e) {
                            Logger.reportException(String.format("Got exception while waiting for %s; moduleName: %s",
                                    Arrays.asList(handledProcess.getCommand()), moduleName), e);
                        }
                    }
                };
                waitingProcessThread.start();
                // Returns once the process finishes or timeout milliseconds pass; per Thread.join,
                // a value of zero waits without limit.
                waitingProcessThread.join(timeout);

                if (handledProcess.isAlive()) {
                    try {
                        // If TESTED_JAVA_HOME is missing from the environment map, new File(null)
                        // throws NullPointerException. That is caught below and reported as a
                        // warning, and the timeout is still recorded.
                        File testJDK = new File(processHandler.getEnvironment().get("TESTED_JAVA_HOME"));
                        TimeoutHandler timeoutHandler = timeoutHandlerProvider.createHandler(testWD, testJDK);
                        timeoutHandler.handleTimeout(handledProcess);
                    } catch (Exception e) {
                        Logger.reportWarning("Got exception while handling timeout: ", e);
                    }
                    timeoutReached = true;
                    Logger.reportWarning("Timeout is reached during execution. Timeout value: " + timeout + " milliseconds");
                }

            } catch (Exception ex2) {
                Logger.reportException("Got exception in moduleName: " + moduleName,ex2);

            } finally {
                try {
                    // The tree is killed on every path, including a normal exit, so leftover child
                    // processes end and the reader threads can reach end of stream before they are
                    // joined.
                    handledProcess.killTree();

                    outThread.join();
                    errThread.join();
                    handledProcess.close();
                } catch (Exception e) {
                    Logger.reportException(String.format("Got %s while finishing %s; moduleName: %s",
                            e, Arrays.asList(handledProcess.getCommand()), moduleName), e);
                }
            }
        } catch (IOException ex) {
            // This path is taken when the process could not be started. The message goes to both
            // the log and the statement's error output, and the readers are closed without having
            // been started.
            String message = "Got \"" + ex + "\" during execution of \"" + printItself() + "\"";
            Logger.printlnToOut(message);
            try {
                output.printlnToError(message);
            } catch (IOException ex2) {
            }
            Logger.reportException("Got exception in moduleName: " + moduleName, ex);

            outThread.close();
            errThread.close();

            exitStatus = Subprocess.Result.EXECUTION_FAILED;
        }
        // After a timeout, EXEC_TIMEOUT replaces any status the waiting thread set, so the
        // environment and the return value always agree.
        env.setExitStat((!timeoutReached) ? exitStatus : EXEC_TIMEOUT);
        return (!timeoutReached) ? exitStatus : EXEC_TIMEOUT;
    }

    /**
     * Splits each "NAME=value" at its first '=' because of the non-greedy name group; for example,
     * "A=b=c" maps A to "b=c". Entries with no '=' or with whitespace in the name are only warned
     * about and dropped, and for a repeated name the later entry wins.
     */
    private static Map<String, String> envListToMap(String[] list) {
        HashMap<String, String> map = new HashMap<String, String>();
        Pattern p = Pattern.compile("(\\S+?)=(.*)");
        for (String str : list) {
            Matcher m = p.matcher(str);
            if (m.matches()) {
                map.put(m.group(1), m.group(2));
            } else {
                Logger.reportWarning("EnhancedExecStatment incorrect environment " + str);
            }
        }
        return Subprocess.ensureSystemRootEnv(map);
    }
}
