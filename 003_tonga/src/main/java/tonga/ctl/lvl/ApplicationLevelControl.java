/*
 * Runs one application's script as a level below a parent level and intercepts the script's
 * built-in commands. Each constructor sets the init and work directories. One then calls
 * postInitConfig; the other takes a command tree that is already built. postEnvInit and
 * postOutputInit put the level's directories into the env table and write export lines to the
 * trace log. run executes the tree, closes the channel, output and env table, and then wakes
 * waiters through ThreadsSync. checkExecItem handles exit, wait, post, export, "." includes,
 * annotate and user functions before the executor sees them. getLogDescription later reads back
 * the LOG_ENV_ and LOG_SW_ variables that annotate stores.
 */
package tonga.ctl.lvl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import tonga.util.appctl.AppEndedException;
import tonga.util.appctl.AppWaitStatTimeOutException;
import tonga.util.appctl.NoSuchAppException;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.logger.share.AppDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.ExecStatmentBase;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.AppCommandTreeStorage;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.svm.SameVMConnector;
import tonga.util.tsync.ThreadsSync;

/**
 * Control over certain script execution.
 * 
 */
public class ApplicationLevelControl extends LevelControl {
	/** application virtual name */
	protected String appVirtName = null;
	/** upper level working directory */
	protected String upLevelDir = null;
	/** application descriptor */
	protected ExecStatment appExecStat = null;

	/**
	 * Constructs an application level control.
	 *
	 * @param _appName     application name
	 * @param _appVirtName application virtual name
	 * @param _uplevelDir  upper level working directory
	 * @param parent       parent LevelControl
	 * @throws Exception any exception.
	 */
	public ApplicationLevelControl(String _appName,
	                               String _appVirtName, String _uplevelDir, LevelControl parent) throws Exception {
		super(_appName, _appName, _uplevelDir, parent, CommandTreeStorage.APPLEVEL_CONFIG);

		// levelInitDirName comes from the superclass constructor; if it is missing or is a plain
		// file, the upper level directory is used instead.
		File checkInitDir = new File(levelInitDirName);
		if (!checkInitDir.exists() || !checkInitDir.isDirectory())
			levelInitDirName = _uplevelDir;
		appVirtName = _appVirtName;
		// The work dir is keyed by the virtual name, so "/w" with virtual name "app1" gives
		// "/w/app1", and two virtual copies of one application get separate directories.
		levelWorkDirName = _uplevelDir + "/" + _appVirtName;

		try {
			// Config is first looked for under a subdirectory named after the application; only
			// FileNotFoundException falls back to the upper level directory, and any other
			// exception leaves the constructor.
			postInitConfig(true, _uplevelDir + "/" + _appName);
		} catch (FileNotFoundException fnfe) {
			postInitConfig(true, _uplevelDir);
		}
	}


	/**
	 * Constructs an application level control.
	 *
	 * @param _appName     application name
	 * @param _appVirtName application virtual name
	 * @param _uplevelDir  upper level working directory
	 * @param cmdTree      CommandTreeStorage of an application
	 * @param patent       parent LevelControl
	 * @throws Exception any exception.
	 */
	public ApplicationLevelControl(String _appName,
	                               String _appVirtName, String _uplevelDir, CommandTreeStorage cmdTree, LevelControl patent) throws Exception {
		// Same directory setup as the other constructor, but postInitConfig is not called; the
		// supplied tree becomes the level's tree instead.
		super(_appName, _appName, _uplevelDir, patent, CommandTreeStorage.APPLEVEL_CONFIG);

		File checkInitDir = new File(levelInitDirName);
		if (!checkInitDir.exists() || !checkInitDir.isDirectory())
			levelInitDirName = _uplevelDir;
		appVirtName = _appVirtName;
		levelWorkDirName = _uplevelDir + "/" + _appVirtName;
		levelCmdTree = cmdTree;

		return;
	}

	/**
	 * Gets application parameters hash table from command tree storage.
	 *
	 * @return application parameters hash table
	 * @throws Exception any exception.
	 */
	public Hashtable getApplicationParameters() throws Exception {
		Logger.debugMessage("Name: " + levelName + "; storage:"
			+ levelCmdTree);
		// isInstance is false for null as well, so a null tree or a tree of another type ends in
		// an Exception rather than a ClassCastException.
		if (!AppCommandTreeStorage.class.isInstance(levelCmdTree))
			throw new Exception("Application " + levelName
				+ " has wrong cmd tree: " + levelCmdTree);
		return ((AppCommandTreeStorage) levelCmdTree).
			getApplicationArguments(levelEnvTable);
	}

