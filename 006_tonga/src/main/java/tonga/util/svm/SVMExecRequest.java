package tonga.util.svm;

import java.io.IOException;
import java.util.Vector;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.logger.Logger;

/** 
 * The class is a representation of request to Same VM module, requesting
 * of  execution of  new program. <br>
 * SVMexecRequest is a wrapper class for a Vector object, containing the data. 
 *   
 */

public class SVMExecRequest implements Serializable {

	
	/**
	 * Index of the class path item in transaction object
	 */
    protected static final int CLASSPATH_INDEX = 0;

	/**
	 * Index of the class name item in transaction object.
	 */
    protected static final int CLASSNAME_INDEX = 1;

	/**
	 * Index of the method name item in transaction object.
	 */
    protected static final int METHOD_INDEX = 2;

	/**
	 * Index of the static marker item in transaction object.
	 */
    protected static final int STATIC_INDEX = 3;

	/**
	 * Index of the beginning of arguments array.
	 */
    protected static final int ARGV_INDEX = 4;

	/**
	 * The field that holds the ID of the request that contain this 
	 * object.
	 */
    private long requestId = 0;

    /** 
	 * The field that holds the ID of important objects - if nest output sink
	 * of the request that contain this object.
     */
    private long outputId = 0;

    /** 
     * The field that holds the ID of important objects - if nest output sink
     * of the request that contain this object.
     */
    private long errorId = 0;

    /** 
	 * Channel Id is used in the case if the object should be sent by 
	 * MultipleVMSeparator.
     */
    private long channalId = 0;
	
	
	/**
	 * The value to determine whereas the Same VM is of external VM type. 
	 * For this concrete class the value is set to true, i.e. it is an external
	 * request.
	 */
	private boolean vmType = true;
    
    /**
     * The integer that indicates the command's kind. 
     */
    private int execCommandIndex = -1;
       
    /**
     * This is the data for request to Same VM. 
     */
    private Object execParams = null;

	/**
	 * TimeOut of the request.
	 */
    private int timeOut = 0;
    
    
    public SVMExecRequest() {
    }

    /**
     * Constructs very minimalistic request
     */
    public SVMExecRequest(int cmdIndex, long requestId, boolean vmtype) {
    	
    	this.vmType = vmtype;
    	
    	this.execCommandIndex = cmdIndex;
    	
    	this.requestId = requestId;
    }
    
    /**
     * Minimalistic request including channel Id. Output and Error goes to the same
     * channel.
     */
    public SVMExecRequest(int cmdIndex, long requestId, long channalId, boolean vmtype) {
    	this.vmType = vmtype;
    	
    	this.execCommandIndex = cmdIndex;
    	
    	this.requestId = requestId;
    	
    	this.channalId = channalId;
    	
    	this.errorId = requestId;
    	
    	this.outputId = requestId;
    }

    /**
	 * Creates new request object for Same VM Manager.<br>
	 *
	 * @param classPath The path of the class to be executed.
	 * @param className The class name of the class to be executed.
	 * @param methodName The name of the method to be executed.
	 * @param isStatic Marker of static method:
	 * 		  true if method is static;
	 *		  false otherwise.
	 * @param args The vector with arguments.
	 */
    public SVMExecRequest(
    int cmdIndex,
    String classPath, 
    String className, 
    String methodName,
    boolean isStatic,
    Vector args,
    long requestId,
    long outputId,
    long errorId,
    long channalId  
    ) {
    	
    	this(cmdIndex, classPath, className,  methodName,  isStatic,
   			 args,  0,  requestId,  outputId,  errorId,  channalId, true, 0);
    }
    
