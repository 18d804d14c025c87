/*
 * Starts, inspects and signals processes on Linux. execInternal can put a new-session launcher and
 * a sigint launcher in front of the command, starts it with ProcessBuilder, reads its pid by
 * reflection and reads its start time from /proc/<pid>/stat. isAlive and kill later compare that
 * pid and start-time pair, so a process that reuses the same pid is not taken for the original.
 * Process lists, states and start times come from parsing stat files, while kill, suspend and dump
 * run the kill and gcore binaries that findCommand locates. Launcher paths and located commands
 * are cached in static or instance fields on first use.
 */
package jrockit.qa.tools.processhandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
* Class for managing Linux processes.
*/
public class LinuxProcessHandler extends AbstractProcessHandler {
    // Possible names of the private pid field in Process implementations
    private static final String[] PROCESS_PID_FIELD_NAMES = new String[]
      { "pid",
        "handle"
      };
    /**
     * Each running process has a directory here named by its pid, holding a one-line stat file
     * that getStatStringArray parses.
     */
    private static final String PROC_DIR_NAME = "/proc";
    private static final String PROC_STAT_FILE_NAME = "stat";

    private static final String BIN_LOCATIONS[] =
        new String[] { "/bin", "/usr/bin", "/usr/local/bin",
                       "/sbin", "/usr/sbin" };
    /**
     * Searched before BIN_LOCATIONS. The default single empty entry makes findCommand probe "/" +
     * name, e.g. "/kill" at the filesystem root.
     */
    private static String[] EXTERNAL_BIN_LOCATIONS = { "" };

    private static final String KILL_BIN_NAME = "kill";
    private static final String DUMP_BIN_NAME = "gcore";
    private static final String NEW_SESSION_BIN_NAME = "setsid";
    private static final String NEW_SESSION_BIN_NAME_PPC = "setpgrp-linux_ppc";
    private static final String BASH_BIN_NAME = "bash";

    private static final String SETSIGINT_BIN_NAME_LINUX_IA32    = "setsigint-linux_ia32";
    private static final String SETSIGINT_BIN_NAME_LINUX_IA64    = "setsigint-linux_ia64";
    private static final String SETSIGINT_BIN_NAME_X86_LINUX_64  = "setsigint-linux_x86_64";
    private static final String SETSIGINT_BIN_NAME_LINUX_PPC     = "setsigint-linux_ppc";
    private static final String SETSIGINT_BIN_NAME_LINUX_ARM     = "setsigint-linux_arm";


    /*
     * Indexes of values in the array generated when parsing the stat-file in the process dir.
     */
    private static final int STAT_NAME_POS = 1;
    private static final int STAT_STATE_POS = 2;
    private static final int STAT_PPID_POS = 3;
    /**
     * Index 21 is the 22nd stat field, the start time in clock ticks since boot. Together with the
     * pid it identifies one process even after the pid is reused.
     */
    private static final int STAT_STARTTIME_POS = 21;
    private static final long DUMP_TIMEOUTMILLIS = 10000;
    /**
     * 'T' (stopped) and 'Z' (zombie) are the states that isStateSuspended treats as suspended.
     */
    private static final char STATE_SUSPENDED = 'T';
    private static final char STATE_ZOMBIE    = 'Z';

    /**
     * String.matches needs the whole name to match, so "1234" passes while "self" or "1234a" does
     * not.
     */
    private static final String PROC_REGEXP = "\\p{Digit}+";

    private static final FilenameFilter PROC_FILE_FILTER = new ProcFileFilter();
    /**
     * Reflection caches filled once by setProcessClassAndPidField. When the pid method is found,
     * it is used in preference to the field.
     */
    private static Field s_ProcessPidField = null;
    private static Method s_ProcessgGetPidMethod = null;

    /**
     * Per-instance cache of the kill path, filled by getKillCommand on first use.
     */
    private String m_KillCmd = null;
    /**
     * Shared with MacosxProcessHandler. It is set in the constructor on ppc or macOS; otherwise it
     * is looked up on the first new-group launch.
     */
    protected static String s_NewSessionCmd = null;
    protected static String s_sigintLauncherPath = "";
    /**
     * used to make sure we dont try to unpack the launch files by every instantiation of this class.
     */
    private static boolean s_launchersLoaded = false;

