/*
 * Finds this JVM's process id and forcibly kills every descendant process on a Unix-like system.
 * getThisPid asks a child shell for its parent pid and caches it. getProcessMap parses ps output
 * into a map from parent pid to child pids, buildToKill walks that map depth-first from this pid,
 * and killAll sends one kill -9 for all the collected ids. killAllChildrenOfThis chains these
 * steps and returns after a debug message when the pid or the map cannot be obtained.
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

public class Killer
{
  /**
   * Cached result of getThisPid; -1 means it is not yet known.
   */
  static private int thisPid = -1;

  /**
   * Shells tried in order; each prints $PPID, the pid of the process that started that shell.
   */
  static private String pss[][] = {
      {"bash", "-c", "echo $PPID"},
      {"ksh", "-c", "echo $PPID"},
      {"sh", "-c", "echo $PPID"}
    };

  static public int getThisPid()
  {
    // Once a pid is found, no further shells are started.
    if (thisPid != -1) return thisPid;

    for (int i=0; i<pss.length; i++)
      {
        String[] ps = pss[i];

        ProcessExecutor exec = new ProcessExecutor(ps);
        try
          {
            exec.execute();
          }
        catch (IOException e)
          {
            Logger.reportException(e);

            // A shell that cannot be started is skipped in favour of the next one.
            continue;
          }
        try
          {
            String s = exec.getStandardOutput();
            // Strips newlines so that output such as 4321 followed by a newline parses as 4321.
            s = s.replaceAll("\n", "");
            Logger.debugMessage(s);

            thisPid = Integer.parseInt(s);
          }
        catch (NumberFormatException e)
        {
          Logger.reportException(e);
        }

        // A parent pid of 1 is treated as a failure, so the next shell is tried.
        if (thisPid == 1)
          thisPid = -1;

        if (thisPid != -1) break;

      } /*for i*/

    return thisPid;
  }

  static public void killAllChildrenOfThis()
  {
        int thisPid = Killer.getThisPid();

        if (thisPid == -1)
        {
            Logger.debugMessage("Unable to determine PID of current process");

            return;
        }

        Map<Integer, List<Integer>> map = Killer.getProcessMap();

        if (map == null)
        {
            Logger.debugMessage("Unable to obtain process map");

            return;
        }

        // Only descendants are collected; thisPid itself is never added, so this process is not in
        // the kill list.
        List<Integer> toKill = new ArrayList<Integer>();
        Killer.buildToKill(map, toKill, thisPid);

        Killer.killAll(toKill);
  }

  static private void killAll(List<Integer> toKill)
  {
    if (toKill.size() == 0)
    {
        Logger.debugMessage("Nothing to kill");

        return;
    }

    String toKillStr = "";

    //create string for killing...
    for (Integer pid: toKill)
    {
        // Each pid is followed by a space, so pids 12 and 15 give the string "12 15 ".
        toKillStr += pid;
        toKillStr = toKillStr + " ";
    }

    Logger.debugMessage("toKillStr: " + toKillStr);

    ProcessExecutor exec;

    //now kill...
    exec = new ProcessExecutor("kill -9 " + toKillStr);

    try
    {
        exec.execute();
    }
    catch (IOException e)
    {
      Logger.reportException(e);

      return;
    }

    int exitCode = exec.getExitCode();
    if (exitCode != 0)
    {
        Logger.debugMessage("kill exited with exit code " + exitCode);
    }

    String out = exec.getStandardOutput();
    if (out.length() != 0)
    {
        Logger.debugMessage("Output:");
        // Any output from kill is printed straight to System.out, while its label goes through the
        // debug logger.
        System.out.print(out);
    }
    String err = exec.getErrorOutput();
    if (err.length() != 0)
    {
        Logger.debugMessage("Error:");
        System.out.print(err);
    }
  }

  /**
   * Depth-first: each child is added before its own children. So for 100 with children 101 and
   * 102, where 101 has child 103, the list is 101, 103, 102. A pid absent from the map adds
   * nothing.
   */
  static private void buildToKill(Map<Integer, List<Integer>> map, List<Integer> toKill, Integer from)
  {
    String s = "";

    // process an entry
    List<Integer> children = map.get(from);
    if (children != null)
    {
        for (Integer child: children)
        {
            toKill.add(child);
            buildToKill(map, toKill, child);
        }
    }
  }

  static public  Map<Integer, List<Integer>> getProcessMap()
    {
        // Requests the pid, ppid and args columns. Each parsed line yields a pid, a ppid and the
        // first word of the command.
        String psLine = "ps -eo pid,ppid,args";

        ProcessExecutor ps = new ProcessExecutor(psLine);

        try
        {
            ps.execute();
        }
        catch (IOException e)
        {
          Logger.reportException(e);

          return null;
        }

        int exitCode = ps.getExitCode();
        if (exitCode != 0)
        {
            Logger.debugMessage("ps returned exit code " + ps.getExitCode());
            Logger.debugMessage("Output: " + ps.getStandardOutput());
            Logger.debugMessage("Output: " + ps.getErrorOutput());

            return null;
        }

        Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();

        BufferedReader reader = new BufferedReader(new StringReader(ps.getStandardOutput()));
        String s;
        String cmd = null;
        String args = null;
        int pid = -1;
        int ppid = -1;

        try
        {
            while ((s = reader.readLine()) != null)
            {
                // Splits on spaces and tabs; the header line fails integer parsing and is skipped
                // by the NumberFormatException handler.
                StringTokenizer st = new StringTokenizer(s, " \t");

                try
                {
                    pid = Integer.parseInt(st.nextToken());
                    ppid = Integer.parseInt(st.nextToken());
                    cmd = st.nextToken();
                    if (st.hasMoreTokens())
                        args = st.nextToken("\n");
                }
                catch (NoSuchElementException ee)
                {
                    Logger.debugMessage("Error parsing: " + s);

                    continue;
                }
                catch (NumberFormatException ee1)
                {
                    Logger.debugMessage("Error parsing: " + s);

                    continue;
                }

                // Commands named "ps" are left out, so the ps run itself never
                // enters the map.
                if (cmd.equals("ps") || cmd.endsWith("/ps") || cmd.contains("ntps"))
                    continue;

                // Each pid is appended to the list under its parent, and that list is created the
                // first time the parent is seen.
                if (pid != -1 && ppid != -1)
                {
                    Integer pidi = new Integer(pid);
                    Integer ppidi = new Integer(ppid);

                    List<Integer> l;

                    l = map.get(ppidi);
                    if (l == null)
                    {
                        l = new ArrayList<Integer>();
                        map.put(ppidi, l);

                    }
                    l.add(pid);
                }
            }
        }
        catch (IOException e)
        {
            // A read failure discards the whole map, and the caller gets null.
            e.printStackTrace();

            return null;
        }

        return map;
    }

}
