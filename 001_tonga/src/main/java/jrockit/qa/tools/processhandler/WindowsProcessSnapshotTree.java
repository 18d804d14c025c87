/*
 * Process snapshot tree whose nodes are built as WindowsProcessSnapshotNode, so dumpTree can be
 * called on them.
 */
package jrockit.qa.tools.processhandler;

import java.util.ArrayList;

public class WindowsProcessSnapshotTree extends ProcessSnapshotTree
{
   WindowsProcessSnapshotTree(ArrayList nativeProcesses)
   {
      super(nativeProcesses);
   } // WindowsProcessSnapshotTree(ArrayList)

   @Override
   protected ProcessSnapshotNode createProcessSnapshotNode(ProcessSnapshot processSnapshot)
   {
      return new WindowsProcessSnapshotNode(processSnapshot);
   } // createProcessSnapshotNode(ProcessSnapshot)

} // class WindowsProcessSnapshotTree
