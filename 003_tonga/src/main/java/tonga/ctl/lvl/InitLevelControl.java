package tonga.ctl.lvl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.srv.ServiceProvider;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.RunDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;

/**
 * Control over test run.
 */
public class InitLevelControl extends LevelControl {
	/** output directory local name */
	public static final String outputDirName = "tonga.output";

	/**
	 * Constructs test level control.
	 *
	 * @param _initFileName name of file to start with
	 * @param _initDirName  directory with init file
	 * @param _workDirName  directory for output files
	 * @param _cfgFileType  type of config file (test or tool)
	 * @throws Exception any exception.
	 */
	public InitLevelControl(String _initFileName,
	                        String _initDirName, String _workDirName,
	                        int _cfgFileType) throws Exception {
		// This uses no harness type and no run parameters.
		this(_initFileName, _initDirName, _workDirName, _cfgFileType, false, null);
	}

	/**
	 * Constructs test level control.
	 *
	 * @param _initFileName name of file to start with
	 * @param _initDirName  directory with init file
	 * @param _workDirName  directory for output files
	 * @param _cfgFileType  type of config file (test or tool)
	 * @param harnessType   boolean type
	 * @param param         run parameters, may be null
	 * @throws Exception any exception.
	 */
	@SuppressWarnings("unchecked")
	public InitLevelControl(String _initFileName,
	                        String _initDirName, String _workDirName,
	                        int _cfgFileType, boolean harnessType, Hashtable param) throws Exception {
		super();

		levelName = _initFileName;
		levelInitDirName = _initDirName;
		levelWorkDirName = _workDirName;
		levelConfigFileType = _cfgFileType;

		// Only the presence of "-useLegacyWrapper" counts, not its value. Legacy mode and the name
		// table are both set before the config file is parsed.
		if ((param != null) && (param.get("-useLegacyWrapper") != null)) ExecStatment.setLegacyMode();
			
		File ntFile = getNTFile(levelName, levelInitDirName);
		if (ntFile != null) ObjectNameTable.updateNameTable(ntFile);

		File cfgFile = getCfgFile(levelName, levelInitDirName);
		// A missing config file ends construction with an exception naming the file and directory.
		if (cfgFile == null)
			throw new Exception("No " + levelName + " was found in " +
				levelInitDirName + " directory");

		EnvParser parser = new EnvParser(cfgFile, harnessType);

		levelCmdTree = parser.parseIt(levelConfigFileType);
		levelFunctionMap = parser.getFunctionMap();

		// This must follow parseIt, because addInitParam adds to levelCmdTree.
		addInitParam(param, harnessType);
		prepareFSToRun(param);
	}

	/**
	 * Prepares service provider to run tests. Sets services in provider and
	 * starts required threads.
	 *
	 * @param _srvProvider    service provider
	 * @param _tlogFileName   trace log file name
	 * @param _stdoutStream   standard output stream
	 * @param _stderrStream   standard error stream
	 * @return client level control thread
	 * @throws Exception any type of inherited from Exception.
	 */
	public Thread prepareToRun(ServiceProvider _srvProvider,
	                           String _tlogFileName,
	                           OutputStream _stdoutStream,
	                           OutputStream _stderrStream) throws Exception {
		// The order is fixed. The channel id is needed for the env table, postEnvInit needs the
		// env table, and the executor needs both env table and output. The executor reports back
		// to this level as a callback listener.
		levelSrvProvider = _srvProvider;
		levelChannelId = _srvProvider.getNewServiceChannel();
		levelEnvTable = _srvProvider.createAssociatedEnv(null, levelChannelId);
		postEnvInit();


		levelOutput = _srvProvider.createAssociatedOutput(_stdoutStream,
			_stderrStream, _tlogFileName, levelChannelId);
		levelExecutor = _srvProvider.createAssociatedObjExecutor(
			levelEnvTable, levelOutput, levelChannelId);
		levelExecutor.addCallBackListener(this);
		
		return createLevelThread(this);
	}

	/**
	 * Runs the level, then closes its channel and env table.
	 */
	public void run() {
		// The channel and env table are closed after super.run returns, and failures are only
		// logged. Output is closed by initLvlShutdown.
		super.run();
		try {
			levelSrvProvider.closeChannel(levelChannelId, true);
			levelEnvTable.close();
		} catch (Exception e) {
			Logger.reportException(e);
		}
	}

