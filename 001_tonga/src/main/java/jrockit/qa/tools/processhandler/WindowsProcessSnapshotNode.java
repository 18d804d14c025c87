/*
 * Tree node that dumps its own process and then, recursively, its children.
 */
package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class links together WindowsProcessSnapshot elements into a tree (of native processes).
 */
public class WindowsProcessSnapshotNode extends ProcessSnapshotNode
{
   WindowsProcessSnapshotNode(ProcessSnapshot processSnapshot)
   {
      super(processSnapshot);
   } // WindowsProcessSnapshotNode(ProcessSnapshot)

   /**
    * Returns how many processes were dumped. A live root with two live children and one dead
    * grandchild gives 3, since dead processes are skipped but their children are still visited.
    */
   public int dumpTree(File dir) throws IOException
   {
      int num = 0;

      WindowsProcessSnapshot processSnapshot =
         (WindowsProcessSnapshot)getProcessSnapshot();

      if (processSnapshot.isAlive())
      {
         processSnapshot.dump(dir);
         ++num;
      }

      ArrayList children = getChildren();
      if (children != null)
      {
         for (Iterator iterator = children.iterator(); iterator.hasNext();)
         {
            WindowsProcessSnapshotNode child =
               (WindowsProcessSnapshotNode)iterator.next();
            num += child.dumpTree(dir);
         }
      }

      return num;
   }
}
