package tonga.util.output;

import java.io.IOException;
import java.io.Writer;

import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;

/**
 * Variant that does not close itself on the final closing packet, and can write buffers as lines
 * prefixed with '#'.
 */
public class FileOutputStreamStd extends FileOutputStream {
        
    private boolean dumpBuffersAsComments = false;    
    private StringBuffer lastCommentBuff = null;

    public FileOutputStreamStd(String file, int dType) throws IOException {		
		super(file, dType);
    }
    
    public FileOutputStreamStd(String file, boolean append, int dType) throws IOException {		
		super(file, dType, append);
    }
        
    public FileOutputStreamStd(Writer oStream, int dType)  throws IOException {		
		super(oStream, dType);
    }

    public void setCommentsOutput() {
        dumpBuffersAsComments = true;
    }

    public int writeBytesFromBuffer(DataArray da) throws IOException {  

        if ( (da.getDataType() & dataType) > 0 ) {

            int iNum = da.getItemNumber();
            if ( iNum == -1 ) { //Closing data buffers

                numWriters = this.adjastWriterNum(numWriters);
                Logger.debugMessage("Data type: "+numWriters);

                // Reports -1 when no writers remain but leaves the stream open, unlike
                // FileOutputStream.
                if ( numWriters== 0 ) {
                    return -1;
                } else
                    return 0;
            }

            char[] buff = (char[]) da.getDataArray();
                
            if ( ! dumpBuffersAsComments ) {        
                writeToFile(buff,0,iNum);
            } else {
                writeToFileAsComments(buff,0,iNum);
            }
        }

        return 0;
    }

    /**
     * Null, empty or out-of-range spans are ignored. A line without its newline is kept in
     * lastCommentBuff across calls until one arrives. The first line after creation gets no '#',
     * while later lines do: "a\nb\n" writes "a\n" then "#b\n".
     */
    public void writeToFileAsComments(char[] buff, int offset, int length) throws IOException {

        if ( buff == null || length == 0 || (offset+length) > buff.length) {            
             return;
        }

        int counter = offset;
        
        if(lastCommentBuff == null )
            lastCommentBuff = new StringBuffer();
        
        // Each completed line is written out; following lines start with '#'
        for( ;counter < offset + length; counter++) {
            
            if(lastCommentBuff == null )
                lastCommentBuff = new StringBuffer("#");
                
            switch( buff[counter] ) {
                case '\n': 
                    
                    lastCommentBuff.append(buff[counter]);
                    // Goes through writeToFile, so dataType 255 timestamps apply here as well.
                    writeToFile(lastCommentBuff.toString());
                    lastCommentBuff = null;
                    break;

                default:                    
                    lastCommentBuff.append(buff[counter]);                                       
                    break;
            }
        }
    }

    /**
     * print and println do not update byteCount and never trigger checkFlush.
     */
    public void print(String str) throws IOException {
        this.writeToFile(str);
    }

    public void println(String str) throws IOException {
        this.writeToFile(str+"\n");
    }
    
    public void close() throws java.io.IOException {
        super.close();
    } 

}
