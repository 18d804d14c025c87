package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A process handler that launches processes on the native OS.
 * 
 */
public abstract class AbstractProcessHandler implements ProcessHandler {
	
	public final static String NONEWGROUP_SYSTEM_PROPERTY_NAME =
			"jrockit.qa.tools.processhandler.nonewgroup";
	
	private static boolean noNewGroup = false;
	static {
		// If the NONEWGROUP_SYSTEM_PROPERTY_NAME system property is defined (no matter what its value),
		// the creation of new groups will not be allowed.
		if (System.getProperty(NONEWGROUP_SYSTEM_PROPERTY_NAME) != null) {
			noNewGroup = true;
		}
	}
	
	// Parameters for a create call.
	private String command[];
	private Map<String, String> environment;
	private File dir;
	/**
	 * New groups are on by default unless the property was set.
	 */
	private boolean newGroup = !noNewGroup;
	
	private boolean sigintDefault = false;
	
	/** If true, adds system property NONEWGROUP_SYSTEM_PROPERTY_NAME to the command line used when the
	 * process is created.
	 */
	private boolean noNewGroupProperty = false;
	
	/**
	 * Sole constructor.
	 */
	protected AbstractProcessHandler() {
		// Default environment is to inherit all variables from current environment
		environment = new HashMap<String, String>(System.getenv());
	}
	
	/* Inherited. */
	public String[] getCommand() {
		return command;
	}
	
	/* Inherited. */
	public void setCommand(String command) {
		// Splits on whitespace only; quotes are not honoured. E.g. "java -version" -> ["java",
		// "-version"], but "a 'b c'" gives three tokens.
		StringTokenizer st = new StringTokenizer(command);
		String cmdarray[] = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			cmdarray[i++] = st.nextToken();
		}
		setCommand(cmdarray);
	}
	
	/* Inherited. */
	public void setCommand(String command[]) {
		this.command = command;
	}
	
	/* Inherited. */
	public Map<String, String> getEnvironment() {
		return environment;
	}
	
	/* Inherited. */
	public void setEnvironment(Map<String, String> environment) {
		this.environment = environment;
	}
	
	/* Inherited. */
	public File getDir() {
		return dir;
	}
	
	/* Inherited. */
	public void setDir(File dir) {
		this.dir = dir;
	}
	
	/* Inherited. */
	public boolean isNewGroup() {
		return newGroup;
	}
	
	/* Inherited. */
	public void setNewGroup(boolean newgroup) throws NoNewGroupException {
		// Turning new groups off is always allowed; turning them on fails while the property is
		// set.
		if (noNewGroup && newgroup) {
			throw new NoNewGroupException("Creation of new groups has been prevented.");
		}
		this.newGroup = newgroup;
	}
	
	public boolean isNoNewGroupProperty() {
		return noNewGroupProperty;
	}

	public void setNoNewGroupProperty(boolean noNewGroupProperty) {
		this.noNewGroupProperty = noNewGroupProperty;
	}
	
	/* Inherited. */
	public HandledProcess execute() throws IOException, NullPointerException {
		String cmdarray[];
		// Inserts the property right after the executable, e.g. ["java", "Main"] -> ["java",
		// "-D...nonewgroup=true", "Main"]. This branch needs at least one command element.
		if (noNewGroupProperty) {		
			cmdarray = new String[command.length+1];
			cmdarray[0] = command[0];
			cmdarray[1] = "-D" + NONEWGROUP_SYSTEM_PROPERTY_NAME + "=true";
			System.arraycopy(command, 1, cmdarray, 2, command.length-1);
		} else {
			// A shallow copy, so later changes to the caller's array do not alter what is
			// launched.
			cmdarray = command.clone();
		}

		// Same preconditions as ProcessBuilder.start: non-empty and no null elements.
		if (cmdarray.length == 0) {
			throw new IndexOutOfBoundsException();
		}
		for (String aCmdarray : cmdarray) {
			if (aCmdarray == null) {
				throw new NullPointerException();
			}
		}
		
		// The security manager, when present, vets the executable name before launch.
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkExec(cmdarray[0]);
		}
		
		return execInternal(cmdarray, environment, dir, newGroup);
	}
	
	/**
	 * Launches a process on the native platform.
	 * (Assumes that the preconditions checked by execute are fulfilled.)
	 * 
	 * @param command the command to execute
	 * @param environment the environment for the new process
	 * @param dir the working directory of the subprocess
	 * @param newGroup if the process shall become the leader of a new group
	 * @return the handled process
	 * @throws IOException
	 */
	protected abstract HandledProcess execInternal(String command[], Map<String, String> environment,
			File dir, boolean newGroup) throws IOException;
	
	/* Inherited. */
	public ProcessSnapshotTree createProcessSnapshotTree() throws IOException {
		return new ProcessSnapshotTree(getAllProcesses());
	}
	
	/* Inherited */
	public boolean isSigintDefault() {
		return sigintDefault;
	}

	public void setSigintDefault(boolean sigintDefault) {
		this.sigintDefault = sigintDefault;
	}
	
}
