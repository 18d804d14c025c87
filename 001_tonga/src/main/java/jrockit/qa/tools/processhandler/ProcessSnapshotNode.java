package jrockit.qa.tools.processhandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One node in a <code>ProcessSnapshotTree</code>. The
 * <code>ProcessSnapshotNode</code> may have a parent and one or more
 * children. Note that the parent process is not guaranteed to exists.
 * 
 * @see ProcessSnapshotTree
 */
public class ProcessSnapshotNode {
  private ProcessSnapshot m_ProcessSnapshot;

  private ProcessSnapshotNode m_Parent;

  /**
   * Stays null until the first child is attached, so a leaf has no list at all.
   */
  private ArrayList m_Children;

  ProcessSnapshotNode(ProcessSnapshot processSnapshot) {
    m_ProcessSnapshot = processSnapshot;
  }

  /**
   * @return The process handled by this <code>ProcessSnapshotNode</code>.
   */
  public ProcessSnapshot getProcessSnapshot() {
    return m_ProcessSnapshot;
  }

  /**
   * @return The process ID of the handled <code>ProcessSnapshot</code>.
   */
  public int getProcessID() {
    return m_ProcessSnapshot.getProcessID();
  }

  /**
   * @return The native start time of the handled <code>ProcessSnapshot</code>.
   */
  public long getNativeStartTime() {
    return m_ProcessSnapshot.getNativeStartTime();
  }

  /**
   * @return The parent process, null if the process has no parent.
   */
  public ProcessSnapshotNode getParent() {
    return m_Parent;
  }

  /**
   * @return A list of children. The <code>ArrayList</code> is a clone, but
   *         the children are <i>not</i> cloned.
   */
  public ArrayList getChildren() {
    // Returns null, not an empty list, for a node with no children.
    if (m_Children != null) {
      return (ArrayList) m_Children.clone();
    } else {
      return null;
    }
  }

  /**
   * Equivalent to <code>killTree(true)</code>.
   * 
   * @return The number of killed processes.
   * @see #killTree(boolean)
   */
  public int killTree() throws IOException {
    return killTree(true);
  }

  /**
   * Kills the process handled by this node, and recursively all of its
   * children.
   * 
   * @param nicely
   *          Try to be nice, i.e to give the processes time to terminate
   *          properly.
   * @return The number of killed processes.
   * @see ProcessSnapshot#kill(boolean)
   */
  public int killTree(boolean nicely) throws IOException {
    // The parent is killed before its children, and a process counts only if it was alive just
    // before the kill.
    int num = 0;

    if (m_ProcessSnapshot.isAlive()) {
      m_ProcessSnapshot.kill(nicely);
      ++num;
    }

    // Recursion follows the tree depth, and each child checks its own liveness.
    if (m_Children != null) {
      for (Iterator iterator = m_Children.iterator(); iterator.hasNext();) {
        ProcessSnapshotNode child = (ProcessSnapshotNode) iterator.next();
        num += child.killTree(nicely);
      }
    }

    return num;
  }

  /**
   * Attempts to suspend the process handled by this node, and recursively all
   * of its children.
   * 
   * @return The number of suspended processes.
   * @see ProcessSnapshot#suspend()
   */
  public int suspendTree() throws IOException {
    // Counts only processes for which suspend() reported a change; already suspended ones are
    // skipped in the count.
    int num = 0;

    if (m_ProcessSnapshot.isAlive()) {
      if (m_ProcessSnapshot.suspend()) {
        ++num;
      }
    }

    if (m_Children != null) {
      for (Iterator iterator = m_Children.iterator(); iterator.hasNext();) {
        ProcessSnapshotNode child = (ProcessSnapshotNode) iterator.next();
        num += child.suspendTree();
      }
    }

    return num;
  }

  /**
   * Dumps the stacks of the process handled by this node, and recursively all
   * of its children.
   * 
   * @return The number of processes that was successfully dumped.
   * @see ProcessSnapshot#dump()
   */
  public int dumpTree() throws IOException, InterruptedException {
    // A process counts once dump() returns without throwing; the first exception stops the rest of
    // the tree.
    int num = 0;

    if (m_ProcessSnapshot.isAlive()) {
      m_ProcessSnapshot.dump();
      ++num;
    }

    if (m_Children != null) {
      for (Iterator iterator = m_Children.iterator(); iterator.hasNext();) {
        ProcessSnapshotNode child = (ProcessSnapshotNode) iterator.next();
        num += child.dumpTree();
      }
    }

    return num;
  }

  /**
   * Detaches from the old parent first so the node sits in exactly one child list. The parent must
   * be non-null.
   */
  void setParent(ProcessSnapshotNode parent) {
    if (m_Parent != null && m_Parent.m_Children != null) {
      m_Parent.m_Children.remove(this);
    }

    m_Parent = parent;

    if (parent.m_Children == null) {
      parent.m_Children = new ArrayList();
    }
    parent.m_Children.add(this);
  }
}
