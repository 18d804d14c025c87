/*
 * Finds the processes descended from this JVM, kills them, and runs an optional ON_TIMEOUT hook
 * command. getProcessMap parses "ps -eo pid,ppid,args" into a map from parent pid to child pids.
 * getAllChildrenOfThis walks that map from this JVM's pid (cached by getThisPid) through
 * buildToKill, and killAll signals the resulting list with one "kill -9". onTimeoutHook exports
 * the pids as ON_TIMEOUT_PIDS and runs the hook with the exported environment, appending its
 * output to two log files. getPid scans the same ps output for a child of a given parent whose
 * line contains a command string.
 */
package tonga.util.parser.lcomponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.CollectionUtil;
import tonga.util.misc.StrUtil;

public class Killer {

    /**
     * Cached pid of this JVM, where -1 means not yet known. getThisPid stores only values above 1,
     * so a lookup giving 0 or 1 leaves it at -1 and is repeated on the next call.
     */
    private static int thisPid = -1;

    /*
     * This method returns the value from ON_TIMEOUT environment variable
     */
    public static String getOnTimeoutValue(EnvTable env) {
        return getValue(env, "ON_TIMEOUT");
    }

    /**
     * Returns null when the key is unset. Arrays of objects are joined with ArrayOps.arrToStr, and
     * any other value uses toString.
     */
    public static String getValue(EnvTable env, String key) {
        Object valueObj = env.getEnv(key);
        if (valueObj == null) {
            return null;
        }

        String value;

        // Only arrays of reference types pass the Object[] check; a primitive array such as int[]
        // falls through to toString.
        if (valueObj.getClass().isArray() &&
                Object[].class.isInstance(valueObj)) {
            value = ArrayOps.arrToStr((Object[]) valueObj);
        } else {
            value = valueObj.toString();
        }

        return value;
    }

    /*
     * This method stores the given PIDs into the ON_TIMEOUT_PIDS environment
     * variable, exports it and executes the ON_TIMEOUT hook command, appending
     * its output to on_timeout.log and on_timeout.err.
     */
    public static void onTimeoutHook(EnvTable env, File wd, List<Integer> pids) {
        // Without ON_TIMEOUT the environment is left unchanged and no process is started.
        String onTimeout = getOnTimeoutValue(env);

        if (onTimeout == null) {
            return;
        }

        //Set ON_TIMEOUT_PIDS environment
        String onTimeoutPids = new String();

        // Each pid is prefixed with a space, so pids [12, 34] give " 12 34", with a leading space.
        for (Integer pid : pids) {
            onTimeoutPids += " " + pid.toString();
        }

        // The value is stored and exported before the ProcessBuilder is filled, so the loop over
        // getExportedEnv passes it to the hook. The hook command is split on single spaces, so no
        // argument can contain a space.
        env.setEnv("ON_TIMEOUT_PIDS", onTimeoutPids);
        //Export ON_TIMEOUT_PIDS
        env.setExported("ON_TIMEOUT_PIDS");

        //Prepare and execute ON_TIMEOUT command
        ProcessBuilder pb = new ProcessBuilder(onTimeout.split(" "));

        //Get exported environment variables
        for (Object key : env.getExportedEnv().keySet()) {
            //Set environment to ProcessBuilder instance
            pb.environment().put(key.toString(), getValue(env, key.toString()));
        }

        //Execute command
        Process p;
        BufferedReader in = null;
        BufferedReader inErr = null;
        PrintWriter out = null;
        PrintWriter outErr = null;
        try {
            // If start throws, the exception is logged below, no output files are opened, and the
            // method returns normally.
            p = pb.start();

            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            inErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));

            // Get handlers
            File outFile;
            File errFile;
            // With a null wd the files are resolved against the JVM's working directory.
            if (wd != null) {
                outFile = new File(wd, "on_timeout.log");
                errFile = new File(wd, "on_timeout.err");
            } else {
                outFile = new File("on_timeout.log");
                errFile = new File("on_timeout.err");
            }

            // FileWriter opens in append mode, so each hook run adds to the existing log and err
            // files.
            out = new PrintWriter(new FileWriter(outFile, true));
            outErr = new PrintWriter(new FileWriter(errFile, true));
            
            // stderr is copied in its own thread, so a full stderr pipe cannot stall stdout.
            final BufferedReader errIn = inErr;
            final PrintWriter errOut = outErr;
            Thread errCopier = new Thread() {
                public void run() {
                    try {
                        String errStr;
                        while ((errStr = errIn.readLine()) != null) {
                            errOut.append(errStr + "\n");
                        }
                    } catch (IOException e) {
                        Logger.reportException("Can't store ON_TIMEOUT", e);
                    }
                }
            };
            // Stdout is drained on this thread while the copier thread drains stderr, so both
            // pipes are read at once.
            errCopier.start();

            String inStr;

            while ((inStr = in.readLine()) != null) {
                out.append(inStr + "\n");
            }

            // The join comes before the writers are flushed and closed, so every stderr line is
            // written before outErr is closed.
            errCopier.join();

