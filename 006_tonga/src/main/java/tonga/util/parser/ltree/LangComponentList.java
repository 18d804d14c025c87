/*
 * Keeps a singly linked list of parse components through head, last and each component's public
 * next field. Its methods append, prepend, insert, replace or remove single components or whole
 * chains. Spliced chains are linked in place, not copied, so a list passed to addToTop,
 * addToBottom or substitute shares its nodes with this one afterwards. Each method expects last to
 * be the tail of the chain from head, and anyone changing the public fields directly must keep it
 * that way.
 */
package tonga.util.parser.ltree;

import java.io.PrintStream;

import tonga.util.logger.Logger;
import tonga.util.parser.lcomponent.LangComponent;

public class LangComponentList {
    public LangComponent head = null;
    public LangComponent last = null;

    public LangComponentList() {
    }

    /**
     * Puts the other list's chain in front of this one. If this list is empty it takes over both
     * of that list's ends.
     */
    public void addToTop(LangComponentList compList) {
        if (compList == null) {
            return;
        }

        if (head == null) {
            head = compList.head;
            last = compList.last;
            return;
        }

        compList.last.next = head;
        head = compList.head;
    }

    public void addToBottom(LangComponentList compList) {
        if (compList == null) {
            return;
        }

        if (head == null) {
            head = compList.head;
            last = compList.last;
            return;
        }

        // An empty list is ignored so that last.next is not cleared.
        if (compList.head == null) {
            return;
        }
        last.next = compList.head;
        last = compList.last;
    }

    /**
     * Appends exactly one component. Its next is cleared, so any chain hanging off it is dropped.
     */
    public void addNext(LangComponent comp) {
        if (head == null) {
            last = comp;
            head = comp;
            comp.next = null;
            return;
        }

        last.next = comp;
        last = comp;
        comp.next = null;
    }

    /**
     * comp may be the head of a chain. The chain's tail is found and linked to beforeComp. If
     * beforeComp is null or not in the list, the chain is added at the end.
     */
    public void addBeforeAll(LangComponent comp, LangComponent beforeComp) {
        if (comp == null) {
            return;
        }

        if (beforeComp == null) {
            addNextAll(comp);
            return;
        }
        if (head == beforeComp) {
            LangComponent tempLc;
            for (tempLc = comp; tempLc.next != null; tempLc = tempLc.next) ;
            tempLc.next = head;
            head = comp;
            return;
        }
        LangComponent tmpPnt = head;
        while (tmpPnt != null && tmpPnt.next != null) {
            if (tmpPnt.next == beforeComp) {
                LangComponent tempLc;
                for (tempLc = comp; tempLc.next != null; tempLc = tempLc.next) ;
                tempLc.next = beforeComp;
                tmpPnt.next = comp;
                return;
            }
            tmpPnt = tmpPnt.next;
        }

        addNextAll(comp);
    }

    /**
     * Inserts a single component ahead of beforeComp. When beforeComp is null or not found, it is
     * appended with addNext.
     */
    public void addBefore(LangComponent comp, LangComponent beforeComp) {
        if (comp == null) {
            return;
        }

        if (beforeComp == null) {
            addNext(comp);
            return;
        }

        if (head == beforeComp) {
            LangComponent tmpPnt = head;
            head = comp;
            comp.next = tmpPnt;
        }

        LangComponent tmpPnt = head;
        while (tmpPnt != null && tmpPnt.next != null) {
            if (tmpPnt.next == beforeComp) {
                tmpPnt.next = comp;
                comp.next = beforeComp;
                return;
            }
            tmpPnt = tmpPnt.next;
        }

        addNext(comp);
    }

    /**
     * Appends a whole chain, then walks it so that last ends on its final node.
     */
    public void addNextAll(LangComponent comp) {
        if (comp == null) {
            return;
        }

        if (head == null) {
            last = comp;
            head = comp;
            while (last.next != null) {
                last = last.next;
            }
            return;
        }

        last.next = comp;
        while (last.next != null) {
            last = last.next;
        }
    }

