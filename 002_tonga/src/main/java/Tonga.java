import external.interfaces.AgentLauncher;
import external.interfaces.CallInterface;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.flow.ClientFlowControl;
import tonga.ctl.flow.FlowControl;
import tonga.ctl.flow.ServerFlowControl;
import tonga.util.logger.Logger;
import tonga.util.misc.HtNullObject;
import tonga.util.parser.lcomponent.ExecStatment;

public class Tonga implements CallInterface
{
  final static public String identStr = "DTonga(Distributed Tonga). Version: 3.0.1";

  public static void main(String argv[])
  {
    // Defaults are filled in before the flow control starts. runService applies none of them, so
    // its caller must supply them.
    Hashtable ht = traverseParam(argv);

    if (ht.get("-harnesstype") == null) {
      ht.put("-harnesstype","tonga");
    }

    if (ht.get("-workdir") == null) {
      ht.put("-workdir", System.getProperty("user.dir"));
    }

    if (ht.get("-inifile") == null) {
      ht.put("-inifile", "TongaSetup.ini");
    }

    if (ht.get("-port") == null) {
     ht.put("-port","0");
    }

    // This runs after the -inifile default, so the -iniFile spelling wins over both the default
    // and an explicit -inifile.
    if (ht.get("-iniFile") != null) {
      ht.put("-inifile", ht.get("-iniFile"));
    }

    if (ht.get("-dobackup") == null) {
       ht.put("-dobackup", "true");
    }

    try {

      FlowControl fc = null;
      if (ht != null && ht.get("-client") != null) {
        fc = ClientFlowControl.getClientFlowControl();
      } else {
        fc = ServerFlowControl.getServerFlowControl();
      }
      // Set only on this entry point, before startRun, so the run sees a non-DTonga execution;
      // runService leaves it unchanged.
      ExecStatment.isDTongaExecution = false;

      fc.startRun(ht, identStr);

    } catch (Exception e) {
      Logger.reportException(e);
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Interface external.interfaces.CallInterface method
   * @param CallBackLink an instance of {@link AgentLauncher}
   * @param params parameters for the run (see DTOnga docs).
   * @param out not used
   * @param err not used
   * @return null
   * @throws Exception - the user should handle exception
   */
  public Object runService(Object CallBackLink, Hashtable params, PrintStream out, PrintStream err) throws Exception
  {
    return runService(CallBackLink, params);
  }

  /**
   * Interface external.interfaces.CallInterface method
   * @param CallBackLink an instance of {@link AgentLauncher}
   * @param params parameters for the run (see DTOnga docs).
   * @return null
   * @throws Exception - the user should proide handling of exceptions.
   */
  public Object runService(Object CallBackLink, Hashtable params) throws Exception
  {
    FlowControl fc = null;
    if (params != null && params.get("-client") != null) {
      fc = ClientFlowControl.getClientFlowControl();
    } else {
      fc = ServerFlowControl.getServerFlowControl();
      // CallBackLink must be an AgentLauncher on the server path or the cast throws; the client
      // side never uses it.
      fc.addAgentLauncher((AgentLauncher)CallBackLink);
    }

    fc.startRun(params, identStr);

    return null;
  }

  protected static Hashtable traverseParam(String argv[])
  {
    Hashtable ht = new Hashtable();
    Vector envVec = new Vector();

    // Same parsing as DTonga.traverseParam. A value starting with '-' is read as the next flag,
    // and a last argument that no key consumed is always a flag.
    for (int i=0; i<argv.length;i++) {
      if (i+1>=argv.length) {
        ht.put(argv[i],new HtNullObject());
        break;
      }

      if (argv[i+1].indexOf('-') != 0) {
        if (argv[i].indexOf("-env") != 0) {
          ht.put(argv[i],argv[i+1]);
          i++;
        } else {
          envVec.add(argv[++i]);
        }
      } else {
        ht.put(argv[i],new HtNullObject());
      }
    }
    ht.put("-env",envVec);

    return ht;
  }
}
