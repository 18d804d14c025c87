package tonga.net.io.interfaces;

import java.io.IOException;

import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

/**
 * The elemental interface for the mechanism of 
 * writing and reading objects from streams<br>
 * 
 *
 */
public interface Serializable {
    public void writeObject(ObjectOutputStream oos) throws IOException;
    public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException;
}
