package tonga.ctl.flow;

import external.RequestData;
import external.interfaces.AgentLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.WorkDirCleanUpController;
import tonga.ctl.scd.TestScheduler;
import tonga.ctl.scd.tonga.PreparedTest;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.ctl.srv.ServiceRequestTimeoutException;
import tonga.ctl.srv.interfaces.NewServiceProviderListener;
import tonga.net.conn.interfaces.ConnectionMaker;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.xml.XmlMerger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.misc.HtNullObject;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.output.interfaces.Output;
import tonga.util.output.thread.StreamConnectionThreadController;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.recovery.RecoveryManager;
import tonga.util.svm.SameVMConnector;
import tonga.util.testlist.TestList;
import tonga.util.tsync.ThreadsSync;
import tonga.util.tsync.TimeOutReachedException;

/**
* A flow control executed on a server side
*/

public class ServerFlowControl extends FlowControl implements NewServiceProviderListener {

	/** 
	* Max number of loops in requesting for service provider
	*/

	public static final int MAX_SRV_PROV_OBTAIN_LOOPS = 10;

        /**
         * Timeout for WorkDirCleanUpControler which is used to wait
         * all workdir cleanup threads are done on the last phase of the run
         * 3 minutes == 3*60*1000 millis == 180000
         */
        public static final int WORKDIR_CLEANUP_TIMEOUT = 3*60*1000;

        /**
         * Timeout for StreamConnectionThreadControler which is used to wait
         * all StreamConnectionThreads are done on the last phase of the run
         * 3 minutes == 3*60*1000 millis == 180000
         */
        public static final int STREAM_CONNECTION_THREADS_TIMEOUT = 3*60*1000;

        /**
         * name of the file to store thread dumps
         */
        public static final String THREADS_DUMP_FILENAME = System.getProperty("threadsDumpFileName") != null
                ? System.getProperty("threadsDumpFileName") : "threads_dump";

	/** number of activelly connected clients */
	protected static int connectedClientNumber = 0;

	/**
	* Switches tests to run sequentially
	*/

	protected static boolean sequentialExec = false;

	/**
	* Instance of the class
	*/
	protected static ServerFlowControl flowCtrl = null;

	/** AgentLauncher objects */
	protected final static Vector agentLaunchers = new Vector(3);

	/** Service provider manager object to obtain remote objects from */
	protected static ServiceProviderManager spMgr = null;

    /* AgentLauncher object used at last launch procedure */
    private static AgentLauncher latestLauncher = null;

	/** table for tonga client invocation specific parameters */
	private static Hashtable clientStartUpArgs = null;

	/**
	* Private constructor (Class is singleton)
	*/

	private ServerFlowControl () {
		// Publishes the instance; getServerFlowControl returns this field.
		ServerFlowControl.flowCtrl = this;
	}

	/**
	* Get Instance of the class, creates if needed
	* @return ServerFlowControl - singleton object
	*/

	public static ServerFlowControl getServerFlowControl () {
		// Creation relies on the constructor assigning flowCtrl. This one object is the monitor
		// for every ThreadsSync wait here and the listener whose haveNewServiceProvider wakes
		// them.
		if (ServerFlowControl.flowCtrl == null) {
			new ServerFlowControl();
		}

		return ServerFlowControl.flowCtrl;
	}

	/**
	* initialize arguments needed for launching clients
	*/

	private static void initClientArgHt (int port) {
		ServerFlowControl.clientStartUpArgs = new Hashtable ();

		// Hashtable rejects null values, so an unresolvable local host makes this throw
		// NullPointerException. startRun catches it as a startup failure.
		ServerFlowControl.clientStartUpArgs.put("-host", ServerFlowControl.getLocalHostName());
		ServerFlowControl.clientStartUpArgs.put("-client","");
		ServerFlowControl.clientStartUpArgs.put("-port", String.valueOf(port));
	}

	/**
	* Get local host name from system configuration
	* @return String - local host name
	*/

	private static String getLocalHostName() {
		try {
			// Returns the canonical name, which may need a name lookup.
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException uhe) {
			return null;
		}
	}

	/**
	* Get a service provider which local or remote
	* @param List of parameters to identify the service provider needed
	* @param Environment table from init. file (start-up).
	* @return ServiceProvider object
	* @throws ServiceRequestTimeoutException
	*/

	public static ServiceProvider getServiceProvider (Hashtable param, EnvTable env) throws ServiceRequestTimeoutException {
		Logger.debugMessage("getServiceProvider with " + param);
		int loopNum = 0;
		ServiceProvider sp = null;
		String [] types = (String []) param.get("provider.type");

		// Only a single "local" entry takes the local provider. For example {"local", "remote"}
		// goes through the launch loop. A non-String[] value makes the cast throw.
		if (types != null && types.length == 1 && types[0].equals("local")) {
			return ServerFlowControl.spMgr.getLocalServiceProvider();
		}

		int connVal = 0;

		// Without setbacks connVal reaches 2, 4, 6 … 20 when requestForService is called. After a
		// -1 launch code or an exception it is reset to MAX_SRV_PROV_OBTAIN_LOOPS, so the next
		// request gets at least 12. Every pass, including one ended by continue, uses up one of
		// the 10 loops.
		while (++loopNum <= ServerFlowControl.MAX_SRV_PROV_OBTAIN_LOOPS) {
			connVal++;

			try {
				// trying to launch an agent for the service provider requested
				switch (ServerFlowControl.requestToLaunchForService(param,
													ServerFlowControl.clientStartUpArgs)) {
					case -1:
						connVal = ServerFlowControl.MAX_SRV_PROV_OBTAIN_LOOPS;
						continue;
					// Code 0 means an agent was launched. Wait up to 30 s for it to connect; on
					// timeout the request is still attempted.
					case 0:
						try {
							ThreadsSync.startWaiting(ServerFlowControl.getServerFlowControl(), 30000);
						} catch (TimeOutReachedException tore) {
							// go on requesting after the timeout
						}
						break;
					default:
						break;
				}

				connVal++;

				// In sequential mode -1 is passed instead of the growing connVal.
				if (ServerFlowControl.sequentialExec) {
					sp = ServerFlowControl.spMgr.requestForService(param, env, -1);
				} else {
					sp = ServerFlowControl.spMgr.requestForService(param, env, connVal);
				}

				// No provider matched; retry, which costs one of the 10 loops.
				if (sp == null) {
					continue;
				}

				return sp;
			} catch (Exception e) {
				connVal = ServerFlowControl.MAX_SRV_PROV_OBTAIN_LOOPS;
			}
		}

		throw new ServiceRequestTimeoutException("No Suitable Providers were found during " + loopNum + " loops.");
	}

