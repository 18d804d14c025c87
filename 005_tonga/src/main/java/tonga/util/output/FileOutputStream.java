package tonga.util.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

import tonga.util.logger.Logger;
import tonga.util.logger.xml.XmlLogger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.FileOutput;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

/**
 * Buffered file writer that accepts DataArray packets only when their data type shares a bit with
 * dataType.
 */
public class FileOutputStream extends BufferedWriter implements OutputDataBufferDumper, OutputStreamDataSeparator,FileOutput  {
           
    // Used to timestamp lines of message data
    private Calendar localCal = Logger.log_calendar; 
	
    protected int maximumByteFlush = 256;
    protected int byteCount = 0;    
    protected int dataType = 0;
	protected boolean isUnix = true;
	
    protected int numWriters = 0;
	
	public FileOutputStream(String file,int dType) throws IOException {		
		super(new FileWriter(file));		
                dataType = dType;
		// numWriters starts as the data-type mask. Each closing packet strips bits from it, and
		// the file closes when it reaches 0.
		numWriters = dType;
	}
		
	public FileOutputStream(String file,int dType,boolean append) throws IOException {		
		super(new FileWriter(file,append));
		numWriters = dType;
                dataType = dType;
	}		
        
	public FileOutputStream(File file, int dType,boolean append) throws IOException {		
		super(new FileWriter(file,append));        
		numWriters = dType;
                dataType = dType;
	}		

    public FileOutputStream(Writer fos,int dType) {		
		super(fos);
		numWriters = dType;
                dataType  = dType;
	}
    
    /**
     * Negative values are ignored. With 0, any write of at least one character flushes.
     */
    public void setMaximumDataFlush(int num) {
        if ( num < 0 )
            return;
        maximumByteFlush = num;
    }        
    
	public void write(char[] buffer,int offset, int length) throws IOException {
		writeBytes( buffer,offset,length);
	}
	
	public void writeBytes(char[] buffer,int offset, int length) throws IOException {		
		writeToFile(buffer,offset,length);     
		byteCount = byteCount + length;
		checkFlush();
	}
        
    public void writeString( String str) throws IOException {

        char[] chArr = new char[str.length()];
        str.getChars(0,str.length(),chArr,0);

        writeToFile(chArr,0,chArr.length);
        byteCount = byteCount + chArr.length;
        checkFlush();
    }
	
	public void write(int b) throws IOException {
        super.write(b);
		byteCount++;
		checkFlush();
	}                   
    
	public int writeBytesFromBuffer(DataArray da) throws IOException {  
        if ( (da.getDataType() & dataType) > 0 ) {
        	
            int iNum = da.getItemNumber();
            if ( iNum == -1 ) { //Closing data buffer
            	
                numWriters = adjastWriterNum(numWriters);               
                                
                if ( numWriters== 0 ) {
                    this.close();
                    return -1;
                } else 
                    return 0;
            }
            
            char[] buff = (char[]) da.getDataArray();           
            writeToFile(buff,0,iNum);
        }

        return 0;  
    }
    
    public void writeToFile(char[] buff,int start, int offset) throws IOException {
        
        // Only dataType 255 adds timestamps: "[time] " is inserted after every newline, and all
        // lines of one call share one time. For example, "a\nb\n" becomes "a\n[t] b\n[t] ". The
        // calendar is Logger's shared one, hence the lock.
        if ( dataType != 255 ) {
            super.write(buff,start,offset);
            return;           
        }
        
        StringBuffer sb = new StringBuffer( (new String(buff,start,offset)) );
        int pos = -1;
        
        synchronized(localCal) {
            localCal.setTimeInMillis(System.currentTimeMillis());

            while( (pos = sb.indexOf("\n",pos+1)) != -1)
                sb.insert( pos+1,"["+XmlLogger.getXMLDateTime(localCal)+"] ");
        }
        super.write(sb.toString());
    }
    
    public void writeToFile(String str) throws IOException {
        
        if ( dataType != 255 ) {
            super.write(str);
            return;           
        }
        
        StringBuffer sb = new StringBuffer(str);
        int pos = -1;
        
        synchronized(localCal) {
            localCal.setTimeInMillis(System.currentTimeMillis());

            while( (pos = sb.indexOf("\n",pos+1)) != -1)
                sb.insert( pos+1,"["+XmlLogger.getXMLDateTime(localCal)+"] ");
        }
        super.write(sb.toString());
    }
	
	/**
	 * Flushes once the count exceeds the maximum; with the default 256, that is on the 257th
	 * character.
	 */
	private void checkFlush() throws IOException {	
		if ( byteCount > maximumByteFlush ) { 
			flush();
            byteCount = 0;
        }
	}
    
    public void setNextSeparator(OutputStreamDataSeparator sep) {    
    }
     
    public void setStream(Writer wStream) {        
    }

	/**
	 * Shifts past trailing zero bits, then drops the lowest set bit, so a two-bit mask needs two
	 * closing packets. For example, 6 (110) gives 1, then 1 gives 0. 0 is returned at once because
	 * the loop would never end on it.
	 */
	protected int adjastWriterNum(int num) {
		
                if ( num == 0 ) return num;
                
		for(; (num & 0x1)  != 1;) {
			num = num>>1;
		}
		
		return num>>1;
	}
}
