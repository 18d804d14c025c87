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

public class DTonga implements CallInterface
{
  final static public String identStr = "DTonga(Distributed Tonga). Version: 3.0.1";

  /**
   * Any exception is logged and ends the process with exit status 1.
   */
  public static void main(String argv[])
  {
     Hashtable ht = traverseParam(argv);

     try {

       FlowControl fc = null;
       if (ht != null && ht.get("-client") != null) {
          fc = ClientFlowControl.getClientFlowControl();
       } else {
          fc = ServerFlowControl.getServerFlowControl();
       }

       fc.startRun(ht,identStr);

     } catch (Exception e) {
       Logger.reportException(e);
       e.printStackTrace();
       System.exit(1);
     }
  }

  /**
   * Interface external.interfaces.CallInterface method
   * @param CallBackLink an instance of {@link external.interfaces.AgentLauncher}
   * @param params parameters for the run (see DTOnga docs).
   * @param out not used
   * @param err not used
   * @return null
   * @throws Exception - the user should handle exception
   */
  public Object runService(Object CallBackLink,Hashtable params,PrintStream out,PrintStream err) throws Exception
  {
    return runService(CallBackLink, params);
  }

  /**
   * Interface external.interfaces.CallInterface method
   * @param CallBackLink an instance of {@link external.interfaces.AgentLauncher}
   * @param params parameters for the run (see DTOnga docs).
   * @return null
   * @throws Exception - the user should proide handling of exceptions.
   */
  public Object runService(Object CallBackLink,Hashtable params) throws Exception
  {
    FlowControl fc = null;
    if (params != null && params.get("-client") != null) {
       fc = ClientFlowControl.getClientFlowControl();
    } else {
       fc = ServerFlowControl.getServerFlowControl();
       // Only the server side registers the callback, so CallBackLink must be an AgentLauncher
       // here or the cast throws.
       fc.addAgentLauncher((AgentLauncher)CallBackLink);
    }

    fc.startRun(params,identStr);

    return null;
  }

  /**
   * A key followed by a word not starting with '-' takes that word as its value; otherwise the key
   * maps to HtNullObject. Values of keys starting with -env all go into one Vector under -env.
   * Example: -host h -env A=1 -env B=2 -client gives -host=h, -env=[A=1, B=2] and -client as a
   * flag.
   */
  protected static Hashtable traverseParam(String argv[])
  {
    Hashtable ht = new Hashtable();
    Vector envVec = new Vector();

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
