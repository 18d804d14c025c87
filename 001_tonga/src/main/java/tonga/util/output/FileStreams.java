/*
 * Keeps named FileOutputStream objects in a HashMap, and every access is synchronized on this
 * object. close closes each stream but leaves the entries in place, while clear drops the entries
 * without closing them.
 */
package tonga.util.output;

import java.io.IOException;
import java.util.HashMap;

class FileStreams {
    private final HashMap<String, FileOutputStream> fileStreams = new HashMap<String, FileOutputStream>();
    
    public FileStreams() {
    }
    
    public synchronized void put(String name, FileOutputStream stream) {
        fileStreams.put(name, stream);
    }
    
    public synchronized FileOutputStream get(String name) {
        return fileStreams.get(name);
    }
    
    public synchronized void clear() {
        fileStreams.clear();
    }
    
    public synchronized void close() throws IOException {
        for (FileOutputStream fileStream : fileStreams.values()) {
            fileStream.close();
        }
        
    }

    public synchronized int size() {
        return fileStreams.size();
    }

}
