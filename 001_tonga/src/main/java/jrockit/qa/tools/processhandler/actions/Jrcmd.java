package jrockit.qa.tools.processhandler.actions;

import java.io.File;

import jrockit.qa.tools.processhandler.HandledProcess;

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
 * <li>@t_cmd@ will be replaced with the base name of the command given in the
 * 'exec' parameter
 * </UL>
 * 
 */
public class Jrcmd extends Exec {

    public static final String EXEC_NAME = "jrcmd";

    public String getExecutableName() {
        return EXEC_NAME;
    }

    /**
     * Prepends the jrcmd beside the target's executable and the target's pid. Example: target
     * bin/java in /opt/jdk, pid 42, command {print_threads} gives {/opt/jdk/bin/jrcmd, 42,
     * print_threads}.
     */
    protected String[] generateCommand(HandledProcess targetProcess) {
        String[] oldCommand = super.generateCommand(targetProcess);
        String[] newCommand = new String[oldCommand.length + 2];
        File targetExecutable = new File(targetProcess.getCommand()[0]);
        // A relative executable path is resolved against the target's working directory, not
        // this JVM's. A bare name was found via the search path, so jrcmd is too.
        if (!targetExecutable.isAbsolute() && targetExecutable.getParent() != null) {
            targetExecutable = new File(targetProcess.getDir(), targetProcess.getCommand()[0]);
        }
        File targetDir = targetExecutable.getParentFile();
        File jrcmd = new File(targetDir, EXEC_NAME);
        newCommand[0] = jrcmd.getPath();
        newCommand[1] = String.valueOf(targetProcess.getProcessID());
        System.arraycopy(oldCommand, 0, newCommand, 2, oldCommand.length);
        return newCommand;
    }

}
