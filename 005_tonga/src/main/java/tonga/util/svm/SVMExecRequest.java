/*
 * Describes a method call to run in the same VM. Class path, class name, method name, static flag
 * and arguments are kept in one Vector, alongside ids for the request, output, error and channel,
 * a command index and a timeout. The getters read the Vector's fixed slots through the index
 * constants, with arguments from ARGV_INDEX on. When a request is received, readObject inserts
 * stdout and stderr writers at the start of the arguments, so getArgsObjects and getArgsClasses
 * return them as the first two arguments.
 */
package tonga.util.svm;

import java.io.IOException;
import java.util.Vector;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.logger.Logger;

public class SVMExecRequest implements Serializable {
    /**
     * Slot layout of execParams: class path, class name, method name, static flag, then arguments.
     */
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
    /**
     * Null for requests built without call details, in which case every Vector getter throws
     * SVMObjectAccessException.
     */
    private Object execParams = null;
    private int timeOut = 0;

    public SVMExecRequest() {
    }

    public SVMExecRequest(int cmdIndex, long requestId, boolean vmtype) {
        this.vmType = vmtype;
        this.execCommandIndex = cmdIndex;
        this.requestId = requestId;
    }

    /**
     * Output and error ids are set equal to the request id; no call details are stored.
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
     * Delegates with fromPos 0, vmtype true and timeout 0.
     */
    public SVMExecRequest(int cmdIndex, String classPath, String className, String methodName,
                          boolean isStatis, Vector args,
                          long requestId, long outputId, long errorId, long channalId ) {
        this(cmdIndex, classPath, className, methodName,
             isStatis, args, 0, requestId, outputId, errorId, channalId, true, 0);
    }

    /**
     * Arguments are copied from fromPos on. For example, args [a, b, c] with fromPos 1 store b and
     * c in slots 4 and 5.
     */
    public SVMExecRequest(int cmdIndex, String classPath, String className, String methodName,
                          boolean isStatis, Vector args, int fromPos,
                          long requestId, long outputId, long errorId, long channalId, boolean vmtype,
                          int tout) {
        this.vmType = vmtype;
        this.requestId = requestId;
        this.channalId = channalId;
        this.outputId = outputId;
        this.errorId = errorId;
        this.timeOut = tout;
        this.execCommandIndex = cmdIndex;
        Vector execParams = new Vector();
        execParams.add(classPath);
        execParams.add(className);
        execParams.add(methodName);
        // Boxed so the flag can sit in the Vector and be read back by isStatic.
        execParams.add(new Boolean(isStatis));
        Logger.debugMessage("SVMExecRequest::SVMExecRequest: "+(args != null ? args.size() : 0));
        // Null or empty args add nothing, leaving the Vector at four slots.
        if(args == null || args.size() == 0) {
        } else {
            for(int i = fromPos; i < args.size(); i++) {
                execParams.add(args.get(i));
            }
        }
        this.execParams = execParams;
    }

    public boolean getVMType() {
        return this.vmType;
    }

    public String getClassPath() throws SVMObjectAccessException {
        if(execParams == null)
            throw new SVMObjectAccessException("Class path is not available");
        return (String)((Vector)execParams).get(CLASSPATH_INDEX);
    }


    public String getClassName() throws SVMObjectAccessException {
        if(execParams == null)
            throw new SVMObjectAccessException("Class name is not available");
        return (String)((Vector)execParams).get(CLASSNAME_INDEX);
    }


    public String getMethodName() throws SVMObjectAccessException {
        if(execParams == null)
            throw new SVMObjectAccessException("Method name is not available");
        return (String)((Vector)execParams).get(METHOD_INDEX);
    }


    public boolean isStatic() throws SVMObjectAccessException {
        if(execParams == null)
            throw new SVMObjectAccessException("static/non static info is not available");
        return ((Boolean)((Vector)execParams).get(STATIC_INDEX)).booleanValue();
    }


