package tonga.util.parser.lcomponent;

import java.io.BufferedReader;
import java.io.Closeable;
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

/**
 * Finds and kills processes by reading ps output, so it needs ps and kill on a Unix-like system.
 */
public class Killer {
	/**
	 * Cache value for this PID, as this will never change during the
	 * life of this java process
	 */
	private static int thisPid = -1;
	
	/**
	 * Obtains the ON_TIMEOUT variable from the environment and returns it
	 * @param env the current environment
	 * @return the ON_TIMEOUT value or null if no such variable is defined
	 */
	public static String getOnTimeoutValue(EnvTable env) {
		Object onTimeoutObj = env.getEnv("ON_TIMEOUT");
		if (onTimeoutObj == null) {
			return null;
		}
		
		String onTimeout;
		if (onTimeoutObj.getClass().isArray() && Object[].class.isInstance(onTimeoutObj)) {
			onTimeout = ArrayOps.arrToStr((Object[])onTimeoutObj);
		} else {
			onTimeout = onTimeoutObj.toString();
		}
		return onTimeout;
	}
	
	/**
	 * Tries to run a program specified by the user whenever a timeout
	 * occurs
	 * @param env the current environment
	 * @param wd directory for the output logs, or null for the current directory
	 */
	public static void onTimeoutHook(EnvTable env, File wd) {
		// ON_TIMEOUT is split on single spaces, so no argument can contain a space. Its output
		// goes to on_timeout.log and on_timeout.err in wd. Every failure is only logged.
		String onTimeout = getOnTimeoutValue(env);
		if (onTimeout == null) {
			return;
		}
		
		ProcessBuilder pb = new ProcessBuilder(onTimeout.split(" "));
		BufferedReader in = null, inErr = null;
		PrintWriter out = null, outErr = null;
		try {
			Process p = pb.start();
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			inErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			File outFile, errFile;
			if (wd != null) {
				outFile = new File(wd, "on_timeout.log");
				errFile = new File(wd, "on_timeout.err");
			} else {
				outFile = new File("on_timeout.log");
				errFile = new File("on_timeout.err");
			}
			
			// Append mode keeps the output of earlier timeouts.
			out = new PrintWriter(new FileWriter(outFile, true));
			outErr = new PrintWriter(new FileWriter(errFile, true));
			final BufferedReader errIn = inErr;
			final PrintWriter errOut = outErr;
			// stderr is copied in its own thread so both pipes are drained at once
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
			errCopier.start();
			String inStr;
			while ((inStr = in.readLine()) != null) {
				out.append(inStr + "\n");
			}
			errCopier.join();
			while ((inStr = inErr.readLine()) != null) {
				outErr.append(inStr + "\n");
			}

			p.waitFor();
			in.close();
			inErr.close();
			out.flush();
			out.close();
			outErr.flush();
			outErr.close();
		} catch (Exception e) {
			Logger.reportException("Can't store ON_TIMEOUT", e);
		} finally {
			closeQuietly(in);
			closeQuietly(inErr);
			closeQuietly(out);
			closeQuietly(outErr);
		}
	}
	
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// nothing more can be done here
		}
	}
	
	/**
	 * Basic logic for determining the PID of the current Java process
	 * @return the PID, or -1 if it could not be determined
	 */
	public static int getThisPid() {
		if (thisPid != -1) {
			return thisPid;
		}
		
		// the runtime MXBean name has the form pid@host
		String[] mxName = ManagementFactory.getRuntimeMXBean().getName().split("@");
		int pid = Integer.parseInt(mxName[0]);
		// Only a pid above 1 is cached. Otherwise -1 is returned and the next call asks again.
		// parseInt throws if the part before '@' is not numeric.
		if (pid > 1) {
			thisPid = pid;
		}
		return thisPid;
	}
	
	/**
	 * Returns the pid of the first listed child of ppid whose ps line contains the command joined
	 * with single spaces. Returns null if none matches or ps could not run. An empty cmd matches
	 * any child of ppid. The ps header line fails to parse and is only logged.
	 */
	public static Integer getPid(String[] cmd, int ppid) {
		Integer resultPid = null;
		// list the running processes with ps
		List<String> psResult = new ArrayList<String>();
		try {
			Process detPID = Runtime.getRuntime().exec("ps -eo pid,ppid,args");
			BufferedReader stdout = new BufferedReader(new InputStreamReader(detPID.getInputStream()));
			for (String line = stdout.readLine(); line != null; line = stdout.readLine()) {
				psResult.add(line);
			}
		} catch (IOException e) {
			Logger.reportException("Unable to deterime Windows PID", e);
		}
		
		// join the command into a single string
		String cmdStr = "";
		if (cmd.length > 0) {
			cmdStr = cmd[0];
			for (int j = 1; j < cmd.length; j++) {
				cmdStr += " " + cmd[j];
			}
		}
		
		Iterator iter = psResult.iterator();
		while (iter.hasNext()) {
			String line = (String) iter.next();
			StringTokenizer st = new StringTokenizer(line, " \t");
			
			try {
				int curPid = Integer.parseInt(st.nextToken());
				int curPpid = Integer.parseInt(st.nextToken());
				if ((curPpid == ppid) && line.contains(cmdStr)) {
					resultPid = curPid;
					break;
				}
			} catch (NumberFormatException e) {
				Logger.reportException("Killer.getPid(): Error parsing line " + line, e);
			} catch (Exception e) {
				Logger.reportException("Unable to determine Windows PID", e);
			}
		}
		
		return resultPid;
	}
	
	/**
	 * Returns every descendant of pid, but not pid itself. Returns null if pid is -1 or no process
	 * map could be built.
	 */
	public static List<Integer> getAllChildrenOfThis(int pid) {
		if (pid == -1) {
			Logger.debugMessageOut("Unable to determine PID of current process");
			return null;
		}
		Logger.debugMessageOut("Killer: current PID: " + pid);
		
		/* Build the parent -> children map and collect all descendants
		 * of pid, parents before their children.
		 */
		Map<Integer, List<Integer>> map = getProcessMap();
		if (CollectionUtil.isEmpty(map)) {
			Logger.printlnToOut("Unable to obtain process map");
			return null;
		}
		for (Integer integer : map.keySet()) {
			Logger.debugMessageOut("Got process map:");
			Logger.debugMessageOut("\t" + integer + " -> " + StrUtil.collectionToString(map.get(integer)));
		}

		
		List<Integer> childList = new ArrayList<Integer>();
		buildToKill(map, childList, pid);
		return childList;
	}
	
	public static List<Integer> getAllChildrenOfThis() {
		int tPid = getThisPid();
		return getAllChildrenOfThis(tPid);
	}
	
	/**
	 * Sends SIGKILL to all pids in one kill command, and toKill must not be null. A non-zero exit
	 * code, such as when a process has already exited, is only printed.
	 */
	public static void killAll(List<Integer> toKill) {
		if (toKill.size() == 0) {
			Logger.printlnToOut("Nothing to kill");
			return;
		}
		
		String toKillStr = "";
		for (Integer pid : toKill) {
			toKillStr += pid;
			toKillStr += " ";
		}
		
		Logger.printlnToOut("To kill PID list: " + toKillStr);
		
		ProcessExecutor exec = new ProcessExecutor("kill -9 " + toKillStr);
		try {
			exec.execute();
		} catch (IOException e) {
			Logger.reportException(e);
			return;
		}
		int exitCode;
		if ((exitCode = exec.getExitCode()) != 0) {
			Logger.printlnToOut("kill exited with exit code " + exitCode);
		}
		String out;
		if ((out = exec.getStandardOutput()).length() != 0) {
			Logger.printlnToOut("Kill Out:");
			System.out.print(out);
		}
		String err;
		if ((err = exec.getErrorOutput()).length() != 0) {
			Logger.debugMessage("Kill Err:");
			System.out.print(err);
		}
	}
	
	/**
	 * Depth-first walk that adds each child before its own descendants.
	 */
	private static void buildToKill(Map<Integer, List<Integer>> map, List<Integer> toKill, Integer from) {
		String s = "";
		List<Integer> children = map.get(from);
		if (children != null) {
			for (Integer child : children) {
				toKill.add(child);
				buildToKill(map, toKill, child);
			}
		}
	}
	
	/**
	 * Maps each parent pid to its child pids in ps output order. Returns null if ps fails or exits
	 * non-zero. Lines that don't start with two numbers, such as the header, are skipped.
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
		if (ps.getExitCode() != 0) {
			Logger.printlnToOut("ps returned exit code " + ps.getExitCode());
			Logger.printlnToOut("Output: " + ps.getStandardOutput());
			Logger.printlnToOut("Output: " + ps.getErrorOutput());
			return null;
		}
		
		Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
		BufferedReader reader = new BufferedReader(new StringReader(ps.getStandardOutput()));
		String s;
		String cmd = null, args = null;
		int pid = -1, ppid = -1;
		try {
			while ((s = reader.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(s, " \t");
				try {
					pid = Integer.parseInt(st.nextToken());
					ppid = Integer.parseInt(st.nextToken());
					cmd = st.nextToken();
					if (st.hasMoreTokens()) {
						args = st.nextToken("\n");
					}
				} catch (NoSuchElementException e) {
					// don't care
					Logger.debugMessage("Error parsing: " + s);
					continue;
				} catch (NumberFormatException e) {
					// don't care - undocumented columns
					Logger.debugMessage("Error parsing: " + s);
					continue;
				}

				// ignore the process doing the ps(1), since it's already gone 
				// by the time we have the output
				String cmdBase = cmd.substring(Math.max(cmd.lastIndexOf('/'), cmd.lastIndexOf('\\')) + 1);
				if (cmdBase.equals("ps") || cmdBase.contains("ntps")) {
					continue;
				}
				
				// A process skipped by the "ps" filter above is missing as a child, so its
				// descendants can't be reached from buildToKill.
				if (pid != -1 && ppid != -1) {
					Integer pidi = new Integer(pid);
					Integer ppidi = new Integer(ppid);
					List<Integer> l;
					if ((l = map.get(ppidi)) == null) {
						l = new ArrayList<Integer>();
						map.put(ppidi, l);
					}
					l.add(pid);
				}
			}
		} catch (IOException e) {
			// not expected, the reader works on an in-memory string
			e.printStackTrace();
			return null;
		}

		return map;
	}
	
	public static String getOsName() 
	{ 
		// uname is run through bash. Line breaks become spaces, so a one-line answer ends with a
		// space.
		ProcessExecutor uname = new ProcessExecutor(new String[] {"bash", "-c", "uname"});
		try {
			uname.execute();
		} catch (IOException e) {
			Logger.reportException(e);
		}
		String s = uname.getStandardOutput();
		s = s.replaceAll("\n", " ");
		return s;
	}
}
