package tonga.util.output.interfaces;

import java.io.IOException;

/**
 * A packet of output characters with its stream type and owner. Item number -1 marks the end of
 * a stream.
 */
public interface DataArray
{
    public int dumpData(OutputDataBufferDumper dumper) throws IOException;
    public int getDataType();
    public boolean flushOutput();
    public Object getDataArray();
    public int getItemNumber();
    public long getObjectId();
    public long getObjectOwnerId();
}
