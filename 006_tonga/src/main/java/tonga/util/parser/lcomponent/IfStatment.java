/*
 * Executes a conditional. The condition components run first on the condition executor and must
 * leave a Boolean in the environment under refVar. That value picks the true or the false command
 * list, which then runs on the loop executor. Branch lists are created lazily by getList. lObjExec
 * is held only while a branch runs, so stopComponentExecution can forward a stop to it. Cloning
 * copies all three lists through cloneList.
 */
package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;

import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.ltree.CommandTreeStorage;

public class IfStatment extends LangComponent
{
    private CommandTreeStorage conditions = null;
    private CommandTreeStorage trueList = null;
    private CommandTreeStorage falseList = null;
    private String refVar = null;
    private ObjectExecutor lObjExec = null;

    public IfStatment() {}
    public IfStatment(String _refVar) { refVar = _refVar;}
    public IfStatment(CommandTreeStorage tList, CommandTreeStorage fList, CommandTreeStorage condList, String _refVar)
    {
      refVar = _refVar;
      trueList = tList;
      falseList = fList;
      conditions = condList;
    }

    /**
     * True selects the true branch and false the false branch; either list is created on first
     * request so it can be filled afterwards.
     */
    public CommandTreeStorage getList(boolean listFlag)
    {
      if (listFlag)
      {
        if (trueList == null)
          trueList = new CommandTreeStorage();
        return trueList;
      }

      if (falseList == null)
        falseList = new CommandTreeStorage();
      return falseList;

    }

    public void addCondition(LangComponent comp)
    {
      // The condition storage is created on first use, and the component is then handed to it
      // through replaceAll.
      if (conditions == null)
        conditions = new CommandTreeStorage();

      conditions.replaceAll(comp);
    }

    public void setRefVar(String var)
    {
      refVar = var;
    }

    public void addNext(LangComponent comp)
    {
      next = comp;
    }

    public long executeComponent(ObjectExecutor objExec) throws Exception
    {
      printOutTree(Logger.getOutStream());

      ObjectExecutor cObjExec = objExec.getConditionObjectExecutor();

      // Requires a prior addCondition call, since conditions is dereferenced without a null check.
      LangComponent nextCond = conditions.head;
      while(nextCond != null)
      {
        // The value from prepareObjExecution is executed unless it is HAVE_NEXT_COMPONENT, 1 or 2.
        long execId = cObjExec.prepareObjExecution(nextCond);

        if (execId != LangComponent.HAVE_NEXT_COMPONENT && execId != 1 &&
            execId != 2)
          execId = cObjExec.executeComponent(execId);

        // The walk stops once a result equals NO_MORE_COMPONENTS, or at the end of the condition
        // chain.
        nextCond = execId==LangComponent.NO_MORE_COMPONENTS?null:nextCond.getNext();
      }

      Logger.debugMessage("Ref var: " + refVar);

      Object envObj = objExec.getEnv().getEnvRefVar(refVar);

      // The conditions must have set refVar; a missing value is reported as an error, and the
      // value must be a Boolean for the cast below.
      if (envObj == null) throw new Exception("Internal variable: " + refVar + " is not set");

      CommandTreeStorage cmdStorage = null;

      if ((Boolean)envObj)
      /*true branch*/
      {
        if (trueList != null)
          cmdStorage = trueList;
      }
      else
      /*false branch*/
      {
        if (falseList != null)
          cmdStorage = falseList;
      }

      lObjExec = objExec.getLoopObjectExecutor();

      if (cmdStorage != null)
      {
        long execId =  cmdStorage.executeTree(lObjExec);

        // These result codes from the branch are passed up unchanged instead of the usual
        // next-or-end result.
        if (execId == 1 || execId == 2 || execId == 21 || execId == 22)
        {
          lObjExec = null;
          return execId;
        }
      }
      else
      {
        // A branch with no list counts as success, with exit status 0.
        objExec.getEnv().setExitStat(0);
        lObjExec = null;
        return next == null?LangComponent.NO_MORE_COMPONENTS:LangComponent.HAVE_NEXT_COMPONENT;
      }

      lObjExec = null;

      return next == null?LangComponent.NO_MORE_COMPONENTS:LangComponent.HAVE_NEXT_COMPONENT;
    }

    public int stopComponentExecution() throws Exception
    {
      if (lObjExec == null) return 1;

      return lObjExec.stopCurrComponentExec();
    }

    public LangComponent cloneComponent()
    {
        // Unlike the branches, conditions is cloned without a null check, so it must be set before
        // cloning.
        return new IfStatment(trueList==null?null:(CommandTreeStorage)trueList.cloneList(), falseList==null?null:(CommandTreeStorage)falseList.cloneList(), (CommandTreeStorage)conditions.cloneList(), refVar);
    }

    /**
     * Only the two branch lists receive the redirect id; the conditions keep their own.
     */
    public void setComponentHandlId(boolean type, long id)
    {
      if (trueList != null) trueList.setComponentHandlId(type, id);
      if (falseList != null) falseList.setComponentHandlId(type, id);
    }

    public void printOutTree(PrintStream ps)
    {
      // Prints nothing unless debugging is on.
      if (!Logger.debugOn()) return;

      ps.println("BEGIN_IF_STATEMENT----------------------------------------------------------");
      ps.println("Ref var: " + refVar);

      if (conditions != null)
      {
        ps.println("BEGIN_CONDITIONS---------------------------------------------------------");
        conditions.printOutTree(ps);
        ps.println("END_CONDITIONS-----------------------------------------------------------");
      }

      if (trueList != null)
      {
        ps.println("BEGIN_TRUE_BRANCH--------------------------------------------------------");
        trueList.printOutTree(ps);
        ps.println("END_TRUE_BRANCH----------------------------------------------------------");
      }

      if (falseList != null)
      {
        ps.println("BEGIN_FALSE_BRANCH-------------------------------------------------------");
        falseList.printOutTree(ps);
        ps.println("END_FALSE_BRANCH---------------------------------------------------------");
      }

      ps.println("END_IF_STATEMENT-------------------------------------------------------------");
    }

    public String toString()
    {
      return "IfStatment";
    }

    public String toString(Object env) {return null;}
    public String toString(HashSet refVarsSet, StringBuffer excludeVarName) {return null;}

}
