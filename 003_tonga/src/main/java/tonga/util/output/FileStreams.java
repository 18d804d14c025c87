package tonga.util.output;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class is class that is used for storing FileOutputStreamStd objects.
 * This class implements a collection of all files in a given app.
 * 
 * Additionaly this class implements some collection methods/
 *
 */
class FileStreams {
  /**
   * This map of streams that are associated with this object.
   * Key is file name and value is stream object.
   */
  private final HashMap<String, FileOutputStreamStd> fileStreams = new HashMap<String, FileOutputStreamStd>();
  
  
  public FileStreams() {
  }
  
  /**
   * Synchronized method that adds the new FileOutputStreamStd 
   * to the collection of the fileStreams. This is used as putValue of the 
   * HashMap.
   * @param name
   * @param stream
   */
  public synchronized void put(String name, FileOutputStreamStd stream) {
    // A stream already stored under the same name is replaced without being closed.
    fileStreams.put(name, stream);
  }
  
  /**
   * Synchronized method that returns the FileOutputStreamStd 
   * stored under the given name. This is implemented as getValue of
   * the HashMap
   * @param name
   */
  public synchronized FileOutputStreamStd get(String name) {
    return fileStreams.get(name);
  }
  
  /**
   * Synchronized method that clears all stored streams
   */
  public synchronized void clear() {
    fileStreams.clear();
  }
  
  /**
   * Synchronized method that flush all stored streams
   */
  public synchronized void flush() throws IOException {
    for (FileOutputStreamStd fileStream : fileStreams.values()) {
      fileStream.flush();
    }
  }
  
  /**
   * Synchronized method that closes all stored streams
   */
  public synchronized void close() throws IOException {
    // The map is not cleared, so closed streams stay and are later skipped by
    // FileOutputStreamStd.flush. An IOException from one stream ends the loop, leaving the rest
    // open.
    for (FileOutputStreamStd fileStream : fileStreams.values()) {
      fileStream.close();
    }
  }
  
  /**
   * Synchronized method that returns the size of all stored streams
   */
  public synchronized int size() {
    return fileStreams.size();
  }
}
