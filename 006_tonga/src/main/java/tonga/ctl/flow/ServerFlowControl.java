/*
 * Runs the server side of a test harness run and hands out service providers to test threads.
 * startRun reads the command-line table, prepares the work and output directories, and opens the
 * service provider control unit on a port. It registers the singleton as the listener for new
 * providers, optionally waits for clients, runs the init level thread, and, when initialization
 * reports success, schedules the tests and writes a summary before shutting everything down. Test
 * threads then call getServiceProvider, which asks the registered agent launchers for agents and
 * waits on the singleton's monitor until haveNewServiceProvider interrupts it. The static control
 * unit, launcher list and client argument table are set up inside startRun, so provider requests
 * depend on that call having reached those steps.
 */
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
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.lvl.LevelControl;
import tonga.ctl.scd.TestScheduler;
import tonga.ctl.scd.tonga.TestRunSet;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceRequestTimeoutException;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.ctl.srv.interfaces.NewServiceProviderListener;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.xml.XmlMerger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.svm.SameVMConnector;
import tonga.util.testlist.TestList;
import tonga.util.tsync.ThreadsSync;
import tonga.util.tsync.TimeOutReachedException;

/** The ServerFlowControl is a FlowControl used on server side of
 *  DTOnga execution. It picks a ServiceProvider from
 *  SrvProvControlUnit and based on client requested resource
 *  assigns it to a test running thread.
 */
public class ServerFlowControl extends FlowControl implements NewServiceProviderListener {
  /**
   * Upper bound on attempts in getServiceProvider; the same value is also written into connVal
   * whenever a launch or request fails.
   */
  public final static int MAX_SRV_PROV_OBTAIN_LOOPS = 10;
  /**
   * Incremented once per haveNewServiceProvider callback and compared against the expected client
   * count in waitForClients.
   */
  protected static int connectedClientNumber = 0; 
  /**
   * Set in startRun to true unless the environment defines NONE_SEQUENTIAL_DEPLOYMENT; when true,
   * getServiceProvider passes -1 to the control unit instead of its running connVal.
   */
  protected static boolean sequentialExec = false;
  /**
   * The most recently constructed instance, which also serves as the monitor that provider waits
   * block on and that new-provider callbacks interrupt.
   */
  protected static ServerFlowControl flowCtrl = null;
  /**
   * Created lazily by addAgentLauncher; while it is null, requestToLaunchForService reports 1
   * without asking anyone.
   */
  protected static Vector agentLaunchers = null;
  protected static SrvProvControlUnit sCtrlUnit = null; 
  /**
   * Launcher that last answered 0; the next search skips it and then asks it again only if no
   * other launcher answered 0.
   */
  private static AgentLauncher latestLauncher = null;
  /**
   * Client arguments given to every launcher call: -host with the canonical local host name and an
   * empty -client; it stays null until startRun calls initClientArgHt.
   */
  private static Hashtable clientStartUpArgs = null;

  /**
   * Creates a new ServerFlowControl
   */
  public ServerFlowControl() {
    // Every construction replaces the shared singleton, so waits and interrupts use the newest
    // instance.
    flowCtrl = this;
  }

  /**
   * Lazily creates the singleton when none exists; the constructor stores itself in flowCtrl,
   * which is then returned.
   */
  public static ServerFlowControl getServerFlowControl() {
    if (flowCtrl == null)
      new ServerFlowControl();
    return flowCtrl;
  }

  private static void initClientArgHt() {
    // Rebuilt from scratch on each call, so any earlier entries are dropped.
    clientStartUpArgs = new Hashtable();
    clientStartUpArgs.put("-host", getLocalHostName());
    clientStartUpArgs.put("-client", "");
  }

  private static String getLocalHostName() {
    try {
      // The canonical name is the fully qualified form resolved for the local address; an
      // unresolvable local host yields null instead of an exception.
      return InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException uhe) {
      return null;
    }
  }

