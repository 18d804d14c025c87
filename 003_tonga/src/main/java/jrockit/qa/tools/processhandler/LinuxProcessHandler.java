package jrockit.qa.tools.processhandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * Implementation of the AbstractProcessHandler for Linux.
 * 
 */

public class LinuxProcessHandler extends AbstractProcessHandler {

    /**
     * Candidate names for the pid field. Each class in the hierarchy is checked for them in this
     * order.
     */
    private static final String[] PROCESS_PID_FIELD_NAMES = { "pid", "handle" };

    private static final String PROC_DIR_NAME = "/proc";

    private static final String PROC_STAT_FILE_NAME = "stat";

    private static final String[] BIN_LOCATIONS = { "/bin", "/usr/bin", "/usr/local/bin", "/sbin", "/usr/sbin" };

    // the list of locations for auxiliary binary files, searched before BIN_LOCATIONS;
    // can be overridden with the jrockit.qa.tools.processhandler.binlocations property
    private static String[] EXTERNAL_BIN_LOCATIONS = { "" };

    private static final String KILL_BIN_NAME = "kill";

    private static final String DUMP_BIN_NAME = "gcore";

    private static final String NEW_SESSION_BIN_NAME = "setsid";

    private static final String NEW_SESSION_BIN_NAME_PPC = "setpgrp-linux_ppc";

    private static final String BASH_BIN_NAME = "bash";

    private static final String SETSIGINT_BIN_NAME_LINUX_IA32 = "setsigint-linux_ia32";

    private static final String SETSIGINT_BIN_NAME_LINUX_IA64 = "setsigint-linux_ia64";

    private static final String SETSIGINT_BIN_NAME_X86_LINUX_64 = "setsigint-linux_x86_64";

    private static final String SETSIGINT_BIN_NAME_LINUX_PPC = "setsigint-linux_ppc";

    private static final String SETSIGINT_BIN_NAME_LINUX_ARM = "setsigint-linux_arm";



    private static final int STAT_NAME_POS = 1;

    private static final int STAT_STATE_POS = 2;

    private static final int STAT_PPID_POS = 3;

    private static final int STAT_STARTTIME_POS = 21;

    private static final long DUMP_TIMEOUTMILLIS = 10000; // 10 seconds

    // States from the stat file as derived from the kernel code
    private static final char STATE_SUSPENDED = 'T';

    private static final char STATE_ZOMBIE = 'Z';

    // Our current regexp that detects process ID:s
    private static final String PROC_REGEXP = "\\p{Digit}+";

    private static final FilenameFilter PROC_FILE_FILTER = new ProcFileFilter();

    private static Class s_ProcessClass = null;

    private static Field s_ProcessPidField = null;

    // the kill command will be cached here
    private String m_KillCmd = null;

    // the new session command will be cached here
    protected static String s_NewSessionCmd = null;

    // launcher binaries will be extracted here
    protected static String s_sigintLauncherPath = "";

    // is the loading of launcher binaries done
    private static boolean s_launchersLoaded = false;


    /**
     * Sole constructor defaulting to <code>super()</code>
     */
    public LinuxProcessHandler() {

        // is cmd bin path overriden?

        String locations = System.getProperty("jrockit.qa.tools.processhandler.binlocations");
        if (locations != null && !locations.equals("")) {

            // The list is colon-separated, like PATH. With the default single empty entry, the
            // first probe is "/<binName>".
            EXTERNAL_BIN_LOCATIONS = locations.split(":");

        }

        // The class lock makes the launcher extraction run once, even when handlers are built on
        // several threads.
        synchronized (getClass()) {

            if (!s_launchersLoaded) {
                // The loader returns the directory that holds the launcher. The file name is
                // appended when the command is built.
                s_sigintLauncherPath = LinuxLauncherLoader.loadLauncher(getForceSigintLauncherName());
                s_launchersLoaded = true;
            }

            // process creation launcher could have been loaded too
            if (s_NewSessionCmd == null && "ppc".equals(System.getProperty("os.arch")))
                s_NewSessionCmd = new File(LinuxLauncherLoader.loadLauncher(NEW_SESSION_BIN_NAME_PPC), NEW_SESSION_BIN_NAME_PPC).getPath();
        }

    }

