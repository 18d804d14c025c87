/*
 * Kills every descendant process of the running JVM by calling external tools. getThisPid learns
 * this process's PID by running a shell that echoes $PPID, and keeps it in a static field.
 * killAllChildrenOfThis then builds a parent-to-children map from `ps -eo pid,ppid,args`. It walks
 * that map depth-first from the PID to collect the descendants and sends them all to a single
 * `kill -9`. Each external command runs through ProcessExecutor, and failures are logged rather
 * than thrown.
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

public class Killer {

  // thisPid of this run
  private static int thisPid = -1;

  // list of known shells
  // it is cheating to use hardcoded knowledge:
  private static String [] [] pss = { 
    {"bash", "-c", "echo $PPID"},
    {"ksh", "-c", "echo $PPID"},
    {"sh", "-c", "echo $PPID"}
  };

  // obtain PID of this process indirectly through running shell:
  public static int getThisPid() {
    // A cached PID is reused; -1 means no shell has yet given a usable value, so a failed lookup
    // is tried again on each call.
    if (thisPid != -1) return thisPid;
    for (int i = 0; i < pss.length; i++) {
      String [] ps = pss[i];
      ProcessExecutor exec = new ProcessExecutor(ps);
      try {
        exec.execute();
      } catch (IOException e) {
        tonga.util.logger.Logger.reportException(e);
        continue;
      }
      try {
        String s = exec.getStandardOutput();
        // The shell prints its parent's PID followed by a newline, so "4711\n" becomes "4711"
        // before parsing.
        s = s.replaceAll("\n","");
        tonga.util.logger.Logger.debugMessage(s);
        thisPid = Integer.parseInt(s);
      } catch (NumberFormatException e) {
        tonga.util.logger.Logger.reportException(e);
      };
      // PID 1 is rejected as this process's PID, so the loop goes on to the next shell in pss.
      if (thisPid == 1)
        thisPid = -1;
      if (thisPid != -1)
        break;
    }
    return thisPid;
  }
  
  // kill all children of this process
  public static void killAllChildrenOfThis() {
    // get PID of this process
    int thisPid = getThisPid();
    if (thisPid == -1) {
      tonga.util.logger.Logger.debugMessage("Unable to determine PID of current process");
      return;
    }
    // obtain process map ( PID -> list of PIDs of children processes )
    Map<Integer,List<Integer>> map = getProcessMap();
    if (map == null) {
      tonga.util.logger.Logger.debugMessage("Unable to obtain process map");
      return;
    }

    List<Integer> toKill = new ArrayList<Integer>();
    // The list holds the whole subtree below thisPid, each parent before its children; thisPid
    // itself is never added, so this process is not killed.
    buildToKill(map, toKill, thisPid);
    killAll(toKill);
   
  }

  private static void killAll(List<Integer> toKill) {

    // build a list of pids:
    String toKillStr = "";
    if (toKill.size() == 0) {
      tonga.util.logger.Logger.debugMessage("Nothing to kill");
      return;
    }

    for(Integer pid: toKill) {
      toKillStr += pid;
      toKillStr += " ";
    }
    tonga.util.logger.Logger.debugMessage("toKillStr: " + toKillStr);

    // All PIDs go into one command line, e.g. [12, 15] gives "kill -9 12 15 ". The string form is
    // split on whitespace, so the trailing space adds no argument.
    ProcessExecutor exec = new ProcessExecutor("kill -9 "+toKillStr);
    try {
      exec.execute();
    } catch (IOException e) {
      tonga.util.logger.Logger.reportException(e);
      return;
    }
    int exitCode = exec.getExitCode();
    // A nonzero exit is only logged, and the output is still dumped, because kill can fail for one
    // PID while killing the others.
    if (exitCode != 0) {
      tonga.util.logger.Logger.debugMessage("kill exited with exit code " + exitCode);

    }

    // dump out output/err:
    String out = exec.getStandardOutput();
    if (out.length() != 0) {
      tonga.util.logger.Logger.debugMessage("Output:");
      System.out.print(out);
    }

    String err = exec.getErrorOutput();
    if (err.length() != 0) {
      tonga.util.logger.Logger.debugMessage("Error:");
      System.out.print(err);
    }
  }

  /**
   * Depth-first walk: each child is added and then its own descendants. For the map {10:[11,12],
   * 11:[13]} starting at 10, the list becomes [11, 13, 12]. A PID with no entry in the map is a
   * leaf.
   */
  private static void buildToKill(Map<Integer,List<Integer>> map, List<Integer> toKill, Integer from) {
    String s="";
    List<Integer> children = map.get(from);
    if (children != null) {
      for (Integer child: children) {
        toKill.add(child);
        buildToKill(map, toKill, child);
      }

    }


  }


  public static Map<Integer,List<Integer>> getProcessMap() {
    // run ps process and build a map
    // PID -> List of PIDs of its children
    String psLine = "ps -eo pid,ppid,args";
    ProcessExecutor ps = new ProcessExecutor(psLine);
    try {
      ps.execute();
    } catch (IOException e) {
      tonga.util.logger.Logger.reportException(e);
      return null;
    }
    // A failed ps makes the map null, so killAllChildrenOfThis stops without killing anything.
    if (ps.getExitCode() != 0) {
      tonga.util.logger.Logger.debugMessage("ps returned exit code " + ps.getExitCode());
      tonga.util.logger.Logger.debugMessage("Output: " + ps.getStandardOutput());
      tonga.util.logger.Logger.debugMessage("Output: " + ps.getErrorOutput());
      return null;
    }
    Map<Integer,List<Integer>> map = new HashMap<Integer,List<Integer>>();
    BufferedReader reader = new BufferedReader(new StringReader(ps.getStandardOutput()));
    String s;
    String cmd = null;
    String args = null;
    int pid = -1;
    int ppid = -1;
    try {
      while ( (s = reader.readLine()) != null ) {
        StringTokenizer st = new StringTokenizer(s," \t");
        try {
          // The ps header line "PID PPID COMMAND" fails parseInt here and is skipped by the
          // NumberFormatException handler below.
          pid = Integer.parseInt(st.nextToken());
          ppid = Integer.parseInt(st.nextToken());
          cmd = st.nextToken();
          // Switching the delimiter to "\n" makes args take the rest of the line, spaces included.
          if (st.hasMoreTokens())
            args = st.nextToken("\n");
        } catch (NoSuchElementException e) {
          tonga.util.logger.Logger.debugMessage("Error parsing: " + s);
          continue;
        } catch (NumberFormatException e) {
          tonga.util.logger.Logger.debugMessage("Error parsing: " + s);
          continue;
        }
        // Any command named "ps" is left out of the map. This includes the ps
        // process started here, so it never becomes a kill target.
        if (cmd.equals("ps") || cmd.endsWith("/ps")) continue;
        if (cmd.contains("ntps")) continue;
        if (pid == -1 || ppid == -1) continue;
        Integer pidi = new Integer(pid);
        Integer ppidi = new Integer(ppid);
        // Keys are parent PIDs. Each line appends its own PID to its parent's list, and the list
        // is created the first time that parent is seen.
        List<Integer> l = map.get(ppidi);
        if (l == null) {
          l = new ArrayList<Integer>();
          map.put(ppidi, l);
        }
        l.add(pid);
      }
      return map;
    } catch (IOException e) {
      tonga.util.logger.Logger.reportException(e);
      return null;
    }
  }

  /** @return os name, ex. SunOS */
  public static String getOsName() {
    ProcessExecutor exec = new ProcessExecutor(new String[] {"bash", "-c", "uname"});
    try {
      exec.execute();
    } catch (IOException e) {
      tonga.util.logger.Logger.reportException(e);
    }
    String s = exec.getStandardOutput();
    // Newlines become spaces, so "Linux\n" is returned as "Linux " with a trailing space.
    s = s.replaceAll("\n"," ");
    return s;
  }
};