  /** Returns either a local service provider if type was local or
   *  Use the ServerFlowControl unit service SrvProvControlUnit method
   *  to obtain service provider. 
   * 
   * @param resParam resParam another set of name/value pairs used by
   *                 provider to senthesize a service request.
   * @param env the EnvTable used by the running test
   * @return a ServiceProvider
   * @throws ServiceRequestTimeoutException if no suitable service provider
   *         was obtained
   */
  public static ServiceProvider getServiceProvider(Hashtable resParam, EnvTable env) throws ServiceRequestTimeoutException {
    Logger.debugMessage("getServiceProvider with " + resParam);
    int connVal = 0;
    ServiceProvider sp = null;
    String[] providerTypes = null;

    // A request that names exactly one provider type, "local", is served from the control unit's
    // local provider without involving any launcher.
    providerTypes = (String[])resParam.get("provider.type");
    if (providerTypes != null && providerTypes.length == 1 && 
        providerTypes[0].equals("local"))
      return sCtrlUnit.getLocalServiceProvider();

    int loopNum = 0;
    // The loop runs for loopNum 1 through 10; when it ends loopNum is 11, so the timeout message
    // reports 11 loops.
    while (++loopNum <= MAX_SRV_PROV_OBTAIN_LOOPS) {
      // connVal is raised once here and once more before the request, so with launchers answering
      // 1 the control unit sees 2, 4, 6 and so on.
      connVal++;
      try {
        switch (requestToLaunchForService(resParam, clientStartUpArgs)) {
        // For -1, connVal has just been incremented, so the branch always sets it to 10 and
        // continues to the next attempt without requesting a provider; the fall-through into case
        // 0 is never reached from here.
        case -1:
          if (connVal != 0) {
            connVal = MAX_SRV_PROV_OBTAIN_LOOPS;
            continue;
          }
          connVal = MAX_SRV_PROV_OBTAIN_LOOPS;
        case 0:
          try {
            // A launch was started, so the thread blocks up to 30 seconds until
            // haveNewServiceProvider interrupts the wait or the timeout passes, which is ignored.
            ThreadsSync.startWaiting(getServerFlowControl(), 30000); // Wait for 30 Seconds
          } catch (TimeOutReachedException tore) {
          }
          break;
        default:
          break;
        }

        connVal++;
        // Sequential execution replaces the running connVal with -1 in the request.
        if (sequentialExec) {
          sp = sCtrlUnit.requestForService(resParam, env, -1);
        } else {
          sp = sCtrlUnit.requestForService(resParam, env, connVal);
        }

        if (sp != null)
          return sp;

      } catch (Exception e) {
        // Any failure in launching or requesting makes connVal 10, so the next attempt starts at
        // 11 and asks with 12.
        connVal = MAX_SRV_PROV_OBTAIN_LOOPS;
      }
    }
    throw new ServiceRequestTimeoutException("No Suitable Providers were found during "+ loopNum +" loops.");
  }


  /**
   * Launch all service providers. This method returns when -1 or 1 is returned
   * by a launcher or an exception is thrown.
   */
  public static void launchAllServiceProviders() {
    boolean spin = true;

    // Keeps launching until a launcher answers -1 or 1 or an exception stops it; after every other
    // answer it waits up to 30 seconds or until a new provider arrives.
    while (spin) {
      try {
        int launchCode = 0;

        // Passing null launch parameters makes requestToLaunchForService wrap an empty table for
        // each launcher.
        if ((launchCode = requestToLaunchForService(null, clientStartUpArgs)) == -1 ||
            launchCode == 1) {
          spin = false;
        } else {
          try {
            ThreadsSync.startWaiting(getServerFlowControl(), 30000); // Wait for 30 Seconds
          } catch (TimeOutReachedException tore) {
        
          }
        }
        
      } catch (Exception e) {
        Logger.reportException(e);
        spin = false;
      }
    }
    
  }

  public int haveNewServiceProvider(ServiceProvider sp) {
    // Called by the control unit for each provider that connects; the count feeds waitForClients.
    connectedClientNumber++;
    Logger.debugMessage("Have new service: " + connectedClientNumber);
    try {
      // Interrupts whichever thread is waiting on this instance, ending the 30-second waits in
      // provider requests and the waits in waitForClients early.
      ThreadsSync.threadWaitInterrupt(this);
    } catch (InterruptedException ie) {
      Logger.reportException("Bad exception: ", ie);
    }
    // Returns 2 in every case, including when the interrupt fails.
    return 2;
  }

  public void addAgentLauncher(AgentLauncher tl) {
    // The vector is created outside the lock; only the add itself is synchronized.
    if (agentLaunchers == null)
      agentLaunchers = new Vector(3);

    synchronized(agentLaunchers) {
      agentLaunchers.add(tl);
    }
  }

  /**
   * No work is needed on the server side when tests become ready to run.
   */
  public void readyForTestExec() {
  }