	/**
	 * Returns output.
	 *
	 * @return level Output
	 */
	public Output getLevelOutput() {
		return levelOutput;
	}

	/**
	 * Returns Env.
	 *
	 * @return level Env
	 */
	public EnvTable getLevelEnv() {
		return levelEnvTable;
	}

	/**
	 * method for proper shutdown of the InitLevelControl
	 *
	 * @throws Exception if encounter any problems while closing
	 */
	public void initLvlShutdown() throws Exception {
		levelOutput.close();
		levelEnvTable.close();
	}

	/**
	 * Finds test list file.
	 *
	 * @param _levelName    file name trying to find.
	 * @param _levelDirName directory with config file.
	 * @return file instance if file was found, otherwise - null.
	 * @throws FileNotFoundException declared, not thrown here.
	 */
	protected static File getCfgFile(String _levelName, String _levelDirName)
		throws FileNotFoundException {
		// This checks existence only, so a directory with that name is also returned.
		File fl = new File(_levelDirName + "/" + _levelName);

		if (fl.exists())
			return fl;

		return null;
	}

	/**
	 * Postinitialization of EnvTable.
	 *
	 * @throws Exception any exception.
	 */
	@Override
	protected void postEnvInit() throws Exception {
		// init.work.dir is set only for config type 1, as client.work.dir plus "/" plus
		// constructWorkDirName().
		if (levelConfigFileType == 1)
			levelEnvTable.setEnvWithAccessCheck("init.work.dir",
				levelEnvTable.getEnv("client.work.dir") + "/" +
					constructWorkDirName(),
				(byte) 2);
		levelEnvTable.setEnvWithAccessCheck("init.ini.dir", levelInitDirName,
			(byte) 2);
		// For example, work directory "/w" gives init.output.dir "/w/tonga.output".
		levelEnvTable.setEnvWithAccessCheck("init.output.dir",
			levelWorkDirName + "/" + outputDirName,
			(byte) 2);
		// os.name must be set, because setGlobalVariables calls replace on it.
		setGlobalVariables((String) levelEnvTable.getEnv("os.name"));
	}

	/**
	 * Deletes the old result directory and creates it anew.
	 *
	 * @param param run parameters
	 * @throws java.io.IOException if the directory can not be deleted or created
	 */
	protected void prepareFSToRun(Hashtable param) throws IOException {
		// Only config type 1 prepares a result directory, and "-resdel" set to "no" keeps the old
		// one.
		if (levelConfigFileType != 1)
			return;
		if ((param != null) && (param.get("-resdel") != null) &&
			((String) param.get("-resdel")).equals("no"))
			return;
		// The old directory levelWorkDirName/constructWorkDirName() is removed and recreated with
		// mkdir, so levelWorkDirName itself must already exist.
		File resDir = new File(levelWorkDirName + "/" +
			constructWorkDirName());
		Logger.printlnToOut("Deleting results directory: " +
			levelWorkDirName + "/" +
			constructWorkDirName());
		if (resDir.exists() && !FileOps.deleteDir(resDir))
			throw new IOException("Can not delete old result directory: " +
				resDir.getName());
		if (!resDir.mkdir())
			throw new IOException("Can not create result directory: " +
				resDir.getName());
	}

	/**
	 * Returns object, which describes this level in logDB
	 *
	 * @return log description
	 */
	@Override
	public Object getLogDescription() {
		RunDescription rd = new RunDescription();

		rd.addItem("operator", (String) levelEnvTable.getEnv("user.name"));
		rd.addItem("testbase", ArrayOps.arrToStr(
			(Object[]) levelEnvTable.getEnv("TESTBASE")));
		rd.addItem("result_dir_name", constructWorkDirName());
		rd.addItem("workdir", (String) levelEnvTable.getEnv("client.work.dir"));
		return rd;
	}

