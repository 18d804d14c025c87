/*
 * Reads AIX process details from the psinfo bytes loaded by the SolarisPSInfo parent, using AIX
 * byte offsets for the parent pid, state character and start time.
 */
package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;

/** A structure for getting psinfo data on AIX
 * 'struct psinfo' from /usr/include/sys/procfs.h
 */
public class AixPSInfo extends SolarisPSInfo {

    private static final int PPID_POS = 60;
    private static final int STARTTIME_SECONDS_POS = 116;
    private static final int STARTTIME_NANOS_POS = 120;
    private static final int STATE_POS = 358;

    public AixPSInfo( int pid) throws IOException {
        super( pid);
    }

    public AixPSInfo( File pidDir) throws IOException {
        super( pidDir);
    }

    public int getPPid(){
	return getIntFromBytes( getPSInfoBytes(), PPID_POS);
    }

    public char getState(){
        return (char)getPSInfoBytes()[ STATE_POS];
    }

    public long getStartTime() {
	int seconds, nanos;
	long combinedTime;

	seconds = getIntFromBytes( getPSInfoBytes(), STARTTIME_SECONDS_POS);
	nanos = getIntFromBytes( getPSInfoBytes(), STARTTIME_NANOS_POS);
	// Seconds fill the high 32 bits and nanos the low ones: seconds 2 and nanos 5 give 2*2^32+5 =
	// 8589934597.
	combinedTime = ( ( ( long)seconds) << 32) + nanos;
	return combinedTime;
    }

}