  /** The method iterates over the content of agentLauncher, if any, and returns the
   *  latest launch code it obtained as follows:
   *  <ui> 
   *  <li> -1 if a launcher returned it. 
   *  <li> 0 if a test launcher returned it.
   *  <li> 1 if a no launchers were registered with the method.
   *  </ui>
   */
  public static int requestToLaunchForService(Hashtable lParam, Hashtable cltParam) 
    throws Exception {
    Logger.debugMessage("requestToLaunchForService with " + lParam);
    int size = 0;
    // Stays 1 when no launcher is called, so an empty list or one holding only the latest
    // launcher, which then answers 1, reports 1.
    int launchCode = 1;

    if (agentLaunchers == null)
      return 1;

    synchronized(agentLaunchers) {
      // The size is read once, so launchers added during the search are not visited in this call.
      size = agentLaunchers.size();
    }

    boolean havaLaunch = false;
    for (int i = 0; i < size && !havaLaunch; i++) {
      AgentLauncher al = null;

      synchronized(agentLaunchers) {
        al = (AgentLauncher)agentLaunchers.get(i);
      }

      // Example: with launchers A and B and A as latest, A is skipped; if B answers 1 the loop
      // ends, A is asked again below, and its answer, say 0, is returned while A stays latest.
      if (al != latestLauncher) {
        try {
          // Each launcher receives a fresh RequestData built from the given parameters, or from an
          // empty table when none are given.
          Hashtable ht = new RequestData((lParam != null ? lParam : new Hashtable()));
          launchCode = al.launchTheAgent(ht, cltParam);
        } catch (Exception e) { 
          Logger.reportException(e);
          // A launcher that throws is logged and counted as answering 1.
          launchCode = 1;
        }

        Logger.debugMessage(al + "; Returned Status: " + launchCode);

        // The first launcher answering 0 becomes the latest launcher and its 0 is returned at
        // once; any other answer moves on to the next launcher.
        if (launchCode == 0) {
          havaLaunch = true;
          latestLauncher = al;
          return launchCode;
        }
      }
    }

    // Reached only when no non-latest launcher answered 0; the earlier latest launcher is retried
    // and its answer replaces the loop's last answer.
    if (latestLauncher != null) {
      // use the same launcher once more to see if there are any left
      Hashtable ht = new RequestData((lParam != null ? lParam : new Hashtable()));
      try {
        launchCode = latestLauncher.launchTheAgent(ht, cltParam);
      } catch (Exception e) { 
        Logger.reportException(e);
        launchCode = 1;
      }
    }
    Logger.debugMessage(latestLauncher + "; Returned Status2: " + launchCode);
    return launchCode;
  }
  
  /**
   * Printed straight to standard output rather than through the logger; startRun calls it for
   * -help and exits with status 0.
   */
  private void printHelp() {
    System.out.println("Help Notes...\n");
    System.out.println("Usage:\n" +
        "\t java -cp <tonga cp> Tonga/DTonga <-options>\n");

    System.out.println("COMMAND LINE OPTIONS FOR TONGA TESTS \n");
    System.out.println(
            "-workdir                    Used to specify workdir for a run\n" +
            "-testlist                    Used to specify testlist location\n" +
            "-inifile                     Specify inifile location\n" +
            "-env                         Sets any variable into enviornment from command line\n" +
            "-harnesstype                 This option is used to switch from"
            + " running tonga inheritedtests to run dtonga tests\n" +
            "-version                     Shows version of the harness\n" +
            "-cofgen                      To generate results in cof compliant format\n"+
            "-failListFilter (value)      To filter tests from known failures\n" +
            "-excFilter (value)           To filter tests from exclude list\n" +
            "-suiteDir                    to make Tonga to pick the suite level " +
            "cfg file if they are +placed under some top level dir like src \n\n");

    System.out.println("COMMAND LINE OPTIONS FOR DTONGA TESTS \n");
    System.out.println(
            "-server                      Default option when starting harness with DTonga\n" +
            "-client                      Used to specify if harness is started on"+
            " client side\n"+
            "-host                        Specifies the server host for the run used with -client\n" +
            "-port                        Specifies the server port no \n\n");

    System.out.println("Please Visit docs.example site for further help where we have the Tonga Userguide under the Tonga Column");
    
  }

  /** Prints a help message */
  public static void help(String errorMessage) {
    // A null message prints only the usage text.
    if (errorMessage != null)
      Logger.printlnToOut(errorMessage);
    Logger.printlnToOut("Usage:\n" +
      "\t java -cp <tonga cp> DTonga -workdir <wd> -inifile <if>\n" +
      "[-testlist <tl> -rundir <dir> -client -host <host> -port <port> -waitclient <num[|timeout]> -harnesstype <type> -forcedexit -env <VAR=VAL>]\n");
    Logger.printlnToOut("\t java -cp <tonga cp> Tonga [-workdir <wd> -inifile <if>\n" +
      "-testlist <tl> -rundir <dir> -port <port> -waitforserver <seconds> -forcedexit -env <VAR=VAL>]");
  }

  /** Performs an object cast and return the result as a string. If the object is null it
   *  returns null. If object is not a String calls help() and exit.
   * 
   * @param obj the object to cast to string
   * @param errorMessage the msg to display to user
   * @return String the string reference to the object
   */
  public static String checkIfString(Object obj, String errorMessage) {
    // Absent parameters come back as null so callers can treat them as optional.
    if (obj == null) return null;

    // Any value that is not a String prints the usage with the error message and ends the process
    // with status 1.
    if (!String.class.isInstance(obj)) {
      help((errorMessage != null ? "\nERROR: " + errorMessage : null));
      System.exit(1);
    }

    return (String)obj;
  }