    // Reads the extra bin locations; the sigint launcher is unpacked on first use in sigint mode.
    public LinuxProcessHandler() {
        // A colon-separated list: "/opt/a:/opt/b" becomes {"/opt/a", "/opt/b"}. It replaces the
        // static locations for every handler in this JVM.
        String locations = System.getProperty("jrockit.qa.tools.processhandler.binlocations");
        if (locations != null && !locations.equals("")) {
            EXTERNAL_BIN_LOCATIONS = locations.split(":");
        }
        synchronized(getClass()) {
            // On ppc the bundled launcher is unpacked instead of using setsid. The class lock and
            // the null check make this happen once.
            if(s_NewSessionCmd == null && "ppc".equals(System.getProperty("os.arch"))) {
                s_NewSessionCmd =  new File(LinuxLauncherLoader.loadLauncher(NEW_SESSION_BIN_NAME_PPC),NEW_SESSION_BIN_NAME_PPC).getPath();
            }
        }
    }

    @Override
    protected HandledProcess execInternal(String[] cmdarray, Map<String, String> environment, File dir, boolean newGroup)
            throws IOException {
        String[] myCmdArray = cmdarray;
        // Example: {"java", "-version"} becomes {"/usr/bin/setsid", "java", "-version"}, so the
        // child runs in its own session, which killGroup can signal as a group.
        if (newGroup) {
            myCmdArray = new String[cmdarray.length + 1];
            myCmdArray[0] = getNewSessionCommand();
            System.arraycopy(cmdarray, 0, myCmdArray, 1, cmdarray.length);
        }
        
        // if we are running in sigint-launcher mode we need to create a new execarray.
        if (isSigintDefault()) {
            // The launcher is unpacked once per JVM; s_launchersLoaded is checked and set under the
            // class lock so concurrent calls don't unpack it twice.
            synchronized(getClass()) {
                if (!s_launchersLoaded) {
                    s_sigintLauncherPath = LinuxLauncherLoader.loadLauncher(getForceSigintLauncherName());
                    s_launchersLoaded = true;
                }
            }
            // The sigint launcher goes outermost. With both options, {"java"} becomes
            // {<path>/setsigint-linux_x86_64, <setsid>, "java"}.
            String[] launchedArray = myCmdArray;
            myCmdArray = new String[launchedArray.length + 1];
            myCmdArray[0] = s_sigintLauncherPath + "/" + getForceSigintLauncherName();
            System.arraycopy(launchedArray, 0, myCmdArray, 1, launchedArray.length);
        }

        ProcessBuilder processBuilder = new ProcessBuilder(myCmdArray);
        processBuilder.directory(dir);
        if(environment != null) {
            // A non-null map replaces the inherited environment completely instead of adding to
            // it.
            processBuilder.environment().clear();
            processBuilder.environment().putAll(environment);
        }
        Process process = processBuilder.start();

        // The pid belongs to the first element of the final array, which is the outermost launcher
        // when one was added.
        int pid = getPidFromProcess(process);
        try {
            // The stat file may already be gone or may not parse. The process is then kept with
            // start time -1, which never equals a real start time read later.
            long startTime = getStartTimeFromPid(pid);
            return new LinuxHandledProcess(this, process, pid, startTime, newGroup);
        } catch (IOException ioe) {
            return new LinuxHandledProcess(this, process, pid, -1, newGroup);
        } catch(NumberFormatException nfe) {
            return new LinuxHandledProcess(this, process, pid, -1, newGroup);
        }
    }

    /**
     * Synchronized so that the lazy reflection lookup and the writes to the static cache happen on
     * one thread at a time.
     */
    private static synchronized int getPidFromProcess(Process process) {
        setProcessClassAndPidField(process);
        try {
            if(s_ProcessgGetPidMethod != null) {
                // pid returns a long, which is narrowed here to an int pid.
                return ((Long)s_ProcessgGetPidMethod.invoke(process)).intValue();
            } else if(s_ProcessPidField != null) {
                return s_ProcessPidField.getInt(process);
            } else {
                throw new RuntimeException("Pid could not be found!");
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Pid could not be found!", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Pid could not be found!", e);
        }
    }