	/** 
	* Trigger all registered agent launchers to launch it's clients
	*/

	public static void launchAllServiceProviders() {
		boolean spin = true;

		while (spin) {
			try {
				int launchCode = 0;

				// Stops on -1 or 1. On 0 an agent was launched, so it waits up to 30 s for a
				// connection and asks again. The loop ends only when no launcher reports 0 or an
				// exception occurs.
				if ((launchCode = ServerFlowControl.requestToLaunchForService(null, 
													ServerFlowControl.clientStartUpArgs)) == -1 ||
					launchCode == 1) {
					spin = false;
				} else {
					try {
						ThreadsSync.startWaiting(ServerFlowControl.getServerFlowControl(), 30000);
					} catch (TimeOutReachedException tore) {
						continue;
					}
				}
			} catch (Exception e) {
				Logger.reportException(e);

				spin = false;
			}
		}

	}


	/** 
	* Handle a new service notification
	*/

	public int haveNewServiceProvider (ServiceProvider sp) {

		// increment number of actively connected clients
		++ServerFlowControl.connectedClientNumber;

		Logger.debugMessage("Have new service: " + ServerFlowControl.connectedClientNumber);

		try {
			// Wakes threads blocked on this singleton in getServiceProvider,
			// launchAllServiceProviders and waitForClients.
			ThreadsSync.threadWaitInterrupt(this);
		} catch (InterruptedException ie) {
			Logger.reportException("Bad exception: ", ie);
		}

		// Constant result for every new provider.
		return 2;
	}

	/**
	* Register a new agent launcher
	* @param AgentLauncher instance to register
	*/

	@Override
	public void addAgentLauncher (AgentLauncher tl) {
		// The vector's own monitor guards it; requestToLaunchForService reads size and elements
		// under the same lock.
		synchronized (ServerFlowControl.agentLaunchers) {
			ServerFlowControl.agentLaunchers.add(tl);
		}
	}


	/** 
	* Called when tests are ready to be executed; nothing to do on the server side
	*/

	public void readyForTestExec () {
	}


	/** 
	* Trigger test launches to obtain a session for service provider
	* @param List of parameters that would identify the service provider
	* @param List of parameters needed for the agent launcher to start the agent. 
	* @return Integer code to tell the status of launch process. 
	*/

	public static int requestToLaunchForService (Hashtable lParam, Hashtable cltParam) throws Exception {
		// Returns 1 when there are no launchers or no launch succeeded. Returns 0 when a launcher
		// other than latestLauncher succeeded. Otherwise it returns whatever latestLauncher
		// returns, which may be 0 again.
		Logger.debugMessage("requestToLaunchForService with " + lParam);
		int i = 0, size = 0, launchCode = 1;
			
		// obtain the launchers to deploy the user
		synchronized (agentLaunchers) {
			// Size is read once. A launcher added while this loop runs is tried on the next call.
			size = agentLaunchers.size();
		}

		// no launchers found 
		if (size == 0) {
			return 1;
		}

		boolean havaLaunch = false;

		// trying to deploy the agent
		for (i=0; i < size && !havaLaunch; i++) {
			AgentLauncher launcher = null;

            synchronized (agentLaunchers) {
                launcher = (AgentLauncher) agentLaunchers.get(i);
            }

            // use only new launchers, old launchers were used to launch the client earlier
            if (launcher != ServerFlowControl.latestLauncher) {
                try {
                        // launch the agent
                        Hashtable ht = new RequestData((lParam != null ? lParam : new Hashtable()));

                        launchCode = launcher.launchTheAgent(ht, cltParam);
                } catch (Exception e) {
                        Logger.reportException(e);

                        // A throwing launcher counts as code 1 and the loop moves on to the next
                        // one.
                        launchCode = 1;
                }

                Logger.debugMessage(launcher + "; Returned Status: " + launchCode);

                // The first launcher returning 0 wins and is remembered for the fallback below.
                if (launchCode == 0) {
                        havaLaunch = true;
                        ServerFlowControl.latestLauncher = launcher; // remember last launcher
                        return launchCode;
                }
            }
        }

        // just newest agent has launched all clients successfully, use it again
        if (ServerFlowControl.latestLauncher != null) {
            Hashtable ht = new RequestData((lParam != null ? lParam : new Hashtable()));

            try {
                    // launch the agent
                    launchCode = ServerFlowControl.latestLauncher.launchTheAgent(ht, cltParam);
            } catch (Exception e) {
                    Logger.reportException(e);

                    launchCode = 1;
                }
        }

		Logger.debugMessage(ServerFlowControl.latestLauncher + "; Returned Status2: " + launchCode);
		return launchCode;
	}
	

	
	/* prints the help text to the user if -help option is specified by the user  */
	private void printHelp(){
		System.out.println("Help Notes...\n");
		System.out.println("Usage:\n\t java -cp <tonga cp> Tonga/DTonga <-options>\n");
	
		System.out.println("COMMAND LINE OPTIONS FOR TONGA TESTS \n");

		System.out.println("-workdir                     Used to specify workdir for a run");
		System.out.println("-testlist                    Used to specify testlist location");
		System.out.println("-inifile                     Specify inifile location");
		System.out.println("-env                         Sets any variable into enviornment from command line");
		System.out.println("-harnesstype                 This option is used to switch from running tonga inherited tests to run dtonga tests");
		System.out.println("-version                     Shows version of the harness");
		System.out.println("-cofgen                      To generate results in COF compliant format");
		System.out.println("-failListFilter (value)      To filter tests from known failures");
		System.out.println("-excFilter (value)           To filter tests from exclude list");
		System.out.println("-suiteDir                    to make Tonga to pick the suite level cfg file if they are placed under some top level dir like src \n\n");

		System.out.println("COMMAND LINE OPTIONS FOR DTONGA TESTS \n");

		System.out.println("-server                      Default option when starting harness with DTonga");
		System.out.println("-client                      Used to specify if harness is started on client side");
		System.out.println("-host                        Specifies the server host for the run used with -client");
		System.out.println("-port                        Specifies the server port no \n\n");

		System.out.println("Please Visit docs.example site for further help where we have the Tonga Userguide under the Tonga Column");
	}