  /** Initiates a Tonga Run. It instanciates a ServiceProviderController
   *  and make it active. After that it create all threads needed to execute
   *  tests. The method block waiting for all threads to finish.
   */
  public void startRun(Hashtable params, String identStr) throws Exception {
    String outDir = null;
    String tohtmlgen = null;
    // getBuildDate is called twice, so release.ver is read twice for the banner.
    String identMsg = identStr + " Release: " + getBuildDate() + "\nBuilt: " + getBuildDate();
    Logger.printlnToOut(identMsg + "\nTonga Harness interest alias: harness-alias@mail.example.\n"+
              "Tonga Bugtraq category: java_tools/tonga (file against Tonga version 3.0)\n");
    
    // -version stops the run after the banner, before any directory, port or logger setup.
    if (params.get("-version") != null)
      return;
    
    if(params.get("-help") != null){
      printHelp();
      System.exit(0);
    }

    // -sameVM is rejected with exit status 1 under DTonga execution; otherwise it only switches
    // Java tests to same-VM handling.
    if (params.get("-sameVM") != null) {
      if (ExecStatment.isDTongaExecution) {
        Logger.printlnToOut("-sameVM option is not allowed in DTonga execution.");
        Logger.printlnToOut("Use 'dtonga' test type to write svm tests to be run using DTonga.\n");
        System.exit(1);
      } else {
        LevelControl.treatJavaAsSvm = true;
      }
    }

    if (params.get("-lateBindTwd") != null)
      LangComponent.lateBindTwd = true;

    String workDir = checkIfString(params.get("-workdir"), "parameter -workdir should have a value");
    String initFile = checkIfString(params.get("-inifile"), "parameter -inifile should have a value");
    String portNum = checkIfString(params.get("-port"), "parameter -port should have a value");
    String doBackup = checkIfString(params.get("-dobackup"), "parameter -dobackup should have a value");
    String waitClientStr = checkIfString(params.get("-waitclient"), "parameter -waitclient should have a value");

    // True only when -harnesstype is exactly "tonga"; any other value or its absence keeps DTonga
    // behavior.
    tongaHarnessType = (params.get("-harnesstype") != null && checkIfString(params.get("-harnesstype"),
      "parameter -harnesstype should have a value").equals("tonga"));

    // Any of the three spellings enables the forced exit at the end of a successful run.
    boolean forcedExit = (params.get("-forceexit") != null || params.get("-forcedexit") != null || params.get("-fe") != null);

    Logger.setTimeZone(ArrayOps.objectToStr(params.get("-localTZ")));

    if (params.get("-rundir") != null)
      InitLevelControl.setWorkDir(checkIfString(params.get("-rundir"), "parameter -rundir should have a value"));

    // A forced exit can also come from the system property forceExit when none of -forceexit,
    // -forcedexit and -fe is given.
    if (!forcedExit)
      forcedExit = Boolean.getBoolean("forceExit");

    int srvPort = 33950;

    if (portNum != null)
      srvPort = Integer.parseInt(portNum);

    if (workDir != null && initFile != null) {
      Thread th;

      // The previous output is backed up only when -dobackup is exactly "true".
      if (doBackup != null && doBackup.equals("true"))
        doBackupFun(workDir);

      File wDir = new File(workDir);

      // The result of this mkdir is not checked; since mkdir creates one level, a missing parent
      // makes the output directory creation below fail and throw.
      if (!wDir.exists()) {
        wDir.mkdir();
      }

      // With work dir /tmp/run the log base is /tmp/run/<outputDirName>/Tonga.log, and the
      // redirected streams use Tonga.log.out and Tonga.log.err.
      String fileName = workDir + "/" + InitLevelControl.outputDirName + "/" +
        "Tonga.log";

      wDir = new File(workDir + "/" + InitLevelControl.outputDirName);

      if (!wDir.exists()) {
        if (!wDir.mkdir())
          throw new Exception("Can not create output directory: " + wDir.getName());
      }

      // Without -console all logger output goes to the two files until switchToStandardStreams is
      // called during shutdown.
      if (params.get("-console") == null) {
        Logger.initOutStream(fileName + ".out");
        Logger.initErrStream(fileName + ".err");
      }

      ServiceProvider.setClientWorkDir(workDir);
      Exception startUpExcept = null;
      try {
        // The listener is registered before waitForClients so that connecting clients raise
        // connectedClientNumber and interrupt its waits.
        sCtrlUnit = SrvProvControlUnit.getSrvProvControlUnit(4, srvPort);
        sCtrlUnit.addServiceProviderListener(getServerFlowControl());
        int index = -1;
	
        // Splits the init file at its last '/': "cfg/run.ini" gives directory "cfg" and file
        // "run.ini", while "run.ini" gives directory "." and keeps the name.
        String initDir = (index = initFile.lastIndexOf('/')) != -1 ? 
          initFile.substring(0, index) : ".";
	
        initFile = index != -1 ? initFile.substring(index + 1) :
          initFile;

        try {
          Logger.printToOut("Loading harness modules... ");
          // A failure to load the name table is logged and the run continues.
          ObjectNameTable.updateNameTable(getClass().getClassLoader().getResourceAsStream("tonga/lib/lib.nt"));
          Logger.printlnToOut("Done");
        } catch (Exception e) {
          Logger.reportException(e);
          Logger.printlnToOut("Filed.");
        }

        // The client arguments must exist before any launcher is asked for an agent, since every
        // launch passes this table.
        initClientArgHt();
        waitForClients(waitClientStr);

        Logger.printlnToOut("Initializing harness with file: " + initFile);
      
        initControl = new InitLevelControl(initFile, initDir, workDir,
          1, tongaHarnessType, params);
      
        // prepareToRun receives the redirected logger streams, or null streams when -console is
        // given.
        if (params.get("-console") == null)
          th = initControl.prepareToRun(sCtrlUnit.getLocalServiceProvider(), 
            fileName, Logger.getOutStream(), Logger.getErrorStream());
        else 
          th = initControl.prepareToRun(sCtrlUnit.getLocalServiceProvider(), 
            fileName, null, null);

          // With -cofgen the XML logger is named in INSTALL_LOGGERS before the init thread is
          // started.
          if(params.get("-cofgen") != null){
             EnvTable env = initControl.getEnvTable();
             env.setEnv("INSTALL_LOGGERS", new String[]{"tonga.util.logger.xml" +
                                                        ".XmlLogger"});
          }
        
        // Starting and then joining blocks startRun until the init level has finished.
        th.start();

        th.join();

        sCtrlUnit.updateLocalProviderParameters();

        EnvTable env = initControl.getEnvTable();
        // outDir is kept outside the try block for the merge and HTML steps; if startup fails
        // before this point it stays null.
        env.setEnv("output.dir", workDir + "/" + InitLevelControl.outputDirName);
        outDir = (String)env.getEnv("output.dir");
        
        if(params.get("-tongaPWD") != null){
        env.setEnv("tongaPWD","true");
        }
        Logger.loadLoggers(env);
        Logger.logData(initControl.getLogDescription());
        env.setEnv("version.ident", identStr + " Subrelease: " + getBuildDate() + " Built: " + getBuildDate());

        env.setEnvRefVar("ARGV", params);
        // Lower-cased so that any capitalization of "true" turns on HTML generation.
        tohtmlgen = ArrayOps.objectToStr(env.getEnv("GENERATE_TONGA_HTML"));
        if(tohtmlgen != null)
          tohtmlgen = tohtmlgen.toLowerCase();
          
        // Tests are scheduled only when the "?" value is 0; any other value skips scheduling but
        // the shutdown steps below still run.
        if (((Integer)env.getEnv("?")).intValue() == 0) {
          SrvProvControlUnit.setSideMode(1);
	
          Output initOutput = initControl.getLevelOutput();

          // The summary stream receives the banner now and the totals after the scheduler returns,
          // and is closed in the finally block even if writing fails.
          initOutput.addStream("Summary.report");
          initOutput.printlnToStream("Summary.report", identMsg + "\n");
          sequentialExec = env.getEnv("NONE_SEQUENTIAL_DEPLOYMENT") == null;
          TestScheduler tSched = instantiateScheduler(env, params);

          tSched.runScheduler(this, initControl, sCtrlUnit);

          try {
            makeSummary(initOutput);
          } catch (java.io.IOException ioe) {
            Logger.reportException(ioe);
          } finally {
            try {
              initOutput.closeStream("Summary.report");
            } catch (Exception e) {
              Logger.reportException(e);
            }
          }
        }
      } catch (Exception e) {
        // The startup failure is held so that services, the init level and loggers are still shut
        // down before it is rethrown.
        startUpExcept = e;
      }

      try {
        SameVMConnector.close();
        sCtrlUnit.closeServices();
      } catch (Exception e) {
        Logger.reportException(e);
      }

      try {
        // If startup failed before initControl was assigned, the resulting exception is caught and
        // only logged.
        initControl.initLvlShutdown();
      } catch (Exception e) {
        Logger.reportException(e);
      }

      Logger.shutdownLoggers();
      
      // The merge runs only when -mergeFile holds a String; its file is merged with a file found
      // in the output directory.
      if (params.get("-mergeFile") instanceof String) {
        String xmlFile = (String) params.get("-mergeFile");
        getXMLFiles(xmlFile, outDir);
      }
      
      if(tohtmlgen != null && tohtmlgen.equals("true")){
        generateTongaHtmlFile(getClass().getResourceAsStream("COF2_0_2.xsl"),outDir);
      }
      
      if (params.get("-console") == null)
        Logger.switchToStandardStreams();

      // Rethrown after the standard streams are restored, so the caller reports it on the console
      // rather than in the log files.
      if (startUpExcept != null)
        throw startUpExcept;
	
      // The forced exit waits 10 seconds, lists the live threads of the current group and ends the
      // process with status 0; it is skipped when startup failed.
      if (forcedExit) {
        Thread.sleep(10000);
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
	
          if (tg != null) {
          tg.list();          
        }
        System.exit(0);
      }
    } else
      throw new Exception("One of the parameters is not defined: -workdir, -inifile: " + 
        "(" + workDir + " : " + initFile + ")");
  }