    public Object[] getArgsObjects() throws SVMObjectAccessException {
        if(execParams == null)
            throw new SVMObjectAccessException("Arguments are not available");
        // Everything from slot 4 on. A received request with no user arguments still holds the two
        // output writers, so this returns two objects.
        Object[] retArr = new Object[((Vector)execParams).size() - ARGV_INDEX];
        for(int i = ARGV_INDEX; i < ((Vector)execParams).size(); i++) {
            retArr[i - ARGV_INDEX] = ((Vector)execParams).get(i);
        }

        return retArr;
    }

    public Class[] getArgsClasses() throws SVMObjectAccessException {
        if(execParams == null)
            throw new SVMObjectAccessException("Arguments classes are not available");
        Logger.debugMessage("SVMExecRequest:getArgsClasses: "+((Vector)execParams).size()+" : "+ARGV_INDEX);
        Class[] retArr = new Class[((Vector)execParams).size() - ARGV_INDEX];
        for(int i = ARGV_INDEX; i < ((Vector)execParams).size(); i++) {
            Object obj = ((Vector)execParams).get(i);
            Logger.debugMessage("Argument object " + i + ": " + obj);
            // Output writers report their superclass, so a method lookup matches a parameter
            // declared with that parent type.
            if(SVMPrintWriter.class.isInstance(obj)) {
                retArr[i - ARGV_INDEX] = obj.getClass().getSuperclass();
            } else {
                // A null argument is typed as String[].
                retArr[i - ARGV_INDEX] = (obj == null) ? (new String[0]).getClass() : obj.getClass();
            }
        }

        return retArr;
    }


    /**
     * Returns the live Vector, so changes made by a caller affect this request.
     */
    public Object getTransObject() throws SVMObjectAccessException {
        if(execParams == null)
            throw new SVMObjectAccessException("Vector is not defined");
        return execParams;
    }

    public long getRequestId() { return requestId; }
    public long getChannelId() { return channalId; }
    public int getCommandIndex() { return execCommandIndex; }
    public int getTimeOut() { return this.timeOut; }

    /**
     * Order must match readObject. vmType is not transferred, so a received request keeps vmType
     * true.
     */
    public void writeObject(ObjectOutputStream out) throws IOException {
        // Field order here and in readObject must stay identical, or every later value is read
        // into the wrong field.
        out.getObjectTransferControl().writeObject(execParams);
        out.writeObjLong(requestId);
        out.writeObjLong(channalId);
        out.writeObjLong(outputId);
        out.writeObjLong(errorId);
        out.writeObjInt(execCommandIndex);
        out.writeObjInt(timeOut);
    }

    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        //readObject and fill this class with the data
        execParams = in.getObjectTransferControl().readObject();
        requestId = in.readObjLong();
        channalId = in.readObjLong();
        outputId = in.readObjLong();
        errorId = in.readObjLong();
        execCommandIndex = in.readObjInt();
        timeOut = in.readObjInt();
        // Writers are built on the receiving side from the transferred output, error, request and
        // channel ids.
        generateOutputHandlers();
    }

    private void generateOutputHandlers() {
        generateOutputHandlers(SameVMExternal.getSameVM());
    }

    /**
     * Inserts at slots 4 and 5, pushing user arguments back by two; each call inserts another
     * pair.
     */
    public void generateOutputHandlers(SameVM sameVM) {
        if(execParams == null) return;
        // 1 - stdout channel, 2 - stderr channel
        ((Vector)execParams).add(ARGV_INDEX, sameVM.genSVMPrintWriter(outputId, requestId, channalId,
                                                                      1));
        ((Vector)execParams).add(ARGV_INDEX + 1, sameVM.genSVMPrintWriter(errorId, requestId, channalId,
                                                                          2));

    }

    /**
     * Lists the id, vmType, command index and every Vector entry, printing null entries as "null".
     */
    public String toString() {
        String ret = "id: "+requestId+" vmType: "+vmType+" execCommandIndex: "+execCommandIndex;
        if(execParams != null && Vector.class.isInstance(execParams)) {
            for(int i = 0; i < ((Vector)execParams).size(); i++) {
                Object obj = ((Vector)execParams).get(i);
                ret += " "+(obj != null?obj.toString():null);
            }
        }
        return ret;
    }
}