	/**
	 * Postinitialization of EnvTable.
	 *
	 * @throws Exception any exception.
	 */
	@Override
	protected void postEnvInit() throws Exception {
		// The work directory check runs before any app.* variable is set.
		checkForDirExistence(levelWorkDirName);


		levelEnvTable.setEnvWithAccessCheck("app.name", levelName,
			EnvTable.R_ACCESS);
		levelEnvTable.setEnvWithAccessCheck("app.virt.name", appVirtName,
			EnvTable.R_ACCESS);

		// For a remote provider, client.init.work.dir becomes client.work.dir plus "/" plus
		// constructWorkDirName().
		if (((String) levelEnvTable.getEnv("provider.type"))
			.equals("remote")) {
			String testWD = levelEnvTable.getEnv("client.work.dir") + "/" +
				LevelControl.constructWorkDirName();

			levelEnvTable.setEnv("client.init.work.dir", testWD);
		}

		// app.virt.work.dir and app.work.dir get the same value; with test.work.dir "/t" and
		// virtual name "app1", both are "/t/app1".
		levelEnvTable.setEnvWithAccessCheck("app.virt.work.dir",
			levelEnvTable.getEnv("test.work.dir") + "/" + appVirtName,
			EnvTable.R_ACCESS);
		levelEnvTable.setEnvWithAccessCheck("app.work.dir",
			levelEnvTable.getEnv("test.work.dir") + "/" + appVirtName,
			EnvTable.R_ACCESS);
	}