	/* for printing error messages to the user */
	public static void help(String errorMessage) {
		if (errorMessage != null) {
			Logger.printlnToOut(errorMessage);
		}
		Logger.printlnToOut("Usage:\n\t java -cp <tonga cp> DTonga -workdir <wd> -inifile <if>\n" +
			"[-testlist <tl> -rundir <dir> -client -host <host> -port <port> -waitclient <num[|timeout]> "+
			"-harnesstype <type> -forcedexit -env <VAR=VAL> [-resume [next]] [-rerun failed]]\n");
                Logger.printlnToOut("\t java -cp <tonga cp> Tonga [-workdir <wd> -inifile <if>\n-testlist <tl> -rundir <dir> -port <port> -waitforserver <seconds> "+
                        "-forcedexit -env <VAR=VAL> [-resume [next]] [-rerun failed]]");

	}

	/*  checks whether the arg received is String or not,prints error message if not String */
	public static String checkIfString(Object obj,String errorMessage)
	{
		if(obj==null)
			return null;
		// Absent options give null. Any non-String value, such as an HtNullObject, prints usage
		// and ends the JVM with status 1.
		if(!String.class.isInstance(obj))
		{
			help(errorMessage!=null?"\nERROR: "+errorMessage:null);
			System.exit(1);
		}
		return (String)obj;
	}

	/** 
	* Start a test run with params specified by the user
	* @param Map between parameters specified by the user on command line
	* @param String - identification string extracted from the jar file we are logging
	*/
	
