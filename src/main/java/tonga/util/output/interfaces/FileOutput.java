package tonga.util.output.interfaces;

import java.io.IOException;

/**
 * An output sink that writes to a file.
 */
public interface FileOutput
{
    public void setMaximumDataFlush(int num);
    public void writeToFile(String text) throws IOException;
    public void writeToFile(char[] buff, int start, int offset) throws IOException;
}
