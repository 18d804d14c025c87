/*
 * Runs an external command through the process-handler library and returns its exit code with
 * stdout and stderr merged as text. Every call overload ends in call(envp, timeout, CommandLine).
 * There the CommandLine callback sets the command on a fresh ProcessHandler, and the environment
 * defaults to the current one with SYSTEMROOT ensured. Two StreamPumper threads then copy both
 * streams into one buffer, and a Worker waits up to the timeout before killing the process tree.
 * Failures are reported in the Result rather than thrown: an IOException gives EXECUTION_FAILED
 * and an interrupt gives INTERRUPTED.
 */
package tonga.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jrockit.qa.tools.processhandler.HandledProcess;
import jrockit.qa.tools.processhandler.ProcessHandler;
import jrockit.qa.tools.processhandler.ProcessHandlerFactory;
import jrockit.qa.tools.processhandler.utils.StreamPumper;

@SuppressWarnings("deprecation")
public class Subprocess {
    /**
     * Exit code and captured text of one run. exitcode is -1 when the process did not finish
     * within the timeout, or one of the constants below when the run failed.
     */
    public static class Result {
        public final static int EXECUTION_FAILED = 127;
        public final static int INTERRUPTED = 143;

        public final int exitcode;
        public final String output;

        public Result(int exitcode, String output) {
            this.exitcode = exitcode;
            this.output = output;
        }

        public void save(String filename) throws FileNotFoundException {
            save(new File(filename));
        }

        /**
         * Writes the output followed by a line separator, replacing any existing file.
         */
        public void save(File file) throws FileNotFoundException {
            PrintWriter writer = new PrintWriter(file);
            writer.println(output);
            writer.close();
        }
    }

    private Subprocess() {
    }

    public static Result call(String[] cmd) {
        // A timeout of 0 means wait without limit, since Thread.join(0) waits forever.
        return call(cmd, (Map<String, String>)null, 0);
    }

    public static Result call(String cmd) {
        return call(cmd, (Map<String, String>)null, 0);
    }

    public static Result call(String[] cmd, long timeout) {
        return call(cmd, (Map<String, String>)null, timeout);
    }

    public static Result call(String cmd, long timeout) {
        return call(cmd, (Map<String, String>)null, timeout);
    }

    public static Result call(String[] cmd, final Map<String, String> envp) {
        return call(cmd, envp, 0);
    }

    public static Result call(String cmd, final Map<String, String> envp) {
        return call(cmd, envp, 0);
    }

    public static Result call(String[] cmd, final Map<String, String> envp, long timeout) {
        // The array and string forms differ only in which setCommand overload the callback calls.
        return call(envp, timeout, new CommandLine() {
            @Override
            public void set(ProcessHandler process) {
                process.setCommand(cmd);
            }
        });
    }

    public static Result call(String cmd, final Map<String, String> envp, long timeout) {
        return call(envp, timeout, new CommandLine() {
            @Override
            public void set(ProcessHandler process) {
                process.setCommand(cmd);
            }
        });
    }

    private static class Worker {
        private HandledProcess process;
        /**
         * Volatile because the waiter thread writes it and waitFor reads it on the caller's
         * thread. It stays -1 if the process hasn't exited by the deadline or if its waitFor
         * throws.
         */
        private volatile int exitcode = -1;

        public Worker(HandledProcess process) {
            this.process = process;
        }

        public int waitFor(long timeout) throws InterruptedException, IOException {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        exitcode = process.waitFor();
                    } catch (Exception ignored) { }
                }
            };
            thread.start();
            // Waits at most timeout ms, and 0 waits indefinitely. The tree is killed afterwards in
            // every case, which ends a still-running process whose result is then -1.
            thread.join(timeout);
            int result = exitcode;
            process.killTree();
            return result;
        }
    }

    public static Result call(Map<String, String> envp, CommandLine cmd) {
        return call(envp, 0, cmd);
    }

    public static Result call(Map<String, String> envp, long timeout, CommandLine cmd) {
        final ProcessHandler ph = ProcessHandlerFactory.createProcessHandler();
        // The command must be set before the environment is applied and the process is executed.
        cmd.set(ph);

        if (envp == null) {
            envp = System.getenv();
        }
        // A copy is passed, so the caller's map, or the unmodifiable System.getenv map, is never
        // altered.
        ph.setEnvironment(ensureSystemRootEnv(envp));

        try {
            final HandledProcess process = ph.execute();

            try {
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Start pumping process output
                StreamPumper outPumper = new StreamPumper(process.getInputStream(), stream);
                // Both pumps write to the same buffer, so stdout and stderr text can interleave.
                StreamPumper errPumper = new StreamPumper(process.getErrorStream(), stream);
                outPumper.start();
                errPumper.start();
                // Wait for the result
                Worker worker = new Worker(process);
                int exitcode = worker.waitFor(timeout);
                // Join outputs
                outPumper.join(timeout);
                errPumper.join(timeout);
                // Bytes are decoded with the platform default charset.
                return new Result(exitcode, stream.toString());
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
                return new Result(Result.INTERRUPTED,
                        String.format("Execution of %s was interrupted",
                                Arrays.asList(process.getCommand())));
            } finally {
                // Runs on normal return and on interrupt alike.
                process.close();
            }
        } catch (IOException e) {
            return new Result(Result.EXECUTION_FAILED,
                    String.format("Exception during execution of %s: %s",
                            Arrays.asList(ph.getCommand()), e));
        }
    }

    public static Map<String, String> ensureSystemRootEnv(Map<String, String> envp) {
        // For example, envp without SYSTEMROOT and a parent environment with SYSTEMROOT=X gives a
        // copy containing SYSTEMROOT=X. An existing entry in envp is kept.
        Map<String, String> newenvp = new HashMap<String, String>(envp);
        if (newenvp.get("SYSTEMROOT") == null) {
            String systemroot = System.getenv("SYSTEMROOT");
            if (systemroot != null) {
                newenvp.put("SYSTEMROOT", systemroot);
            }
        }
        return newenvp;
    }

    /**
     * Callback that sets the command on a handler, letting one call method serve both string and
     * array commands.
     */
    private interface CommandLine {
        void set(ProcessHandler process);
    }
}
