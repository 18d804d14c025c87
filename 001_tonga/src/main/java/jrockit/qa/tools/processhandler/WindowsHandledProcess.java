/*
 * Starts a Windows process through native code and wraps it as a handled process. The constructor
 * joins the command array into one quoted command line and the environment map into a
 * null-separated block, then passes both to the native create call. It then wraps the process
 * streams in buffered streams, starts a waiter thread, and marks the process as a new group when a
 * job handle is set. Later calls pass the stored native handle, job handle and process id to
 * native methods, and waitFor joins the waiter thread before it reads the exit value.
 */
package jrockit.qa.tools.processhandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class WindowsHandledProcess extends AbstractHandledProcess
{
   static
   {
       // references WindowsProcessHandler so that it is loaded along with this class
       WindowsProcessHandler.class.getClass();
   }

   /**
    * Native process handle; zero means closed, which both isAlive and close test before calling
    * native code.
    */
   private long m_Handle = 0;
   private long m_NativeStartTime = 0;
   /**
    * A non-zero value makes the constructor mark the process as a new group; killGroupInternal and
    * close pass it to native code.
    */
   private long m_JobHandle = 0;
   private int jobFailCode = 0;
   private OutputStream m_StdInStream = null;
   private InputStream m_StdOutStream = null;
   private InputStream m_StdErrStream = null;

   private boolean m_RedirectErr = false;
   /**
    * The only Java assignment is this initializer; it is read for the waiter thread name, for
    * suspend and for the dump file name.
    */
   private int m_ProcessID = -1;

   private WaitThread m_WaitThread;

   WindowsHandledProcess(WindowsProcessHandler processHandler, String[] cmd, Map<String, String> environment, File workingDir, boolean createJob, boolean redirectErr)
      throws IOException
   {
      super(processHandler, createJob, cmd, environment, workingDir);

      String dirName = getDir().getPath();
      // Example: {"C:\Program Files\a.exe", "-x"} becomes the first argument in double quotes, a
      // space, then -x. An argument with whitespace that starts with a quote but does not end with
      // one throws IllegalArgumentException.
      StringBuffer cmdbuf = new StringBuffer(); // arguments containing whitespace get quoted
      for (int i = 0; i < cmd.length; i++)
      {
         if (i > 0)
            cmdbuf.append(' ');
         String s = cmd[i];
         if ((s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0))
         {
            if (s.charAt(0) != '"') // not quoted yet
            {
               cmdbuf.append('"');
               cmdbuf.append(s);
               cmdbuf.append('"');
            }
            else if (s.endsWith("\"")) // already quoted at both ends
            {
               cmdbuf.append(s);
            }
            else // not interested in solving this situation:
               throw new IllegalArgumentException();
         }
         else
         {
            cmdbuf.append(s);
         }
      } // for
      String cmdstr = cmdbuf.toString();

      // For {A=1, B=2} the block is A=1\0B=2\0, in map iteration order; a null or empty map passes
      // null to create.
      String envstr = null; // null-terminated list of all variables
      if (environment != null && environment.size() > 0)
      {
         // Place all environment variables in a "block",
         // each entry terminated by a null character.
         StringBuffer envbuf = new StringBuffer();
         for (Map.Entry<String, String> envEntry : environment.entrySet())
         {
            envbuf.append(envEntry.getKey());
            envbuf.append('=');
            envbuf.append(envEntry.getValue());
            envbuf.append('\0');
         }
         envstr = envbuf.toString();
      } // if (environment != null)

      // execute process

      m_Handle = create(cmdstr, envstr, dirName, createJob, redirectErr);
      // The wrapping runs after create returns, so it wraps whatever the stream fields hold at
      // that point; the error stream stays unwrapped when it is redirected.
      m_StdInStream = new BufferedOutputStream(m_StdInStream);
      m_StdOutStream = new BufferedInputStream(m_StdOutStream);
      if (!redirectErr)
         m_StdErrStream = new BufferedInputStream(m_StdErrStream);
      m_RedirectErr = redirectErr;

      // The thread name uses m_ProcessID as it stands after create.
      m_WaitThread = new WaitThread();
      m_WaitThread.start(); // waitForProcess() blocks, so wait in a separate thread

      // Set process member as newly created group
      // if m_JobHandle points to a job handle, create a new group
      setNewGroup(m_JobHandle != 0);
   } // WindowsHandledProcess()

   private native long create(
      String cmdstr,
      String envstr,
      String dirName,
      boolean createJob,
      boolean redirectErr
   ) throws IOException;

   public int getJobFailCode() {
      return jobFailCode;
   }

   /**
    * Throws when the error stream was redirected at construction, because no separate error stream
    * was wrapped then.
    */
   public InputStream getErrorStream() throws IllegalStateException
   {
      if (m_RedirectErr)
         throw new IllegalStateException("Error stream is redirected!");
      else
         return m_StdErrStream;
   } // getErrorStream()

   public InputStream getInputStream()
   {
      return m_StdOutStream;
   } // getInputStream()

   public OutputStream getOutputStream()
   {
      return m_StdInStream;
   } // getOutputStream()

   public int getProcessID()
   {
      return m_ProcessID;
   } // getProcessID()

   @Override
   public long getNativeStartTime()
   {
      return m_NativeStartTime;
   } // getNativeStartTime()

   public int exitValue() throws IOException, IllegalThreadStateException
   {
      return exitValue(m_Handle);
   }

   private native int exitValue(long handle) throws IOException;

   /**
    * Closes the process streams and releases the native handles.
    */
   public void close() throws IOException
   {
      // Streams are closed before the native handles. A second call closes the streams again but
      // skips the native close, because m_Handle is zero by then.
      if (!m_RedirectErr)
         m_StdErrStream.close();
      m_StdOutStream.close();
      m_StdInStream.close();

      if (m_Handle != 0) { // handle == 0 -> already closed
         close(m_Handle, m_JobHandle);
         m_Handle = 0;
         // note: m_ProcessID and m_JobHandle aren't reset
      }
   } // close()

   private native void close(long handle, long jobHandle)
      throws IOException;

   /**
    * After close this reports false without calling native code.
    */
   public boolean isAlive() throws IOException
   {
      if (m_Handle == 0)
         return false; // already closed (and definitively not alive)
      return isAlive(m_Handle);
   } // isAlive()

   private native boolean isAlive(long handle)
      throws IOException;

   public void kill(boolean nicely) throws IOException
   {
      kill(nicely, m_Handle);
   } // kill(boolean nicely)

   private native void kill(boolean nicely, long handle)
      throws IOException;

   @Override
   protected void killGroupInternal(boolean nicely) throws IOException
   {
      // Acts on the job handle, not on the process handle.
      killGroupInternal(nicely, m_JobHandle);
   } // killGroupInternal(boolean)

   private native void killGroupInternal(boolean nicely, long jobHandle)
      throws IOException;

   public boolean suspend() throws IOException
   {
      return suspend(m_Handle, m_ProcessID);
   }

   private native boolean suspend(long handle, int processID)
      throws IOException;

   public void dump() throws IOException
   {
      dump(getDir());
   }

   public void dump(File dir) throws IOException
   {
      String dirName = dir.getPath();
      File executable = new File(getCommand()[0]);
      String executableName = executable.getName();
      // Example: dir C:\tmp, command C:\bin\app.exe and process id 42 give C:\tmp\app.exe.42.mdmp;
      // the boot library path is passed on to the native dump.
      String dumpFileName = dirName + "\\" + executableName + "." + m_ProcessID + ".mdmp";
      String DLLPath = System.getProperty("sun.boot.library.path");
      dump(m_Handle, m_ProcessID, dumpFileName, DLLPath);
   }

   @Override
   protected void internalDumpTree(ProcessSnapshotNode node) throws IOException
   {
      ((WindowsProcessSnapshotNode)node).dumpTree(getDir());
   }

   private native void dump(long handle, int processID, String dumpFileName, String DLLPath)
      throws IOException;

   /**
    * Blocks until the waiter thread ends. A failure in the native wait is rethrown as an
    * IOException with that failure as its cause; otherwise the exit value is read from the handle.
    */
   public int waitFor() throws InterruptedException, IOException
   {
      m_WaitThread.join();
      if (m_WaitThread.m_Exception != null) {
         IOException e = new IOException();
         e.initCause(m_WaitThread.m_Exception);
         throw e;
      }
      return exitValue(m_Handle);
   }

   private native void waitForProcess(long handle) throws IOException;

   /**
    * Runs the blocking native wait on its own thread so the constructor can return; it only
    * records a failure.
    */
   private class WaitThread extends Thread
   {
      /**
       * Set by run when the native wait fails, and read by waitFor after join.
       */
      private volatile IOException m_Exception = null;

      public WaitThread()
      {
         super("ProcessWaiter-" + m_ProcessID);
      }

      @Override
      public void run()
      {
         try {
            waitForProcess(m_Handle);
         } catch (IOException e) {
            m_Exception = e;
         }
      } // run()
   } // WaitThread
}
