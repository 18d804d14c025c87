package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.ltree.CommandTreeStorage;

/**
 * Loop: "for" (list loop) runs its body once per item of the list its condition leaves in refVar,
 * with the item in envVarName; "while" runs its body while its conditions leave true in refVar.
 */
public class LoopStatment extends LangComponent
{
    private boolean listLoop = false;
    private CommandTreeStorage conditions = null;
    private CommandTreeStorage body = new CommandTreeStorage();
    private String refVar = null;
    private String envVarName = null;
    private ObjectExecutor lObjExec = null;

    public LoopStatment(boolean _listLoop)
    {
      listLoop = _listLoop;
    }

    public void addCondition(LangComponent comp)
    {
      if (conditions == null)
        conditions = new CommandTreeStorage();

      conditions.replaceAll(comp);
    }

    public void setRefVar(String var)
    {
      refVar = var;
    }

    public String getRefVar()
    {
      return refVar;
    }

    public void setEnvVarName(String name)
    {
      envVarName = name;
    }

    // Appends the component, and any chain after it, to the body
    public void addLoopComp(LangComponent comp)
    {
      body.addNextAll(comp);
    }

    public void addNext(LangComponent comp)
    {
      next = comp;
    }

    /**
     * Exit status: that of the last body command run, 0 when the body never ran. Exit (1) and
     * return (2) from the body end the loop and are passed up; break (22) ends it, continue (21)
     * goes on with the next round.
     */
    public long executeComponent(ObjectExecutor objExec) throws Exception
    {
      printOutTree(Logger.getOutStream());

      EnvTable env = objExec.getEnv();
      Object status = null;
      Object[] items = null;
      int pos = 0;

      if (listLoop)
      {
        runConditions(objExec);
        items = (Object[])env.getEnvRefVar(refVar);
      }

      lObjExec = objExec.getLoopObjectExecutor();
      try
      {
        while (true)
        {
          if (listLoop)
          {
            if (items == null || pos >= items.length)
              break;
            env.setEnv(envVarName, new Object[] {items[pos++]});
          }
          else
          {
            runConditions(objExec);
            Object envObj = env.getEnvRefVar(refVar);
            if (envObj == null) throw new Exception("Internal variable: " + refVar + " is not set");
            if (!((Boolean)envObj).booleanValue())
              break;
          }

          long execId = body.executeTree(lObjExec);
          status = env.getEnv("?");

          if (execId == 1 || execId == 2)
            return execId;
          if (execId == 22)
            break;
        }
      }
      finally
      {
        lObjExec = null;
      }

      if (status == null)
        env.setExitStat(0);
      else
        env.setExitStat(status);

      return next == null?LangComponent.NO_MORE_COMPONENTS:LangComponent.HAVE_NEXT_COMPONENT;
    }

    // Runs the conditions on the condition executor, as IfStatment does
    private void runConditions(ObjectExecutor objExec) throws Exception
    {
      ObjectExecutor cObjExec = objExec.getConditionObjectExecutor();

      LangComponent nextCond = conditions.head;
      while(nextCond != null)
      {
        long execId = cObjExec.prepareObjExecution(nextCond);

        if (execId != LangComponent.HAVE_NEXT_COMPONENT && execId != 1 &&
            execId != 2)
          execId = cObjExec.executeComponent(execId);

        nextCond = execId==LangComponent.NO_MORE_COMPONENTS?null:nextCond.getNext();
      }
    }

    public int stopComponentExecution() throws Exception
    {
      if (lObjExec == null) return 1;

      return lObjExec.stopCurrComponentExec();
    }

    public LangComponent cloneComponent()
    {
      LoopStatment ls = new LoopStatment(listLoop);
      ls.conditions = conditions == null ? null : (CommandTreeStorage)conditions.cloneList();
      ls.body = (CommandTreeStorage)body.cloneList();
      ls.refVar = refVar;
      ls.envVarName = envVarName;
      return ls;
    }

    public void setComponentHandlId(boolean type, long id)
    {
      body.setComponentHandlId(type, id);
    }

    public void printOutTree(PrintStream ps)
    {
      if (!Logger.debugOn()) return;

      ps.println("BEGIN_LOOP_STATEMENT--------------------------------------------------------");
      ps.println("Ref var: " + refVar + "; loop var: " + envVarName);

      if (conditions != null)
      {
        ps.println("BEGIN_CONDITIONS---------------------------------------------------------");
        conditions.printOutTree(ps);
        ps.println("END_CONDITIONS-----------------------------------------------------------");
      }

      body.printOutTree(ps);
      ps.println("END_LOOP_STATEMENT----------------------------------------------------------");
    }

    public String toString()
    {
      return "LoopStatment";
    }

    public String toString(Object env) {return null;}
    public String toString(HashSet refVarsSet, StringBuffer excludeVarName) {return null;}
}
