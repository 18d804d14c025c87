/*
 * Carries a status and a status source through the tonga object streams. svmStatus defaults to 1
 * and the source to 0.
 */
package tonga.util.svm;

import java.io.IOException;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class SVMCtlObject implements Serializable {
    public int svmStatus = 1;
    public int statusSource = 0;
    public SVMCtlObject() {

    }

    public SVMCtlObject(int stat, int source) {
        this.svmStatus = stat;
        statusSource = source;
    }

    /**
     * Leaves the source at 0.
     */
    public SVMCtlObject(int stat) {
        this.svmStatus = stat;
    }

    public int getStatus() {
        return svmStatus;
    }

    public int getSource() {
        return statusSource;
    }

    /**
     * Writes status then source, the same order readObject reads them.
     */
    public void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObjInt(svmStatus);
        out.writeObjInt(statusSource);
    }


    /*
     * abstract method of tonga.net.io.interfaces.serializable interface
     */
    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        //readObject and fill this class with the data
        svmStatus = in.readObjInt();
        statusSource = in.readObjInt();
    }
}