    /*
     * Starts a new process with a <code>ProcessBuilder</code>. If
     * <code>newGroup</code> is <code>true</code> the command is prefixed with
     * the command that creates a new session. If SIGINT is forced by default
     * the command is prefixed with the setsigint launcher instead.
     * 
     * @param cmdarray A String array with the name of the command to run at index 0
     * and the parameters added to the command at the following indexes.
     * 
     * @param environment The environment of the new process, null if the
     * inherited environment should be used.
     * 
     * @param dir The working directory.
     * 
     * @return A LinuxHandledProcess constructed with the Process object, native
     * pid, start time and session setting.
     * 
     * @see java.lang.Process
     * @see ProcessBuilder
     */
    @Override
    protected HandledProcess execInternal(String[] cmdarray, Map<String, String> environment,
                                          File dir, boolean newGroup) throws IOException {

        String[] myCmdArray = cmdarray;
        if (newGroup) {

            // Puts the session command in front of the user command. For example, {"java",
            // "-version"} becomes {<setsid path>, "java", "-version"}.
            myCmdArray = new String[cmdarray.length + 1];
            myCmdArray[0] = getNewSessionCommand();
            System.arraycopy(cmdarray, 0, myCmdArray, 1, cmdarray.length);

        }

        // if we're forcing this
        if ( isSigintDefault() ) {

            String[] launchedArray = myCmdArray;
            myCmdArray = new String[launchedArray.length + 1];
            // The launcher directory and the architecture-specific file name make up the full path
            // of the launcher.
            myCmdArray[0] = s_sigintLauncherPath + "/" +  getForceSigintLauncherName();
            System.arraycopy(launchedArray, 0, myCmdArray, 1, launchedArray.length);

        }

        ProcessBuilder processBuilder = new ProcessBuilder(myCmdArray);

        // A null dir makes the child use this JVM's working directory.
        processBuilder.directory(dir);
        if (environment != null) {

            // The environment is cleared first so the child gets only the given variables, not a
            // mix with the inherited ones.
            processBuilder.environment().clear();
            processBuilder.environment().putAll(environment);

        }

        Process process = processBuilder.start();

        int pid = getPidFromProcess(process);

        try {

            // The start time is read right after start() and stored with the pid. isAlive later
            // compares against it.
            long startTime = getStartTimeFromPid(pid);
            return new LinuxHandledProcess(this, process, pid, startTime, newGroup);

        } catch (IOException ioe) {

            // -1 marks an unknown start time. This happens when the stat file could not be read or
            // parsed right after start, for example because the process had already exited.
            return new LinuxHandledProcess(this, process, pid, -1, newGroup);

        } catch (NumberFormatException nfe) {

            return new LinuxHandledProcess(this, process, pid, -1, newGroup);

        }
    }

    /**
     * Get the pid from a Process object.
     * 
     * @param process The process object to get the pid from.
     * 
     * @return The pid of the process.
     */
    private static synchronized int getPidFromProcess(Process process) {

        // Both the lookup and the cached statics are used under the class-wide lock of this
        // synchronized method.
        setProcessClassAndPidField(process);

        int pid = -1;

        try {

            // The field is an int field. getInt throws IllegalArgumentException for any other
            // type.
            pid = s_ProcessPidField.getInt(process);

        } catch (IllegalAccessException e) {

            throw new RuntimeException("Pid could not be found!");

        }

        return pid;
    }