            p.waitFor();
            // The streams are closed here and again in finally; closing an already closed reader
            // or writer has no further effect.
            in.close();
            inErr.close();
            out.flush();
            out.close();
            outErr.flush();
            outErr.close();

        } catch (Exception e) {
            // Catches IOException and also InterruptedException from join and waitFor. Each is
            // logged and never rethrown.
            Logger.reportException("Can't store ON_TIMEOUT", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (inErr != null) {
                    inErr.close();
                }
            } catch (IOException e) {
            }
            if (out != null) {
                out.close();
            }
            if (outErr != null) {
                outErr.close();
            }
        }
    }

    /*
     * This method retrieves PID of current process in Java virtual machine.
     */
    public static int getThisPid() {
        if (thisPid != -1) {
            return thisPid;
        }

        // The RuntimeMXBean name usually has the form "pid@host" on common JVMs. If the part
        // before "@" is not numeric, parseInt throws NumberFormatException to the caller.
        String[] mxName = ManagementFactory.getRuntimeMXBean().getName().split("@");
        int pid = Integer.parseInt(mxName[0]);

        // A parsed pid of 0 or 1 is not cached, and -1 is returned instead.
        if (pid > 1) {
            thisPid = pid;
        }

        return thisPid;
    }

    /*
     * This method retrives PID for entity by its name and parent pid.
     */
    public static Integer getPid(String[] cmd, int ppid) {
        // Stays null when no ps line matches.
        Integer resultPid = null;
        String line;

        List<String> psResult =
                new ArrayList<String>();
        try {
            // The ps output is read until end of stream. The process is not waited on.
            Process detPID =
                    Runtime.getRuntime().exec("ps -eo pid,ppid,args");

            BufferedReader stdout =
                    new BufferedReader(new InputStreamReader(detPID.getInputStream()));

            line = stdout.readLine();
            while (line != null) {
                psResult.add(line);
                line = stdout.readLine();
            }
        } catch (IOException e) {
            Logger.reportException("Unable to deterime Windows PID", e);
        }

        String cmdStr = "";
        // The command words are joined with single spaces, so {"java","-cp","x"} becomes "java -cp
        // x". An empty array gives "", which every line contains, so the first child of ppid
        // matches.
        if (cmd.length > 0) {
            cmdStr = cmd[0];
            for (int j = 1; j < cmd.length; j++) {
                cmdStr += " " + cmd[j];
            }
        }

        Iterator iter = psResult.iterator();
        while (iter.hasNext()) {
            line = (String) iter.next();
            StringTokenizer st = new StringTokenizer(line, " \t");
            // The ps header line fails parseInt and is logged by the NumberFormatException branch,
            // then skipped.
            try {
                int curPid = Integer.parseInt(st.nextToken());
                int curPpid = Integer.parseInt(st.nextToken());
                if (curPpid != ppid) {
                    continue;
                }
                // The match is a plain substring test over the whole line, pid columns included.
                if (!line.contains(cmdStr)) {
                    continue;
                }

                // The first matching line in ps output order wins.
                resultPid = curPid;
                break;
            } catch (NumberFormatException e) {
                Logger.reportException("Killer.getPid(): Error parsing line " + line, e);
            } catch (Exception e) {
                Logger.reportException("Unable to determine Windows PID", e);
            }
        }

        return resultPid;
    }

    /*
     * This method retrieves all children pids for currently running process
     */
    public static List<Integer> getAllChildrenOfThis(int pid) {
        // -1 is the value getThisPid returns when the pid could not be determined.
        if (pid == -1) {
            Logger.debugMessageOut("Unable to determine PID of current process");
            return null;
        }

        Logger.debugMessageOut("Killer: current PID: " + pid);

        Map<Integer, List<Integer>> map = getProcessMap();
        // A null or empty map gives null, unlike a pid with no children, which gives an empty
        // list.
        if (CollectionUtil.isEmpty(map)) {
            Logger.printlnToOut("Unable to obtain process map");
            return null;
        }

        for (Integer integer : map.keySet()) {
            Logger.debugMessageOut("Got process map:");
            Logger.debugMessageOut("\t" + integer +
                    " -> " + StrUtil.collectionToString(map.get(integer)));
        }
        List<Integer> childList = new ArrayList<Integer>();
        // Depth-first order, with each child listed before its own descendants.
        buildToKill(map, childList, pid);

        return childList;
    }

    public static List<Integer> getAllChildrenOfThis() {

        int tPid = getThisPid();

        return getAllChildrenOfThis(tPid);

    }

    /*
     * This method kills all processes, that was previously retrieved by 
     * getAllChildrenOfThis
     */
    public static void killAll(List<Integer> toKill) {
        // The list must not be null. An empty list runs no command.
        if (toKill.size() == 0) {
            Logger.printlnToOut("Nothing to kill");
            return;
        }

        // The pids are joined with a trailing space, e.g. [12, 34] gives "kill -9 12 34 ".
        String toKillStr = "";
        for (Integer pid : toKill) {
            toKillStr += pid;
            toKillStr += " ";
        }

        Logger.printlnToOut("To kill PID list: " + toKillStr);

        // All pids go to one kill command. A pid that has already exited makes kill report an
        // error and exit non-zero, while the other pids are still signalled.
        ProcessExecutor exec = new ProcessExecutor("kill -9 " + toKillStr);

        try {
            exec.execute();
        } catch (IOException e) {
            Logger.reportException(e);
            return;
        }

        int exitCode = exec.getExitCode();

        // A non-zero exit is only reported; the method does not fail.
        if (exitCode != 0) {
            Logger.printlnToOut("kill exited with exit code " + exitCode);
        }

        String out;

        out = exec.getStandardOutput();
        if (out.length() != 0) {
            Logger.printlnToOut("Kill Out:");
            System.out.print(out);
        }

        String err;

        err = exec.getErrorOutput();
        if (err.length() != 0) {
            // The header goes through debugMessage, but the stderr text itself is printed to
            // System.out.
            Logger.debugMessage("Kill Err:");
            System.out.print(err);
        }
    }

    /*
     * Recursively collects all descendants of the given pid from the
     * parent -> children process map
     */
    private static void buildToKill(Map<Integer, List<Integer>> map,
            List<Integer> toKill, Integer from) {
        String s = "";
        List<Integer> children = map.get(from);

        // A pid with no map entry is a leaf and ends this branch of the recursion.
        if (children != null) {
            for (Integer child : children) {
                toKill.add(child);
                buildToKill(map, toKill, child);
            }
        }
    }

    /*
     * This method returns a map of parent pid to its child pids, built from ps output
     */
    public static Map<Integer, List<Integer>> getProcessMap() {

        String psLine = "ps -eo pid,ppid,args";

        ProcessExecutor ps = new ProcessExecutor(psLine);
        try {
            ps.execute();
        } catch (IOException e) {
            Logger.reportException(e);
            return null;
        }

        // A non-zero ps exit yields null after the outputs are logged.
        if (ps.getExitCode() != 0) {
            Logger.printlnToOut("ps returned exit code " + ps.getExitCode());
            Logger.printlnToOut("Output: " + ps.getStandardOutput());
            Logger.printlnToOut("Output: " + ps.getErrorOutput());
            return null;
        }

        Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
        BufferedReader reader =
                new BufferedReader(new StringReader(ps.getStandardOutput()));

        String s;
        String cmd = null;
        String args = null;

        // pid and ppid keep their values across lines, but a line that fails to parse continues
        // before they are used, so stale values are never added.
        int pid = -1;
        int ppid = -1;

        try {
            while ((s = reader.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(s, " \t");

                try {
                    // The ps header line fails here with NumberFormatException and is skipped.
                    pid = Integer.parseInt(st.nextToken());
                    ppid = Integer.parseInt(st.nextToken());
                    cmd = st.nextToken();

                    if (st.hasMoreTokens()) {
                        // Switching the delimiter to newline returns the rest of the line as one
                        // token, spaces included.
                        args = st.nextToken("\n");
                    }
                } catch (NoSuchElementException e) {
                    Logger.debugMessage("Error parsing: " + s);
                    continue;
                } catch (NumberFormatException e) {
                    Logger.debugMessage("Error parsing: " + s);
                    continue;
                }

                // This skips the ps process started here; a command that merely contains "ps" in
                // its path or name is kept.
                String cmdName = cmd.substring(Math.max(cmd.lastIndexOf('/'), cmd.lastIndexOf('\\')) + 1);
                // The name is taken after the last slash or backslash, so "/usr/bin/ps" gives
                // "ps". Every ps process is skipped this way, not only one started here.
                if (cmdName.equals("ps") || cmdName.equals("ps.exe")) {
                    continue;
                }

                // Any command whose path or name contains the substring "ntps" is also dropped.
                if (cmd.contains("ntps")) {
                    continue;
                }

                // Both values always come from a successful parse here, so this only skips lines
                // where ps itself printed -1.
                if (pid == -1 || ppid == -1) {
                    continue;
                }

                Integer pidi = new Integer(pid);
                Integer ppidi = new Integer(ppid);

                // Children are grouped under their parent in ps output order, and an absent parent
                // gets a new list.
                List<Integer> l = map.get(ppidi);

                if (l == null) {
                    l = new ArrayList<Integer>();
                    map.put(ppidi, l);
                }

                l.add(new Integer(pid));
            }

            return map;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getOsName() {
        // Runs uname through bash. Newlines in the output become spaces, so "Linux\n" is returned
        // as "Linux ".
        ProcessExecutor exec = new ProcessExecutor(new String[]{"bash", "-c", "uname"});

        try {
            exec.execute();
        } catch (IOException e) {
            // After a failed execute the exception is only logged, and the standard output is
            // still read and returned.
            Logger.reportException(e);
        }

        String s = exec.getStandardOutput();
        s = s.replaceAll("\n", " ");

        return s;
    }
}
