package tonga.util.parser.ltree;

import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.IfStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LoopStatment;

/**
 * Ordered list of language components that executeTree runs one after another.
 */
public class CommandTreeStorage extends LangComponentList {
	// Constants
	public static final int INI_CONFIG_SERVER   = 1;
	public static final int INI_CONFIG_CLIENT   = 2;
	public static final int TESTLISTLEVEL_CONFIG = 3;
	public static final int SUITELEVEL_CONFIG    = 4;
	public static final int TESTLEVEL_CONFIG     = 5;
	public static final int APPLEVEL_CONFIG      = 6;
	public static final int FUNCTIONLEVEL_CONFIG = 7;

	// Member variables
	protected int configFileType = TESTLEVEL_CONFIG;

	protected LangComponent current = null;
	protected boolean hadExec = false;
	/**
	 * Stays null until configureToSaveStatus; while null, no exit values are recorded.
	 */
	protected Vector exitValSet = null;  // Vector for storing exit values
	private boolean zombieKillFlag = false; // Flag for ZOMBIE Test killer
	private boolean prevJavacCmdStatus = true;	// false once a JAVAC command has failed;
				/* following JAVAC, JAVA and SVM commands are then skipped */ 

	public CommandTreeStorage() {
		configFileType = TESTLEVEL_CONFIG;
	}

	public CommandTreeStorage(int storageType) {
		configFileType = storageType;
	}

	/**
	 * Shares the other storage's nodes rather than copying them, so changes to components show in
	 * both.
	 */
	public CommandTreeStorage(CommandTreeStorage storage, int storageType) {
		this(storageType);
		head = storage.head;
		last = storage.last;
	}

	public boolean hadExecution() {
		return hadExec;
	}