	@Override
	public void startRun(Hashtable params, String identStr) throws Exception {
		String outDir = null;
		String tohtmlgen = null;
		int srvPort = ConnectionMaker.DEFAULT_PORT;
		String identMsg = identStr + "\n" + "Built: " + getBuildDate();

		Logger.printlnToOut(
			identMsg + "\n" +
		    "Tonga Harness interest alias: dev-group@lists.example\n" +
		    "Tonga JBS Component/Subcomponent: test-tools/tonga " +
			"(file against Tonga version 4.0.0)\n");

		//Used to print version information of the harness
		if (params.get("-version") != null) {
			// -version stops after the banner but returns instead of exiting.
			return;
		}

		//if -help, print the help text
		if (params.get("-help")!=null) {
			printHelp();
			System.exit(0);
		}

                // java commands can be run in the same tonga jvm
		if (params.get("-sameVM")!=null){
                        // -sameVM ends the JVM with status 1 under DTonga.
                        if (ExecStatment.isDTongaExecution) {
                                Logger.printlnToOut("-sameVM option is not allowed in DTonga execution.");
                                Logger.printlnToOut("Use 'dtonga' test type to write svm tests to be run using DTonga.\n");
                                System.exit(1);
                        } else {
                                LevelControl.treatJavaAsSvm = true;
                        }
		}

                // switch on late binding of twds
                if (params.get("-lateBindTwd") != null) {
                   LangComponent.lateBindTwd = true;
                }

		//gets the work dir to be provided by the user
		String workDir = checkIfString(params.get("-workdir"), "parameter -workdir should have a value");

		//gets the input file to be provided by user defining the sequence of execution
		String initFile = checkIfString(params.get("-inifile"), "parameter -inifile should have a value");
		//gets the port number to identify tonga application
		String portNum = checkIfString(params.get("-port"),"parameter -port should have a value");
		
		//to perform the back up
		String doBackup = checkIfString(params.get("-dobackup"),"parameter -dobackup should have a value");

		//this option is used to make the server to wait till client is invoked
		String waitClientStr = checkIfString(params.get("-waitclient"),"parameter -waitclient should have a value");

		//this option is used to switch from running tonga inherited tests to run dtonga tests
		//The suite.cfg file specify which module is to be used to process the testlist(i.e Tonga/DTonga)
		tongaHarnessType = ((params.get("-harnesstype")!= null ) && (checkIfString(params.get("-harnesstype")
			,"parameter -harnesstype should have a value")).equals("tonga")? true : false);

		// forcedExit means that JVM will be closed at the end of the run
		boolean forcedExit = ((params.get("-forceexit")!=null) || (params.get("-forcedexit")!=null) || (params.get("-fe")!=null) ? true : false);

		// rerun mode for re-run failed tests from previous run using recovery log file
		String rerunMode = checkIfString(params.get("-rerun"),"parameter -rerun should have a value");
		if (rerunMode != null) {
			if (!rerunMode.equals("failed")) {
				// "failed" is the only accepted value.
				throw new Exception("-rerun option has invalid value: " + rerunMode);
			}
		}

		// set timezone for Logger
		Logger.setTimeZone(ArrayOps.objectToStr(params.get("-localTZ")));

		// rundir specified on the command line is used in this option(if provided)
		if (params.get("-rundir") != null) {
			// Done before constructWorkDirName is called below.
			InitLevelControl.setWorkDir(checkIfString(params.get("-rundir"), "parameter -rundir should have a value"));
		}
		
		// set forcedExit mode if "-DforceExit" jvm option specified
		if (!forcedExit && Boolean.getBoolean("forceExit") ) {
			forcedExit = true;
		}

		if (portNum != null) {
			// A non-numeric -port throws NumberFormatException before any directory is touched.
			srvPort = Integer.parseInt(portNum);
		}

		if ((workDir==null) || (initFile==null)) {
			throw new Exception("One of the parameters is not defined: -workdir, -inifile: (" +
								workDir + " : " + initFile + ")");
		}

		File resultDir = new File(workDir);
		String outputDirStr = workDir + "/" + "tonga.output";
		String workDirStr = workDir + "/" + InitLevelControl.constructWorkDirName();

		// Only the exact value "true" backs up. A fresh run moves the directories to ".bak". With
		// -resume or -rerun they are copied, so the previous data stays in place.
		if (doBackup != null && doBackup.equals("true")) {	
			Logger.printToOut("Backing up previous run directory... ");

			if (params.get("-resume") == null && rerunMode == null) { // but not if resume or rerun mode
				doBackup(outputDirStr, true);
				doBackup(workDirStr, true);
			} else {
				doBackup(outputDirStr, false);
				doBackup(workDirStr, false);
			}

			Logger.printlnToOut(" Done");
		} else {
			// Only -resume keeps the previous directories when no backup is made.
			if (params.get("-resume") == null && resultDir.exists()) {
				// not resume mode - just delete
				FileOps.deleteDir(outputDirStr);
				FileOps.deleteDir(workDirStr);
			}
		}

		if (!resultDir.exists()) {
			// mkdir, not mkdirs: the parent of -workdir must already exist.
			if (!resultDir.mkdir()) {
				throw new Exception("Can not create result directory: " + resultDir.getPath());
			}
		}

		File outputDir = new File(outputDirStr);

		if (!outputDir.exists()) {
			if (!outputDir.mkdir()) {
				throw new Exception("Can not create output directory: " + outputDir.getPath());
			}
		}

		String logFileName = workDir + "/" + "tonga.output" + "/Tonga.log";

		// The log files live in tonga.output, which is why it is created first.
		if (params.get("-console") == null) {
			Logger.initOutStream(logFileName + ".out");
			Logger.initErrStream(logFileName + ".err");
		}

		ServiceProvider.setClientWorkDir(workDir);

		//start up exception to be thrown at the end of the control block
		Exception startUpExcept = null;

		try {
			spMgr = ServiceProviderManager.getInstance(4, srvPort);
		    // Registered before waitForClients below, which counts clients through
		    // haveNewServiceProvider.
		    spMgr.addServiceProviderListener(ServerFlowControl.getServerFlowControl());

		    int index = -1; //gets the init file as well as current dir
			// Splits at the last '/': "cfg/init.ini" gives directory "cfg" and file "init.ini".
			// Without a '/' the directory is ".". Backslashes are not treated as separators.
			String initDir = (index = initFile.lastIndexOf('/')) != -1
				? initFile.substring(0, index) : ".";

			initFile = (index != -1) ? initFile.substring(index + 1) : initFile;

			try {
				Logger.printToOut("Loading harness modules... ");
				// A failed module load is logged and the run continues.
				ObjectNameTable.updateNameTable(this.getClass().getClassLoader().getResourceAsStream("tonga/lib/lib.nt"));
				Logger.printlnToOut("Done");
			} catch (Exception e) {
				Logger.reportException(e);
				Logger.printlnToOut("Failed.");
			}

		    // create table for tonga client startup arguments
		    initClientArgHt(srvPort);

			// wait of needed number client connected 
			waitForClients(waitClientStr);

			Logger.printlnToOut("Initializing harness with file: " + initFile);

			// create and get control block for initializing the harness
			initControl = new InitLevelControl(initFile, initDir, workDir,
								CommandTreeStorage.INI_CONFIG_SERVER, tongaHarnessType, params);


			Thread th = null;

			// run harness initialization in other thread
			if (params.get("-console") == null) {
				th = initControl.prepareToRun(spMgr.getLocalServiceProvider(),
										logFileName, Logger.getOutStream(), Logger.getErrorStream());
			} else {
				th = initControl.prepareToRun(spMgr.getLocalServiceProvider(),
										logFileName, null, null);
			}

			th.setName("InitLevelControl");

			// Set before the thread starts.
			if (params.get("-cofgen") != null) {
				EnvTable env = initControl.getEnvTable();
				env.setEnv("INSTALL_LOGGERS" ,new String[] {"tonga.util.logger.xml.XmlLogger"});
			}

			th.start();
			// Initialization runs in its own thread but is awaited before the environment is read.
			th.join();

 			spMgr.updateLocalProviderParameters();

		    	EnvTable env = initControl.getEnvTable();

			if (params.get("-timestamp") != null) {
				env.setEnv("timestamp", "true");
			}

			processLineSeparator(params, env);

			// inserting workDir incase it is specified using env option from command line
			env.setEnv("output.dir", workDir + "/" + "tonga.output");

		    	outDir = (String) env.getEnv("output.dir");

			if (rerunMode != null) {
				env.setEnv("rerun.mode", rerunMode);
			}

		    	// resume mode from where tonga actually stopped last session
		    	if (params.get("-resume") != null) {
				boolean isNext = false;
				Object resArg = params.get("-resume");

				if (resArg != null && !(resArg instanceof HtNullObject)
					&& ((String) params.get("-resume")).equalsIgnoreCase("next")) {
					isNext = true;
				}

				if (isNext) {
					env.setEnv("resume.mode", "next");
				} else {
					env.setEnv("resume.mode", "current");
				}
			}

			// recovery data is kept in the output directory
			env.setEnv("ser.dir", outDir);
			RecoveryManager.instance().init(env);

	            if (params.get("-tongaPWD") != null) {
		    		env.setEnv("tongaPWD", "true");
	    		}

			Logger.loadLoggers(env);
			Logger.logData(initControl.getLogDescription());

            env.setEnv("version.ident", identStr + " Subrelease: " + 
                       getBuildDate() + " Built: " + getBuildDate());

			env.setEnvRefVar("ARGV",params);

			tohtmlgen = ArrayOps.objectToStr(env.getEnv("GENERATE_TONGA_HTML"));
			if (tohtmlgen != null) {
				tohtmlgen = tohtmlgen.toLowerCase();
			}
			// not running test if we are not ready to run
			// it might be initialized in local mode
			if (((Integer) env.getEnv("?")).intValue() == 0) {
				ServiceProviderManager.setSideMode(1);

				Output initOutput = initControl.getLevelOutput();

				initOutput.addStreamAppend("Summary.report");

				// printing the header of the run
				if (env.getEnv("rerun.mode") == null && env.getEnv("resume.mode") == null) {
                                    initOutput.printlnToStream("Summary.report", identMsg + "\n");
				} else {
					StringBuilder sbMsg = new StringBuilder();

					sbMsg.append("HARNESS");

					if (env.getEnv("resume.mode") == null) {
						sbMsg.append(" STARTED");
					} else {
						sbMsg.append(" RESUMED");
					}

					if (env.getEnv("rerun.mode") != null) {
						sbMsg.append(" (RE-RUN MODE: ").append(env.getEnv("rerun.mode")).append(")");
					}

					String msg = sbMsg.toString() + ": " + (new Date()).toString();

					initOutput.printlnToLog(msg);
				}

		    	// switch only when deployment is different from the default one
					//it is to differentiate between sequential deployment and parallel deployment
		    		//in case of sequential deployment old services are used again by tonga scheduler
		    		sequentialExec = ((env.getEnv("NONE_SEQUENTIAL_DEPLOYMENT") == null) ? true : false);

				// Select scheduler, execute it with initialized environment
				TestScheduler tSched = instantiateScheduler(env, params);
				tSched.runScheduler(this, initControl, spMgr);

		        // write summary
		        try {
					makeSummary(initOutput);
		        } catch (IOException e) {
		        	Logger.reportException(e);
		        } finally {
		        	try {
		        		initOutput.closeStream("Summary.report");
		        	} catch (Exception e) {
		        		Logger.reportException(e);
		        	}
		        }
			}

		} catch (Exception e) {
			// Kept so that connections, loggers and streams are still shut down. It is rethrown at
			// the end, and then the thread waits and forced exit below are skipped.
			startUpExcept = e;
		}

		// stop all connections from clients!
		try {
			SameVMConnector.close();
			spMgr.closeServices();
		} catch (Exception e) {
			Logger.reportException(e);
		}

		try {
			initControl.initLvlShutdown();
		} catch (Exception e) {
			Logger.reportException(e);
		}
		
		// Runs before the merge and HTML steps, which read files from outDir.
		Logger.shutdownLoggers();
		if (params.get("-mergeFile") instanceof String) {
		   String xmlFile = (String)params.get("-mergeFile");
		   // outDir is null if the failure came before it was read from the environment;
		   // getXMLFiles reports the resulting error.
		   getXMLFiles(xmlFile,outDir);
		}
		// tohtmlgen was lower-cased, so "TRUE" also enables generation.
		if (tohtmlgen != null && tohtmlgen.equals("true")) {
			generateTongaHtmlFile(this.getClass().getResourceAsStream("COF2_0_2.xsl"), outDir);
		}
		
		if (params.get("-console") == null) {
			Logger.switchToStandardStreams();
		}

		if (startUpExcept != null) {
			throw startUpExcept;
		}

        // wait for the threads clean up directories are done
        try {
            Logger.debugMessage("Wait for threads which clean up work directories are finished " +
                "(timeout is " + ServerFlowControl.WORKDIR_CLEANUP_TIMEOUT + " millis)");
            // On timeout only a warning is given. Cleanup threads are not stopped, unlike the
            // stream threads below.
            WorkDirCleanUpController.getInstance().waitThreads(ServerFlowControl.WORKDIR_CLEANUP_TIMEOUT);
            Logger.debugMessage("Threads which clean up work directories are finished");
        } catch (TimeoutException e) {
            Logger.reportWarning(e.getMessage());
        }

        // wait for the threads reading streams are done
        try {
            Logger.debugMessage("Wait for stream connection threads are finished " +
                "(timeout is " + ServerFlowControl.STREAM_CONNECTION_THREADS_TIMEOUT + " millis)");
            StreamConnectionThreadController.getInstance().waitThreads(ServerFlowControl.STREAM_CONNECTION_THREADS_TIMEOUT);
            Logger.debugMessage("Stream connection threads are finished");
        } catch (TimeoutException e) {
            Logger.reportWarning(e.getMessage());
            // kill stream reading threads which are not finished
            Logger.reportWarning("Stop all stream connection threads");
            StreamConnectionThreadController.getInstance().stopReadingForced();
        }

		if (forcedExit) {
            // Fixed 10 s pause before the thread dump and exit.
            Thread.sleep(10*1000); // 10 seconds
            // make threads dump
            final String threadsDump = params.get("-threadsdump") == null ? "file" : params.get("-threadsdump").toString().toLowerCase();
            if (! threadsDump.equals("none")) {
                if (threadsDump.equals("console")) {
                    // to console
                    printStackTraces(System.out);
                } else {
                    // to file
                    final PrintStream ps = new PrintStream(THREADS_DUMP_FILENAME);
                    printStackTraces(ps);
                    ps.flush(); ps.close();
                }
            }
			// Exit status is 0 whatever the test results.
			System.exit(0);
		}
	}

