/*
 * The object send and receive contract that DataTransfer implements and that stream-level code
 * reaches through getObjectTransferControl.
 */
package tonga.net.io.interfaces;

import java.io.IOException;

public interface ObjectTransferControl {
    public Object readObject() throws ClassNotFoundException, IOException;

    public void writeObject(Object obj) throws IOException;

    public void close();
}