	/**
	 * Postinitialization of Output.
	 *
	 * @throws Exception any exception.
	 */
	@Override
	protected void postOutputInit() throws Exception {
		super.postOutputInit();

		try {
			// One "export name" line is written per exported variable, in Hashtable key order
			// rather than insertion order.
			Hashtable ht = levelEnvTable.getExportedEnv();
			Enumeration e = ht.keys();

			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				levelOutput.printlnToTlog("export " + name);
			}

			// Under DTonga execution, sync and interactive are defined as shell functions that run
			// their arguments, matching the prefixes checkExecItem flags with CMD_SYNC and
			// CMD_INTER.
			if (ExecStatment.isDTongaExecution) {
				levelOutput.printlnToTlog("\n\n# Dtonga sync function sub.");
				levelOutput.printlnToTlog("sync () {\n\t$@\n}");
				levelOutput.printlnToTlog("interactive () {\n\t$@\n}");
			}
		} catch (IOException ioe) {
			// simply swallow it
		}
	}

	/**
	 * Runs the level, then closes its channel, output and env table and
	 * wakes up threads waiting for it.
	 */
	@Override
	public final void run() {
		try {
			Logger.debugMessage("Application Level Thread started");

			// closeChannel runs only when super.run returns normally, while the finally block
			// closes output and env table even when it throws.
			super.run();
			Logger.debugMessage(
				"!&!&!&!&&!&!&!Application Level Thread: Closing Channel");
			levelSrvProvider.closeChannel(levelChannelId, true);
		} finally {
			levelOutput.close(levelExecutor.getUsedVarSet());
			levelEnvTable.close();
		}

		// Setting the id to -1 tells waitForComplition there is nothing left to wait for; the
		// following call wakes threads waiting on this object, and its failures are ignored.
		levelChannelId = -1;
		try {
			ThreadsSync.threadWaitInterrupt(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Checks an exec item and handles the built-in commands.
	 *
	 * @param _execItem   item to check before execution
	 * @param marker      insertion or execution point marker
	 * @return execution status code
	 */
	@Override
	public long checkExecItem(LangComponent _execItem, int marker) {
		// Returns 0 when the item is left to the executor, 1 after exit, a failed include or a
		// function that returned 1, and HAVE_NEXT_COMPONENT when the item was handled here; marker
		// 2 skips all interception.
		if (marker == 2)
			return 0L;

		// Only ExecStatment items are examined; any other component falls through to the final 0.
		if (ExecStatment.class.isInstance(_execItem)) {
			if (((ExecStatment) _execItem).getModuleName().equals("exit")) {
				printComponentToTlog(_execItem);
				String[] par = null;
				try {
					// An unresolved env reference leaves par null, which is then treated like a
					// missing argument.
					par = ((ExecStatment) _execItem).getAjustedParam(levelEnvTable);
				} catch (EnvTableUnresolvedException etue) {
				}

				// "exit" alone sets status 107, "exit abc" sets 108 through the
				// NumberFormatException, and "exit 3" sets 3; all three return 1.
				if ((par == null) || (par.length == 0) || (par[0] == null)) {
					levelEnvTable.setExitStat(new Integer(107));
					Logger.reportError("ERROR: incorrect `exit' syntax");
					return 1L;
				}

				try {
					levelEnvTable.setExitStat(new Integer(par[0]));
				} catch (NumberFormatException nfe) {
					levelEnvTable.setExitStat(new Integer(108));
					Logger.reportError("ERROR: incorrect `exit' syntax");
					Logger.reportException(nfe);
				}

				return 1L;
			} else if (((ExecStatment) _execItem).getModuleName().equals("sync")) {
				((ExecStatment) _execItem).setDSepFlag(ExecStatmentBase.CMD_SYNC);
				return 0L;
			} else if (((ExecStatment) _execItem).getModuleName().equals("interactive")) {
				((ExecStatment) _execItem).setDSepFlag(ExecStatmentBase.CMD_INTER);
				return 0L;
			} else if (((ExecStatment) _execItem).getModuleName().equals("svm")) {
				((ExecStatment) _execItem).setSameVMFlag(true);
				return 0L;
			} else if (((ExecStatment) _execItem).getModuleName().equals("wait")) {
				// wait needs at least two resolved parameters, application and status; the exit
				// status then records the failure kind: 101 unresolved or too few, 102 timeout,
				// 103 application ended, 104 unknown application.
				printComponentToTlog(_execItem, "dt_wait");
				try {
					String[] waitPar = ((ExecStatment) _execItem).getAjustedParam(levelEnvTable);
					if (waitPar == null || waitPar.length < 2)
						throw new EnvTableUnresolvedException("wait: application and status expected");
					waitForApplicationEvent(((ExecStatment) _execItem), waitPar);
				} catch (EnvTableUnresolvedException etue) {
					Logger.reportException(etue);
					levelEnvTable.setExitStat(new Integer(101));
				} catch (AppWaitStatTimeOutException awte) {
					Logger.reportException(awte);
					levelEnvTable.setExitStat(new Integer(102));
				} catch (AppEndedException aee) {
					Logger.reportException(aee);
					levelEnvTable.setExitStat(new Integer(103));
				} catch (NoSuchAppException nsae) {
					Logger.reportException(nsae);
					levelEnvTable.setExitStat(new Integer(104));
				}

				return LangComponent.HAVE_NEXT_COMPONENT;
			} else if (((ExecStatment) _execItem).getModuleName().equals("post")) {
				printComponentToTlog(_execItem, "dt_post");
				try {
					// For post, only unresolved parameters are caught here, and they set exit
					// status 106.
					postEventToApplication(((ExecStatment) _execItem),
						((ExecStatment) _execItem).getAjustedParam(levelEnvTable));
				} catch (EnvTableUnresolvedException etue) {
					Logger.reportException(etue);
					levelEnvTable.setExitStat(new Integer(106));
				}

				return LangComponent.HAVE_NEXT_COMPONENT;
			} else if (((ExecStatment) _execItem).getModuleName().equals("export")) {
				printComponentToTlog(_execItem);
				// export, unexport and unset use getParam, not getAjustedParam, so variable names
				// are taken literally without env substitution.
				String[] varNames = ((ExecStatment) _execItem).getParam();
				for (int i = 0; i < varNames.length; i++)
					levelEnvTable.setExported(varNames[i]);
				return LangComponent.HAVE_NEXT_COMPONENT;
			} else if (((ExecStatment) _execItem).getModuleName().equals("svmclose")) {
				printComponentToTlog(_execItem);
				// SameVMConnector.close is a static call, so it is not tied to this level.
				SameVMConnector.close();
				return LangComponent.HAVE_NEXT_COMPONENT;
			} else if (((ExecStatment) _execItem).getModuleName().equals("unexport")) {
				printComponentToTlog(_execItem);

				String[] varNames = ((ExecStatment) _execItem).getParam();
				for (int i = 0; i < varNames.length; i++)
					levelEnvTable.unsetExported(varNames[i]);
				return LangComponent.HAVE_NEXT_COMPONENT;
			} else if (((ExecStatment) _execItem).getModuleName().equals("unset")) {
				printComponentToTlog(_execItem);

				String[] varNames = ((ExecStatment) _execItem).getParam();
				for (int i = 0; i < varNames.length; i++)
					levelEnvTable.unset(varNames[i]);
				return LangComponent.HAVE_NEXT_COMPONENT;
			} else if (((ExecStatment) _execItem).getModuleName().equals(".")) {
				String fileName = null;

				try {
					// The first adjusted parameter names the file to include. It is parsed with
					// the current tree's type and substituted in place of this statement. Any
					// exception, including a missing name, gives status 107 and returns 1.
					fileName = ((ExecStatment) _execItem).getAjustedParam
						(levelEnvTable)[0];

					File cfgFile = getFile(fileName, null, null);
					if (cfgFile == null)
						throw new FileNotFoundException
							("File was not found: " + fileName);

					EnvParser parser = new EnvParser(cfgFile);
					CommandTreeStorage tmpStorage =
						parser.parseIt(levelCmdTree.getType());

					levelCmdTree.substitute(_execItem, tmpStorage);
					return LangComponent.HAVE_NEXT_COMPONENT;
				} catch (Exception e) {
					levelEnvTable.setExitStat(new Integer(107));
					Logger.reportError("ERROR: unable to parse included file: " + fileName);
					Logger.reportException(e);
					return 1L;
				}
			} else if (((ExecStatment) _execItem).getModuleName().equals("annotate")) {
                // this is Tonga extension for test reporting
				// special command to insert variables as logtable info
				// var name will be presented in logtable
				String[] par = null;
				try {
					par = ((ExecStatment) _execItem).getAjustedParam(levelEnvTable);
				} catch (EnvTableUnresolvedException etue) {
				}

				// annotate needs kind, name and value, e.g. "annotate env host x" stores
				// LOG_ENV_host = x, and "sw" uses LOG_SW_. Any other kind stores nothing; every case
				// returns 5.
				if ((par == null) || (par.length < 3))
					return LangComponent.HAVE_NEXT_COMPONENT;

				if (par[0].equals("env")) {
					levelEnvTable.setEnvRefVar("LOG_ENV_" + par[1], par[2]);
				}
				
				if (par[0].equals("sw")) {
					levelEnvTable.setEnvRefVar("LOG_SW_" + par[1], par[2]);
				}
				
				return LangComponent.HAVE_NEXT_COMPONENT;
			} else if (((ExecStatment) _execItem).getModuleName().equals("cd")) {
				// cd sets exit status 1 and reports an error, but the script continues.
				levelEnvTable.setExitStat(new Integer(1));
				Logger.reportError("ERROR: cd is not allowed in config files. Please use full path instead.");
				return LangComponent.HAVE_NEXT_COMPONENT;
			} else {
				try {
					// The env-adjusted module name is looked up in levelFunctionMap; a name that
					// is not a function returns 0 and is left to the executor.
					String[] params = ((ExecStatment) _execItem).
						getAjustedModuleName(levelEnvTable);

					if (levelFunctionMap.get(params[0]) == null)
						return 0L;

					CommandTreeStorage cts =
						(CommandTreeStorage)
						((CommandTreeStorage) levelFunctionMap.get(
							params[0])).cloneList();

					// A function name starting with "zkill_" sets the zombie kill flag on the tree
					// obtained from cloneList.
					if (params[0].indexOf("zkill_") == 0)
						cts.setZobieKillFlag(true);

					// The adjusted module name parts are followed by the statement's adjusted
					// params, and ArrayOps.cut with 0 and 1 is applied before the array becomes
					// the function's parameters.
					params = ArrayOps.add(params,
						((ExecStatment) _execItem).
						getAjustedParam(levelEnvTable),
						params.length);
					params = ArrayOps.cut(params, 0, 1);

					// The caller's "@" value is saved and put back after executeTree, so a
					// function call does not leave its own parameters behind for the caller.
					String[] savedParams = (String[]) levelEnvTable.getEnv("@");
					setFunctionParam(params);

					long status = cts.executeTree(levelExecutor);

					setFunctionParam(savedParams);
					// A function status of 1 is passed up, so an exit inside a function also ends
					// the caller; any other status continues with the next component.
					if (status != 1L)
						return LangComponent.HAVE_NEXT_COMPONENT;
					else
						return status;
				} catch (Exception e) {
					// Any failure while calling a function sets exit status 115 and is reported to
					// error output and the log, and execution continues.
					levelEnvTable.setExitStat(new Integer(115));

					try {
						levelOutput.printlnToError(e.toString());
					} catch (IOException ioe) {
						// simply swallow
					}
					Logger.reportError(
						"ERROR: problem with function execution");
					Logger.reportException(e);
					
					return LangComponent.HAVE_NEXT_COMPONENT;
				}
			}
		}

		return 0L;
	}

	/**
	 * Waits completion of launched thread.
	 */
	public void waitForComplition() {
		// A channel id of -1 means run has already finished, so no waiting is done; the thread
		// info of this level and its executor is deleted in both cases.
		if (levelChannelId != -1) {
			ThreadsSync.startWaiting(this);
			levelChannelId = -1;
		}

		ThreadsSync.deleteThreadInfo(this);
		ThreadsSync.deleteThreadInfo(levelExecutor);
	}

	/**
	 * Waits for the level thread and returns its exit status.
	 *
	 * @return level exit status
	 */
	public int getExitStatusOrWait() {
		waitForComplition();

		// "?" holds the Integer stored by setExitStat; it is read only after waiting, so it
		// reflects the finished script.
		Integer stat = (Integer) levelEnvTable.getEnv("?");

		return stat.intValue();
	}

	/**
	 * Returns level CommandTreeStorage, used by object executor
	 *
	 * @return level CommandTreeStorage
	 */
	public CommandTreeStorage getLevelCmdTree() {
		return levelCmdTree;
	}

	/**
	 * Returns level object executor
	 *
	 * @return level object executor
	 */
	public ObjectExecutor getLevelObjExec() {
		return levelExecutor;
	}

	/**
	 * Returns level Env
	 *
	 * @return level Env
	 */
	public EnvTable getLevelEnv() {
		return levelEnvTable;
	}

	/**
	 * Returns object, which describes this level in logDB
	 *
	 * @return log description
	 */
	@Override
	public Object getLogDescription() {
		AppDescription logDesc = new AppDescription();
		// machine and OS items are added with flag true, while the type, name and version items
		// below use false.
		logDesc.addItem("machine",
			(String) levelEnvTable.getEnv("canonical.network.name"),
			true);
		logDesc.addItem("os.name",
			(String) levelEnvTable.getEnv("os.name"), true);
		logDesc.addItem("os.arch",
			(String) levelEnvTable.getEnv("os.arch"), true);
		logDesc.addItem("os.version",
			(String) levelEnvTable.getEnv("os.version"), true);

		// A non-empty BROWSER_NAME selects a browser description; MZ, FF, IE and NS match in any
		// case, so "ff" becomes "Firefox", and other names are kept as given. Otherwise the level
		// is described as java/JDK.
		String brname = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("BROWSER_NAME"));
		if ((brname != null) && (!brname.equals(""))){

		Logger.printlnToOut("BROWSER_NAME is:" + brname);
                if (brname.toUpperCase().equals("MZ")){
                 brname = "Mozilla";
                }
                if (brname.toUpperCase().equals("FF")){
                  brname = "Firefox";
                }
                if (brname.toUpperCase().equals("IE")){
                	brname = "Internet Explorer";
                }
                if (brname.toUpperCase().equals("NS")){
                 brname = "Netscape";
                }

			logDesc.addItem("type", "browser", false);
			logDesc.addItem("name", brname, false);
			logDesc.addItem("version", ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("BROWSER_VERSION")), false);
		} else {
			logDesc.addItem("type", "java", false);
			logDesc.addItem("name", "JDK", false);
		}

		// add saved env
		Hashtable ht = levelEnvTable.getPrsTable();
		// Keys with the prefixes annotate writes are copied with the prefix removed:
		// LOG_ENV_host=x becomes item "host" with flag true, and LOG_SW_ keys get flag false.
		Enumeration e = ht.keys();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.indexOf("LOG_ENV_") == 0) {
				logDesc.addItem(
					key.substring("LOG_ENV_".length()), 
					ht.get(key).toString(), 
					true);
			}
			
			if (key.indexOf("LOG_SW_") == 0) {
				logDesc.addItem(
					key.substring("LOG_SW_".length()), 
					ht.get(key).toString(), 
					false);
			}
		}

		return logDesc;
	}
}
