/*
 * Runs the client side of the harness. startRun checks -workdir and -inifile, sends log output to
 * files under a tonga.output directory unless -console is given, and runs the initial level on a
 * thread. If that level ends with status 0, it connects out to a server and blocks on this
 * instance. The single instance listens to each new service provider for channel events and
 * network control packets. Opening a channel starts an executor for it, kept in a static table
 * keyed by channel id; closing removes and stops it, and control code 666 releases the blocked
 * startRun.
 */
package tonga.ctl.flow;

import external.interfaces.AgentLauncher;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;

import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.ctl.srv.interfaces.ChannelListener;
import tonga.ctl.srv.interfaces.NewServiceProviderListener;
import tonga.net.conn.ConnectionControlUnit;
import tonga.net.conn.MakingConnectionExeption;
import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.interfaces.NetCtlPkgReceiver;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.svm.SameVMConnector;
import tonga.util.tsync.ThreadsSync;

public class ClientFlowControl extends FlowControl implements ChannelListener, NetCtlPkgReceiver
                                     ,NewServiceProviderListener
{
  /**
   * The single instance; the constructor stores itself here, so getClientFlowControl creates it at
   * most once per check.
   */
  private static ClientFlowControl flowCtl = null;

  /**
   * Executors by channel id, boxed as Long; created lazily by the first addObjectExcutor.
   */
  private static Hashtable objectExecutors = null;

  private ClientFlowControl()
  {
    flowCtl = this;
  }

  public static ClientFlowControl getClientFlowControl()
  {
    if (flowCtl == null) {
      new ClientFlowControl();
    }
    return flowCtl;
  }

  /**
   * Does nothing: runService calls addAgentLauncher only on the server flow control.
   */
  public void addAgentLauncher(AgentLauncher al)
  {
  }

  /**
   * Defaults are host localhost, port 33950 and timeout -1. An unparsable -port or -waitforserver
   * is ignored and keeps its default.
   */
  public static void makeConnection(Hashtable params) throws MakingConnectionExeption
  {
    int port = 33950;
    int timeout = -1;

    String host = (String)ServerFlowControl.checkIfString(params.get("-host"),"parameter -host should have a value");
    String portStr = (String)ServerFlowControl.checkIfString(params.get("-port"),"parameter -port should have a value");
    String timeoutStr = (String)ServerFlowControl.checkIfString(params.get("-waitforserver"),"parameter -waitforserver should have a value");

    ConnectionControlUnit ccu = ConnectionControlUnit.getConnectionControlUnit();

    if (host == null) {
      host = "localhost";
    }

    if (portStr != null) {
      try {
        port = Integer.parseInt(portStr);
      } catch (NumberFormatException ne) {}
    }

    if (timeoutStr != null) {
      try {
        timeout = Integer.parseInt(timeoutStr);
      } catch (NumberFormatException ne) {}
    }

    // With no valid -waitforserver, the overload without a timeout is used; otherwise seconds
    // become milliseconds, e.g. "30" becomes 30000.
    if (timeout == -1) {
      ccu.makeActiveConnection(host, port);
    } else {
      ccu.makeActiveConnection(host, port, timeout*1000 /*ms*/);
    }
  }

  /**
   * A second executor for the same channel id replaces the first.
   */
  protected void addObjectExcutor(ObjectExecutor _oe,long channelId)
  {
    if (objectExecutors == null) {
      objectExecutors = new Hashtable();
    }

    synchronized(objectExecutors) {
       objectExecutors.put(new Long(channelId),_oe);
    }
  }

  /**
   * Returns null both before any executor was added and for an unknown channel id.
   */
  protected ObjectExecutor getObjectExecutor(long channelId)
  {
    if (objectExecutors == null) {
      return null;
    }
    synchronized(objectExecutors) {
       return (ObjectExecutor)objectExecutors.get(new Long(channelId));
    }
  }
  /**
   * Callers get the removed executor, or null if none was stored for that id.
   */
  public ObjectExecutor removeObjectExecutor(long channelId)
  {
    if (objectExecutors == null) {
      return null;
    }

    synchronized(objectExecutors) {
      return(ObjectExecutor)objectExecutors.remove(new Long(channelId));
    }
  }

  public void checkNetCtlObject(NetCtlTransferObj object)
  {
    // shutdown request: close the same-VM connector and wake the waiting client
    if (object.operationCode == 666) {
      // Closes the same-VM connector before interrupting the ThreadsSync wait on this instance,
      // the same object startRun passes to ThreadsSync.startWaiting.
      SameVMConnector.close();
      try {
        ThreadsSync.threadWaitInterrupt(this);
      } catch (InterruptedException ie) {}
    }
  }

  public int haveNewServiceProvider(ServiceProvider sp)
  {

    // Control packets are received only from providers that have a net control; channel events are
    // subscribed to for every provider.
    if (sp.getNetControl() != null) {
      sp.getNetControl().addNetCtlPkgReceiver(this);
    }
    sp.addChannelListener(this);
    return 1;
  }

  public void notifyChannelListener(ServiceProvider sp, long channelId,int chOper)
  {
    // channel opened: start an executor for it
    if (chOper == 41) {
      try {
        // Builds the channel's environment from the init level's table, so initControl must
        // already be set by startRun.
        EnvTable env  = sp.createAssociatedEnv(initControl.getEnvTable(),channelId);
        Output output = sp.createAssociatedOutput(null,channelId);
        ObjectExecutor oe = sp.createAssociatedObjExecutor(env,output,channelId);
        addObjectExcutor(oe,channelId);
        // The executor is started as a Runnable, so each open channel runs on its own thread.
        Thread th = new Thread((Runnable)oe);
        th.start();

      } catch (Exception e) {
        Logger.reportException(e);
      }
    }
    // channel closed: stop its executor
    if (chOper == 42) {
      Logger.debugMessage("Closing channel: " + channelId);
      // Removing the executor before stopping it means later lookups for this channel return null.
      ObjectExecutor objExec = removeObjectExecutor(channelId);
      Logger.debugMessage("Discont exec: " + objExec);
      if (objExec != null) {
        objExec.discontinueExecution();
      }
      if (sp != null) {
        // The channel is closed even when no executor was found for it.
        sp.closeChannel(channelId,true);
      }
    }
  }


  public void startRun(Hashtable params, String identStr) throws Exception
  {
    String workDir = (String)ServerFlowControl.checkIfString(params.get("-workdir"),"parameter -workdir should have a value");
    String initFile = (String)ServerFlowControl.checkIfString(params.get("-inifile"),"parameter -inifile should have a value");

    if (workDir == null || initFile == null) {
      throw new Exception("One of the parameters is not defined: -workdir, -inifile: (" + workDir + " : " + initFile + ")");
    }

    // The working directory is created if missing; a failure here is not checked, unlike the
    // output directory below.
    File wDir = new File(workDir);

    if (!wDir.exists()) {
      wDir.mkdir();
    }

    Logger.printlnToOut(identStr);

    Logger.setTimeZone(ArrayOps.objectToStr(params.get("-localTZ")));
    Logger.printlnToOut("CLIENT STARTED: " + new Date().toString());

    try {
      Logger.printToOut("Loading harness modules... ");
      ObjectNameTable.updateNameTable(getClass().getClassLoader().getResourceAsStream("tonga/lib/lib.nt"));
      Logger.printlnToOut("Done");
    } catch (Exception e) {
      Logger.reportException(e);
      Logger.printlnToOut("Filed.");
    }

    InetAddress local;
    // Stays null when the local host cannot be resolved, and the log file name then ends in
    // "null".
    String networkName= null;
     try {
       local = InetAddress.getLocalHost();
       networkName = local.getCanonicalHostName();
     } catch (UnknownHostException uhe) {
       networkName = null;
     }

     // -- Setup system streams logging
      String fileName = workDir + "/" + "tonga.output" +
                           "/" + "tonga.init." + networkName ;

      wDir = new File(workDir + "/" + "tonga.output");

      if (!wDir.exists()) {
        if (!wDir.mkdir()) {
          throw new Exception("Can not create output directory: " + wDir.getName());
        }
      }

      // Without -console, output and errors go to tonga.init.<host>.out and .err files.
      if (params.get("-console") == null) {
        Logger.initOutStream(fileName + ".out");
        Logger.initErrStream(fileName + ".err");
      }

      try {

      ServiceProvider.setClientWorkDir(workDir);

      // Splits the ini path at its last '/', e.g. "conf/setup.ini" gives directory "conf" and file
      // "setup.ini", while "TongaSetup.ini" gives "." and the name unchanged.
      int index = -1;
      String initDir = (index = initFile.lastIndexOf((int)'/')) != -1 ? initFile.substring(0,index) : ".";
      initFile = index != -1 ? initFile.substring(index+1) : initFile;

      // -- Initial level start

      ServiceProviderManager spMgr = ServiceProviderManager.getInstance(3);
      spMgr.addServiceProviderListener(getClientFlowControl());
      initControl = new InitLevelControl(initFile,initDir,workDir,2,false,params);
      Thread th = null;
      if (params.get("-console") == null) {
        th = initControl.prepareToRun(spMgr.getLocalServiceProvider(),fileName,Logger.getOutStream(),Logger.getErrorStream());
      } else {
        th = initControl.prepareToRun(spMgr.getLocalServiceProvider(),fileName,null,null);
      }

      // join waits for the init level to finish before its "?" status is read from the
      // environment.
      th.start();
      th.join();

      EnvTable env = initControl.getEnvTable();

      // Only status 0 goes on to connect; any other value ends the run after a message.
      if (((Integer)env.getEnv("?")).intValue() == 0) {
        ServiceProviderManager.setSideMode(2);

        ConnectionControlUnit ccu = ConnectionControlUnit.getConnectionControlUnit();

        ccu.addNewConnectionListener(spMgr);

        Logger.printlnToOut("CLIENT MAKING CONNECTION...");

        ClientFlowControl.makeConnection(params);

        Logger.printlnToOut("CLIENT READY TO ACCEPT JOBS...");

        // Blocks here until a 666 control packet interrupts the wait, then shuts down the init
        // level.
        ThreadsSync.startWaiting(getClientFlowControl());

        try {
          initControl.initLvlShutdown();
        } catch (Exception e) {
          Logger.reportException(e);
        }

        Logger.printlnToOut("CLIENT ENDED: " + new Date().toString());

      } else {
        Logger.printlnToOut("Ini level config exiteed with status != 0");
      }

      } finally {
      // Restores the standard streams only when they were redirected above, including when an
      // exception is thrown.
      if (params.get("-console") == null) {
        Logger.switchToStandardStreams();
      }
      }
  }

}