    /**
     * Gets the Class and the pid tag field of a Process object on a Linux machine.
     * The Class and pid field is needed to get the id of the process.
     * 
     * @param process The Process object from which the Class is obtained.
     */
    private static void setProcessClassAndPidField(Process process) {

        Class clazz = s_ProcessClass;
        Field pidField = s_ProcessPidField;

        // The field found for the first Process is cached and then reused for every later Process
        // object.
        if (clazz == null || pidField == null) {

            try {

                // Walk up the class hierarchy to java.lang.Process looking for a pid field

                clazz = process.getClass();

                // getDeclaredField only sees fields declared in that exact class, so each class up
                // to java.lang.Process is checked.
                while (!clazz.equals(Class.forName("java.lang.Process"))) {
                    for (int i = 0; i < PROCESS_PID_FIELD_NAMES.length; i++) {
                        try {
                            String fieldName = PROCESS_PID_FIELD_NAMES[i];
                            pidField = clazz.getDeclaredField(fieldName);
                            pidField.setAccessible(true);
                            break;
                        } catch (NoSuchFieldException e) {
                            // continue looping through PROCESS_PID_FIELD_NAMES
                        }
                    }
                    clazz = clazz.getSuperclass();
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }

            if (pidField == null) {

                throw new RuntimeException("Pid field could not be found!");

            }

            s_ProcessClass = clazz;
            s_ProcessPidField = pidField;
        }
    }

    /**
     * <code>getAllProcesses()</code> returns a snapshot of all active processes
     * on the machine.
     * 
     * @see LinuxProcessSnapshot
     * @see ProcessSnapshot
     */
    public ArrayList getAllProcesses() throws IOException {

        File procDir = new File(PROC_DIR_NAME);

        // Only numeric entries are process directories. /proc also holds entries such as "self"
        // and "cpuinfo".
        File[] pidDirs = procDir.listFiles(PROC_FILE_FILTER);

        // There is always at least one process, so an empty
        // result means /proc could not be read.

        if (pidDirs == null || pidDirs.length == 0) {

            throw new RuntimeException("No process directories found in" + PROC_DIR_NAME);

        }

        ArrayList processList = new ArrayList();

        for (int i = 0; i < pidDirs.length; i++) {

            File pidDir = pidDirs[i];

            // processes that can't be read (e.g. already gone) are skipped
            ProcessSnapshot processSnapshot = createProcessSnapshot(pidDir);
            if (processSnapshot != null) {

                processList.add(processSnapshot);
            }
        }

        return processList;
    }

    /*
     * <code>isAlive(ProcessSnapshot)</code> checks the process pid against the
     * start time of the process.
     * 
     * @param processSnapshot A snapshot of the process in question.
     * 
     * @return <code>true</code> if the application already is running, else
     * <code>false</code>.
     * 
     * @see ProcessSnapshot
     */

    public boolean isAlive(ProcessSnapshot processSnapshot) throws IOException {

        return isAlive(processSnapshot.getProcessID(), processSnapshot.getNativeStartTime());
    }

    /**
     * <code>boolean isAlive(int, long)</code> checks the start time of the process
     * with the given pid in /proc against the given start time.
     * 
     * @param processID The pid of the process in question.
     * 
     * @param nativeStartTime The native time for when the process in question was
     * started
     * 
     * @return <code>true</code> if the application already is running, else
     * <code>false</code>.
     * 
     */
    boolean isAlive(int processID, long nativeStartTime) throws IOException {

        try {

            final long startTime = getStartTimeFromPid(processID);
            // A different start time means the pid now belongs to another process, so a recycled
            // pid reads as not alive.
            return startTime == nativeStartTime;

        } catch (IOException ioe) {

            // A stat file that can't be read means the process is gone.
            return false;
        }
    }

    protected long getStartTimeFromPid(int pid) throws IOException {

        String[] statStringA = getStatStringArray(pid);
        // Index 21 is the start time in clock ticks since boot. Together with the pid it
        // identifies one process, because a pid can be reused by a later process.
        return Long.parseLong(statStringA[STAT_STARTTIME_POS]);
    }

    protected ProcessSnapshot createProcessSnapshot(File pidDir) {
        ProcessSnapshot theProcessSnapshot = null;
        try {
            // The directory name is the pid, because the filter admits only digits.
            int pid = Integer.parseInt(pidDir.getName());

            // A process can exit between the listing and this read. The exception is then caught
            // below and the entry is skipped.
            String[] statStringA = getStatStringArray(new File(pidDir, PROC_STAT_FILE_NAME));
            String name = statStringA[STAT_NAME_POS];
            // Strips the surrounding parentheses, so "(bash)" becomes "bash".
            name = name.substring(1, name.length() - 1);
            int ppid = Integer.parseInt(statStringA[STAT_PPID_POS]);
            long startTime = Long.parseLong(statStringA[STAT_STARTTIME_POS]);
            char state = statStringA[STAT_STATE_POS].charAt(0);

            theProcessSnapshot = new LinuxProcessSnapshot(this, pid, ppid, startTime, name, state);
        } catch (Exception ignore) {
            // not matching a readable process
        }

        return theProcessSnapshot;
    }

    /**
     * <code>kill(ProcessSnapshot, boolean)</code> first calls
     * <code>isAlive(ProcessSnapshot)</code> to check if the process represented
     * by the <code>ProcessSnapshot</code> is alive. If the process is alive
     * <code>kill(int, boolean)</code> is called to kill the process with the
     * given <code>processID</code>.
     * 
     * @param processSnapshot A snapshot of the process in question.
     * 
     * @param kill_nicely <code>true</code>= Use SIGTERM, <code>false</code>= Use
     * SIGKILL (kill -9)
     * 
     * @throws java.io.IOException
     * @see ProcessSnapshot
     */

    public void kill(ProcessSnapshot processSnapshot, boolean kill_nicely) throws IOException {

        // The liveness check stops a pid that was reused since the snapshot from receiving the
        // signal.
        if (isAlive(processSnapshot)) {
            kill(processSnapshot.getProcessID(), kill_nicely);
        }
    }

    /**
     * <code>kill(int, boolean)</code> executes a Runtime command to kill the process with
     * the given <code>processID</code>.
     * 
     * @param processID The pid of the process in question.
     * 
     * @see ProcessSnapshot
     */

    void kill(int processID, boolean kill_nicely) throws IOException {

        if (kill_nicely) {
            // With no signal option, kill sends SIGTERM by default.
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " " + processID));
        } else {
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -9 " + processID));
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -CONT " + processID));
        }
    }

    /**
     * <code>killGroup(int, boolean)</code> executes a Runtime command to kill all
     * processes in the process group with the given <code>processGroupID</code>.
     * 
     * @param processGroupID The gid of the master process in question.
     * 
     * @see HandledProcess
     */
    void killGroup(int processGroupID, boolean kill_nicely) throws IOException {

        if (kill_nicely) {
            // "--" ends the options, so "-<id>" is read as a process group id rather than a
            // signal. For example, group 500 gives "kill -- -500".
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -- -" + processGroupID));
        } else {
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -9 -- -" + processGroupID));
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -CONT -- -" + processGroupID));
        }
    }

    /**
     * <code>dump( ProcessSnapshot )</code>
     * 
     * @param processSnapshot The process you wish to dump the core from
     * 
     * @throws IOException
     * @throws InterruptedException 
     */
    public void dump(ProcessSnapshot processSnapshot) throws IOException, InterruptedException {

        dump(processSnapshot.getProcessID(), null);
    }

    public void dump(ProcessSnapshot processSnapshot, File dir) throws IOException, InterruptedException {
        dump(processSnapshot.getProcessID(), dir);
    }

    /**
     * <code>dump( int, File )</code>
     * 
     * @param thePID the pid of the process you wish to dump the core from
     * 
     * @throws IOException
     */

    void dump(int thePID, File workDir) throws IOException, InterruptedException {

        // The core file is written in workDir. A null workDir means this JVM's working directory.
        Process dP = Runtime.getRuntime().exec(findDumpCommand() + " " + thePID, null, workDir);
        // Blocks until gcore exits, with no time limit.
        dP.waitFor();
    }
    
    /**
     * <code>boolean suspend( ProcessSnapshot )</code>
     * 
     * @param processSnapshot The process you wish to suspend
     * 
     * @throws IOException
     * @see LinuxProcessHandler#isSuspended(ProcessSnapshot)
     */
    public boolean suspend(ProcessSnapshot processSnapshot) throws IOException {
        // Returns true only when a STOP signal was actually sent.
        if (!isSuspended(processSnapshot)) {
            suspendInternal(processSnapshot.getProcessID());
            return true;
        }
        return false;
    }

    /**
     * <code>boolean suspend( int )</code>
     * 
     * @param processID the pid of the process you wish to suspend
     * @throws IOException
     * @see LinuxProcessHandler#isSuspended(int processID)
     */
    boolean suspend(int processID) throws IOException {
        if (!isSuspended(processID)) {
            suspendInternal(processID);
            return true;
        }
        return false;
    }

    /**
     * Suspend the process immediately. No checking of the current state is done.
     * 
     * @param processID
     * @throws IOException
     */
    protected void suspendInternal(final int processID) throws IOException {
        // The signal is sent asynchronously. The state in /proc may not show 'T' until some time
        // later.
        closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -STOP " + processID));
    }

    /**
     * Checks if the process of this ProcessSnapshot has been suspended
     * 
     * @exception IOException
     */
    private boolean isSuspended(final ProcessSnapshot processSnapshot) throws IOException {
        // Only a snapshot that already shows a stopped or zombie state skips the check. Any other
        // state may be stale, so /proc is read again.
        if (processSnapshot instanceof LinuxProcessSnapshot && isStateSuspended(((LinuxProcessSnapshot) processSnapshot).getState())) {
            return true;
        }
        return isSuspended(processSnapshot.getProcessID());
    }

    /**
     * Checks if the specified process is suspended.
     * 
     * @param processID
     * @throws IOException
     */
    protected boolean isSuspended(final int processID) throws IOException {
        String[] statStringA = getStatStringArray(processID);
        // The state is a single letter in the third stat field.
        final char state = statStringA[STAT_STATE_POS].charAt(0);
        return isStateSuspended(state);
    }

    /**
     * Checks if the specified process state char means suspended.
     * 
     * @param state
     */
    protected boolean isStateSuspended(final char state) {
        // A zombie counts as suspended too, so suspend() sends no STOP to it and returns false.
        return (state == STATE_SUSPENDED) || (state == STATE_ZOMBIE);
    }

    private String[] getStatStringArray(final int processID) throws IOException {
        return getStatStringArray(new File(PROC_DIR_NAME + "/" + processID + "/" + PROC_STAT_FILE_NAME));
    }

    private String[] getStatStringArray(final File statFile) throws IOException {
        BufferedReader statIn = null;
        try {

            // Read the single line of the stat file
            statIn = new BufferedReader(new FileReader(statFile));
            String statString = statIn.readLine();

            // Variables during loop
            int depth = 0;
            int lastSplit = 0;
            final ArrayList<String> values = new ArrayList<String>(50);

            // Split on spaces outside of parentheses
            for (int i = 0; i < statString.length(); i++) {
                if (statString.charAt(i) == '(') {
                    depth++;
                } else if (statString.charAt(i) == ')' && depth > 0) {
                    depth--;
                } else if (statString.charAt(i) == ' ' && depth == 0) {
                    values.add(statString.substring(lastSplit, i));
                    lastSplit = i + 1;
                }
            }
            // The text after the last space is the final field. It is added here because no space
            // follows it.
            values.add(statString.substring(lastSplit));

            return values.toArray(new String[values.size()]);

        } finally {
            try {
                if (statIn != null)
                    statIn.close();
            } catch (final IOException ioe) {
                // nothing to do
            }
        }
    }

    /**
     * Describes an java.io.FilenameFilter that includes the files we want to scan
     * for processes.
     */

    static class ProcFileFilter implements FilenameFilter {

        public boolean accept(File dir, String name) {

            // Matches names made only of digits, such as "1" or "4711", and rejects an empty name.
            return name.matches(PROC_REGEXP);
        }
    }

    protected String getKillCommand() {

        // This cache is per instance, so every handler looks the command up once.
        if (m_KillCmd == null) {

            m_KillCmd = findKillCommand();
        }

        return m_KillCmd;
    }

    protected String findKillCommand() {

        return findCommand(KILL_BIN_NAME);
    }

    protected String findDumpCommand() {

        return findCommand(DUMP_BIN_NAME);
    }

    private String getNewSessionCommand() {

        // This cache is static and shared by all handlers. On ppc the constructor fills it with
        // the bundled launcher, so setsid is not searched for there.
        if (s_NewSessionCmd == null) {

            s_NewSessionCmd = findNewSessionCommand();
        }

        return s_NewSessionCmd;
    }

    protected String findNewSessionCommand() {

        return findCommand(NEW_SESSION_BIN_NAME);
    }

    protected synchronized String findCommand(String binName) {

        // The configured locations are searched before the standard ones, and the first regular
        // file found is used.
        for (int i = 0; i < EXTERNAL_BIN_LOCATIONS.length; i++) {

            String binLocation = EXTERNAL_BIN_LOCATIONS[i];

            File possibleCommand = new File(binLocation + '/' + binName);

            if (possibleCommand.isFile()) {

                return possibleCommand.getAbsolutePath();
            }
        }

        for (int i = 0; i < BIN_LOCATIONS.length; i++) {

            String binLocation = BIN_LOCATIONS[i];

            File possibleCommand = new File(binLocation + '/' + binName);

            if (possibleCommand.isFile()) {

                // Returns an absolute path, so the command does not depend on the child's working
                // directory.
                return possibleCommand.getAbsolutePath();
            }
        }

        // In case it is on path
        return binName;
    }

    public int getMyProcessID() throws IOException {
        // In bash, $PPID is the pid of the process that started bash, which is this JVM.
        final String[] command = { findCommand(BASH_BIN_NAME), "-c", "echo $PPID" };

        final Process process = Runtime.getRuntime().exec(command);

        try {
            final byte[] buf = new byte[16];
            final int n = process.getInputStream().read(buf);
            // n - 1 drops the trailing newline of the echo output. For example, "4711\n" gives n = 5
            // and the text "4711".
            final int pid = Integer.parseInt(new String(buf, 0, n - 1));

            return pid;
        } finally {
            closeStreams(process);
            process.destroy();
        }
    }

    private static void closeStreams(Process process) throws IOException {
        process.getOutputStream().close();
        process.getInputStream().close();
        process.getErrorStream().close();
    }

    /**
     * Get the name of the setsigint launcher to use.
     * 
     * @return Name of the setsigint launcher.
     */
    protected String getForceSigintLauncherName() {

        String arch = System.getProperty("os.arch");

        // The ia64 and arm tests come before the generic "64" test, so those architectures don't
        // fall into the x86_64 branch.
        if (arch.indexOf("ia64") > -1) {

            return SETSIGINT_BIN_NAME_LINUX_IA64;

        } else if (arch.equals("ppc")) {

            return SETSIGINT_BIN_NAME_LINUX_PPC;

        } else if (arch.indexOf("arm") > -1) {

            return SETSIGINT_BIN_NAME_LINUX_ARM;

        } else if (arch.indexOf("64") > -1) {

            return SETSIGINT_BIN_NAME_X86_LINUX_64;

        } else {

            return SETSIGINT_BIN_NAME_LINUX_IA32;

        }
    }
}