    /**
     * One block per thread: the thread, its frames indented by a tab, then a blank line.
     */
    private void printStackTraces(final PrintStream out) {
        final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        for (final Map.Entry<Thread, StackTraceElement[]> entry: allStackTraces.entrySet()) {
            out.println(entry.getKey());
            for (final StackTraceElement ste: entry.getValue()) {
                out.println("\t" + ste);
            }
            out.println();
        }
    }
	
	/**
	* Finds a suitable scheduler to be instantiated
	* @param EnvTable from initialization
	* @return A descendant of <code>TestScheduler</code> to be run from current environment
	* @exception If scheduler class not found
	*/
	
	protected TestScheduler instantiateScheduler(EnvTable env, Hashtable params) throws Exception {
		String scheduler = null;
		
		boolean harnessType = ((params.get("-harnesstype")!= null ) && (checkIfString(params.get("-harnesstype")
			,"parameters -harnesstype should have a value")).equals("tonga")? true : false);
		
		// An absent or empty TEST_SCHEDULER falls back to the default for the harness type. The
		// class needs a public no-argument constructor.
		scheduler = ArrayOps.arrToStr((Object[]) env.getEnv("TEST_SCHEDULER"));
		
		try {
			// default if no scheduler specified
			if (scheduler == null || scheduler.length() == 0) {
				if (harnessType) {
					scheduler = "tonga.ctl.scd.tonga.TongaScheduler";
				} else {
					scheduler = "tonga.ctl.scd.tonga.DTongaScheduler";
				}
			}

			Class schedulerClass = this.getClass().getClassLoader().loadClass(scheduler);
			return (TestScheduler) schedulerClass.newInstance();
		} catch (Exception e) {
			// Names the class that failed, then rethrows.
			Logger.printlnToOut("Got exception while loading class: " + scheduler);
			throw e;
		}
	}
	
