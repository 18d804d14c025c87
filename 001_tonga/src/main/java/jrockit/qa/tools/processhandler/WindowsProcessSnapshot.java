/*
 * Snapshot of a Windows process whose dump is handed to the WindowsProcessHandler that created it.
 */
package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;

/**
 * This class adds O/S specific elements to a ProcessSnapshot.
 */
public class WindowsProcessSnapshot extends ProcessSnapshot
{
    /**
     * Public no-args constructor.
     */
    public WindowsProcessSnapshot()
    {
    }

    WindowsProcessSnapshot(
        ProcessHandler processHandler,
        int processID,
        int parentProcessID,
        long nativeStartTime,
        String executableName
    )
    {
        super(processHandler, processID, parentProcessID, nativeStartTime, executableName);
    }

    /**
     * The cast requires the snapshot's handler to be a WindowsProcessHandler; the dump file is
     * named by process id inside dir.
     */
    public void dump(File dir) throws IOException
    {
        ((WindowsProcessHandler)getProcessHandler()).dump(this, dir);
    }
}
