package tonga.util.objexec;

import java.io.IOException;
import java.util.Hashtable;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.EvalStatment;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.tsync.ThreadsSync;

/**
 * Runs components on the remote side of the channel by sending ObjExecRequest commands through
 * netTransf. Replies arrive in checkObject, which passes them to the waiting thread through
 * ThreadsSync.
 */
public class RemoteObjExec extends LocalObjExec implements ObjectReceiver {      
        
    protected Hashtable execResponses = new Hashtable();    
    private Long killTSyncObj = null;
            
    public RemoteObjExec(Output _output, EnvTable _env,ChannelOperator _netCtl) {
        super(_output, _env, _netCtl);            
    }
         
    @Override
    public long prepareObjExecution(LangComponent component) throws Exception {
        return prepareObjExecution(component, this);
    }

    @Override
    public long prepareObjExecution(LangComponent component, ObjectExecutor objexec) throws Exception {
        
        Logger.debugMessage("start prepareObjExecution: componentId: " + component.getComponentId());
                       
        long res = 0;
        
        if(ExecStatment.class.isInstance(component )) {
            ((ExecStatment) component).setExportedEnv(env.getExportedEnv());
            res = component.prepareToExecuteComponent(objexec,false);
            
        } else
            res = component.prepareToExecuteComponent(objexec,true);
        
        // Prepare results 5, 1, 2, 21 and 22 are returned to the caller unchanged, and the
        // component is neither queued nor sent. Any other result queues the component and returns
        // its component id.
        if ( res != LangComponent.HAVE_NEXT_COMPONENT &&
                res != 1L &&
                res != 2L &&
                res != 21L &&
                res != 22L ) {
            
            
            objexec.addComponentToExecQueue(component);  
            
            // An EvalStatment is queued but gets no command-1 request. Only other ExecStatment
            // components are sent.
            if ( ExecStatment.class.isInstance(component ) && !EvalStatment.class.isInstance(component) ) {
                Logger.debugMessage("Sending obj to exec");
                netTransf.writeObject(new ObjExecRequest(component, 1 ,component.getComponentId(),channelId));
                Logger.debugMessage("Sending obj done");
            }
            return component.getComponentId();
            
        } else {    
        
            Logger.debugMessage(component + " ; prep res " + res);
            return res;
        }
    }
    
    @Override
    public long executeComponent(long componentId ) throws Exception {
        return super.executeComponent(componentId);
    }
    
    @Override
    public long customComponentExecution(LangComponent component ) throws Exception {
        
        long execId = 0;
                
        if ( ExecStatment.class.isInstance(component) ) {
            
        // Only the component id travels, inside an empty ExecStatment, and the call blocks until a
        // reply with that id arrives. The result is -1 when there is no next component and 5
        // otherwise. The reply command only selects the log message.
        netTransf.writeObject(new ObjExecRequest(new ExecStatment(), 2 ,component.getComponentId(),channelId));
        
        ObjExecRequest oer = waitForComplition(component.getComponentId());
        
        if ( component.next == null )
            execId = LangComponent.NO_MORE_COMPONENTS;
        else
            execId = LangComponent.HAVE_NEXT_COMPONENT;

        if ( oer.getCommand() == 3 )
            Logger.debugMessage("Exec done");
        else
            Logger.debugMessage("Have proble with execution");
         }
        else
            execId = component.executeComponent(this);
        
        return execId;
    }
    
    @Override
    public int stopCurrComponentExec( ) throws Exception {                       
                
        // With nothing executing, 1 is returned and no request is sent.
        if ( this.currExecComp == null )
            return 1;
        
        long cmpId = this.currExecComp.getComponentId();
        // Set before the request is written, so checkObject hands the reply for this id to the
        // kill waiter and not to waitForComplition.
        this.killTSyncObj = new Long(cmpId);
            
        netTransf.writeObject(new ObjExecRequest(null, 4 ,cmpId,channelId));
                    
        ObjExecRequest oer =  (ObjExecRequest) ThreadsSync.getThRelaitedObjectOrWait(this.killTSyncObj);
            
        this.killTSyncObj = null;
        return oer.getCommand();
    } 
       
    @Override
    public Output getOutput() {
        return super.getOutput();
    }
    
    /**
     * Blocks on this object until a reply carrying cId is delivered. Only that matching reply is
     * removed from ThreadsSync.
     */
    private ObjExecRequest waitForComplition(long cId) {
        
        Object obj = null;

        do{ 
            obj = ThreadsSync.getThRelaitedObjectOrWait(this);
        } while( ((ObjExecRequest) obj).getComponentId() != cId);
               
        ThreadsSync.removeThreadInfoObject(this, obj);
        return (ObjExecRequest) obj;
    }
    
    @Override
    public void setComponentParam(long componentId, int paramFlag, Object value) throws Exception {
        // Only paramFlag 5 is forwarded, as command 5. Other flags are ignored. A write failure is
        // logged and rethrown.
        if ( paramFlag == 5 )
            try{
                netTransf.writeObject(new ObjExecRequest(value, 5 ,componentId,channelId));
            } catch(IOException e) {
                Logger.reportException("Can not set zkill parameter for component with id: "+componentId,e);
                throw e;
            }
    }
    
    public void checkNetCtlOperation(int code) {            
    }
    
    /**
     * Returns false when the object is an ObjExecRequest consumed here, and true to leave any
     * other object to other receivers.
     */
    public boolean checkObject(Object obj) {
        
        if ( ObjExecRequest.class.isInstance(obj) ) {
            
            if ( this.killTSyncObj != null && this.killTSyncObj.longValue() == ((ObjExecRequest) obj).getComponentId()) {
                ThreadsSync.setObjectAndNotifyThread(this.killTSyncObj, obj);
            } else
                ThreadsSync.setObjectAndNotifyThread(this, obj); 
            
            return false;
        }
        return true;
    }    
}
