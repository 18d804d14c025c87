package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class WindowsProcessHandler extends AbstractProcessHandler
{
   // directory the native libraries were loaded from
   protected static String s_libraryPath ="";
   private static boolean s_librariesLoaded = false;

   /**
    * The native libraries are loaded only on the first construction. Later instances reuse
    * s_libraryPath.
    */
   public WindowsProcessHandler()
   {
      synchronized(getClass())
      {
         if (!s_librariesLoaded)
         {
            s_libraryPath = WindowsLibraryLoader.loadLibraries();
            s_librariesLoaded = true;
         }
      }
   } // WindowsProcessHandler()

   /*
    * @see jrockit.qa.tools.processhandler.AbstractProcessHandler#
    * execInternal(String[], java.util.Map, File, boolean)
    */
   @Override
   public HandledProcess execInternal(
      String[] cmdarray,
      Map<String, String> environment,
      File dir,
      boolean newGroup
   ) throws IOException
   {
      // redirectErr is always false here, so processes started by this handler always have a
      // separate error stream.
      return new WindowsHandledProcess(this, cmdarray, environment, dir, newGroup, false);
   } // execInternal(String[], Map, File, boolean)

   public native ArrayList getAllProcesses() throws IOException;

   /*
    * @see jrockit.qa.tools.processhandler.ProcessHandler#createProcessSnapshotTree()
    */
   @Override
   public ProcessSnapshotTree createProcessSnapshotTree()
      throws IOException
   {
      // The tree is built from the native process list. Nodes come from
      // WindowsProcessSnapshotTree.createProcessSnapshotNode().
      return new WindowsProcessSnapshotTree(getAllProcesses());
   } // createProcessSnapshotTree()

   /*
    * @see jrockit.qa.tools.processhandler.ProcessHandler#isAlive(jrockit.qa.tools.processhandler.ProcessSnapshot)
    */
   public boolean isAlive(ProcessSnapshot processSnapshot) throws IOException
   {
      // The pid together with the native start time identifies the process, so a pid reused by a
      // later process is not taken for this one.
      return isAlive(processSnapshot.getProcessID(), processSnapshot.getNativeStartTime());
   }

   /**
    * Checks whether a process with a certain pid (processID) is alive
    * and is the same process which the caller indicates by the nativeStartTime.
    *
    * @param processID process ID (PID) of process to be checked
    * @param nativeStartTime the OS native start time of the process
    * @return true, if the process is alive
    * @throws IOException on abnormal process and OS situations
    */
   private native boolean isAlive(int processID, long nativeStartTime) throws IOException;

   /*
    * @see jrockit.qa.tools.processhandler.ProcessHandler#kill(jrockit.qa.tools.processhandler.ProcessSnapshot, boolean)
    */
   public void kill(ProcessSnapshot processSnapshot, boolean nicely) throws IOException
   {
      kill(processSnapshot.getProcessID(), processSnapshot.getNativeStartTime(), nicely);
   }

   /**
    * Kills a process with a certain pid (processID) that is the same
    * process which the caller indicates by the nativeStartTime
    *
    * @param processID process ID (PID) of process to be killed
    * @param nativeStartTime the OS native start time of the process
    * @param nicely if true, the process is killed nicely
    * @throws IOException on abnormal process and OS situations
    */
   private native void kill(int processID, long nativeStartTime, boolean nicely) throws IOException;

   /*
    * @see jrockit.qa.tools.processhandler.ProcessHandler#suspend(jrockit.qa.tools.processhandler.ProcessSnapshot)
    */
   public boolean suspend(ProcessSnapshot processSnapshot) throws IOException
   {
      return suspend(processSnapshot.getProcessID(), processSnapshot.getNativeStartTime());
   }

   /**
    * Suspends a process with a certain pid (processID) that is the same
    * process as indicated by the nativeStartTime
    *
    * @param processID process ID (PID) of process to be suspended
    * @param nativeStartTime the OS native start time of the process
    * @throws IOException on abnormal process and OS situations
    */
   private native boolean suspend(int processID, long nativeStartTime) throws IOException;

   /*
    * @see jrockit.qa.tools.processhandler.ProcessHandler#dump(jrockit.qa.tools.processhandler.ProcessSnapshot)
    */
   public void dump(ProcessSnapshot processSnapshot) throws IOException
   {
      // Without a directory, dumps go to the current working directory (user.dir).
      dump(processSnapshot, new File(System.getProperty("user.dir")));
   } // dump(ProcessSnapshot)

   /*
    * @see jrockit.qa.tools.processhandler.ProcessHandler#dump(jrockit.qa.tools.processhandler.ProcessSnapshot, java.io.File)
    */
   public void dump(ProcessSnapshot processSnapshot, File dir) throws IOException
   {
      // Named by pid only. For example, pid 1234 in dir "C:\tmp" gives "C:\tmp\1234.mdmp", without
      // the executable name that WindowsHandledProcess.dump uses.
      File dumpFile = new File(dir, processSnapshot.getProcessID() + ".mdmp");
      dump(processSnapshot.getProcessID(), processSnapshot.getNativeStartTime(), dumpFile.getPath(),
         System.getProperty("sun.boot.library.path"));
   }

   private native void dump(int processID, long nativeStartTime, String dumpFileName, String bootLibraryPath)
      throws IOException;

   public native int getMyProcessID();

} // class WindowsProcessHandler
