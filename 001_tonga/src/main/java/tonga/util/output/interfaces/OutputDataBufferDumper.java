package tonga.util.output.interfaces;

import java.io.IOException;

/** This class is used as base class to control dumping data 
 *  to various redirectors.
 *
 */
public interface OutputDataBufferDumper {
    
    /** Writes bytes contained in {@code DataArray} 
     *  into the specific output. 
     *  
     * @param data {@code DataArray} object that contains data
     * @return -1 when data 
     *   must be removed from redirectors list  
     * @throws IOException If IO error occurs.
     */    
    int writeBytesFromBuffer(DataArray data) 
      throws IOException;
    
    /** Writes bytes contained in {@code DataArray} 
     *  into the specific output. 
     *  
     * @param data {@code DataArray} object that contains data
     * @param streamType type of stream to be processed
     * @return -1 when data 
     *   must be removed from redirectors list  
     * @throws IOException If IO error occurs.
     */    
    default int writeBytesFromBuffer(DataArray data, String streamType) 
      throws IOException {
        return writeBytesFromBuffer(data);
    }
}
