package jrockit.qa.tools.processhandler.actions;

import java.io.File;
import java.io.IOException;

import jrockit.qa.tools.processhandler.HandledProcess;
import jrockit.qa.tools.processhandler.Utils;

/**
 * If stdErr is null, stdOut and stdErr will be printed to the File specified by
 * stdOut.
 * <p>
 * The stdout/stderr names, launchDir and command arguments can contain the
 * following tokens, which will be replaced.
 * <UL>
 * <li>@pid@ will be replaced with the id of the searched Process.
 * <li>@cmd@ will be replaced with the searched Processes base command name
 * withouth any path or parameters.
 * <li>@cwd@ will be replaced with the Processes working directory.
 * <li>@t_cmd@ will be replaced with the base name of the command given in the
 * 'exec' parameter
 * </UL>
 * 
 */
public class Exec implements ProcessAction {

    public static final String PID_KEY = "@pid@";

    public static final String CWD_KEY = "@cwd@";

    public static final String CMD_KEY = "@cmd@";

    public static final String T_CMD_KEY = "@t_cmd@";

    public static final String STDOUT_PARAM = "-out";

    public static final String STDERR_PARAM = "-err";

    public static final String COMMAND_PARAM = "-cmd";

    public static final String DIR_PARAM = "-dir";

    /**
     * Example: target /usr/bin/java with pid 1234 in /tmp, and command jstack, gives
     * /tmp/java.1234.jstack.out.
     */
    public static final String DEFAULT_OUT_FILE = CWD_KEY + "/" + CMD_KEY + "." + PID_KEY + "." + T_CMD_KEY + ".out";

    private String outFileName;

    private String errFileName;

    private String launchDir;

    private String[] command;

    /**
     * Milliseconds to wait for the helper thread before interrupting it. With 0, join waits
     * without limit.
     */
    private long timeout = 10000;

    public Exec() {
    }

    /**
     * timeout in milliseconds.
     * 
     * @param timeout
     */
    public Exec(long timeout) {
        this.timeout = timeout;
    }

    public String getOutFileName() {
        return outFileName;
    }

    public String getErrFileName() {
        return errFileName;
    }

    public String getLaunchDir() {
        return launchDir;
    }

    public String[] getCommand() {
        return command;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setOutFileName(String outFileName) {
        this.outFileName = outFileName;
    }

    public void setErrFileName(String errFileName) {
        this.errFileName = errFileName;
    }

    public void setLaunchDir(String launchDir) {
        this.launchDir = launchDir;
    }

    public void setCommand(String[] command) {
        this.command = command;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * args must consist of -cmd with the actual command. It can also contain
     * -out, -err or -dir with file names or launch dir.
     */
    public void init(String[] args) {
        // Options before -cmd each take the next token. Everything after -cmd becomes the command,
        // so a later -out is passed to it as an argument. Example: "-out x.log -cmd jstack @pid@"
        // gives the command {jstack, @pid@}.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (STDOUT_PARAM.equals(arg)) {
                outFileName = args[++i];
            } else if (STDERR_PARAM.equals(arg)) {
                errFileName = args[++i];
            } else if (DIR_PARAM.equals(arg)) {
                launchDir = args[++i];
            } else if (COMMAND_PARAM.equals(arg)) {
                command = new String[args.length - i - 1];
                System.arraycopy(args, i + 1, command, 0, command.length);
                return;
            }
        }
    }

    /**
     * Every name is resolved against the target process before anything is launched.
     */
    public void execute(HandledProcess targetProcess) throws IOException, InterruptedException {
        String outFileNameLocal = generateOutFileName(targetProcess);
        String errFileNameLocal = generateErrFileName(targetProcess);
        String launchDirLocal = generateLaunchDirName(targetProcess);
        String[] commandLocal = generateCommand(targetProcess);
        executeProcess(commandLocal, outFileNameLocal, errFileNameLocal, launchDirLocal);
    }

    protected String[] generateCommand(HandledProcess targetProcess) {
        String[] commandLocal = new String[command.length];
        for (int i = 0; i < command.length; i++) {
            commandLocal[i] = replaceKeys(command[i], targetProcess);
        }
        return commandLocal;
    }

    protected String generateLaunchDirName(HandledProcess targetProcess) {
        if (launchDir != null) {
            return replaceKeys(launchDir, targetProcess);
        } else {
            // Without -dir, the helper starts in this JVM's working directory.
            return System.getProperty("user.dir");
        }
    }

    protected String generateErrFileName(HandledProcess targetProcess) {
        if (errFileName != null) {
            return replaceKeys(errFileName, targetProcess);
        } else {
            // A null value makes ActionThread send stderr into the out file.
            return null;
        }
    }

    protected String generateOutFileName(HandledProcess targetProcess) {
        String outFileNameLocal;
        if (outFileName != null) {
            outFileNameLocal = outFileName;
        } else {
            outFileNameLocal = DEFAULT_OUT_FILE;
        }
        // Keys are replaced in the default name as well as in a configured one.
        outFileNameLocal = replaceKeys(outFileNameLocal, targetProcess);
        return outFileNameLocal;
    }

    /**
     * Waits at most timeout ms. After that, the interrupt makes the thread kill the helper's
     * process tree. This method then returns without waiting for that to finish.
     */
    protected void executeProcess(String[] commandLocal, String outFileNameLocal, String errFileNameLocal,
            String launchDirLocal) throws IOException, InterruptedException {
        ActionThread myThread = null;
        myThread = new ActionThread(commandLocal, launchDirLocal, outFileNameLocal, errFileNameLocal);
        myThread.start();
        myThread.join(timeout);
        if (myThread.isAlive()) {
            myThread.interrupt();
        }
    }

    protected String replaceKeys(String string, HandledProcess process) {
        string = Utils.replace(string, PID_KEY, "" + process.getProcessID());
        string = Utils.replace(string, CWD_KEY, process.getDir().getPath());
        // Only the file name of the target's first command element is used, e.g. /opt/jdk/bin/java
        // gives java.
        string = Utils.replace(string, CMD_KEY, new File(process.getCommand()[0]).getName());
        string = Utils.replace(string, T_CMD_KEY, getExecutableName());
        return string;
    }

    /**
     * Base name of the configured command's first element; Jrcmd overrides it.
     */
    public String getExecutableName() {
        return new File(command[0]).getName();
    }

}