  /**
   * Instantiates a scheduler to run the tests. If the scheduler class is unspecified
   * the TongaScheduler or the DTongaScheduler is instantiated, depending on the harness type.
   */
  protected TestScheduler instantiateScheduler(EnvTable env, Hashtable params) throws Exception {
    Class slc;
    // Recomputes the harness type from the parameters instead of using the stored flag.
    boolean tongaHarnessType = (params.get("-harnesstype") != null && checkIfString(params.get("-harnesstype"),
      "parameters -harnesstype should have a value").equals("tonga"));

    // TEST_SCHEDULER names the class to load; when it is missing or empty, the harness type
    // chooses between the two built-in schedulers.
    String scheduler = ArrayOps.arrToStr((Object[])env.getEnv("TEST_SCHEDULER"));

    try {
      if (scheduler == null || scheduler.length() == 0) {
	if (tongaHarnessType)
	  scheduler = "tonga.ctl.scd.tonga.TongaScheduler";
	else
	  scheduler = "tonga.ctl.scd.tonga.DTongaScheduler";
      }

      slc = getClass().getClassLoader().loadClass(scheduler);
      // Both a failed load and a class that is not a TestScheduler are reported with the class
      // name and rethrown.
      return ((TestScheduler)slc.newInstance());
    } catch (Exception e) {
      Logger.printlnToOut("Got exception while loading class: " + scheduler);
      throw e;
    }
  }

