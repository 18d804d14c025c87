/*
 * Adapts the inherited LinuxProcessHandler behaviour to Solaris: start times, states, names and
 * parent IDs come from SolarisPSInfo, and kill and suspend launch the kill command with signal
 * options. The first constructor call loads the SIGINT launcher picked by os.arch into
 * s_sigintLauncherPath, and the static flag makes later constructions skip this.
 */
package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;

/**
 * Process handler for Solaris.
 * 
 */
public class SolarisProcessHandler extends LinuxProcessHandler {

	private static final String NEW_GROUP_COMMAND = "setpgrp";

	/**
	 * Environment with the OS standard paths, used when launching external
	 * kill commands. Solaris style.
	 */
	private static final String[] EXEC_KILL_ENV = new String[] { "PATH=/usr/bin:/bin" };

	private static final String SETSIGINT_BIN_NAME_SOLARIS_X86 = "setsigint-solaris_x86";

	private static final String SETSIGINT_BIN_NAME_SOLARIS_SPARC = "setsigint-solaris_sparc";

	private static boolean s_launchersLoaded = false;

	SolarisProcessHandler() {
		// Locking the class object keeps two threads from both seeing the flag as false and
		// loading the launcher twice.
		synchronized (getClass()) {
			if (!s_launchersLoaded) {
				s_sigintLauncherPath = LinuxLauncherLoader.loadLauncher(getForceSigintLauncherName());
				s_launchersLoaded = true;
			}
		}
	}

	protected long getStartTimeFromPid(int pid) throws IOException {

		return new SolarisPSInfo(pid).getStartTime();
	}

	protected boolean isSuspended(int processID) throws IOException {
		return isStateSuspended(new SolarisPSInfo(processID).getState());
	}

	/**
	 * Returns null instead of throwing when the psinfo file cannot be read, so callers must skip
	 * null entries.
	 */
	protected ProcessSnapshot createProcessSnapshot(File pidDir) {
		try {
			SolarisPSInfo solarisPSInfo = new SolarisPSInfo(pidDir);

			return new LinuxProcessSnapshot(this, solarisPSInfo.getPid(), solarisPSInfo.getPPid(), solarisPSInfo
					.getStartTime(), solarisPSInfo.getName(), solarisPSInfo.getState());
		} catch (IOException e) {
		}
		return null;
	}

	protected String findNewSessionCommand() {
		return findCommand(NEW_GROUP_COMMAND);
	}

	void kill(int processID, boolean nicely) throws IOException {
		if (nicely) {
			execAndRelease(getKillCommand() + " " + processID);
		} else {
			execAndRelease(getKillCommand() + " -9 " + processID);
			// Also continue the process in case it is suspended
			execAndRelease(getKillCommand() + " -CONT " + processID);
		}
	}

	void killGroup(int processGroupID, boolean nicely) throws IOException {
		if (nicely) {
			// A negative ID addresses the whole process group, and -- stops option parsing so that
			// the ID is not taken as a signal.
			execAndRelease(getKillCommand() + " -- -" + processGroupID);
		} else {
			execAndRelease(getKillCommand() + " -9 -- -" + processGroupID);
			// Also continue the processes in case they are suspended
			execAndRelease(getKillCommand() + " -CONT -- -" + processGroupID);
		}
	}

	protected void suspendInternal(int processID) throws IOException {
		execAndRelease(getKillCommand() + " -STOP " + processID);
	}

	/**
	 * The command is split on whitespace and run with only the PATH in EXEC_KILL_ENV. The method
	 * closes the child's streams and returns without waiting, so the signal may not yet have been
	 * sent.
	 */
	private static void execAndRelease(String command) throws IOException {
		Process process = Runtime.getRuntime().exec(command, EXEC_KILL_ENV);
		process.getOutputStream().close();
		process.getInputStream().close();
		process.getErrorStream().close();
	}

	/**
	 * Any architecture name containing sparc picks the SPARC launcher; all others, amd64 included,
	 * get the x86 one.
	 */
	protected String getForceSigintLauncherName() {
		String arch = System.getProperty("os.arch");
		if (arch.indexOf("sparc") > -1) {
			return SETSIGINT_BIN_NAME_SOLARIS_SPARC;
		} else {
			return SETSIGINT_BIN_NAME_SOLARIS_X86;
		}
	}

}