	// Method is used by the application to provide a cohesive mechanism by
	// which the application is able to update the state of the object
	// execution according to what it can understand.
	public long executeTree(ObjectExecutor objExec) throws Exception {
		// Walks the list from head. Returns 1 or 2 when a component cannot be prepared, 0 when the
		// end is reached, otherwise the first code other than 5.
		LangComponent runPointer = head;
		
		ExecStatment exstmt;	
		
				
		while (runPointer != null) {
			// Instantiate a reference to the current component being executed
			// this allows the application to do component introspection
			// in order to determine the state of program execution
			if(runPointer instanceof ExecStatment) {
				exstmt = (ExecStatment)runPointer;
			} else {
				exstmt = null;
			}
			// Do not call "javac" if a previous JAVAC command failed
			if ( exstmt != null && 
				  	( ( exstmt.getModuleName().toLowerCase().endsWith("javac") || exstmt.getModuleName().toLowerCase().endsWith("javac)") ) 
										&& !prevJavacCmdStatus) ) {
                // After a failed JAVAC, later JAVAC, JAVA and SVM commands are skipped and the
                // flag stays false. Names match
                // case-insensitively, with or without a trailing ")". The status saved is the "?"
                // left by the last command that ran, so each skipped statement still gets an
                // entry.
                Logger.debugMessage("Ignoring current JAVAC command as the previous JAVAC command failed");
                saveExitStatus(runPointer,objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
                prevJavacCmdStatus =false;
				continue;
			}
           // A JAVA command after a failed JAVAC is skipped and the flag stays false
            else if ( exstmt != null &&
                      (( exstmt.getModuleName().toLowerCase().endsWith("java") ||
                         exstmt.getModuleName().toLowerCase().endsWith("java)")) &&
                      !prevJavacCmdStatus)) {
                Logger.debugMessage("Ignoring current JAVA command as the JAVAC command failed");
                saveExitStatus(runPointer,objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
                prevJavacCmdStatus =false;
                continue;
            }
            else if ( exstmt != null && 
				  	( ( exstmt.getModuleName().toLowerCase().endsWith("svm") || exstmt.getModuleName().toLowerCase().endsWith("svm)") ) 
										 && !prevJavacCmdStatus) ){
                Logger.debugMessage("Ignoring current SVM command as the JAVAC command failed");
                saveExitStatus(runPointer,objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
                prevJavacCmdStatus =false;
                continue;
            }
			
			// If the object cannot be prepared for execution, we return
			// and check the value that is given such that the used
			// can see what went wrong.
			Logger.debugMessage("Executing component: "+runPointer);
			// Set before preparation, so hadExecution is true even when preparation fails.
			hadExec = true;
			// We have at least attempted to execute a component.
			// Therefore, we have at least one luck at properly failing.
			long execId = objExec.prepareObjExecution(runPointer);
			// If this cannot be executed, hand the result back to the caller
			if (execId == 1L || execId == 2L)
				return execId;

			// 5 means the component is not run here; its status is recorded below and the walk
			// goes on.
			if (execId != 5L) {
				// 21 and 22 are returned as they are
				if (execId != 21L && execId != 22L) {
					// 21 and 22 skip execution and are returned by the last return of this block.
					printComponentToTlog(objExec, runPointer);

					// With the zombie-kill flag set, parameter 5 of each exec statement is set to
					// true before it runs.
					if (zombieKillFlag && ExecStatment.class.isInstance(runPointer)) { 
						objExec.setComponentParam(runPointer.getComponentId(), 5, true); 
					}
					execId = objExec.executeComponent(execId);
					// "?" now holds this component's exit status.
					saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));

					 // Any status other than "0" after a JAVAC marks compilation as failed for the
					 // commands that follow.
					 if (exstmt != null &&
						  	( exstmt.getModuleName().toLowerCase().endsWith("javac") || exstmt.getModuleName().toLowerCase().endsWith("javac)") ) 
										&& objExec.getEnv().getEnv("?").toString().equals("0") != true) {
		                prevJavacCmdStatus = false; // If current Javac command fails
		                Logger.debugMessage("As compilation failed, making prevJavacCmdStatus false");
		            }
					
					// Only 5 from executeComponent continues with the next component; every other
					// code ends the walk.
					if (execId == 1L) {
						return execId;
					} else if (execId == 5L) {
						runPointer = runPointer.getNext();
						continue;
					} else {
						return execId;
					}
				}
				return execId;
			}
			// Component needs no execution here: record its status and move on
			saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
			runPointer = runPointer.getNext();
		}
		return 0L;
	}

	/**
	 * Counts top-level exec statements only; those nested in loops or ifs are not reached.
	 */
	public int countExecStatments() {
		int cntRec = 0;
		LangComponent tmpPnt = head;

		while (tmpPnt!=null) {
			if (ExecStatment.class.isInstance(tmpPnt))
				cntRec++;
			tmpPnt = tmpPnt.next;
		}
		return cntRec;
	}

	/**
	 * Each CommandTreeStorage object can consist of multiple steps which need
	 * to keep track of their exit values.  We can "enable" this feature by
	 * configuring the Vector to be "active", else we ignore it. What we put into
	 * this Vector are either ExecStatments or LoopStatments -- anything that has
	 * a return value associated with it. [IfStatments should NOT be included in
	 * this.]
	 */
	public void configureToSaveStatus() {
		if (exitValSet == null)
			exitValSet = new Vector();
	}

	public void saveExitStatus(LangComponent comp, Object obj) {
		if (exitValSet == null) return;
		if (!ExecStatment.class.isInstance(comp) &&
			!LoopStatment.class.isInstance(comp))
			return;
		exitValSet.add(obj);
	}

	public Object [] getExitValSet() {
		// null, not an empty array, when saving was never configured.
		if (exitValSet == null) return null;
		return exitValSet.toArray();
	}

	public int getType() {
		return configFileType;
	}

	/**
	 * true sets the output handle, false the error handle; loops and ifs pass the call on to their
	 * own components.
	 */
	public void setComponentHandlId(boolean type, long id) {
		LangComponent runPointer = head;

		while (runPointer!=null) {
			if (ExecStatment.class.isInstance(runPointer))
				if (type)
					((ExecStatment)runPointer).setOutputHandlId(id);
				else
					((ExecStatment)runPointer).setErrorHandlId(id);
			else if (LoopStatment.class.isInstance(runPointer))
				((LoopStatment)runPointer).setComponentHandlId(type, id);
			else if (IfStatment.class.isInstance(runPointer))
				((IfStatment)runPointer).setComponentHandlId(type, id);
			runPointer = runPointer.next;
		}
	}

	/**
	 * Components are cloned; the saving setting is carried over but not the values already
	 * recorded, and the copy keeps this storage's type.
	 */
	public LangComponentList cloneList() {
		// Create new CommandTreeStorage...
		LangComponentList lcl = new CommandTreeStorage(configFileType);
		LangComponent runPointer = head;

		while (runPointer!=null) {
			lcl.addNext(runPointer.cloneComponent());
			runPointer = runPointer.next;
		}

		if (exitValSet != null)
			((CommandTreeStorage)lcl).configureToSaveStatus();
		return lcl;
	}

	public static void printComponentToTlog(ObjectExecutor objExec,
											LangComponent comp) {
		HashSet refVarSet = new HashSet();
		StringBuffer excludeVarName = new StringBuffer();
		String str = comp.toString(refVarSet,excludeVarName);

		// Runs before the null check, so the used-variable set is updated even when nothing is
		// printed.
		objExec.updateUsedVarSet(refVarSet,excludeVarName.toString());

		if (str == null) return;
		str = str.trim();
		try {
			// deletion of .eout from the log
			if (str.endsWith(".eout")) {
				String str_t = new String("");
				StringTokenizer st = new StringTokenizer(str, " ");
				// Counts kept tokens so the first one gets no leading space.
				int space = 1;
				while (st.hasMoreTokens()) {
					String s = st.nextToken();
					if (s.endsWith(".eout")) {
						continue;
					} else {
					  if (space != 1){
					    str_t += " " + s;
					  } else {
					    str_t += s;
					  }
					  space++;
					}
				}
				str = str_t;
			}
			// Replace ${TEST_ARGS} with the test arguments, quoting those with spaces
			String ret = "";
			if (comp  instanceof ExecStatment) {
				try{
					EnvTable env = objExec.getEnv();
					Object[] obj_args = (Object[])env.getEnv("TEST_ARGS");
					if (obj_args != null){
						Vector v = new Vector();
						for(Object O : obj_args) {
							v.add((Object)O);
						}
						Object[] obj =  env.convertToEnvValueNative(v);
						for (int i = 0; i < obj.length ; i++) {
							String st = obj[i].toString();
							// Arguments containing a space are quoted: [a, x y] gives a "x y".
							st = st.indexOf((int)' ') != -1?"\""+st+"\"":st;
							ret += (i == 0?"":" ")+st;
					 	}
						
					}
					// Done only when some argument was quoted and the placeholder is not at the
					// start; everything from the placeholder on is replaced, so "run ${TEST_ARGS}
					// -v" becomes run a "x y".
					if (ret.contains("\"") && (str.indexOf("${TEST_ARGS}") > 0)) {
						String sub = str.substring(0,str.indexOf("${TEST_ARGS}"));
						sub = sub + ret;
						str = sub;
					}
				}catch(Exception e) {
					Logger.reportError(e.toString());
					e.printStackTrace();
				}
			}
			objExec.getOutput().printlnToTlog(str);

			objExec.getOutput().printlnToLog("# Actual: "+
				comp.toString(objExec.getEnv()));
		} catch (IOException ioe) { }
	}
	public void setZobieKillFlag(boolean flag) { 
		zombieKillFlag = flag; 
	}
}