    private static void setProcessClassAndPidField(Process process) {
        Field pidField = s_ProcessPidField;
        Method getPidMethod = s_ProcessgGetPidMethod;
        // The lookup runs only while neither cache is set; afterwards the cached member is reused
        // for every process.
        if(pidField == null && getPidMethod == null) {
            try {
                Class javaLangProcess = Class.forName("java.lang.Process");
                try {
                    // The public Process.pid() method is tried first; it returns a long.
                    getPidMethod = javaLangProcess.getMethod("pid");
                    s_ProcessgGetPidMethod = getPidMethod;
                    return;
                } catch (NoSuchMethodException e) {
                    // No public pid method, fall back to reflecting on the private field.
                }
                // Walks from the concrete Process subclass up to, but not including,
                // java.lang.Process, trying each candidate field name at every level.
                Class clazz = process.getClass();
                while(!clazz.equals(javaLangProcess)) {
                    // Try different names of the PID-field
                    for(int i = 0;i < PROCESS_PID_FIELD_NAMES.length;i++) {
                        try {
                            String fieldName = PROCESS_PID_FIELD_NAMES[i];
                            pidField = clazz.getDeclaredField(fieldName);
                            pidField.setAccessible(true);
                            break;
                        } catch(NoSuchFieldException nsfe) {
                            // This name did not work, try next one
                        }
                    }
                    // Continue with the superclass
                    clazz = clazz.getSuperclass();
                }
                // No cache is written when nothing was found, so the next call searches again and
                // throws again.
                if(pidField == null) {
                    throw new RuntimeException("Pid field could not be found!");
                } else {
                    s_ProcessPidField = pidField;
                }
            } catch (ClassNotFoundException ce) {
                throw new RuntimeException(ce);
            }
        }
    }

    /**
     * Gather information about the processes currently running on
     * this machine.
     * @return List of ProcessSnapshot for all currently running processes.
     * @throws IOException Failed to gather information about processes.
     */
    public ArrayList getAllProcesses() throws IOException {
        /*
         * The information about all the processes can be found in the directories beneath
         * the PROC_DIR_NAME directory.
         */
        File procDir = new File(PROC_DIR_NAME);
        // A null result means /proc could not be listed. Both null and an empty list end in a
        // RuntimeException rather than an empty result.
        File[] pidDirs = procDir.listFiles(PROC_FILE_FILTER);
        if( (pidDirs == null) || (pidDirs.length == 0)) {
            throw new RuntimeException("No process directories found in" + PROC_DIR_NAME);
        }
        ArrayList processList = new ArrayList();
        for (int i = 0; i < pidDirs.length; i++) {
            File pidDir = pidDirs[i];
            // A process that exits between listing and reading gives null and is left out of the
            // list.
            ProcessSnapshot processSnapshot = createProcessSnapshot(pidDir);
            if(processSnapshot != null) {
                processList.add(processSnapshot);
            }
        }
        return processList;
    }

    public boolean isAlive(ProcessSnapshot processSnapshot) throws IOException {
        return isAlive(processSnapshot.getProcessID(), processSnapshot.getNativeStartTime());
    }

    boolean isAlive(int processID, long nativeStartTime) throws IOException {
        try {
            long startTime = getStartTimeFromPid(processID);
            // Equal start times show it is the same process. A pid reused by a newer process has a
            // different start time, and a missing stat file gives false.
            return startTime == nativeStartTime;
        } catch (IOException e) {
            // Process probably does not exist
            return false;
        }
    }

    protected long getStartTimeFromPid(int pid) throws IOException {
        String[] statStringA = getStatStringArray(pid);
        // Throws NumberFormatException if the field is not numeric; execInternal catches that
        // case.
        return Long.parseLong(statStringA[STAT_STARTTIME_POS]);
    }

    protected ProcessSnapshot createProcessSnapshot(File pidDir) {
        try {
            int pid = Integer.parseInt(pidDir.getName());
            // Example: "42 (my app) S 1 ..." is split into "42", "(my app)", "S", "1" and so on,
            // so a name containing spaces stays a single token.
            String[] statStringA = getStatStringArray(new File(pidDir, PROC_STAT_FILE_NAME));
            // Read the file-string. If the file does not exist no snapshot should be created.
            String name = statStringA[STAT_NAME_POS];
            // Remove the parenthesis around the name.
            name = name.substring(1, name.length()-1);

            int ppid = Integer.parseInt(statStringA[STAT_PPID_POS]);
            long startTime = Long.parseLong(statStringA[STAT_STARTTIME_POS]);
            char state = statStringA[STAT_STATE_POS].charAt(0);
            ProcessSnapshot processSnapshot =
                new LinuxProcessSnapshot(this, pid, ppid, startTime, name, state);
            return processSnapshot;
        } catch (Exception e) {
            // The process could not be read, so no snapshot is created.
        }
        // Any failure while reading or parsing, including a vanished process, gives null instead
        // of an exception.
        return null;
    }

