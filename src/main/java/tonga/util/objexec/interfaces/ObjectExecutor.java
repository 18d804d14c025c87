package tonga.util.objexec.interfaces;

import java.util.HashMap;
import java.util.Set;

import tonga.util.env.EnvTable;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.LangComponent;

/**
 * Executes the language components of a command tree. Preparation queues a component on the
 * target executor and returns its id, or a control code (5 skip, 1 exit, 2 return, 21 continue,
 * 22 break); execution returns -1 when done, or one of the control codes.
 */
public interface ObjectExecutor
{
    public long executorCallBack(LangComponent comp);
    public long executorCallBack(LangComponent comp, int execPoint);
    public long prepareObjExecution(LangComponent comp) throws Exception;
    public long prepareObjExecution(LangComponent comp, ObjectExecutor objexec) throws Exception;
    public long executeComponent(long cId) throws Exception;
    public int stopCurrComponentExec() throws Exception;
    public ObjectExecutor getConditionObjectExecutor();
    public ObjectExecutor getLoopObjectExecutor();
    public EnvTable getEnv();
    public Output getOutput();
    public void addComponentToExecQueue(LangComponent component);
    public void addCallBackListener(ExecCallBackListener ecl);
    public void discontinueExecution();
    public void updateUsedVarSet(Set refVarSet, String excludeVarName);
    public HashMap getUsedVarSet();
    public void setComponentParam(long componentId, int paramFlag, Object object) throws Exception;
}
