/*
 * Finds the PID of the running process by asking a child shell for its parent PID. It then builds
 * a parent-to-children map from "ps -eo pid,ppid,args" and sends SIGKILL to every descendant of
 * this process found in that map. killAllChildrenOfThis drives the steps in order: getThisPid,
 * getProcessMap, buildToKill, then killAll. The PID is cached in a static field after the first
 * good lookup, so later calls start no shell. Failures are reported and end the work early rather
 * than being thrown.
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
import tonga.util.misc.CollectionUtil;
import tonga.util.misc.StrUtil;

public class Killer
{
/**
 * Cached result of getThisPid; -1 means not yet known and makes the next call search again.
 */
private static int thisPid = -1;

/**
 * Shells tried in order; in each, $PPID expands to the shell's own parent, the process that
 * launched it.
 */
private static String [][] pss = {
	{"bash", "-c", "echo $PPID"},
	{"ksh", "-c", "echo $PPID"},
	{"sh", "-c", "echo $PPID"},
}
;


public static int getThisPid()
{
if(thisPid != -1)
	return thisPid;

for(int i = 0; i < pss.length; i++)
{
String [] ps = pss[i];
ProcessExecutor exec = new ProcessExecutor(ps);

try
{
exec.execute();
}
catch (IOException e)
{
Logger.reportException(e);
continue;
}

try
{
String s = exec.getStandardOutput();
// Strips the newline that echo appends, so "4321\n" parses as 4321.
s = s.replaceAll("\n", "");
Logger.debugMessage(s);
thisPid = Integer.parseInt(s);
}
catch (NumberFormatException e)
{
Logger.reportException(e);
}

// A parent PID of 1 is init, not this process, so the value is discarded and the next shell is
// tried.
if(thisPid == 1)
	thisPid = -1;

if(thisPid != -1)
	break;
}

return thisPid;
}


public static void killAllChildrenOfThis()
{



int tPid = getThisPid();

if(tPid == -1)
	{
	Logger.printlnToOut("Unable to determine PID of current process");
	return;
	}

Logger.printlnToOut("Killer: current PID: " + tPid);

Map <Integer, List <Integer>> map = getProcessMap();

if(CollectionUtil.isEmpty(map))
	{
	Logger.printlnToOut("Unable to obtain process map");
	return;
	}

for(Integer integer : map.keySet())
	{
	Logger.printlnToOut("Got process map:");
	Logger.printlnToOut("\t" + integer + " -> " + StrUtil.collectionToString(map.get(integer)));
	}

List <Integer> toKill = new ArrayList <> ();

// Walks the tree depth first: if tPid has children [5, 7] and 5 has child 9, the list becomes 5,
// 9, 7.
buildToKill(map, toKill, tPid);

killAll(toKill);
}


private static void killAll(List<Integer> toKill)
{
if(toKill.size() == 0)
	{
	Logger.printlnToOut("Nothing to kill");
	return;
	}

String toKillStr = "";

for(Integer pid : toKill)
	{
	toKillStr += pid;
	toKillStr += " ";
	}

Logger.printlnToOut("To kill PID list: " + toKillStr);

// All PIDs go to a single kill -9 call, e.g. "kill -9 5 9 7 "; a non-zero exit code is only
// logged.
ProcessExecutor exec = new ProcessExecutor("kill -9 " + toKillStr);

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

if(exitCode != 0)
	Logger.printlnToOut("kill exited with exit code " + exitCode);

String out = exec.getStandardOutput();

if(out.length() != 0)
	{
	Logger.printlnToOut("Kill Out:");
	System.out.print(out);
	}

String err = exec.getErrorOutput();

if(err.length() != 0)
	{
	Logger.debugMessage("Kill Err:");
	System.out.print(err);
	}
}


/**
 * Appends every descendant of from to toKill, each child before that child's own children;
 * recursion ends at a PID with no entry in the map.
 */
private static void buildToKill(Map<Integer, List<Integer>> map, List<Integer> toKill, Integer from)
{
String s = "";

List <Integer> children = map.get(from);

if(children != null)
	{
	for(Integer child : children)
		{
		toKill.add(child);
		buildToKill(map, toKill, child);
		}
	}
}


/**
 * Returns a map from parent PID to its child PIDs, or null when ps cannot be run or exits
 * non-zero.
 */
public static Map<Integer, List<Integer>> getProcessMap()
{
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

if(ps.getExitCode() != 0)
	{
	Logger.printlnToOut("ps returned exit code " + ps.getExitCode());
	Logger.printlnToOut("Output: " + ps.getStandardOutput());
	Logger.printlnToOut("Output: " + ps.getErrorOutput());
	return null;
	}

Map <Integer, List <Integer>> map = new HashMap <> ();

BufferedReader reader = new BufferedReader(new StringReader(ps.getStandardOutput()));

String s;
String cmd = null;
String args = null;
int pid = -1;
int ppid = -1;

try
{
// The ps header line fails Integer.parseInt and is skipped by the catch below, as is any line with
// fewer than three fields.
while((s = reader.readLine()) != null)
	{
	StringTokenizer st = new StringTokenizer(s, " \t");

	try
	{
	pid = Integer.parseInt(st.nextToken());
	ppid = Integer.parseInt(st.nextToken());
	cmd = st.nextToken();

	if(st.hasMoreTokens())
		args = st.nextToken("\n");
	}
	catch(NoSuchElementException e)
	{
	Logger.debugMessage("Error parsing: " + s);
	continue;
	}
	catch(NumberFormatException e)
	{
	Logger.debugMessage("Error parsing: " + s);
	continue;
	}

	// Any process whose command name is "ps", including the ps run here, is left out of the map.
	String cmdName = cmd.substring(cmd.lastIndexOf('/') + 1);
	if(cmdName.equals("ps") || cmdName.equals("ntps"))
		continue;

	if(pid == -1 || ppid == -1)
		continue;

	Integer pidi = new Integer(pid);
	Integer ppidi = new Integer(ppid);

	// Creates the child list the first time a parent is seen; children keep the order of the ps
	// output.
	List <Integer> l = map.get(ppidi);

	if(l == null)
		{
		l = new ArrayList <> ();

		map.put(ppidi, l);
		}

	l.add(pid);
	}

return map;

}
catch (IOException e)
{
e.printStackTrace();
return null;
}
}


public static String getOsName()
{

ProcessExecutor exec = new ProcessExecutor(new String [] {"bash", "-c", "uname"});

try
{
exec.execute();
}
catch (IOException e)
{
Logger.reportException(e);
}

String s = exec.getStandardOutput();
// The trailing newline of uname becomes a space, so the result reads e.g. "Linux ".
s = s.replaceAll("\n", " ");

return s;
}



}
