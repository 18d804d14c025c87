package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jrockit.qa.tools.processhandler.actions.ActionList;

/**
 * An abstract handled process.
 *
 */
public abstract class AbstractHandledProcess implements HandledProcess {
	
	private ProcessHandler processHandler;
	
	// True if the process has been started in a new system-dependent group.
	private boolean newGroup;
	
	private String command[];
	private Map<String, String> environment;
	private File dir;
	
	private ActionList actionList;
	
	/**
	 * Sole constructor.
	 * 
	 * @param processHandler the process handler creating this instance
	 * @param newGroup value for the newGroup field
	 * @param command the command parameter used upon create
	 * @param environment the environment parameter used upon create
	 * @param dir the dir parameter used upon create
	 */
	protected AbstractHandledProcess(ProcessHandler processHandler, boolean newGroup,
			String command[], Map<String, String> environment, File dir) {
		this.processHandler = processHandler;
		this.newGroup = newGroup;
		this.command = command;
		this.environment = environment;
		// A null dir falls back to the current working directory at construction, so getDir never
		// returns null.
		this.dir = dir != null ? dir : new File(System.getProperty("user.dir"));
	}

	/* Inherited. */
	public String[] getCommand() {
		return command;
	}
	
	/* Inherited. */
	public Map<String, String> getEnvironment() {
		return environment;
	}
	
	/* Inherited. */
	public File getDir() {
		return dir;
	}
	
	/* Inherited. */
	public ActionList getActionList() {
		return actionList;
	}
	
	/* Inherited. */
	public boolean isNewGroup() {
		return newGroup;
	}
	
	/**
	 * Sets the new-group status of the instance (for subclass implementations).
	 * 
	 * @param newGroup the new-group status
	 */
	protected void setNewGroup(boolean newGroup) {
		this.newGroup = newGroup;
	}
	
	/* Inherited. */
	public ProcessHandler getProcessHandler() {
		return processHandler;
	}
	
	/* Inherited. */
	abstract public long getNativeStartTime();
	
	/* Inherited. */
	public void kill() throws IOException {
		kill(true);
	}
	
	/* Inherited. */
	public void killGroup() throws IOException, NoNewGroupException {
		killGroup(true);
	}
	
	/* Inherited. */
	public void killGroup(boolean nicely) throws IOException, NoNewGroupException {
		if (isNewGroup()) {
			killGroupInternal(nicely);
		} else {
			throw new NoNewGroupException("This process was not started in a new group.");
		}
	}
	
	/**
	 * Kills the group of the process. If nicely is true, a signal that allows the process to shut
	 * down peacefully will be sent first. <code>killGroup</code> guarantees that the process was started in a
	 * new group before calling <code>killGroupInternal</code>.
	 * 
	 * @param nicely if a signal that allows the processes to shut down shall be sent
	 * @throws IOException
	 */
	protected abstract void killGroupInternal(boolean nicely) throws IOException;
	
	/* Inherited. */
	public void killTree() throws IOException, InterruptedException {
		// Snapshots and suspends the tree repeatedly until a pass suspends nothing. That way
		// children spawned while suspending are frozen too before anything is killed. The loop
		// also stops if the process is gone or the thread is interrupted.
		ProcessSnapshotNode node = null;
		IOException savedException = null;
		
		try {
			for (;;) {
				ProcessSnapshotTree tree = processHandler.createProcessSnapshotTree();
				node = tree.findProcess(this);
				if (node == null) {
					break;
				}
				if (node.suspendTree() <= 0 || Thread.currentThread().isInterrupted()) {
					break;
				}
			}
		} catch (IOException e) {
			// The error is held so the kill below still runs on the last node found; it is
			// rethrown at the end.
			savedException = e;
		}
		
		// Null when the process was not found or the first snapshot failed.
		if (node != null) {
			node.killTree(false);
		}
		
		// The group is killed as well, reaching members no longer in the process tree.
		if (newGroup) {
			killGroupInternal(false);
		}
		
		// Thread.interrupted() clears the flag. Interruption is reported ahead of any saved
		// IOException.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		if (savedException != null) {
			throw savedException;
		}
	}
	
	/* Inherited. */
	public void dumpTree() throws IOException, InterruptedException {
		// If the process is not found, nothing is dumped or killed. Otherwise the tree is killed
		// after the dump even when the dump fails.
		ProcessSnapshotTree tree = processHandler.createProcessSnapshotTree();
		ProcessSnapshotNode node = tree.findProcess(this);
		IOException savedException =  null;
		if (node != null) {
			try {
				internalDumpTree(node);
			} catch (IOException e) {
				savedException = e;
			}

			node.killTree(false);
			
			if (newGroup) {
				killGroupInternal(false);
			}
		}

		if (savedException != null) {
			throw savedException;
		}
	}
	

	/**
	 * Tree dump method, which subclasses may override to change or abort the dump.
	 *
	 * @param node the node to dump from.
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected void internalDumpTree(ProcessSnapshotNode node) throws IOException, InterruptedException {
		node.dumpTree();
	}
	
	/* Inherited. */
	public void setActions(ActionList actionList) {
		this.actionList = actionList;
	}
	
	/* Inherited. */
	public void runActions() throws IOException, InterruptedException {
		// Without a set list, a fresh default list is created on every call.
		if (actionList != null) {
			actionList.executeActions(this);
		} else {
			ActionList defaultActions = ActionList.createDefaultList();
			defaultActions.executeActions(this);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}
	
}