	/**
	* Performs backup procedure of a certain directory according to
	* internal TongaAPI policy. If back-up directory is present it's being
	* deleted prior the current one is moved to backup.
	* @param String dirStr directory to back up
	* @param boolean flag (if true - moves directory to '.bak' ext else copies)
	* @throws IOException
	*/
	
	private void doBackup(String dirStr, boolean isMove) throws IOException {
		File dir = new File(dirStr);
		File bakDir = new File(dirStr + ".bak");
		
		// cleaning up of older backup copies
		if (bakDir.exists()) {
			// Removing the old backup first keeps a single backup generation.
			FileOps.deleteDir(bakDir);
		}
		
		// performing backup
		if (dir.exists()) {
			String errMessage = "Can not create backup copy from old tonga output directory: " +
				dir.getCanonicalPath() + " to: " + bakDir.getCanonicalPath() +
				". Use -dobackup=false to by pass.";
				
			if (isMove) {
				if (!dir.renameTo(bakDir)) {
					throw new IOException(errMessage);
				}
			} else {
				try {
					// Copy failures are rethrown with the message that suggests -dobackup=false.
					FileOps.copyDirectory(dir, bakDir);
				} catch (IOException ioe) {
					throw new IOException(errMessage);
				}
			}
		}
	}
	
	private static class StoppedOutputDirFilter implements FilenameFilter {
		public boolean accept (File dir, String name) {
			// Matches the text anywhere in the name, not only as a prefix.
			if (name.indexOf("tonga.output.stopped-") != -1) {
				return true;
			}
			return false;
		}
	}
	
	/**
	* Creates the summary (summary results) report of a test run
	*/

