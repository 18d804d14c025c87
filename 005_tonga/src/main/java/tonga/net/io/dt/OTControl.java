/*
 * In-band marker that DataTransfer writes to make the reader change serializers. It implements
 * both interfaces so it can travel on whichever stream is active. SWITCH_TO_JAVA_OBJECT_IO is 1,
 * and SWITCH_TO_TONGA_OBJECT_IO, which is 2, is the default.
 */
package tonga.net.io.dt;

import java.io.IOException;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class OTControl implements Serializable,java.io.Serializable {

    static final int SWITCH_TO_JAVA_OBJECT_IO = 1;
    static final int SWITCH_TO_TONGA_OBJECT_IO = 2;

    int controlField = SWITCH_TO_TONGA_OBJECT_IO;

    public OTControl() {
        this.controlField = SWITCH_TO_TONGA_OBJECT_IO;
    }

    public OTControl(int cnt) {
        this.controlField = cnt;
    }

    //Tonga Object Input/Output stream reading and writing
    public void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObjInt(controlField);
    }

    public void readObject(ObjectInputStream ois) throws IOException,ClassNotFoundException {
        controlField = ois.readObjInt();
    }

    //Java Object Input/Output stream reading and writing
    public void writeObject(java.io.ObjectOutputStream oos) throws IOException {
        oos.writeInt(controlField);
    }

    public void readObject(java.io.ObjectInputStream ois) throws IOException {
        controlField = ois.readInt();
    }
}