  private void doBackupFun(String workDir) throws IOException {
    File outDirBak;
    Logger.printToOut("Backing up previous run directory... ");
    outDirBak = new File(workDir + "/" + InitLevelControl.outputDirName + ".bak");
    // An older backup is deleted first so that the rename into the .bak name can succeed.
    if (outDirBak.exists()) {
      FileOps.deleteDir(outDirBak);
    }

    File outDir = new File(workDir + "/" + InitLevelControl.outputDirName);
    if (outDir.exists()) {
      // The output directory X becomes X.bak; a failed rename stops the run with a hint to disable
      // backup.
      if (!outDir.renameTo(outDirBak)) { 
        throw new IOException("Can not create back copy from old tonga output "+
                              "in directory: " + workDir +
                              ". Use -dobackup=false to by pass.");
      }
    }

    // The same delete-then-rename backup is applied to the run directory named by
    // constructWorkDirName.
    outDirBak = new File(workDir + "/" + InitLevelControl.constructWorkDirName() + ".bak");
    if (outDirBak.exists()) {
      FileOps.deleteDir(outDirBak);
    }

    Logger.printlnToOut(" Done");

    outDir = new File(workDir + "/" + InitLevelControl.constructWorkDirName());
    if (outDir.exists()) {
      if (!outDir.renameTo(outDirBak)) { 
        throw new IOException("Can not create back copy from old run "+
                              "in directory: " + workDir +
                              ". Use -dobackup=false to by pass.");
      }
    }
  }

  public void makeSummary(Output initOutput) throws IOException {
    initOutput.printlnToStream("Summary.report", "---------------------------------------------------------");
    int[] testsInfo = TestList.getTestListInfo();
    // Counts 0 pass, 1 fail, 2 incomplete, 3 not run and 5 undefined form the run total; count 4
    // is only added to the testlist total.
    int totalTests = testsInfo[0] + testsInfo[1] + testsInfo[2] + testsInfo[3] + testsInfo[5];

    Logger.printlnToOut("\nTOTAL TESTS IN RUN: " + totalTests);

    // Percentages use integer division and are skipped for an empty run: 7 passes out of 9 tests
    // print 700 / 9 = 77%.
    if (totalTests != 0) {
      Logger.printlnToOut("TEST PASS: " + testsInfo[0] + "; " + (testsInfo[0] * 100) / totalTests + "% rate");
      Logger.printlnToOut("TEST FAIL: " + testsInfo[1] + "; " + (testsInfo[1] * 100) / totalTests + "% rate");
      Logger.printlnToOut("TEST UNDEFINED: " + testsInfo[5] + "; " + (testsInfo[5] * 100) / totalTests + "% rate");
      Logger.printlnToOut("TEST INCOMPLETE: " + testsInfo[2] + "; " + (testsInfo[2] * 100) / totalTests + "% rate");
      Logger.printlnToOut("TESTS NOT RUN: " + testsInfo[3] + "\n");
    }
    // The testlist total adds count 4 and the excluded JTreg tests to the run total.
    Logger.printlnToOut("TOTAL TEST IN TESTLIST: " + (totalTests + testsInfo[4] + TestList.getExcludedJTregTests()) + "\n");
    
    // The report file repeats the console totals and then adds the unexpected failure list.
    initOutput.printlnToStream("Summary.report", "---------------------------------------------------------");
    initOutput.printlnToStream("Summary.report", "TOTAL TESTS IN RUN: " + totalTests);
    
    if (totalTests != 0) {
      initOutput.printlnToStream("Summary.report", "TEST PASS: " + testsInfo[0] + "; " + (testsInfo[0] * 100) / totalTests + "% rate");
      initOutput.printlnToStream("Summary.report", "TEST FAIL: " + testsInfo[1] + "; " + (testsInfo[1] * 100) / totalTests + "% rate");
      initOutput.printlnToStream("Summary.report", "TEST UNDEFINED: " + testsInfo[5] + "; " + (testsInfo[5] * 100) / totalTests + "% rate");
      initOutput.printlnToStream("Summary.report", "TEST INCOMPLETE: " + testsInfo[2] + "; " + (testsInfo[2] * 100) / totalTests + "% rate");
      initOutput.printlnToStream("Summary.report", "TESTS NOT RUN: " + testsInfo[3] + "\n");
    }

    initOutput.printlnToStream("Summary.report", "TOTAL TEST IN TESTLIST: " + (totalTests + testsInfo[4] + TestList.getExcludedJTregTests()));
    initOutput.printlnToStream("Summary.report", "---------------------------------------------------------");
    initOutput.printlnToStream("Summary.report", "UNEXPECTED FAIL: " + TestRunSet.getUnExpectedTests());
  }