	public void makeSummary (Output initOutput) throws IOException {
		// Indexes follow the labels: 0 pass, 1 fail, 2 incomplete, 3 not run, 5 undefined. Index 4
		// counts only toward the testlist total.
		int[] testsInfo = TestList.getTestListInfo();
		int totalTests = testsInfo[0]+testsInfo[1]+testsInfo[2]+testsInfo[3]+testsInfo[5];
		Logger.printlnToOut("\nTOTAL TESTS IN RUN: " + totalTests);

                // Rates use integer division and truncate: 2 of 3 prints 66%. With zero tests the
                // rates are skipped, which avoids dividing by zero.
                if (totalTests != 0){
			Logger.printlnToOut("TEST PASS: " + testsInfo[0] + "; " + (testsInfo[0]*100)/totalTests + "% rate");
			Logger.printlnToOut("TEST FAIL: " + testsInfo[1] + "; " + (testsInfo[1]*100)/totalTests + "% rate");
			Logger.printlnToOut("TEST UNDEFINED: " + testsInfo[5] + "; " + (testsInfo[5]*100)/totalTests + "% rate");
			Logger.printlnToOut("TEST INCOMPLETE: " + testsInfo[2] + "; " + (testsInfo[2]*100)/totalTests + "% rate");
			Logger.printlnToOut("TESTS NOT RUN: " + testsInfo[3] + "\n");
		}
			Logger.printlnToOut("TOTAL TEST IN TESTLIST: " + (totalTests+testsInfo[4]+TestList.getExcludedJTregTests()) + "\n");

        initOutput.printlnToStream("Summary.report",
                    "---------------------------------------------------------");
        initOutput.printlnToStream("Summary.report",
                    "TOTAL TESTS IN RUN: " + totalTests);

        if (totalTests != 0){
                initOutput.printlnToStream("Summary.report",
                    "TEST PASS: " + testsInfo[0] + "; " + (testsInfo[0]*100)/totalTests + "% rate");
                initOutput.printlnToStream("Summary.report",
                    "TEST FAIL: " + testsInfo[1] + "; " + (testsInfo[1]*100)/totalTests + "% rate");
                initOutput.printlnToStream("Summary.report",
                    "TEST UNDEFINED: " + testsInfo[5] + "; " + (testsInfo[5]*100)/totalTests + "% rate");
                initOutput.printlnToStream("Summary.report",
                    "TEST INCOMPLETE: " + testsInfo[2] + "; " + (testsInfo[2]*100)/totalTests + "% rate");
                initOutput.printlnToStream("Summary.report", "TESTS NOT RUN: " + testsInfo[3] + "\n");
        }
        initOutput.printlnToStream("Summary.report", "TOTAL TEST IN TESTLIST: "
                                            + (totalTests+testsInfo[4]+TestList.getExcludedJTregTests()));
        initOutput.printlnToStream("Summary.report", "---------------------------------------------------------");
        initOutput.printlnToStream("Summary.report", "UNEXPECTED FAIL: " + PreparedTest.getUnExpectedTests());
	}

	/** 
	* Wait until expected number of client are connected or timeout exceeded
	* @param String - date from the parameter after '-waitclient'
	*/
	
	private void waitForClients(String waitStr) throws Exception {
		// Without -waitclient the server does not wait for clients.
		if (waitStr == null) return;
		int clnNum = getWaitClientNumbers(waitStr, true);
		int clnSec = getWaitClientNumbers(waitStr, false);
		boolean exitOnTimeOut = false;
		String waitCmd = getWaitClientCmd(waitStr);

		// exit on timeout
		if (waitCmd != null) {
			if (waitCmd.equals("exit")) {
				// Any command other than "exit" continues after the timeout.
				exitOnTimeOut = true;
			} else {
				exitOnTimeOut = false;
			}
		}

		Logger.printToOut("Expecting" + (clnNum == -1 ? "" : " " + clnNum) + " client(s) to connect.");

		if (clnSec != 0) {
			Logger.printlnToOut((clnSec != 0 ? " Timeout: " + clnSec + " seconds." : "") +
			(exitOnTimeOut ? " Exit" : " Continue") + " upon timeout.");
		} else {
			Logger.printlnToOut("");
		}

		// this is the time when we start waiting for the clients
		long timeStop = System.currentTimeMillis();

		do {
			// A count of -1 never returns here. With a timeout the method waits the full time.
			// With "|" alone, the count is -1 and the timeout 0, so it waits forever.
			if (ServerFlowControl.connectedClientNumber >= clnNum && clnNum != -1) {
				return;
			}

			try {
				if (clnSec != 0) {
					// Passes only the time left: after 20 s of a 60 s timeout the next wait is
					// about 40000 ms.
					ThreadsSync.startWaiting(ServerFlowControl.getServerFlowControl(),
					(int) (timeStop - System.currentTimeMillis()) + (clnSec * 1000));
				} else {
					ThreadsSync.startWaiting(ServerFlowControl.getServerFlowControl());
				}
			} catch (TimeOutReachedException tore) {
				continue;
			}

		} while (clnSec == 0 || timeStop + (clnSec * 1000) >= System.currentTimeMillis());

		// Only the command "exit" turns the timeout into a failure. Any other command, or none,
		// continues without the clients.
		if (exitOnTimeOut) {
			throw new Exception("Client connection expectation timeout.");
		}
	}

	/**
	* @param waitStr - argument of the option '-waitclient'
	* @param true if the expected quantity is required, false if timeout is required
	* @return -1 the expected quantity or the time out specified in the parameter
	* @throws Exception
	*/

	private int getWaitClientNumbers (String waitStr, boolean beforeSep) throws Exception {
		if (waitStr == null) {
			throw new Exception("Incorrect formated param for -waitclient");
		}

		int pos = -1;
		String procStr;

		// Parses "count|seconds|command". For example "5|30" gives 5 and 30, "5" gives 5 and 0,
		// "|30" gives -1 and 30. A non-numeric part throws NumberFormatException.
		if ((pos = waitStr.indexOf('|')) != -1) {
			if (!beforeSep) {
				if ((pos + 1) >= waitStr.length()) {
					return 0;
				}

				int lastPos = (waitStr.indexOf('|', pos + 1));

				if (lastPos == -1) {
					procStr = waitStr.substring(pos + 1);
				} else {
					procStr = waitStr.substring(pos + 1, lastPos);
				}
			} else {
				procStr = waitStr.substring(0, pos);
			}
		} else {

			if (!beforeSep) {
				return 0;
			}

			procStr = waitStr;
		}

		// An empty part means -1, which for the count is never satisfied in waitForClients.
		if (procStr.equals("")) {
			return -1;
		} else {
			return Integer.parseInt(procStr);
		}
	}