	/**
	 * Creates new request object for Same VM Manager.<br>
	 *
	 * @param classPath The path of the class to be executed.
	 * @param className The class name of the class to be executed.
	 * @param methodName The name of the method to be executed.
	 * @param isStatic Marker of static method:
	 * 		  true if method is static;
	 *		  false otherwise.
	 * @param args The vector with arguments.
	 * @param fromPos The position, starting from which the arguments of main are
	 * 		  copied.
	 * @param vmtype True for Same VM in the same VM, false otherwise.
	 * @param timeOut Time out for the worker to execute the command.
	 */
    public SVMExecRequest(
    int cmdIndex,
    String classPath, 
    String className, 
    String methodName,
    boolean isStatic,
    Vector args,
    int fromPos,
    long requestId,
    long outputId,
    long errorId,
    long channalId,
    boolean vmtype,
    int timeOut  
    ) {
    	this.vmType = vmtype;
   	
    	this.requestId = requestId;
    	
    	this.channalId = channalId;
    	
    	this.outputId = outputId;
 	 	
    	this.errorId = errorId;
    	
   		this.timeOut = timeOut;
   		
     	this.execCommandIndex = cmdIndex;
       	
       	Vector execParams = new Vector();
       	
       	
       	execParams.add(classPath);
       	execParams.add(className);
       	execParams.add(methodName);
       	execParams.add(new Boolean(isStatic));

       	
       	Logger.debugMessage("SVMExecRequest::SVMExecRequest: "+(args != null ? args.size() : 0));
       	if ((args != null) && (args.size() != 0))
   		for (int i = fromPos; i < args.size(); i++) {
   			execParams.add(args.get(i));
   		}
   	this.execParams = execParams;
    } // SVMexecRequest(...)
    


  /** Getter of vmType data. 
   * @return The value of the data.
   */
   public boolean getVMType()  {
   	return vmType;
   }


