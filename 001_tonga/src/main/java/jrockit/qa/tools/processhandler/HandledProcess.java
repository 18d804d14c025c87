package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import jrockit.qa.tools.processhandler.actions.ActionList;

/**
 * 
 * HandledProcess wraps java.lang.Process and adds more functionality.
 * 
 */
public interface HandledProcess {

	/**
	 * Returns the wrapped command.
	 * 
	 * @return the command
	 */
	public String[] getCommand();
	
	/**
	 * Returns the wrapped environment parameter.
	 * 
	 * @return the environment
	 */
	public Map<String, String> getEnvironment();
	
	/**
	 * Returns the wrapped directory parameter.
	 * 
	 * @return the directory
	 */
	public File getDir();
	
	/**
	 * Returns the ActionList this instance is using, or null if none is set.
	 * 
	 * @return the action list
	 */
	public ActionList getActionList();
	
	/**
	 * Returns if this process is in a new group of processes or not.
	 * 
	 * @return true if new group, otherwise false
	 */
	public boolean isNewGroup();
	
	/**
	 * Returns the process handler creating this instance.
	 * 
	 * @return the process handler
	 */
	public ProcessHandler getProcessHandler();
	
	/**
	 * Returns the time when the process started, as reported by the operating system.
	 * @return the start time
	 */
    public long getNativeStartTime();
    
    /**
	 * Returns the exit value for the process.
	 * 
	 * @return the exit value of the subprocess represented by this HandledProcess. By
	 * convention, the value 0 indicates normal termination.
	 * @throws IOException
	 * @throws IllegalThreadStateException if the subprocess represented by this Process object has
	 * not yet terminated.
	 */
    public int exitValue() throws IOException, IllegalThreadStateException;
    
    /**
	 * Returns the standard error stream (stderr) for the subprocess represented by this
	 * HandledProcess.
	 * 
	 * @return the standard error stream.
	 */
    public InputStream getErrorStream();

    /**
	 * Returns the stream connected to the standard output (stdout) of the subprocess
	 * represented by this HandledProcess.
	 * 
	 * @return the stream reading the subprocess' standard output.
	 */
    public InputStream getInputStream();
    
    /**
	 * Returns the stream connected to the standard input (stdin) of the subprocess
	 * represented by this HandledProcess.
	 * 
	 * @return the stream writing to the subprocess' standard input.
	 */
    public OutputStream getOutputStream();

    /**
	 * Returns the unique process identifier used by the native OS for this process.
	 * 
	 * @return the process ID.
	 */
    public int getProcessID();

    /**
	 * @return This waits for the subprocess represented by the Process it's invoked on to terminate
	 * and returns the subprocess' exit value.
	 * @throws InterruptedException if the current thread is interrupted by another thread while
	 * it's waiting, then the wait is ended and an InterruptedException is thrown.
     * @throws IOException 
	 */
    public int waitFor() throws InterruptedException, IOException;
    
    /**
	 * Closes all streams connected to this process.
	 * @throws IOException 
	 */
	public void close() throws IOException;
	
	/**
	 * Checks if the process is alive.
	 * 
	 * @return true if alive, otherwise false
	 * @throws IOException 
	 */
	public boolean isAlive() throws IOException;
	
	/**
	 * Kills this process, giving it a chance to shut down peacefully.
	 * @throws IOException 
	 */
	public void kill() throws IOException;
	
	/**
	 * Kills this process. If nicely is set to true, the process will be given a chance to shutdown
	 * down peacefully. (How the subprocess handles the signal depends on the configuration of the
	 * subprocess itself.)
	 * @param nicely if a signal that allows the program to shut down shall be sent
	 * @throws IOException 
	 */
	public void kill(boolean nicely) throws IOException;
	
	/**
	 * Kills the group of this process, giving its members a chance to shut down peacefully.
	 * @throws IOException 
	 * @throws NoNewGroupException 
	 */
	public void killGroup() throws IOException, NoNewGroupException;
	
	/**
	 * Kills the group of this process. If nicely is set to true, the process will be given a chance
	 * to shutdown down peacefully. (How the group's member handles the signal depends on 
	 * the configuration of each member.)
	 * @param nicely if a signal that allows the program to shut down shall be sent
	 * @throws IOException 
	 * @throws NoNewGroupException 
	 */
	public void killGroup(boolean nicely) throws IOException, NoNewGroupException;
	
	/**
	 * Kills this process and all its children, and all their children, etc.
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public void killTree() throws IOException, InterruptedException;

	/**
	 * Dumps the state of the process to a file. If the dump fails, an exception is thrown.
	 * 
	 * @throws IOException if the process has ended, or the dump file cannot be written
	 * @throws InterruptedException if the thread is interrupted so the dump is aborted
	 */
	public void dump() throws IOException, InterruptedException;
	
	/**
	 * Dumps the state of the process to a file. If the dump fails, an exception is thrown.
	 * 
	 * @param dir the directory to store the dump file in
	 * 
	 * @throws IOException if the process has ended, or the dump file cannot be written
	 * @throws InterruptedException if the thread is interrupted so the dump is aborted
	 */
	public void dump(File dir) throws IOException, InterruptedException;
	
	/**
	 * Dumps the state of this process and all its children, and all their children, etc.
	 * @throws IOException 
	 * @throws InterruptedException
	 */
	public void dumpTree() throws IOException, InterruptedException;
	
	/**
	 * Sets the ActionList the process should use when run.
	 * 
	 * @param actionList the ActionList
	 */
	public void setActions(ActionList actionList);
	
	/**
	 * Executes this process's ActionList, or a default list if none is set.
	 * 
	 * @throws InterruptedException
	 */
	public void runActions() throws IOException, InterruptedException;
	
}
