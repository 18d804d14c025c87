/*
 * Collects diagnostics when a handled process times out. It snapshots the process tree, finds the
 * timed-out process, and handles its descendants before the process itself. For each process it
 * can write a core dump, then records pid, parent pid, executable and environment, and runs gdb,
 * pstack and the JDK tools jinfo, jstack and jstat against it. It then captures system-wide ps,
 * top, prstat and vmstat output. Every external command runs through Subprocess with a 60-second
 * limit, and its combined output is saved to a file in workDir.
 */
package tonga.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

import jrockit.qa.tools.processhandler.HandledProcess;
import jrockit.qa.tools.processhandler.ProcessHandler;
import jrockit.qa.tools.processhandler.ProcessSnapshot;
import jrockit.qa.tools.processhandler.ProcessSnapshotNode;
import jrockit.qa.tools.processhandler.ProcessSnapshotTree;

class DefaultTimeoutHandler extends TimeoutHandler {
	private static final int TOOLS_TIMEOUT = 60 * 1000; // ms
	private final File workDir;
	private final File testJDK;
	private final boolean coreDump;

	private class Tool {
		private final String bin;
		private final String flags;

		/**
		 * Reads JAVA_64_BITS from the process's environment. A missing or blank value means no
		 * extra flag; any other value is passed to JDK tools as a -J option.
		 */
		Tool(Map<String, String> env, File testJDK) {
			String flagValue = env.get("JAVA_64_BITS");
			this.bin = testJDK + "/bin/";
			this.flags = (flagValue != null && flagValue.trim().length() != 0) ? flagValue
					: null;
		}

		void jdk(String exec, String[] args, String fileName)
				throws FileNotFoundException {
			// The array holds the executable and the args, plus one slot for the flag when there
			// is one. For example, args {pid} with flags F gives {bin+"jstack", pid, "-JF"}.
			String[] cmd = new String[args.length + (flags == null ? 1 : 2)];
			cmd[0] = bin + exec;
			System.arraycopy(args, 0, cmd, 1, args.length);
			if (flags != null) {
				cmd[args.length + 1] = "-J" + flags;
			}
			system(cmd, fileName);
		}

		void system(String[] cmd, String fileName) throws FileNotFoundException {
			// The output is saved to workDir/fileName whatever the exit code. If execution throws
			// IOException, the saved file holds that error message instead.
			Subprocess.call(cmd, TOOLS_TIMEOUT).save(new File(workDir, fileName));
		}
	}

	DefaultTimeoutHandler(File workDir, File testJDK, boolean coreDump) {
			this.workDir  = workDir;
			this.testJDK = testJDK;
			this.coreDump = coreDump;
	}

	@Override
	public void handleTimeout(HandledProcess process) throws Exception {
		ProcessSnapshotTree processSnapshotTree = process.getProcessHandler().createProcessSnapshotTree();
		ProcessSnapshotNode processSnapshotNode = processSnapshotTree
				.findProcess(process);
		if (processSnapshotNode != null) {
			processTree(processSnapshotNode);
		}
	}

	/**
	 * Depth-first post-order recursion, so children are handled before their parent: for A with
	 * child B, B's files are written before A's.
	 */
	private void processTree(ProcessSnapshotNode process) throws Exception {
		Collection<ProcessSnapshotNode> children = process.getChildren();
		if (children != null) {
			for (ProcessSnapshotNode child : children) {
				processTree(child);
			}
		}
		// Calls the private ProcessSnapshot overload, not the public HandledProcess one.
		handleTimeout(process.getProcessSnapshot());
	}

	private void handleTimeout(ProcessSnapshot process) throws Exception {
		ProcessHandler processHandler = process.getProcessHandler();

		if (coreDump) {
			// The dump is written into workDir before any tool attaches to the process.
			processHandler.dump(process, workDir);
		}

		Map<String, String> env = process.getProcessHandler().getEnvironment();
		Tool tool = new Tool(env, testJDK);

		// Per-process files carry the pid, so processes in one tree don't overwrite each other.
		// The system-wide logs written by gatherSystemInfo use fixed names and are rewritten for
		// each process in the tree.
		writeProcessInfo(process, "info." + process.getProcessID());
		writeBacktraceInfo(tool, process);
		gatherSystemInfo(tool);
	}

	private void writeProcessInfo(ProcessSnapshot processSnapshot,
			String fileName) throws IOException {
		PrintWriter out = new PrintWriter(new File(workDir, fileName));
		try {
		out.println("pid: " + processSnapshot.getProcessID());
		out.println("parent pid: " + processSnapshot.getParentProcessID());
		out.println("executable name: " + processSnapshot.getExecutableName());
		ProcessHandler processHandler = processSnapshot.getProcessHandler();
		out.println();
		out.println("Environments:");
		for (Map.Entry<String, String> env : processHandler.getEnvironment()
				.entrySet()) {
			out.println(env.getKey() + " = " + env.getValue());
		}
		} finally {
			out.close();
		}
	}

	private void writeBacktraceInfo(Tool tool, ProcessSnapshot process)
			throws FileNotFoundException {
		final String pid = Integer.toString(process.getProcessID());
		tool.system(new String[] { "gdb", "--pid=" + pid, "--batch", "-ex",
				"thread apply all bt full" }, pid + ".gdb");
		tool.system(new String[] { "pstack", pid }, pid + ".pstack");
		tool.jdk("jinfo", new String[] { pid }, pid + ".jinfo");
		tool.jdk("jstack", new String[] { pid }, pid + ".jstack");
		// -F forces the attach, -m adds native frames and -l adds lock information.
		tool.jdk("jstack", new String[] { "-F", "-m", "-l", pid }, pid + ".jstack.fml");
		// Samples GC cause every 5 ms, ten times.
		tool.jdk("jstat", new String[] { "-gccause", pid, "5", "10" },
					pid + ".jstat.gccause");
	}

	private void gatherSystemInfo(Tool tool) throws FileNotFoundException {
		tool.system(new String[] { "ps", "-ef" }, "ps.log");
		// The top flags differ by platform: on Mac OS X it takes two samples with -l, elsewhere it
		// runs one batch-mode iteration.
		if (System.getProperty("os.name").equals("Mac OS X")) {
			tool.system(new String[] { "top", "-l", "2" }, "top.log");
		} else {
			tool.system(new String[] { "top", "-b", "-n", "1" }, "top.log");
		}
		// Runs on every platform; whatever output or error text results is saved.
		tool.system(new String[] { "prstat", "-a", "1", "1" }, "prstat.log");
		tool.system(new String[] { "vmstat", "2", "2" }, "vmstat.log");
	}

}
