package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Linux implementation of HandledProcess.
 * 
 *
 */
public class LinuxHandledProcess extends AbstractHandledProcess {
		
    /** The reference to the underlying linux process. */
    private Process m_Process;
    
    /** The process identification. */
    private int m_ProcessID;
    
    private long m_NativeStartTime;
	
	/**
	 * Sole constructor.
	 * 
	 * @param processHandler the process handler creating this instance
	 * @param process the underlying process
	 * @param processID the native process id
	 * @param nativeStartTime the start time reported by the operating system
	 * @param newgroup if the process was started in a new group
	 */
	public LinuxHandledProcess(LinuxProcessHandler processHandler, Process process, int processID,
			long nativeStartTime, boolean newgroup) {
		// Command, environment and dir are read from the handler at construction, so the handler
		// must still hold this launch's settings.
		super(processHandler, newgroup, processHandler.getCommand(), processHandler.getEnvironment(),
				processHandler.getDir());
		
		m_Process = process;
		m_ProcessID = processID;
		m_NativeStartTime = nativeStartTime;
	}
	
	/* Inherited. */
	public int exitValue() throws IllegalThreadStateException {
		return m_Process.exitValue();
	}
	
	/* Inherited. */
	public InputStream getErrorStream() {
		return m_Process.getErrorStream();
	}

	/* Inherited. */
	public InputStream getInputStream() {
		return m_Process.getInputStream();
	}

	/* Inherited. */
	public OutputStream getOutputStream() {
		return m_Process.getOutputStream();
	}

	/* Inherited. */
	public int waitFor() throws InterruptedException {
		return m_Process.waitFor();
	}

	/* Inherited. */
	public void close() throws IOException {
		// If one close throws, the remaining streams stay open.
		m_Process.getErrorStream().close();
		m_Process.getOutputStream().close();
		m_Process.getInputStream().close();
	}

	/* Inherited. */
	public boolean isAlive() throws IOException {
		// The start time goes along with the pid so the check can tell this process from a later
		// one reusing the same pid.
		return getLinuxProcessHandler().isAlive(m_ProcessID, m_NativeStartTime);
	}

	/* Inherited. */
	public void kill(boolean nicely) throws IOException {
		// Only signals while alive, so a finished process's pid is not signalled.
		if (isAlive()) {
			getLinuxProcessHandler().kill(m_ProcessID, nicely);
		}
	}

	/* Inherited. */
	@Override
	protected void killGroupInternal(boolean nicely) throws IOException {
		// No liveness check here, since group members can outlive the leader.
		getLinuxProcessHandler().killGroup(m_ProcessID, nicely);
	}

	/* Inherited. */
	public void dump() throws IOException, InterruptedException {
		// Without an explicit directory, the dump goes to the process's working directory.
		getLinuxProcessHandler().dump(m_ProcessID, getDir());
	}

	/* Inherited. */
	public void dump(File dir) throws IOException, InterruptedException {
		getLinuxProcessHandler().dump(m_ProcessID, dir);
	}

	/* Inherited. */
	public int getProcessID() {
		return m_ProcessID;
	}
	
	/* Inherited. */
	@Override
	public long getNativeStartTime() {
		return m_NativeStartTime;
	}
	
	private LinuxProcessHandler getLinuxProcessHandler() {
		// The cast holds because the constructor accepts only a LinuxProcessHandler.
		return (LinuxProcessHandler) getProcessHandler();
	}
}
