/*
 * Finds this JVM's own process ID and kills every process that descends from it, using shell
 * commands and their parsed output. getThisPid asks a child shell for its parent PID and caches
 * the first usable answer. getProcessMap runs ps and builds a map from each parent PID to its
 * child PIDs. killAllChildrenOfThis walks that map depth-first from this PID and passes every
 * descendant to a single kill -9 call. getOsName separately reports the uname output.
 */
package tonga.util.parser.lcomponent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import tonga.util.logger.Logger;

public class Killer {

    /**
     * Cached PID of this process; -1 means it is not yet known, and only a successful lookup
     * replaces it.
     */
    private static int thisPid = -1;

    /**
     * A shell started by this JVM reports $PPID as the JVM's PID; the shells are tried in this
     * order until one gives a usable answer.
     */
    private static String [][] pss = {
        {"bash", "-c", "echo $PPID"},
        {"ksh", "-c", "echo $PPID"},
        {"sh", "-c", "echo $PPID"}
    };

    public static int getThisPid()
    {
        // Only a success is cached, so after a failed lookup each later call runs the shells
        // again.
        if (thisPid != -1) return thisPid;
        for (int i=0; i<pss.length; i++)
        {
            String [] ps = pss[i];
            ProcessExecutor exec = new ProcessExecutor(ps);

            try {
                exec.execute();
            } catch (IOException e) {
                Logger.reportException(e);
                continue;
            }

            try {
                String s = exec.getStandardOutput();
                // Strips the shell's trailing newline, so "4321\n" parses as 4321.
                s = s.replaceAll("\n", "");
                Logger.debugMessage(s);
                thisPid = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                Logger.reportException(e);
            }

            // A parent PID of 1 is treated as a failed lookup, so the next shell is tried.
            if (thisPid == 1) thisPid = -1;

            if (thisPid != -1) break;
        }

        return thisPid;
    }

	public static void killAllChildrenOfThis() {
        int thisPid = getThisPid();
        if (thisPid == -1) {
            Logger.debugMessage("Unable to determine PID of current process");
            return;
        }

        Map<Integer, List<Integer>> map = getProcessMap();

        if (map == null) {
            Logger.debugMessage("Unable to obtain process map");
            return;
        }

        List<Integer> toKill = new ArrayList<Integer>();
        // Descendants are listed parents first, e.g. map {10:[11,12], 11:[13]} from 10 gives [11,
        // 13, 12].
        buildToKill(map, toKill, thisPid);

        killAll(toKill);

	}

    private static void killAll(List<Integer> toKill)
    {
        if (toKill.size() == 0) {
            Logger.debugMessage("Nothing to kill");
            return;
        }
        // Builds a space-separated list with a trailing space, so [11, 13, 12] becomes the command
        // "kill -9 11 13 12 ".
        String toKillStr="";
        for (Integer pid: toKill)
        {
            toKillStr+=pid;
            toKillStr += " ";
        }
        Logger.debugMessage("toKillStr: "+toKillStr);

        ProcessExecutor exec= new ProcessExecutor("kill -9 "+toKillStr);
        try {
            exec.execute();
        } catch (IOException e) {
            Logger.reportException(e);
            return;
        }
        // A non-zero exit, such as when a listed process has already ended, is only logged and
        // nothing is retried.
        int exitCode = exec.getExitCode();
        if (exitCode != 0) {
            Logger.debugMessage("kill exited with exit code " + exitCode);
        }

        String out = exec.getStandardOutput();
        if (out.length() != 0) {
            Logger.debugMessage("Output:");
            System.out.print(out);
        }

        String err = exec.getErrorOutput();
        if (err.length() != 0) {
            Logger.debugMessage("Error:");
            System.out.print(err);
        }

    }

    /**
     * Recursive depth-first walk; each child is added before its own children, and a PID with no
     * entry in the map ends that branch.
     */
    private static void buildToKill(Map<Integer, List<Integer>> map, List<Integer> toKill, Integer from)
    {
        String s = "";
        List<Integer> children = map.get(from);
        if (children == null) return;
        for (Integer child : children) {
            toKill.add(child);
            buildToKill(map, toKill, child);
        }
    }

    public static Map<Integer, List<Integer>> getProcessMap() {
        String psLine = "ps -eo pid,ppid,args";
        ProcessExecutor ps = new ProcessExecutor(psLine);

        try {
            ps.execute();
        } catch (IOException e) {
            Logger.reportException(e);
            return null;
        }

        // Any non-zero ps exit makes the method return null, so killAllChildrenOfThis stops
        // without killing anything.
        if (ps.getExitCode() != 0) {
            Logger.debugMessage("ps returned exit code " + ps.getExitCode());
            Logger.debugMessage("Output: " + ps.getStandardOutput());
            Logger.debugMessage("Output: " + ps.getErrorOutput());
            return null;
        }

        Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
        BufferedReader reader = new BufferedReader(new StringReader(ps.getStandardOutput()));
        String cmd = null, args=null;
        int pid=-1, ppid=-1;
        try {
            String s;
            while ((s = reader.readLine()) != null) {
                // The ps header line fails Integer.parseInt and is skipped, as is any line with
                // fewer than three tokens.
                StringTokenizer st = new StringTokenizer(s, " \t");
                try {
                    pid = Integer.parseInt(st.nextToken());
                    ppid = Integer.parseInt(st.nextToken());
                    cmd = st.nextToken();
                    if (st.hasMoreTokens()) {
                        // Switching the delimiter to "\n" takes the rest of the line as one token,
                        // so arguments with spaces stay whole.
                        args = st.nextToken("\n");
                    }
                } catch (NoSuchElementException e) {
                    Logger.debugMessage("Error parsing: " + s);
                    continue;
                } catch (NumberFormatException e) {
                    Logger.debugMessage("Error parsing: " + s);
                    continue;
                }

                // A command named ps or ntps, this ps call included, is left out, and neither it
                // nor its children are reached from its parent.
                String name = cmd.substring(cmd.lastIndexOf('/') + 1);
                if (name.equals("ps") || name.equals("ntps")) {
                    continue;
                }

                if (pid == -1 || ppid == -1) continue;
                Integer pidi = new Integer(pid);
                Integer ppidi = new Integer(ppid);

                // Builds the parent-to-children map, creating each parent's list on its first
                // child.
                List<Integer> l = map.get(ppidi);
                if (l == null) {
                    l = new ArrayList<Integer>();
                    map.put(ppidi, l);
                }
                l.add(pid);
            }
            return map;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

	public static String getOsName() {
		ProcessExecutor exec = new ProcessExecutor(new String [] {"bash", "-c", "uname"});

        try {
            exec.execute();
        } catch (IOException e) {
            Logger.reportException(e);
        }

        String s = exec.getStandardOutput();
        // Newlines become spaces, so "Linux\n" is returned as "Linux " with a trailing space.
        s = s.replaceAll("\n", " ");
        return s;
	}
}
