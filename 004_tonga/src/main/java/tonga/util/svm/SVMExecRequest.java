package tonga.util.svm;

import java.io.IOException;
import java.util.Vector;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.logger.Logger;

/**
 * Class <b>SVMExecRequest</b> is used in the reflection engine in Same VM to
 * pass classname, method name and parameters to the target VM. Internally
 * stores the information using Vector.
 * 
 * @see tonga.util.svm.SVMExecStatus
 */

public class SVMExecRequest implements Serializable {
	protected static final int CLASSPATH_INDEX = 0;
	protected static final int CLASSNAME_INDEX = 1;
	protected static final int METHOD_INDEX = 2;
	protected static final int STATIC_INDEX = 3;
	protected static final int ARGV_INDEX = 4;

	private long requestId = 0;
	private long outputId = 0;
	private long errorId = 0;
	private long channalId = 0;
	private boolean vmType = true;
	private int execCommandIndex = -1;
	private Object execParams = null;
	private int timeOut = 0;

	/**
	 * Construct to pass around without a real exec params
	 */
	public SVMExecRequest() {
		;
	}

	/**
	 * Construct to pass around without a real exec params
	 */
	public SVMExecRequest(final int cmdIndex, final long requestId, final boolean vmtype) {
		vmType = vmtype;
		execCommandIndex = cmdIndex;
		this.requestId = requestId;
	}

	/**
	 * Construct to pass around without a real exec params; output and error ids
	 * are set to requestId
	 */
	public SVMExecRequest(final int cmdIndex, final long requestId, final long channalId, final boolean vmtype) {
		vmType = vmtype;
		execCommandIndex = cmdIndex;
		this.requestId = requestId;
		this.channalId = channalId;
		errorId = requestId;
		outputId = requestId;
	}

	/**
	 * Constructs SVMExecRequest with same VM flag set to <b>true</b>
	 * 
	 * @param cmdIndex
	 *            a command index for the SVM to execute if the request packet
	 *            is received in SVM
	 * @param classPath
	 *            String
	 * @param className
	 *            String
	 * @param methodName
	 *            String
	 * @param isStatic
	 *            boolean
	 * @param args
	 *            Vector
	 * @param requestId
	 *            unique ID for this call
	 * @param outputId
	 *            id used to demultiplex the output stream
	 * @param errorId
	 *            id used to demultiplex the error stream
	 * @param channelId
	 *            an id of a network <b>Channel</b> used for this remote call
	 */
	public SVMExecRequest(final int cmdIndex, final String classPath, final String className, final String methodName,
			final boolean isStatic, final Vector args, final long requestId, final long outputId, final long errorId,
			final long channelId) {
		this(cmdIndex, classPath, className, methodName, isStatic, args, 0, requestId, outputId, errorId, channelId,
				true, 0);
	}

	/**
	 * @param cmdIndex
	 *            command index of the command to be registered
	 * @param vmtype
	 *            the type to ident vm for which SVMExecRequest is targeted
	 */
	public SVMExecRequest(final int cmdIndex, final String classPath, final String className, final String methodName,
			final boolean isStatic, final Vector args, final int fromPos, final long requestId, final long outputId,
			final long errorId, final long channelId, final boolean vmtype, final int tout) {
		vmType = vmtype;
		this.requestId = requestId;
		this.channalId = channelId;
		this.outputId = outputId;
		this.errorId = errorId;
		this.timeOut = tout;
		execCommandIndex = cmdIndex;
		final Vector eParams = new Vector();
		eParams.add(classPath);
		eParams.add(className);
		eParams.add(methodName);
		eParams.add(new Boolean(isStatic));
		Logger.debugMessage("SVMExecRequest::SVMExecRequest: " + (args != null ? args.size() : 0));
		if (args != null && args.size() != 0)
			for (int i = fromPos; i < args.size(); i++)
				eParams.add(args.get(i));

		execParams = eParams;
	}

	/**
	 * @return the VM type flag the request was created with
	 */
	public boolean getVMType() {
		return vmType;
	}