    public void kill(ProcessSnapshot processSnapshot, boolean nicely) throws IOException {
        // Signals only while the start time still matches, so another process that has taken over
        // the pid is not killed.
        if (isAlive(processSnapshot)) {
            kill(processSnapshot.getProcessID(),nicely);
        }
    }

    void kill(int processID, boolean nicely) throws IOException {
        if (nicely) {
            // A plain kill sends the default TERM signal. closeStreams does not wait for the kill
            // command to finish.
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " " + processID));
        } else {
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -9 " + processID));
            // Make sure process is running if sent STOP
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -CONT " + processID));
        }

    }

    void killGroup(int processGroupID, boolean nicely) throws IOException {
        if (nicely) {
            // "--" ends kill's options, so "-1234" is read as process group 1234 rather than as a
            // signal.
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -- -" + processGroupID));
        } else {
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -9 -- -" + processGroupID));
            // Make sure process is running if sent STOP
            closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -CONT -- -" + processGroupID));
        }

    }

    /**
     * Closes all three pipes of the child without waiting for it to exit.
     */
    private static void closeStreams(Process process) throws IOException {
        process.getOutputStream().close();
        process.getInputStream().close();
        process.getErrorStream().close();
    }



    public void dump(ProcessSnapshot processSnapshot) throws IOException, InterruptedException {
        dump(processSnapshot.getProcessID(), null);
    }

    public void dump(ProcessSnapshot processSnapshot, File dir) throws IOException, InterruptedException {
        dump(processSnapshot.getProcessID(), dir);
    }

    void dump(int processID, File workDir) throws IOException, InterruptedException {
        // With a null workDir the dump runs in this JVM's working directory. waitFor blocks until
        // gcore exits.
        Process dP = Runtime.getRuntime().exec(findDumpCommand() + " " + processID, null, workDir);
        dP.waitFor();

    }

    public boolean suspend(ProcessSnapshot processSnapshot) throws IOException {
        // Returns false when the process is already stopped or a zombie, and sends no signal then.
        if (!isSuspended(processSnapshot)) {
            suspendInternal(processSnapshot.getProcessID());
            return true;
        } else {
            return false;
        }
    }
    
    boolean suspend(int processID) throws IOException {
        if(!isSuspended(processID)) {
            suspendInternal(processID);
            return true;
        } else {
            return false;
        }
    }

    protected void suspendInternal(int processID) throws IOException {
        closeStreams(Runtime.getRuntime().exec(getKillCommand() + " -STOP " + processID));
    }


    private boolean isSuspended(ProcessSnapshot processSnapshot) throws IOException {
        // A stopped state recorded in the snapshot answers at once. Otherwise the current state is
        // read again from /proc.
        if(processSnapshot instanceof LinuxProcessSnapshot
        && isStateSuspended(((LinuxProcessSnapshot)processSnapshot).getState())) {
            return true;
        }
        return isSuspended(processSnapshot.getProcessID());
    }

    protected boolean isSuspended(int processID) throws IOException {
        String[] statStringA = getStatStringArray(processID);
        char state = statStringA[STAT_STATE_POS].charAt(0);
        return isStateSuspended(state);
    }
    
    protected boolean isStateSuspended(char state) {
    	// A zombie also counts as suspended, so suspend sends it no STOP.
    	return (state == STATE_SUSPENDED) || (state == STATE_ZOMBIE);
    }

    private String[] getStatStringArray(int processID) throws IOException {
        // Example: pid 42 gives the file /proc/42/stat.
        return getStatStringArray(new File(PROC_DIR_NAME + '/' + processID + '/' + PROC_STAT_FILE_NAME));
    }

    /**
     * @param statFile statFile to generate the string from
     * @return The String-representation of the contents of the stat-file.
     * @throws IOException Failed to read from file.
     */
    private String[] getStatStringArray(File statFile) throws IOException {

        BufferedReader statIn = null;
        try {
            statIn = new BufferedReader(new FileReader(statFile));
            String statString = statIn.readLine();
            // Split on spaces that are not inside parenthesis
            int depth = 0;
            int lastSplit = 0;
            ArrayList values = new ArrayList(50);
            // Spaces split fields only when depth is zero, i.e. outside parentheses. An unmatched
            // ')' is ignored because of the depth > 0 check.
            for(int i = 0;i < statString.length();i++) {
            	if(statString.charAt(i) == '(') {
            		depth++;
            	} else if(statString.charAt(i) == ')' && depth > 0) {
            		depth--;
            	} else if(statString.charAt(i) == ' ' && depth == 0) {
            		values.add(statString.substring(lastSplit, i));
            		lastSplit = i+1;
            	}
            }
            // Adds the text after the last space, so "a b c" yields three values.
            values.add(statString.substring(lastSplit));
            return (String[])values.toArray(new String[values.size()]);
        } finally {
            try {
                if(statIn != null) statIn.close();
            } catch(IOException e) {
            }
        }
    }

    protected String getKillCommand() {
        // Looked up on the first call and reused after that, even if the binary appears elsewhere
        // later.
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
        // The static cache is checked without a lock; setting it twice gives the same path.
        if(s_NewSessionCmd == null) {
            s_NewSessionCmd = findNewSessionCommand();
        }
        return s_NewSessionCmd;
    }

    protected String findNewSessionCommand() {
        return findCommand(NEW_SESSION_BIN_NAME);
    }

    /**
     * Order: the external locations, then the fixed system directories, and finally the bare name,
     * which Runtime.exec then looks up through PATH.
     */
    protected synchronized String findCommand(String binName) {
        for (int i=0 ; i < EXTERNAL_BIN_LOCATIONS.length ; i++) {
            String binLocation = EXTERNAL_BIN_LOCATIONS[i];
            File possibleCommand =
              new File(binLocation + '/' + binName);
            if (possibleCommand.isFile()) {
                return possibleCommand.getAbsolutePath();
            }
        }
        for (int i=0 ; i<BIN_LOCATIONS.length ; i++) {
            String binLocation = BIN_LOCATIONS[i];
            File possibleCommand =
                new File(binLocation + '/' + binName);
            if (possibleCommand.isFile()) {
                return possibleCommand.getAbsolutePath();
            }
        }
        // Not found on the predefined paths, use the plain name.
        return binName;
    }


    /**
     * Returns the pid of the process running this JVM, read as the
     * parent pid of a spawned bash.
     */
    public int getMyProcessID() throws IOException {
        // bash's $PPID is the pid of the process that started bash, which is this JVM.
        String []command = new String[3];
        command[0] = findCommand(BASH_BIN_NAME);
        command[1] = "-c";
        command[2] = "echo $PPID";
        Process process = Runtime.getRuntime().exec(command);
        try {
            byte[] buf = new byte[16];
            int n = process.getInputStream().read(buf);
            // n - 1 drops the trailing newline. "4711\n" gives n = 5, and "4711" is parsed.
            int pid = Integer.parseInt(new String(buf,0,n-1));
            return pid;
        } finally {
            closeStreams(process);
            process.destroy();
        }
    }



    protected String getForceSigintLauncherName() {
        String arch = System.getProperty("os.arch");
        // The order matters: ia64 and arm are checked before the general "64" test. For example
        // "amd64" gives the x86_64 launcher and "i386" the ia32 one.
        if (arch.indexOf("ia64") > -1) {
            return SETSIGINT_BIN_NAME_LINUX_IA64;
        }else if (arch.equals("ppc")){
            return SETSIGINT_BIN_NAME_LINUX_PPC;
        }else if (arch.indexOf("arm") > -1) {
            return SETSIGINT_BIN_NAME_LINUX_ARM;
        }else if (arch.indexOf("64") > -1) {
            return SETSIGINT_BIN_NAME_X86_LINUX_64;
        }else{
            return SETSIGINT_BIN_NAME_LINUX_IA32;
        }
    }

    /**
    * Accepts the numeric process directories in /proc.
    */
    static class ProcFileFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Only all-digit names, the per-process directories, are accepted.
            return name.matches(PROC_REGEXP);
        }
    }
}
