package tonga.net.io.interfaces;

import java.io.IOException;
import java.io.OptionalDataException;

public interface ObjectTransferControl {
    /**
     * reads the object from stream and return it
     * 
     * @return the object readed from the stream
     * @throws OptionalDataException
     * @throws ClassNotFoundException
     * @throws IOException
     */
	Object readObject() throws OptionalDataException, ClassNotFoundException, IOException;
    /**
     * writes the object to the stream
     * 
     * @param obj
     * @throws IOException
     */
	void writeObject(Object obj) throws IOException;
    /**
     * closes all dependend streams
     */
	void close();

}