	/**
	* Get command to be executed on timeout
	*/

	private String getWaitClientCmd (String waitStr) throws Exception {
		if (waitStr == null) {
			throw new Exception("Incorrect formated param for -waitclient");
		}

		// skip the first two parameters (quantity and time out)
		int pos = -1;

		if ((pos = waitStr.indexOf('|')) == -1) {
			return null;
		}

		// Returns the text after the second '|', e.g. "exit" from "5|30|exit". If there is no
		// second '|' or nothing follows it, the result is null.
		if ((pos = waitStr.indexOf('|', pos + 1)) != -1
			 && (pos + 1) < waitStr.length()) {

			return waitStr.substring(pos + 1);
		} else {
			return null;
		}
	}

    public String getBuildDate() {
		try {
			InputStream is = Thread.currentThread()
					.getContextClassLoader()
                    .getResourceAsStream("release.ver");
			
			if (is == null) {
				return "Unknown";
			}

            String content = "";

			byte [] buffer = new byte[256];
			int count = 0;

			// Reads 64 bytes at a time; the 256-byte buffer is only partly used.
			try {
				while ((count = is.read(buffer, 0, 64)) != -1) {
					content += new String(buffer, 0, count);
				}
			} finally {
				is.close();
			}
			
			// Removes one trailing newline (10). An empty resource makes charAt throw, which the
			// catch turns into "not available".
			if (content != null && content.charAt(content.length() - 1) == 10) {
				content = content.substring(0, content.length() - 1);
			}
			return content;
		} catch (Exception e) {
			Logger.reportException(e);
			return "not available";
		}
	}

	/**
	 * To merge XML files and to generate Tonga Merger file
	 */
	public void getXMLFiles(String firstXml,String workDir) {
			
		try {
			File xmlDir = new File(workDir);
			File docMergeFile = new File(workDir + "/" + "docMerge.xml");
			File mergeFile = new File(workDir + "/" + "Tonga_Merge.xml");
			FilenameFilter filter = new DirFilter();
			String [] xmlFiles = xmlDir.list(filter);
			String secondXml = null;

			// Every pass assigns the first entry, so the second document is the first name the
			// filter returns.
			for (String xmlFile: xmlFiles) {
				secondXml = xmlFiles[0];
			}

			mergeXMLFiles(firstXml,workDir + "/" + secondXml,docMergeFile,mergeFile);			
			
		} catch (Exception e)	{
			// XML files may be missing, e.g. in dtonga execution; nothing to merge then
			Logger.reportException(e);
		}
	}

	/**
	 * To merge the 2 XML files 
	 */
	public void mergeXMLFiles(String firstXml, String secondXml,File docMergeFile,File mergeFile) {
		try {			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are not loaded, so parsing reads only the two
			// given files. A parser without these features throws here and the merge is skipped.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document firstDocument = builder.parse(new File(firstXml));
			Document secondDocument = builder.parse(new File(secondXml));
			// The merged result is taken from firstDocument.
			XmlMerger.mergeTestsuite(firstDocument, secondDocument);

			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer transformer = transFact.newTransformer();
			transformer.transform(new DOMSource(firstDocument), new StreamResult(docMergeFile));
	           
			// The copy rewrites line endings to the platform separator; the intermediate
			// docMerge.xml is then deleted.
			BufferedReader readFile = new BufferedReader(new InputStreamReader(new FileInputStream(docMergeFile)));

		    FileWriter writeFile = new FileWriter(mergeFile);

			String line = null;
			
			while ((line = readFile.readLine()) != null) {
				writeFile.write(line + System.getProperty("line.separator"));
				writeFile.flush();
			}

			readFile.close();
			writeFile.close();
			docMergeFile.delete();
		} catch (Exception e) {
			// merging is optional, failures are reported
			Logger.reportException(e);
		}
	}

    /**
	 * To generate table in Tonga.html
     * @param tongaxsl inputstream of COF2_0_2.xsl
     * @param workdir generate in the workdir
	 */
	public void generateTongaHtmlFile(InputStream tongaxsl,String workdir) {
        String xslFilePath = workdir + "/" + "COF2_0_2.xsl";
		String htmlFilePath = workdir + "/" + "Tonga.html";
		String txmlFilePath = workdir + "/" + "Tonga.xml";
		FileWriter fwxsl = null;
		BufferedReader brxsl = null;
 		try {
			// The stylesheet is copied into the work directory because the transformer is given
			// file paths.
			fwxsl= new FileWriter(new File(xslFilePath));
			brxsl = new BufferedReader (new InputStreamReader(tongaxsl));
			String line;
			while((line= brxsl.readLine())!= null){
				fwxsl.write(line+"\n");
			}
		}catch(IOException ex) {
			ex.printStackTrace();
		}finally {
			try {
			  if ( brxsl != null)
					brxsl.close();
			  if ( fwxsl != null)
					fwxsl.close();
			}catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		String [] argv = new String[6];
		argv[0] = "-IN";
		argv[1] = txmlFilePath;
		argv[2] = "-XSL";
		argv[3] = xslFilePath;
		argv[4] = "-OUT";
        argv[5] = htmlFilePath;
        
        // Throwable is caught so that a missing or failing transformer class never ends the run.
        try {
            org.apache.xalan.xslt.Process.main(argv);
		Logger.printlnToOut("Finished generation of Tonga.html file..!");
        }catch(Throwable th){
		Logger.reportException(new Exception(th.getMessage()));
		Logger.printlnToOut("Error in generation of Tonga.html file: "+th.getMessage());
        }
	}
	
}
