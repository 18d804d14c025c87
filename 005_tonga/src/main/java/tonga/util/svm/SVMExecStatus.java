/*
 * Carries the result code, result object and request id of an execution back through the tonga
 * object streams. The code defaults to -1 when not set.
 */
package tonga.util.svm;

import java.io.IOException;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class SVMExecStatus implements Serializable {
    public long requestId = 0;
    public int execResCode = -1;
    public Object execRes = null;

    public SVMExecStatus() {
    }

    public SVMExecStatus(int execCode, long requestId) {
        this.requestId = requestId;
        this.execResCode = execCode;
    }

    public SVMExecStatus(int execCode, Object execRes, long requestId) {
        this.requestId = requestId;
        this.execRes = execRes;
        this.execResCode = execCode;
    }

    /**
     * Writes result object, request id and code, the same order readObject uses.
     */
    public void writeObject(ObjectOutputStream out) throws IOException {
        out.getObjectTransferControl().writeObject(execRes);
        out.writeObjLong(requestId);
        out.writeObjInt(execResCode);
    }


    /*
     * abstract method of tonga.net.io.interfaces.serializable interface
     */
    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        //readObject and fill this class with the data
        execRes = in.getObjectTransferControl().readObject();
        requestId = in.readObjLong();
        execResCode = in.readObjInt();
    }

    /**
     * A null result object prints as "null".
     */
    @Override public String toString() {
        return "SVMExecStatus: REq Id: " + requestId + " Exit code: " + execResCode +
                "; object: " + (execRes != null? execRes.toString() : null);
    }
}