    /**
     * Puts addComp where delComp was, taking over delComp's successor and updating last when
     * delComp was the tail. The tree is printed before and after only while debugging is on.
     */
    public void substitute(LangComponent delComp, LangComponent addComp) {
        Logger.debugMessage("The tree before: ");
        printOutTree(Logger.getOutStream());
        if (head == null || delComp == null) {
            return;
        }

        if (head == delComp) {
            head = addComp;
            addComp.next = delComp.next;
            if (last == delComp) {
                last = addComp;
            }
            return;
        }

        LangComponent prevComp;
        // Finds the node whose next is delComp, so it can be relinked.
        for (prevComp = head; prevComp != null && prevComp.next != delComp; prevComp = prevComp.next) ;
        if (last == delComp) {
            prevComp.next = addComp;
            last = addComp;
            addComp.next = null;
            return;
        }
        addComp.next = prevComp.next.next;
        prevComp.next = addComp;
        delComp.next = addComp;
        Logger.debugMessage("The tree after: ");
        printOutTree(Logger.getOutStream());
    }

    /**
     * Replaces one component with a whole chain. An empty replacement list simply removes delComp.
     */
    public void substitute(LangComponent delComp, LangComponentList addCompList) {
        if (addCompList == null || delComp == null) {
            return;
        }

        if (addCompList == null || addCompList.head == null) {
            remove(delComp);
            return;
        }

        if (head == delComp) {
            head = addCompList.head;
            // The tail of the new chain takes over delComp's successor, so the rest of the list
            // follows the inserted chain.
            addCompList.last.next = delComp.next;
            if (last == delComp) {
                last = addCompList.last;
            }
            delComp.next = addCompList.head;
            return;
        }

        LangComponent prevComp;
        for (prevComp = head; prevComp != null && prevComp.next != delComp; prevComp = prevComp.next) ;
        if (last == delComp) {
            prevComp.next = addCompList.head;
            last = addCompList.last;
            delComp.next = addCompList.head;
            return;
        }
        addCompList.last.next = delComp.next;
        prevComp.next = addCompList.head;
        delComp.next = addCompList.head;
    }

    /**
     * Unlinks only the first node identical to comp. If comp is not in the list, nothing changes.
     */
    public void remove(LangComponent comp) {
        if (head == null || comp == null) {
            return;
        }

        if (head == comp) {
            head = comp.next;
            if (comp == last) {
                // Removing the only node leaves both head and last null.
                last = head;
            }
            return;
        }

        LangComponent prevComp = head;
        while (prevComp != null) {
            if (prevComp.next == comp) {
                break;
            }
            prevComp = prevComp.next;
        }

        if (prevComp == null) {
            return;
        }

        if (last == comp) {
            prevComp.next = null;
            last = prevComp;
            return;
        }

        prevComp.next = comp.next;
    }

    /**
     * Drops the current contents and adopts the chain starting at comp, walking it to find the new
     * last.
     */
    public void replaceAll(LangComponent comp) {
        if (comp == null) {
            return;
        }

        last = comp;
        head = comp;
        while (last != null && last.next != null) {
            last = last.next;
        }
    }

    /**
     * Each component is copied with cloneComponent, so the new list shares no nodes with this one.
     */
    public LangComponentList cloneList() {
        LangComponentList lcl = new LangComponentList();
        LangComponent runPointer = head;
        while (runPointer != null) {
            lcl.addNext(runPointer.cloneComponent());
            runPointer = runPointer.next;
        }
        return lcl;
    }

    /**
     * Prints nothing unless debug logging is on. Otherwise it prints the flat list and then each
     * component's own tree dump.
     */
    public void printOutTree(PrintStream stream) {
        if (!Logger.debugOn()) return;
        stream.println(this.toString());
        for (LangComponent comp = head; comp != null; comp = comp.next) {
            comp.printOutTree(stream);
        }
    }

    @Override
    public String toString() {
        String str = "";
        LangComponent comp;
        for (comp = head; comp != null; comp = comp.next) {
            // One line per component in list order. An empty list gives "".
            str += comp.toString() + "\n";
        }
        return str;
    }
}
