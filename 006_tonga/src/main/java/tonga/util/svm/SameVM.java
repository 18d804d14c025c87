package tonga.util.svm;

import java.io.PrintWriter;
import java.util.Hashtable;

import tonga.util.logger.Logger;

/**
 * This is abstract class to provide common code for SameVM replicas, both internal
 * and external. Unlike the SVMWrapper, the object created from this class may be 
 * implemented in user-level application.
 */

public abstract class SameVM {

	/**
	 * The Hashtable to keep the task waiting for execution information.
	 */
	private static Hashtable execQueue = new Hashtable();

	/**
	 * The method to provide different SVMPrintWriters to external and internal
	 * replicas of this class. Should be implemented in extending class.
	 */
	abstract PrintWriter genSVMPrintWriter(long outputId, 
				long requestId, long channelId, int type);
	

	/**
	 * Adds object (as task) to table of
	 * waiting for execution on the same Virtual Machine.
	 * @param obj java object with arguments for execution
	 * on the same VM.
	 * @param id Id of added object. 
	 */
	private static void addToExecQueue(Object obj, long id) {
		if (execQueue == null) execQueue = new Hashtable();	
		synchronized(execQueue) {
			execQueue.put(new Long(id), obj);
		}
	}

	/**
	 * Searches in table of waiting clients for
	 * information for execution on the Same VM object with given id. <br>
	 * If found, remove this task from table.
	 * @param id id of object.
	 * @return found object or null, if object id still is 
	 * unknown for Worker.
	 */
	public static Object getRequestFromExecQueue(long id) {
		if (execQueue == null) return null;
		synchronized(execQueue) {
			return execQueue.remove(new Long(id));
		}
	}

  	/**
	 * Processes the object - classifies it and invokes 
	 * the suitable action for it.
	 * Actions: prepare for execution, start of execution.
	 */
	public static SVMExecStatus proceedWithObject(SVMExecRequest newObject) {
		
		if (newObject != null) {	
			
			// prepare for execution
			if (newObject.getCommandIndex() ==  
			1) {
			
				return prepForExecOnSVM(newObject);
			}
			else 
			// execute
			if (newObject.getCommandIndex() ==  
			4) {

				return execOnSVM(newObject);
			}    				    				    				    			
 			
		}
		return null;
	}
  
	/**
  	* Prepares class for executing it later on the same VM.  
  	* @param req Request to execute on same VM as the main VM.
  	* @return Status that indicates execution result. 
  	*/
	protected static SVMExecStatus prepForExecOnSVM(SVMExecRequest req) {
			
		SVMExecStatus prepStat = null; 

		try {
			ExecQueueItem[] eqiArr = 
				ExecQueueItem.initAndPrepareForExec(req, 1);
	    				
			addToExecQueue(eqiArr, req.getRequestId());
				
			// prepared successfully
			prepStat =new SVMExecStatus(2, req.getRequestId());
	

		} catch (Exception e) {
			Logger.reportException(e);					
			// preparation error
			prepStat = 
				new SVMExecStatus(3, e.toString(), req.getRequestId());
		} catch (Error err) {
			Logger.reportError(err);					
			prepStat = 
				new SVMExecStatus(3, err.toString(), req.getRequestId());
		}
		
		return prepStat;
		
	}

  	/**
  	* Executes class on same VM with external entity.  
  	* @param req Request to execute on same VM as the main VM.
  	* @return Status that indicates execution result. 
  	*/
	protected static SVMExecStatus execOnSVM(SVMExecRequest req) {
				
		SVMExecStatus execStat = null;

 		try {  	
			ExecThread et = 
	   			new ExecThread(req);
   			et.start();
   			et.join();
   
			execStat = et.status;
    
		} catch (Exception e) {
			Logger.reportException(e);
         		 	
			// execution error
			execStat = new SVMExecStatus(6, e.toString(), req.getRequestId());		
		}
		
		Logger.debugMessage("execStat: "+execStat.execRes);
		
		return execStat; 
	}
	

}
