package tonga.util.output;

import java.io.IOException;
import java.util.Vector;

import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.tsync.ThreadsSync;

/** This class captures output data as a list of strings */
public class OutputCaptureDumper implements OutputDataBufferDumper
{
  /** Remaining writers, as bits of the data type */
  protected int numWriters;
  /** Type of data to capture */
  protected int dataType;
  /** Data buffer */
  protected Vector byteArrBuffer;
  /** Flag indicates that string break is new line '\n' */
  protected boolean unixOs;
  /** Indicates that we are closed */
  protected boolean closed;
  
  /**
   * Constructor 
   * @param type - where string are broken: 'unix'-'\n', 'windows'-'\r\n'
   */
  public OutputCaptureDumper(String type)
  {
    // With this constructor numWriters stays 0, so the first matching end marker closes the
    // dumper.
    dataType = 1;
    byteArrBuffer = null;
    unixOs = true;
    closed = false;
    numWriters = 0;
    // The comparison is case sensitive, and a null type throws.
    unixOs = type.equals("unix");
  }//end OutputCaptureDumper
  
  /**
   * Constructor 
   * @param type - where string are broken: 'unix'-'\n', 'windows'-'\r\n'
   * @param dataType - and number seting for data type
   */
  public OutputCaptureDumper(String type, int dataType)
  {
    this(type);
    this.dataType = dataType;
    // numWriters starts as the dataType bits, and each matching end marker clears the lowest set
    // bit and those below it. With dataType 3 (binary 11) it goes 3, 1, 0, so the second marker
    // closes; dataType 5 goes 5, 2, 0.
    numWriters = dataType;
  }//end OutputCaptureDumper

  /** 
   * This method writes the data from the data arraty to the destination
   * @param da - DataArray instance which contains data to write
   * @return int if write was successful or not
   */
  @Override
  public int writeBytesFromBuffer(DataArray da) throws IOException
  {
    synchronized(this)
    {
      /** Check that it's the data we need */
      if((da.getDataType() & dataType) > 0)
      {
        /** Number of dumpers */
        int iNum = da.getItemNumber();
        if(iNum == -1)
        {
          /** Check if we were notified right number of times */
          numWriters = adjastWriterNum(numWriters);
          if(numWriters == 0)
          {
            /** This is the end of dataInfo list and it was long map data */
            close();
            // -1 makes LocalOutput.writeDataToDumpers remove this dumper.
            return -1;
          }
        }
        else
        {
          /** Copy data to buffer */
          splitToString((char[])da.getDataArray(), 0, iNum);
        }
      }
      return 0;
    }
  }//end writeBytesFromBuffer
  
  /**
   * This method marks the dumper closed and notifies waiting threads
   */
  public void close() throws IOException
  {
    synchronized(this)
    {
      closed = true;
      /** Send notification */
      ThreadsSync.deleteThreadInfo(this);
    }
  }//end close
  
  /**
   * This method sets this to wait state
   */
  public void setExecThreadWait()
  {
    synchronized(this)
    {
      // closed is checked under the same lock close uses, so no thread starts waiting after close
      // has already run.
      if(closed == false)
      {
        ThreadsSync.startWaiting(this);
      }
    }
  }//end setExecThreadWait
  
  /**
   * This method returns array of strings which has separation symbols of 
   * appropriate OS type
   */
  public String[] getStringArr()
  {
    if(byteArrBuffer == null)
    {
      return new String[0];
    }
    String[] strArr = new String[byteArrBuffer.size()];
    for(int i = 0; i < byteArrBuffer.size(); i++)
    {
      strArr[i] = ((StringBuffer)byteArrBuffer.get(i)).toString();
      Logger.debugMessage("String " + i + " : " + strArr[i]);
    }
    return strArr;
  }//end getStringArr
  
  /**
   * This method appends byte buffer to vector of strings depending on 
   * separator. If line is continued from one buffer to another it writtem
   * as one string
   * @param arr - array with data
   * @param offset - offset in data
   * @param length - legth to read
   */
  protected void splitToString(char[] arr, int offset, int length)
  {
    if(arr == null || length == 0 || 
      (offset + length) > arr.length)
    {
      return;
    }
    // The last buffer is left open, so a line continued in the next DataArray is appended to the
    // same string.
    if(byteArrBuffer == null)
    {
      /** Create dun buffer */
      byteArrBuffer = new Vector();
      byteArrBuffer.add(new StringBuffer());
    }
    StringBuffer sb = null;
    int counter = offset;
    while(counter < offset + length)
    {
      sb = (StringBuffer)byteArrBuffer.get(byteArrBuffer.size() - 1);
      boolean continueFor = true;
      for(; counter < offset + length && continueFor == true; counter++)
      {
        switch(arr[counter])
        {
          case '\n' : 
          {
            /** Add new string buffer to vector */
            byteArrBuffer.add(new StringBuffer());
            continueFor = false; 
            break;
          }
          // "\r\n" counts as one break, and a lone '\r' is kept. When '\r' ends one array and '\n'
          // starts the next, the '\r' stays in the string.
          case '\r' :
          {
            /** Check for windows */
            if(!(counter + 1 < length) || !(arr[counter + 1] == '\n'))
            {
              sb.append(arr[counter]);
              break;
            }
            byteArrBuffer.add(new StringBuffer());
            // This increment plus the loop's own skips the '\n'.
            continueFor = false; counter++;
            break;
          }
          default :
          {
            /** Append char */
            sb.append(arr[counter]);
            break;
          }
        }//end switch
      }//end for loop
    }//end while
  }//end splitToString

  
  /** This method drops the bits up to and including the lowest set bit */
  protected int adjastWriterNum(int num)
  {
    // Zero stays zero. For example, 6 (binary 110) becomes 1 and 4 (binary 100) becomes 0.
    if(num == 0)
    {
      return num;
    }
    while(!((num & 1) == 1))
    {
      num = num >> 1;
    }
    return num >> 1;
  }//end adjastWriterNum
}
