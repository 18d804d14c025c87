/*
 * Wraps a parent ObjectExecutor and forwards to it like ConditionObjectExecutor, except for
 * executorCallBack. That method answers loop control itself: at execution point 1, an ExecStatment
 * named "continue" yields 21 and one named "break" yields 22, without asking the parent. All other
 * callbacks travel up the chain to the root executor's listeners. Because nested blocks wrap the
 * enclosing ones, the innermost LoopObjectExecutor in a chain sees these statements first.
 */
package tonga.util.objexec;

import java.util.HashMap;
import java.util.Set;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ExecCallBackListener;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;

public class LoopObjectExecutor implements ObjectExecutor
{
    private ObjectExecutor parentObjExec = null;

    public LoopObjectExecutor(ObjectExecutor objExec)
    {
        parentObjExec = objExec;
    }
    public long executorCallBack(LangComponent comp)
    {
        return executorCallBack(comp, 1);
    }
    public long executorCallBack(LangComponent comp, int execPoint)
    {
        Logger.debugMessage("ExecCallBack in LoopObjectExecutor: " + comp);
        // Only execution point 1 is intercepted, so an ExecStatment reported at any other point
        // goes to the parent even when it is named "continue" or "break".
        if (ExecStatment.class.isInstance(comp) && execPoint == 1)
        {
            String mName = ((ExecStatment)comp).getModuleName();
            Logger.debugMessage("ExecCallBack in LoopObjectExecutor: " + mName);
            if (mName.equals("continue"))
            {
                Logger.debugMessage("PROCEED_TO_NEXT_EXECUTION_LOOP");
                // Returning here keeps outer wrappers and the listeners from seeing this
                // statement.
                return 21L;
            }
            else
            if (mName.equals("break"))
            {
                return 22L;
            }
        }

        // Anything that is not a loop-control statement at point 1 goes up the chain unchanged.
        return parentObjExec.executorCallBack(comp, execPoint);
    }
    public long prepareObjExecution(LangComponent comp) throws Exception
    {
        Logger.debugMessage("Preparing in LoopObjectExecutor: " + comp);        
        // Passing this makes the root executor prepare the component with this loop wrapper and
        // queue it through it.
        return parentObjExec.prepareObjExecution(comp, this);
    }
    public long prepareObjExecution(LangComponent comp, ObjectExecutor objexec) throws Exception
    {
        Logger.debugMessage("Preparing in LoopObjectExecutor: " + comp);        
        // Hands the call to the parent, keeping the executor that was passed in as the target.
        return parentObjExec.prepareObjExecution(comp, objexec);
    }
    public long executeComponent(long cId) throws Exception
    {
        return parentObjExec.executeComponent(cId);
    }
    public int stopCurrComponentExec() throws Exception
    {
        return parentObjExec.stopCurrComponentExec();
    }
    public ObjectExecutor getConditionObjectExecutor()
    {
        // New wrappers take this loop executor as their parent, so blocks nested inside the loop
        // reach its continue/break handling on the way up.
        return new ConditionObjectExecutor(this);
    }
    public ObjectExecutor getLoopObjectExecutor()
    {
        return new LoopObjectExecutor(this);
    }
    public EnvTable getEnv()
    {
        return parentObjExec.getEnv();
    }
    public void addComponentToExecQueue(LangComponent component)
    {
        parentObjExec.addComponentToExecQueue(component);
    }
    public Output getOutput()
    {
        return parentObjExec.getOutput();
    }
    public void addCallBackListener(ExecCallBackListener ecl)
    {
        if (parentObjExec != null)
            parentObjExec.addCallBackListener(ecl);
    }
    public void discontinueExecution()
    {
        if (parentObjExec != null)
            parentObjExec.discontinueExecution();
    }
    public void updateUsedVarSet(Set refVarSet, String excludeVarName)
    {
        if (parentObjExec != null)
            parentObjExec.updateUsedVarSet(refVarSet, excludeVarName);
    }
    public HashMap getUsedVarSet()
    {
        // Returns null rather than the parent's map, so the variable cache is reachable only from
        // the executor that owns it.
        return null;
    }
    public void setComponentParam(long componentId, int paramFlag, Object object) throws Exception
    {
        parentObjExec.setComponentParam(componentId, paramFlag, object);
    }
}