  private void waitForClients(String waitStr) throws Exception {
    if (waitStr == null) return; // no wait required

    // The value has the form count|seconds|command: "3" waits for 3 clients without timeout,
    // "3|60" waits up to 60 seconds and continues, "3|60|exit" throws on timeout.
    int clnNum = getWaitClientNumbers(waitStr, true);
    int clnSec = getWaitClientNumbers(waitStr, false);
    boolean exitOnTimeOut = false;
    String waitCmd = getWaitClientCmd(waitStr);

    if (waitCmd != null && waitCmd.equals("exit")) {
      exitOnTimeOut = true;
    }

    Logger.printToOut("Expecting" + (clnNum == -1 ? "" : " " + clnNum) + " client(s) " +
                      "to connect.");
    if (clnSec != 0) {
      Logger.printlnToOut((clnSec != 0 ? " Timeout: " + clnSec + " seconds." : "") +
        (exitOnTimeOut ? " Exit" : " Continue") + " upon timeout.");
    } else {
      Logger.printlnToOut("");
    }

    long timeStop = System.currentTimeMillis();

    // An empty count parses as -1, so the condition can never be met: "|60" waits the full 60
    // seconds, and an empty count with no timeout waits forever.
    while (!(connectedClientNumber >= clnNum && clnNum != -1)) {
      try {
        if (clnSec != 0) {
          // The timeout is the time left until start plus clnSec seconds, so each interrupted wait
          // resumes with only the remaining time.
          ThreadsSync.startWaiting(getServerFlowControl(), 
            (int)(timeStop - System.currentTimeMillis()) + (clnSec * 1000));
        } else {
          ThreadsSync.startWaiting(getServerFlowControl());
        }
      } catch (TimeOutReachedException tore) { }

      // Checked after every wake-up; without "exit" the timeout only ends the wait and startup
      // continues.
      if (clnSec != 0 && timeStop + (clnSec * 1000) < System.currentTimeMillis()) {
        if (exitOnTimeOut) {
          throw new Exception("Client connection expectation timeout.");
        }
        break;
      }
    }
  }

  private int getWaitClientNumbers(String waitStr, boolean beforeSep)
                                   throws Exception {
    if (waitStr == null) {
      throw new Exception("Incorrect formated param for -waitclient");
    }

    int pos = -1;
    String procStr = waitStr;

    // Before the first '|' is the client count, and between the first and second '|' (or to the
    // end) is the timeout; with no '|' the whole string is the count and the timeout is 0.
    if ((pos = waitStr.indexOf('|')) != -1) {
      if (beforeSep) {
        procStr = waitStr.substring(0, pos); 
      } else {
        // A trailing '|', as in "2|", gives a timeout of 0.
        if (pos + 1 >= waitStr.length()) return 0;

        int lastPos;
        if ((lastPos = waitStr.indexOf('|', pos + 1)) == -1) {
          procStr = waitStr.substring(pos + 1);
        } else {
          procStr = waitStr.substring(pos + 1, lastPos);
        }
      }
    } else {
      if (!beforeSep) return 0;
    }

    // An empty field, as in "|30" for the count or "2||exit" for the timeout, yields -1; any other
    // non-number throws NumberFormatException.
    if (procStr.equals("")) return -1;

    return Integer.parseInt(procStr);
  }

  private String getWaitClientCmd(String waitStr) throws Exception {
    if (waitStr == null) {
      throw new Exception("Incorrect formated param for -waitclient");
    }

    int pos = -1;

    if ((pos = waitStr.indexOf('|')) != -1) {      
      // The command is whatever follows the second '|'; fewer than two bars or nothing after the
      // second gives null.
      if ((pos = waitStr.indexOf('|', pos + 1)) == -1 ||
          pos + 1 >= waitStr.length()) {
        return null;
      }

      return waitStr.substring(pos + 1);
    }

    return null;
  }
  