	/**
	 * Use it to retieve class path.
	 * 
	 * @throws SVMObjectAccessException
	 *             is thrown if class path was not set
	 * @return class path
	 */
	public String getClassPath() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Class path is not available");
		return (String) ((Vector) execParams).get(CLASSPATH_INDEX);
	}

	/**
	 * Use it to retieve class name.
	 * 
	 * @throws SVMObjectAccessException
	 *             is thrown if class name was not set
	 * @return class name
	 */
	public String getClassName() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Class name is not available");
		return (String) ((Vector) execParams).get(CLASSNAME_INDEX);
	}

	/**
	 * Use it to retieve method name.
	 * 
	 * @throws SVMObjectAccessException
	 *             is thrown if method name was not set
	 * @return method name
	 */
	public String getMethodName() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Method name is not available");
		return (String) ((Vector) execParams).get(METHOD_INDEX);
	}

	/**
	 * Use it to retieve static/non static information.
	 * 
	 * @throws SVMObjectAccessException
	 *             is thrown if static/non static information was not set
	 * @return <b>true</b> if method executed is static and <b>false</b> if not.
	 */
	public boolean isStatic() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("static/non static info is not available");
		return ((Boolean) ((Vector) execParams).get(STATIC_INDEX)).booleanValue();
	}

	/**
	 * Use it to retieve arguments.
	 * 
	 * @throws SVMObjectAccessException
	 *             is thrown if arguments were not set
	 * @return Object[] containing arguments
	 */
	public Object[] getArgsObjects() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Arguments are not available");
		final Object[] retArr = new Object[((Vector) execParams).size() - ARGV_INDEX];
		for (int i = ARGV_INDEX; i < ((Vector) execParams).size(); i++)
			retArr[i - ARGV_INDEX] = ((Vector) execParams).get(i);
		return retArr;
	}

	/**
	 * Use it to retieve arguments classes
	 * 
	 * @throws SVMObjectAccessException
	 *             is thrown if arguments were not set
	 */
	public Class[] getArgsClasses() throws SVMObjectAccessException {
		if (execParams == null)
			throw new SVMObjectAccessException("Arguments classes are not available");
		Logger.debugMessage("SVMExecRequest:getArgsClasses: " + ((Vector) execParams).size() + " : " + ARGV_INDEX);
		final Class[] retArr = new Class[((Vector) execParams).size() - ARGV_INDEX];
		for (int i = ARGV_INDEX; i < ((Vector) execParams).size(); i++) {
			final Object obj = ((Vector) execParams).get(i);
			Logger.debugMessage("Argument object " + i + ": " + obj);
			if (SVMPrintWriter.class.isInstance(obj))
				retArr[i - ARGV_INDEX] = obj.getClass().getSuperclass();
			else
				retArr[i - ARGV_INDEX] = obj == null ? (new String[0]).getClass() : obj.getClass();
		}

		return retArr;
	}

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

	public int getCommandIndex() {
		return execCommandIndex;
	}

	public int getTimeOut() {
		return timeOut;
	}

	// tonga.net.io.interfaces.Serializable implementation
	@Override
	public void writeObject(final ObjectOutputStream out) throws IOException {
		out.getObjectTransferControl().writeObject(execParams);
		out.writeObjLong(requestId);
		out.writeObjLong(channalId);
		out.writeObjLong(outputId);
		out.writeObjLong(errorId);
		out.writeObjInt(execCommandIndex);
		out.writeObjInt(timeOut);
	}

	@Override
	public void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		execParams = in.getObjectTransferControl().readObject();
		requestId = in.readObjLong();
		channalId = in.readObjLong();
		outputId = in.readObjLong();
		errorId = in.readObjLong();
		execCommandIndex = in.readObjInt();
		timeOut = in.readObjInt();
		generateOutputHandlers();
	}

	// end of tonga.net.io.interfaces.Serializable implementation

	private void generateOutputHandlers() {
		generateOutputHandlers(SameVMExternal.getSameVM());
	}

	public void generateOutputHandlers(final SameVM sameVM) {
		if (execParams == null)
			return;
		((Vector) execParams).add(ARGV_INDEX, sameVM.genSVMPrintWriter(outputId, requestId, channalId, 1));
		((Vector) execParams).add(ARGV_INDEX + 1, sameVM.genSVMPrintWriter(errorId, requestId, channalId, 2));
	}

	public String toString() {
		String ret = "id: " + requestId + " vmType: " + vmType + " execCommandIndex: " + execCommandIndex;
		if (execParams != null && Vector.class.isInstance(execParams))
			for (int i = 0; i < ((Vector) execParams).size(); i++) {
				final Object obj = ((Vector) execParams).get(i);
				ret += " " + (obj != null ? obj.toString() : null);
			}

		return ret;
	}
}
