/*
 * Adapts the Linux handler to macOS, which has no /proc. Start times, suspend states and the
 * process list come from ps via MacosxPSInfo, while execInternal, kill, suspend and dump are
 * inherited. The constructor unpacks the macOS launchers for the sigint and new-group wrappers
 * under the class lock. An interrupt while waiting for ps sets the thread's interrupt flag again
 * and is rethrown as a RuntimeException.
 */
package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MacosxProcessHandler extends LinuxProcessHandler{
    private static final String NEW_GROUP_COMMAND="setpgrp-macosx";
    
    private static final String SETSIGINT_BIN_NAME = "setsigint-macosx";
    

    MacosxProcessHandler(){
        super();
        synchronized(getClass()) {
            if (s_sigintLauncherPath == null) {
                // if the forcesigint path is not set we set it.
                s_sigintLauncherPath = LinuxLauncherLoader.loadLauncher(SETSIGINT_BIN_NAME);
            }
            if(s_NewSessionCmd == null) {
                // The macosx version uses the setpgrp launcher instead.
                s_NewSessionCmd = new File(LinuxLauncherLoader.loadLauncher(NEW_GROUP_COMMAND),NEW_GROUP_COMMAND).getPath();
            }
        }    
    }
        
    
    
    
    @Override
    protected long getStartTimeFromPid(int pid) throws IOException {
        try {
            return new MacosxPSInfo(pid).getStartTime();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Thread was interrupted", e);
        }
    }

    @Override
    protected boolean isSuspended(int processID) throws IOException {
        try {
            return isStateSuspended(new MacosxPSInfo(processID).getState());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Thread was interrupted", e);
        }
    }
  
    @Override
    public ArrayList getAllProcesses() throws IOException {
        try {
            List<MacosxPSInfo> psInfos = MacosxPSInfo.getAllPsInfos();

            ArrayList<ProcessSnapshot> ret = new ArrayList<ProcessSnapshot>(psInfos.size());
            for (MacosxPSInfo psInfo : psInfos) {
                // The same snapshot class as on Linux is used, so the state letter from ps goes
                // through isStateSuspended in the same way.
                ret.add(new LinuxProcessSnapshot(this, psInfo.getPid(), psInfo.getPPid(),
                        psInfo.getStartTime(), psInfo.getName(), psInfo.getState()));
            }
            return ret;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Thread was interrupted", e);
        }
      }

    
    @Override
    protected String getForceSigintLauncherName() {
        return SETSIGINT_BIN_NAME;
    }

    /**
     * A process group is addressed by prepending '-' to the process group ID.
     */
    @Override
    void killGroup(int processGroupID, boolean nicely) throws IOException {
        if (nicely) {
           // "-TERM -1234" signals every process in group 1234, since the '-' turns the id into a
           // group id.
           reap(Runtime.getRuntime().exec(getKillCommand() + " -TERM " + '-'+processGroupID));
        } else {
            reap(Runtime.getRuntime().exec(getKillCommand() + " -KILL " + '-'+processGroupID));
            // Make sure process is running if sent STOP
            reap(Runtime.getRuntime().exec(getKillCommand() + " -CONT " + '-'+processGroupID));
        }
    }

    /**
     * Unlike closeStreams, this waits for the kill command to exit, so the next signal is sent
     * only after this one. On interrupt it returns early with the flag set, and the streams are
     * still closed.
     */
    private static void reap(Process p) throws IOException {
        try {
            p.getOutputStream().close();
            p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            p.getInputStream().close();
            p.getErrorStream().close();
        }
    }
    
}