  public String getBuildDate() {
    try {
      // The release text comes from the context class loader, so it depends on the calling
      // thread's loader.
      InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("release.ver");
      
      if (is == null)
        return new String("Unknown");

      String content = "";
      byte[] buff = new byte[256];
      int res = 0;
      
      try {
        // Reads at most 64 bytes per call into the 256-byte buffer and decodes each chunk with the
        // default charset.
        while ((res = is.read(buff, 0, 64)) != -1) {
          content += new String(buff, 0, res);
        }
      } finally {
        is.close();
      }
      
      // One trailing newline is removed; an empty file makes charAt(-1) throw, and the handler
      // below returns "not available".
      if (content == null || content.charAt(content.length() - 1) != '\n')
        return content;
      
      return content.substring(0, content.length() - 1);
    }
    catch (Exception e) {
      Logger.reportException(e);
      return "not available";
    }

  }
  public void getXMLFiles(String TongaXml1, String workDir){
    try{
    File TongaXmlDir = new File(workDir);
    File dmergeFile = new File(workDir + "/" + "docMerge.xml");
    File mergeFile = new File(workDir + "/" + "Tonga_Merge.xml");
    FilenameFilter fnm = new DirFilter();
    // The listing uses DirFilter; a missing directory returns null and the resulting exception is
    // only logged.
    String[] TongaXmlFiles = TongaXmlDir.list(fnm);
    String TongaXml2 = null;
       // Every pass takes element 0, so the second document is the first listed name; an empty
       // listing leaves it null.
       for(int i = 0; i < TongaXmlFiles.length; i++)
        TongaXml2 = TongaXmlFiles[0];
        mergeXMLFiles(TongaXml1, workDir+"/"+TongaXml2, dmergeFile, mergeFile);
    }catch(Exception e){
      Logger.reportException(e);
      
    }
  }

  public void mergeXMLFiles(String TongaXml1, String TongaXml2, File dmergeFile, File mergeFile){
    try{
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities while parsing the result files
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document firstDocument = builder.parse(new File(TongaXml1));
      Document secondDocument = builder.parse(new File(TongaXml2));
      // The merge is written out from the first document only, so whatever mergeTestsuite produces
      // there becomes the result.
      XmlMerger.mergeTestsuite(firstDocument, secondDocument);
      TransformerFactory transFact = TransformerFactory.newInstance();
      Transformer transformer = transFact.newTransformer();
      transformer.transform(new DOMSource(firstDocument), new StreamResult(dmergeFile));
      // The transformed output in docMerge.xml is copied line by line into Tonga_Merge.xml with
      // the platform line separator, then the intermediate file is deleted.
      BufferedReader readFile = new BufferedReader(new InputStreamReader(new FileInputStream(dmergeFile)));
      FileWriter writeFile = new FileWriter(mergeFile);
      String line = null;
      try {
        while((line = readFile.readLine()) != null){
          writeFile. write(line + System.getProperty("line.separator"));
          writeFile.flush();
        }
      } finally {
        readFile.close();
        writeFile.close();
      }
      dmergeFile.delete();
    }catch(Exception e){
      // Any parse, merge, transform or copy failure is logged and leaves whatever files were
      // already written.
      Logger.reportException(e);

    }
  }
  //fetchs the COF2.0.2.xsl file resides on sources 
  //creates a copy of COF2.0.2.xsl file in current workdir
  //uses the xalan java api to generate the tonga.html
  public void generateTongaHtmlFile(InputStream tongaxsl,String workdir){
    // All three paths sit in the output directory: the stylesheet copy, the generated page and
    // Tonga.xml, which is the expected input.
    String xslFilePath = workdir+"/"+"COF2_0_2.xsl";
    String htmlFilePath = workdir+"/"+"Tonga.html";
    String txmlFilePath = workdir+"/"+"Tonga.xml";
    FileWriter fwxsl = null;
    BufferedReader brxsl = null;
    try{
      fwxsl = new FileWriter(new File(xslFilePath));
      brxsl = new BufferedReader(new InputStreamReader(tongaxsl));
      String line;
      while((line=brxsl.readLine()) != null){
        // The stylesheet copy is rewritten with "\n" line ends; a read or write failure is printed
        // and the transformation is still attempted.
        fwxsl.write(line+"\n");
      }
    }catch(IOException ex){
      ex.printStackTrace();
    }finally{try{
      if(brxsl != null){
        brxsl.close();
      }
      if(fwxsl != null){
        fwxsl.close();
      }
    }catch(IOException ex){
      ex.printStackTrace();
    }
    }
    String[] argv = {"-IN",txmlFilePath,
    "-XSL",xslFilePath,
    "-OUT",htmlFilePath};
    try{
    // The JDK's internal Xalan command-line processor runs the transformation; any Throwable,
    // including errors, is reported instead of ending the run.
    com.sun.org.apache.xalan.internal.xslt.Process._main(argv);
    Logger.printlnToOut("Finished generation of Tonga.html file..!");
    }catch(Throwable th){
      Logger.reportException(new Exception(th.getMessage()));
      Logger.printlnToOut("Error in generation of Tonga.html file: "+th.getMessage());
    }
  }
}
