package tonga.external.appsync;

/**
 * A fixed-size piece of the input archive of SyncInputStream, with its own read and write
 * positions.
 */
class InputBuffer
{
    private final char[] data = new char[1024];
    private int writePos = 0;
    private int readPos = 0;

    /**
     * Appends what fits; returns the number of chars taken, 0 when full.
     */
    int putChars(char[] buff, int offset, int length)
    {
        int n = Math.min(length, data.length - writePos);
        System.arraycopy(buff, offset, data, writePos, n);
        writePos += n;
        return n;
    }

    /**
     * Returns the number of chars read, 0 when drained.
     */
    int getChars(char[] buff, int offset, int length)
    {
        int n = Math.min(length, writePos - readPos);
        System.arraycopy(data, readPos, buff, offset, n);
        readPos += n;
        return n;
    }
}