	/**
	 * Creates in CmdStorageTree dumb execution items to set env table for
	 * parameters from init command line.
	 *
	 * @param param run parameters
	 * @param harnessType harness type flag
	 *
	 * @throws Exception if encounters any errors while parsing env ops
	 */
	private void addInitParam(Hashtable param, boolean harnessType) throws Exception {
		Vector vec;
		if ((param == null) || (param.size() == 0))
			return;

		// Entries of "-env" are joined one per line, e.g. {"A=1","B=2"} becomes "A=1\nB=2\n". They
		// are parsed as a single config text and added with addToTop.
		vec = (Vector) param.get("-env");
		if ((vec == null) || (vec.size() == 0))
			return;


		String buff = "";
		Enumeration e = vec.elements();

		while (e.hasMoreElements())
			buff += (e.nextElement().toString() + "\n");

		BufferedReader br = new BufferedReader(new StringReader(buff));
		EnvParser parser = new EnvParser(br, harnessType);

		levelCmdTree.addToTop(parser.parseIt(levelConfigFileType));
	}

	/**
	 * Set OS and OS specific global variables.
	 *
	 * @param _osName OS name to define environment
	 */
	protected void setGlobalVariables(String _osName) {
		// Spaces become underscores and matching ignores case, e.g. "Windows XP" gives
		// "windows_xp", and "Mac OS X" gives "mac_os_x". os.arch is read only when no OS name
		// matched, and must then be set. With no match at all, ARCH is left unchanged.
		String osName = _osName.replace(' ', '_');
		if (osName.toLowerCase().equals("windows_98") ||
			osName.toLowerCase().equals("win95") ||
			osName.toLowerCase().equals("windows_me") ||
			osName.toLowerCase().equals("windows_xp")) {
			levelEnvTable.setEnv("ARCH", new String[]{"wintel"});
		} else if (osName.toLowerCase().equals("nt") ||
			(osName.toLowerCase().indexOf("windows") == 0) ||
			osName.toLowerCase().indexOf("2000") != -1 ||
			osName.toLowerCase().indexOf("2003") != -1) {
			levelEnvTable.setEnv("ARCH", new String[]{"wintel"});
		} else if (osName.toLowerCase().indexOf("linux") != -1) {
			levelEnvTable.setEnv("ARCH", new String[]{"linux"});
		} else if (osName.toLowerCase().indexOf("mac_os_x") != -1) {
			levelEnvTable.setEnv("ARCH", new String[]{"mac_os_x"});
		} else if (osName.toLowerCase().indexOf("hp-ux") != -1) {
			levelEnvTable.setEnv("ARCH", new String[]{"hp-ux"});
		} else if (((String) levelEnvTable.getEnv("os.arch")).equals("sparc")) {
			levelEnvTable.setEnv("ARCH", new String[]{"sparc"});
		} else if (((String) levelEnvTable.getEnv("os.arch")).equals("ppc")) {
			levelEnvTable.setEnv("ARCH", new String[]{"ppc"});
		} else if (((String) levelEnvTable.getEnv("os.arch")).equals("x86")) {
			levelEnvTable.setEnv("ARCH", new String[]{"intel"});
		}

		// TEMP falls back to java.io.tmpdir only when unset, but it is exported in both cases.
		if (levelEnvTable.getEnv("TEMP") == null) {
			// use java tempdir
			levelEnvTable.setEnv("TEMP", new String[]{System.getProperty("java.io.tmpdir")});
		}
		levelEnvTable.setExported("TEMP");
	}

    private boolean setSparcV9() {
        try {
            String[] cmd = {"isainfo", "-n"};
            Process proc = Runtime.getRuntime().exec(cmd);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));
            StringBuffer sb = new StringBuffer();
            char[] arr =new char[256];
            int read = 0;
            while ((read = br.read(arr,0,arr.length)) != -1) {
                sb.append(arr, 0, read);
            } try {
                proc.waitFor();
            } catch (InterruptedException e) {
                if (sb.toString().indexOf("sparcv9") != -1) {
                    levelEnvTable.setEnv("ARCH","sparcv9");
                    return true;
                }
                return false;
            }catch (Throwable t) {
                if (sb.toString().indexOf("sparcv9") != -1) {
                    levelEnvTable.setEnv("ARCH","sparcv9");
                    return true;
                }
                throw t;
            }
            if (sb.toString().indexOf("sparcv9") != -1) {
                levelEnvTable.setEnv("ARCH","sparcv9");
                return true;
            }
            return false;
        }catch (Throwable t){
            //swallow
        }
        return false;
    }
}
