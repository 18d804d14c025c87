package jrockit.qa.tools.processhandler;

import java.io.IOException;

/**
 * Information about one process. <code>ProcessSnasphot</code>s are created by
 * <code>createProcessSnapshotTree()</code>, which creates a
 * <code>ProcessSnapshotTree</code> with <code>ProcessSnapshotNode</code>s,
 * each one containing a <code>ProcessSnapshot</code>.
 * 
 * @see ProcessSnapshotTree
 * @see ProcessSnapshotNode
 * @see ProcessHandler#createProcessSnapshotTree()
 */
public class ProcessSnapshot {
  /**
   * Every liveness, kill, suspend and dump call is delegated to this handler.
   */
  private ProcessHandler m_ProcessHandler;

  private int m_ProcessID;

  private int m_ParentProcessID;

  private long m_NativeStartTime;

  private String m_ExecutableName;

  /**
   * Leaves every field at its default, including a null handler, so the delegating methods need an
   * instance built with the other constructor.
   */
  ProcessSnapshot() {
  }

  /**
   * Values are stored as given; nothing checks that the parent ID or start time is consistent.
   */
  ProcessSnapshot(ProcessHandler processHandler, int processID,
                  int parentProcessID, long nativeStartTime,
                  String executableName) {
    m_ProcessHandler = processHandler;
    m_ProcessID = processID;
    m_ParentProcessID = parentProcessID;
    m_NativeStartTime = nativeStartTime;
    m_ExecutableName = executableName;
  }

  /**
   * @return The process ID.
   */
  public int getProcessID() {
    return m_ProcessID;
  }

  /**
   * @return The process ID of the parent process.
   */
  public int getParentProcessID() {
    return m_ParentProcessID;
  }

  /**
   * @return The time this process was started by the operating system. This is
   *         a platform dependent time that makes it possible to identify this
   *         instance of the process in a process ID pool.
   */
  public long getNativeStartTime() {
    // A process ID can be reused after its process exits, so ID plus start time is what tells one
    // process instance from another.
    return m_NativeStartTime;
  }

  /**
   * @return True if this process is alive.
   * @see ProcessHandler#isAlive(ProcessSnapshot)
   */
  public boolean isAlive() throws IOException {
    // Asks the OS now; the answer can differ from the state when the snapshot was taken.
    return m_ProcessHandler.isAlive(this);
  }

  /**
   * @param nicely
   *          Try to be nice, i.e to give the process time to terminate
   *          properly.
   * @see ProcessHandler#kill(ProcessSnapshot, boolean)
   */
  public void kill(boolean nicely) throws IOException {
    // Pass false to skip the grace period and terminate the process at once.
    m_ProcessHandler.kill(this, nicely);
  }

  /**
   * @return True if the process was suspended by this method, false if the
   *         process was already suspended or if we failed.
   * @see ProcessHandler#suspend(ProcessSnapshot)
   */
  public boolean suspend() throws IOException {
    return m_ProcessHandler.suspend(this);
  }

  /**
   * Attempts to dump the stack(s) of this process to the standard dump
   * location.
   * 
   * @see ProcessHandler#dump(ProcessSnapshot)
   */
  public void dump() throws IOException, InterruptedException {
    m_ProcessHandler.dump(this);
  }

  /**
   * @return The string representation of the <code>ProcessSnapshot</code>.
   */
  public String toString() {
    return "ProcessID: " + m_ProcessID + "  ParentProcessID: "
           + m_ParentProcessID + "  NativeStartTime: " + m_NativeStartTime
           + "  ExecutableName: " + m_ExecutableName;
  }

  /**
   * @return The process handler.
   */
  public ProcessHandler getProcessHandler() {
    return m_ProcessHandler;
  }

  /**
   * @return The executable name of the process.
   */
  public String getExecutableName() {
    return m_ExecutableName;
  }
}
