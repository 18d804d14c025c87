package jrockit.qa.tools.processhandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A snapshot of the currently running processes. Most of the information is
 * non-volatile, like process ID and native start time, but some may change,
 * like alive.
 * 
 * @see #findProcess(ProcessSnapshot)
 */
public class ProcessSnapshotTree {
  private Date m_SnapshotTime;

  /**
   * Keyed by process ID only; the start time is checked separately in findProcess(int, long).
   */
  private HashMap<Object, ProcessSnapshotNode> m_ProcessMap;

  private ArrayList<ProcessSnapshotNode> m_TreeRoots;

  /**
   * Instantiates a new process snapshot tree from a list of process
   * snapshots.
   * 
   * @param nativeProcesses
   *          The process snapshots.
   */
  ProcessSnapshotTree(ArrayList<ProcessSnapshot> nativeProcesses) {
    HashMap<Object, ProcessSnapshotNode> processMap = new HashMap<Object, ProcessSnapshotNode>();

    ArrayList<ProcessSnapshotNode> treeRoots = new ArrayList<ProcessSnapshotNode>();

    // Create a node map where the parents are not yet set
    for (ProcessSnapshot processSnapshot : nativeProcesses) {
      // With duplicate process IDs in the input, the later snapshot replaces the earlier one.
      processMap.put(generateKey(processSnapshot),
          createProcessSnapshotNode(processSnapshot));
    }
    // Set the parents between the nodes
    for (ProcessSnapshotNode processNode : processMap.values()) {
      // The parents are linked in a second pass, because a parent may come after its child in the
      // input list.
      Object parentKey = generateParentKey(processNode);
      ProcessSnapshotNode parentNode = processMap
          .get(parentKey);

      // A missing parent, or a parent chain that leads back to the process itself, makes the node
      // a root, which keeps the structure free of loops.
      if (parentNode != null && !leadsBackTo(processMap, parentNode, processNode)) {
        processNode.setParent(parentNode);
      } else {
        // Roots follow HashMap iteration order, so their order is undefined.
        treeRoots.add(processNode);
      }
    }

    m_ProcessMap = processMap;
    // The time is taken after the tree is built, so it is slightly later than when the process
    // list was read.
    m_SnapshotTime = new Date();
    m_TreeRoots = treeRoots;
  }

  /**
   * Creates a process snapshot node. Override this method if you need to add
   * platform specific information to the node.
   * 
   * @param processSnapshot
   *          The process snapshot.
   * @return A new process snapshot node.
   */
  protected ProcessSnapshotNode createProcessSnapshotNode(
      ProcessSnapshot processSnapshot) {
    // Called once per snapshot during construction, before the parent links are set.
    return new ProcessSnapshotNode(processSnapshot);
  }

  /**
   * @return The time when this snapshot was taken.
   */
  public Date getSnapshotTime() {
    // Clone for safety
    return (Date) m_SnapshotTime.clone();
  }

  /**
   * @param processID
   *          A process ID.
   * @return A process snapshot node of the process with the specified process
   *         ID, or null if it does not exist.
   */
  public ProcessSnapshotNode findProcess(int processID) {
    // Matches by ID alone, so a reused ID may return a different process instance than the caller
    // expects.
    return m_ProcessMap
        .get(generateKey(processID));
  }

  /**
   * @param processSnapshot
   *          A process snapshot.
   * @return A process snapshot node with the same process ID and native start
   *         time as the specified process snapshot, or null if it does not
   *         exist.
   */
  public ProcessSnapshotNode findProcess(ProcessSnapshot processSnapshot) {
    return findProcess(processSnapshot.getProcessID(),
        processSnapshot.getNativeStartTime());
  }

  /**
   * @param handledProcess
   *          A handled process snapshot.
   * @return A process snapshot node with the same process ID and native start
   *         time as the specified handled process, or null if it does not
   *         exist.
   */
  public ProcessSnapshotNode findProcess(HandledProcess handledProcess) {
    return findProcess(handledProcess.getProcessID(),
        handledProcess.getNativeStartTime());
  }

  /**
   * @param processID
   *          A process ID.
   * @param nativeStartTime
   *          A process nativeStartTime.
   * @return The ProcessSnapshotNode with the given process ID and native start
   *         time, or null if it does not exist.
   */
  public ProcessSnapshotNode findProcess(int processID, long nativeStartTime) {
    // Rejects an ID that was reused by a newer process, because the start times will differ.
    ProcessSnapshotNode ret = findProcess(processID);
    if (ret == null) {
      return null;
    }
    if (ret.getNativeStartTime() != nativeStartTime) {
      return null;
    }
    return ret;
  }

  /**
   * @return The roots (top processes in the hierarchy) of the process snapshot
   *         tree. The roots are <i>not</i> cloned.
   */
  public ProcessSnapshotNode[] getTreeRoots() {
    ProcessSnapshotNode[] ret = new ProcessSnapshotNode[m_TreeRoots.size()];
    // The array is new, but it holds the same live node objects.
    return m_TreeRoots.toArray(ret);
  }

  /**
   * Generates a key that should be used for getting the parent node in the
   * map.
   * 
   * @param process
   *          A ProcessSnapshotNode.
   * @return The key of the ProcessSnapshot's parent.
   */
  private static Object generateParentKey(ProcessSnapshotNode process) {
    return generateKey(process.getProcessSnapshot().getParentProcessID());
  }

  /**
   * @return True if following the parent keys from start reaches target.
   */
  private static boolean leadsBackTo(HashMap<Object, ProcessSnapshotNode> processMap,
      ProcessSnapshotNode start, ProcessSnapshotNode target) {
    HashSet<ProcessSnapshotNode> visited = new HashSet<ProcessSnapshotNode>();
    for (ProcessSnapshotNode n = start; n != null && visited.add(n); n = processMap
        .get(generateParentKey(n))) {
      if (n == target) {
        return true;
      }
    }
    return false;
  }

  /**
   * Generates a key for the process in the ProcessMap.
   * 
   * @param nativeProcess
   *          A ProcessSnapshot.
   * @return The key of this process.
   */
  private static Object generateKey(ProcessSnapshot nativeProcess) {
    return generateKey(nativeProcess.getProcessID());
  }

  /**
   * Generates a key for the ProcessMap.
   * 
   * @param pid
   *          A ProcessID.
   * @return The key of the process with the given process id.
   */
  private static Object generateKey(int pid) {
    // Boxed so the map's key equality compares values, not references.
    return new Integer(pid);
  }
}
