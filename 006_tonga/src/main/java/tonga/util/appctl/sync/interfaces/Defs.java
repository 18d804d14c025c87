/*
 * Constants for sync-data marker strings, the marker's length, and an I/O buffer size.
 */
package tonga.util.appctl.sync.interfaces;

public interface Defs
{
    public static final String BASE_SYNC_DATA_END = "@";
    public static final String BASE_SYNC_DATA = "@SYNC_DATA:";
    public static final int BASE_LENGTH = BASE_SYNC_DATA.length();
    
    public static final int IO_BUFF_SIZE = 10; 
}
