package tonga.util.svm;

import java.io.IOException;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/** 
 * The class is a representation of status of request to Same VM module, requesting
 * of  execution of  new program.
 * 
 *   
 */
public class SVMExecStatus implements Serializable {
    
  /**
   * The result of operation. 
   */
    public Object execRes = null;
   
    public long requestId = 0;
    
    /**
     * Exit code. 
     */
    public int execResCode = -1;

	/**
	 * The constructor. Generates zero value status
	 * (without message).
	 */
	public SVMExecStatus() {
	}
   	    
	/**
	 * The constructor.  Creates execution status with
	 * defined code of execution and no message (no object).
	 * @param execCode Code of exit.
	 */
	public SVMExecStatus(int execCode, long requestId) {
		this.requestId = requestId;
		execResCode = execCode;
	}
    
	/**
	 * The constructor. Creates execution status with
	 * defined code and with message.
	 * @param execCode Code of exit.
	 * @param execRes Object with result/error message.
	 */
	public SVMExecStatus(int execCode, Object execRes, long requestId) {
		this.requestId = requestId;
		this.execRes = execRes;
		execResCode = execCode;
	}
   


	public void writeObject(ObjectOutputStream out) throws IOException {
		out.getObjectTransferControl().writeObject(execRes);

		out.writeObjLong(requestId);
		out.writeObjInt(execResCode);		
	}

	public void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {

    	execRes = in.getObjectTransferControl().readObject();    	       		

		requestId = in.readObjLong();
		execResCode = in.readObjInt();		
	}



	/**
	 * Builds and returns readable object
	 *
	 * @return The string representation of the request object.
	 */
	public String toString() {
    		return  "SVMExecStatus: REq Id: "+requestId+
    				" Exit code: "+execResCode+
    				"; object: "+(execRes != null ? execRes.toString() : null);
	}   	


} //class SVMexecStatus
