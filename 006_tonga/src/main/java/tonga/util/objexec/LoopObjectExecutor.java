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

public class LoopObjectExecutor implements ObjectExecutor {

  private ObjectExecutor parentObjExec = null;

  public LoopObjectExecutor(ObjectExecutor objExec) {
    parentObjExec = objExec;
  }

  public long executorCallBack(LangComponent comp) {
    return executorCallBack(comp, 1);
  }

  public long executorCallBack(LangComponent comp, int execPoint) {
    Logger.debugMessage("ExecCallBack in LoopObjectExecutor: " + comp);
    if (ExecStatment.class.isInstance(comp)) {
      if (execPoint == 1) {
        String mName = ( (ExecStatment) comp).getModuleName();
        Logger.debugMessage("ExecCallBack in LoopObjectExecutor: " + mName);
        if (mName.equals("continue")) {
          Logger.debugMessage("PROCEED_TO_NEXT_EXECUTION_LOOP");
          return 21L;
        }
        else if (mName.equals("break")) {
          return 22L;
        }
      }
    }
    return parentObjExec.executorCallBack(comp, execPoint);
  }

  public long prepareObjExecution(LangComponent comp) throws Exception {
    Logger.debugMessage("Preparing in LoopObjectExecutor: " + comp);
    return parentObjExec.prepareObjExecution(comp, this);
  }

  public long prepareObjExecution(LangComponent comp, ObjectExecutor objexec) throws
      Exception {
    Logger.debugMessage("Preparing in LoopObjectExecutor: " + comp);
    return parentObjExec.prepareObjExecution(comp, objexec);
  }

  public long executeComponent(long cId) throws Exception {
    return parentObjExec.executeComponent(cId);
  }

  public int stopCurrComponentExec() throws Exception {
    return parentObjExec.stopCurrComponentExec();
  }

  public ObjectExecutor getConditionObjectExecutor() {
    return new ConditionObjectExecutor(this);
  }

  public ObjectExecutor getLoopObjectExecutor() {
    return new LoopObjectExecutor(this);
  }

  public EnvTable getEnv() {
    return parentObjExec.getEnv();
  }

  public void addComponentToExecQueue(LangComponent component) {
    parentObjExec.addComponentToExecQueue(component);
  }

  public Output getOutput() {
    return parentObjExec.getOutput();
  }

  public void addCallBackListener(ExecCallBackListener ecl) {
    if (parentObjExec != null) {
      parentObjExec.addCallBackListener(ecl);
    }
  }

  public void discontinueExecution() {
    if (parentObjExec != null) {
      parentObjExec.discontinueExecution();
    }
  }

  public void updateUsedVarSet(Set refVarSet, String excludeVarName) {
    if (parentObjExec != null) {
      parentObjExec.updateUsedVarSet(refVarSet, excludeVarName);
    }
  }

  public HashMap getUsedVarSet() {
    return null;
  }

  public void setComponentParam(long componentId, int paramFlag, Object object) throws
      Exception {
    parentObjExec.setComponentParam(componentId, paramFlag, object);
  }

}
