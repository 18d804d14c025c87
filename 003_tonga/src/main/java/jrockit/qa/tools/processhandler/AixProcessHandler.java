package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;

/** The AIX implementation of ProcessHandler utilities.
 *  <p> Since this implementation is very similar to {@link
 *  LinuxProcessHandler}, it is simply derived from that class.
 */
public class AixProcessHandler extends LinuxProcessHandler {

    private static final String NEW_GROUP_COMMAND = "setpgrp-aix_ppc";

    private static final char STATE_SUSPENDED = 'T';
    // A zombie is not running but considered dead
    private static final char STATE_ZOMBIE = 'Z';

    protected long getStartTimeFromPid( int pid) throws IOException {
        return new AixPSInfo( pid).getStartTime();
    }

    protected boolean isSuspended( int processID) throws IOException {
        return isStateSuspended( new AixPSInfo( processID).getState());
    }

    protected boolean isStateSuspended( char state) {
        // Zombies count as suspended, the same as stopped processes.
        return ( state == STATE_SUSPENDED ) || ( state == STATE_ZOMBIE );
    }

    protected ProcessSnapshot createProcessSnapshot( File pidDir) {
        try {
            AixPSInfo psInfo = new AixPSInfo( pidDir);
            // No command name is read from psinfo, so the snapshot gets an empty one.
            return new LinuxProcessSnapshot
                (this, psInfo.getPid(), psInfo.getPPid(),
                 psInfo.getStartTime(), "", psInfo.getState());
        } catch( IOException ioex) {
            // A psinfo read failure gives null rather than an exception, so callers must skip null
            // snapshots.
            return null;
        }
    }

    protected String findNewSessionCommand(){
        return findCommand( NEW_GROUP_COMMAND );
    }


}