	/**
	 * Returns the path of the class to be executed. <br>
	 * Delegates the exception which may occure.
	 *
	 * @return Path of the class to be executed.
	 * @exception SVMObjectAccessException The class path isn't set.
	 */
	public String getClassPath() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Class path is not available");
		return (String) ((Vector) execParams).get(CLASSPATH_INDEX);
	}

	/**
	 * Returns class name of the class to be executed. <br>
	 * Delegates the exception which may occure.
	 *
	 * @return Class name of the class to be executed.
	 * @exception SVMObjectAccessException The class name isn't set.
	 */
	public String getClassName() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Class name is not available");
		return (String) ((Vector) execParams).get(CLASSNAME_INDEX);
	}

	/**
	 * Returns name of the method to be executed. <br>
	 * Delegates the exception which may occure.
	 *
	 * @return Name of the method to be executed.
	 * @exception SVMObjectAccessException The method name isn't set.
	 */
	public String getMethodName() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Method name is not available");
		return (String) ((Vector) execParams).get(METHOD_INDEX);
	}

	/**
	 * Returns marker for static/non static method to be executed. <br>
	 * Delegates the exception which may occure.
	 *
	 * @return Marker for static/non static method to be executed:
	 *		  true if method is static;
	 *		  false otherwise.
	 * @exception SVMObjectAccessException The object isn't set.
	 */
	public boolean isStatic() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("static/non static info is not available");
		return ((Boolean) ((Vector) execParams).get(STATIC_INDEX)).booleanValue();
	}

	/**
	 * Returns an array with objects passed as arguments. <br>
	 * Delegates the exception which may occure.
	 *
	 * @return Array with arguments, empty if there are no arguments.
	 * @exception SVMObjectAccessException The object isn't set.
	 */
	public Object[] getArgsObjects() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Arguments are not available");
			
		Object[] retArr = new Object[((Vector) execParams).size() - ARGV_INDEX];
		
		for (int i = ARGV_INDEX; i < ((Vector) execParams).size(); i++) {
			retArr[i - ARGV_INDEX] = ((Vector) execParams).get(i);
		}
		
		return retArr;
	}

	/**
	 * Returns an array with classes of objects passed as arguments. <br>
	 * Delegates the exception which may occure.
	 *
	 * @return Array with argument classes, empty if there are no arguments.
	 * @exception SVMObjectAccessException The object isn't set.
	 */
	public Class[] getArgsClasses() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Arguments classes are not available");

		Logger.debugMessage("SVMExecRequest:getArgsClasses: "+
			((Vector) execParams).size()+" : "+ARGV_INDEX);
			
		Class[] retArr = new Class[((Vector) execParams).size() - ARGV_INDEX];
		
		for (int i = ARGV_INDEX; i < ((Vector) execParams).size(); i++) {
			Object obj = null;
			obj = ((Vector) execParams).get(i);
			Logger.debugMessage("Argument object "+i+": "+obj);
			
			if (SVMPrintWriter.class.isInstance(obj)) {
			
				retArr[i - ARGV_INDEX] = obj.getClass().getSuperclass();
			}
			else {
			
				retArr[i - ARGV_INDEX] = 
					obj == null ? new String[0].getClass() : obj.getClass();
			} 
		}
		
		return retArr;
	}

	/**
	 * Returns the vector with all data stored. 
	 * Generates Exception if a vector isn't defined yet.
	 *
	 * @return The vector with data stored.
	 * @exception SVMObjectAccessException The object isn't set.
	 */
	public Object getTransObject() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Vector is not defined");
		return execParams;
	}
	

	public long getRequestId() {
		return requestId;
	}

	
	public long getChannelId() {
		return channalId;
	}

	/**
	 * Returns the index of the action being requested.
	 *
	 * @return The kind of command.
	 */
	public int getCommandIndex() {
		return execCommandIndex;
	} 

	/**
	 * Returns the time out of the request.
	 *
	 * @return The time out.
	 */
	public int getTimeOut() {
		return timeOut;
	} 


	public void writeObject(ObjectOutputStream out) throws IOException {
		out.getObjectTransferControl().writeObject(execParams);

		out.writeObjLong(requestId);
		
		out.writeObjLong(channalId);
		
		out.writeObjLong(outputId);

		out.writeObjLong(errorId);
						
		out.writeObjInt(execCommandIndex);
		
		out.writeObjInt(timeOut);
		
	}

	public void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
    
    	execParams = in.getObjectTransferControl().readObject();

		requestId = in.readObjLong();
		
		channalId = in.readObjLong();

		outputId = in.readObjLong();

		errorId = in.readObjLong();
		
		execCommandIndex = in.readObjInt();
		
		timeOut = in.readObjInt();
		
		generateOutputHandlers();   	       		
	}

	/**
	 * Looks, whereas execParam is not null, and if yes - 
	 * generates and attaches SVMPrintWriter to it.
	 * Uses global SameVM object.
	 */
	private void generateOutputHandlers() {
		generateOutputHandlers(SameVMExternal.getSameVM());
	}
	/**
	 * Looks, whereas execParam is not null, and if yes - 
	 * generates and attaches SVMPrintWriter to it.
	 * Uses the given SameVM object.
	 */
	public void generateOutputHandlers(SameVM sameVM) {
		if (execParams == null)
			return;

    	((Vector)execParams).add(
			ARGV_INDEX,
			sameVM.genSVMPrintWriter(outputId, requestId, channalId, 1)
		);
			
    	((Vector)execParams).add(
    			ARGV_INDEX+1,
    			sameVM.genSVMPrintWriter(errorId, requestId, channalId, 2)
    		);
 	}

	/**
	 * Builds and returns readable object
	 *
	 * @return The string representation of the request object.
	 */
	public String toString() {
    		String ret = 
    			"id: "+requestId+
    			" vmType: "+this.vmType+
    			" execCommandIndex: "+execCommandIndex;
    		if ((execParams == null) || !Vector.class.isInstance(execParams))
    			return ret;
    			
    		for (int i = 0; i < ((Vector)execParams).size(); i++) {
    			Object obj = ((Vector)execParams).get(i);
    			ret += " "+(obj != null ? obj.toString() : null);
    		}
    		return ret;
	}


  
} //class SVMexecRequest
