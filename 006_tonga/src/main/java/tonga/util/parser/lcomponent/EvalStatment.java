/*
 * Runs a string as a nested script. The parameters are resolved into one string, parsed into a
 * command tree and executed on the executor's loop executor; captured output can afterwards be
 * stored into a reference variable. executeComponent wraps __executeComponent, which keeps the
 * parsed tree in cmdStorage and the running executor in lObjExec, so stopComponentExecution can
 * interrupt it mid-run. lObjExec is cleared on each return path of __executeComponent, so a stop
 * request after completion gets 1.
 */
package tonga.util.parser.lcomponent;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.EnvParser;
import tonga.util.parser.ltree.CommandTreeStorage;

public class EvalStatment extends ExecStatment
{
    private CommandTreeStorage cmdStorage = null;
    private ObjectExecutor lObjExec = null;

    public EvalStatment() {}

    public EvalStatment(String name)
    {
      super(name);
    }

    public EvalStatment(String name, Vector param)
    {
      super(name, param);
    }

    /**
     * Before anything is parsed this returns a new, unstored storage, so changes made to it are
     * not kept.
     */
    public CommandTreeStorage getList()
    {
      if (cmdStorage == null)
        return new CommandTreeStorage();
      return cmdStorage;
    }

    public long executeComponent(ObjectExecutor objExec) throws Exception
    {
      long exitStat = __executeComponent(objExec);

      if (outputCapture != null)
      {
        EnvTable env = objExec.getEnv();

        // Waits on the capture before reading it, so the variable receives the complete output.
        outputCapture.setExecThreadWait();

        env.setEnvRefVar(execRefVar, outputCapture.getStringArr());
      }

      return exitStat;

    }

    public long __executeComponent(ObjectExecutor objExec) throws Exception
    {
      // The result of adjustParamNativ is cast to String[], so it must hold strings for this line
      // to succeed.
      String str = ArrayOps.arrToStr( (String[])(objExec.getEnv().adjustParamNativ(parameters)) );

      BufferedReader br = new BufferedReader(new StringReader(str));

      EnvParser parser = new EnvParser(br);

      long execId = -1;

      cmdStorage = parser.parseIt(5);

      //check redirections...
      if (cmdStorage != null && (mergeOutObj != null || execRefVar != null))
        cmdStorage.setComponentHandlId( true, componentId);

      if (cmdStorage != null && mergeErrObj != null)
        cmdStorage.setComponentHandlId( false, componentId);

      printOutTree(Logger.getOutStream());

      // Kept in a field so that stopComponentExecution can reach the tree while it runs.
      lObjExec = objExec.getLoopObjectExecutor();

      if (cmdStorage != null)
      {
        execId = cmdStorage.executeTree(lObjExec);

        // These result codes from the tree are passed up unchanged instead of the usual
        // next-or-end result.
        if (execId == 1 || execId == 2 || execId == 21 || execId == 22)
        {
          lObjExec = null;
          closeOutStreams();
          return execId;
        }
      }
      else
      {
        // An empty parse counts as success, with exit status 0.
        objExec.getEnv().setExitStat(0);
        lObjExec = null;
        closeOutStreams();
        return next == null?LangComponent.NO_MORE_COMPONENTS:LangComponent.HAVE_NEXT_COMPONENT;
      }

      lObjExec = null;
      closeOutStreams();

      return next == null?LangComponent.NO_MORE_COMPONENTS:LangComponent.HAVE_NEXT_COMPONENT;
    }

    /**
     * Stops whichever of the output and error reader threads are set.
     */
    private void closeOutStreams() throws Exception
    {
      if (outThread != null)
        outThread.stopReading();
      if (errThread != null)
        errThread.stopReading();
      Logger.debugMessage("Stoped reading");
    }

    public int stopComponentExecution() throws Exception
    {
      if (lObjExec == null) return 1;

      return lObjExec.stopCurrComponentExec();
    }

    /**
     * Only the module name and parameters are copied; redirections and the reference variable are
     * not.
     */
    public LangComponent cloneComponent()
    {
        EvalStatment ss = new EvalStatment(moduleName, parameters);
        return ss;
    }

    public void printOutTree(PrintStream ps)
    {
      ps.println("BEGIN_EVAL_STATEMENT----------------------------------------------------------");
      ps.println("Ref var: " + execRefVar + "; componentId: " + componentId);

      if (parameters != null)
      for (int i=0; i<parameters.size(); i++)
        ps.println(i + " " + parameters.get(i));

      ps.println("LIST-----------------------------------------------------------");

      if (cmdStorage == null)
      {
        ps.println("cmdStorage = null");
        return;
      }

      cmdStorage.printOutTree(ps);

      ps.println("END_EVAL_STATEMENT-----------------------------------------------------------");

    }

    public String toString()
    {
      return "EvalStatment";
    }

    public String toString(Object env) { return null; }
    public String toString(HashSet refVarsSet, StringBuffer excludeVarName) {return null;}
}
