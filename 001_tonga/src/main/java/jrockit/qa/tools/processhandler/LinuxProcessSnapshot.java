/*
 * A process snapshot that also keeps the one-letter state read from a stat file or from ps.
 * isSuspended checks it first, and toString appends it.
 */
package jrockit.qa.tools.processhandler;

class LinuxProcessSnapshot extends ProcessSnapshot {
  private char m_State;

  LinuxProcessSnapshot(ProcessHandler processHandler,
                              int processID,
                              int parentProcessID,
                              long nativeStartTime,
                              String executableName,
                              char state) {
    super(processHandler, processID, parentProcessID, nativeStartTime, executableName);
    m_State = state;
  }

  char getState() {
    return m_State;
  }

  @Override
  public String toString() {
    return super.toString() + "  State: " + m_State;
  }
}
