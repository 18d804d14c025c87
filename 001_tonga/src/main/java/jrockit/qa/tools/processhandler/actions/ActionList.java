/*
 * Holds an ordered list of actions to run against a handled process. The default list comes from
 * the action file when it exists, and otherwise only kills the process tree.
 */
package jrockit.qa.tools.processhandler.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrockit.qa.tools.processhandler.HandledProcess;

public class ActionList {

    private ArrayList actions = new ArrayList();

    public static ActionList createDefaultList() {
        if (FileActionList.configFileExists()) {
            try {
                return new FileActionList();
            } catch (java.io.IOException e) {
            } catch (java.lang.IllegalAccessException e) {
            } catch (java.lang.InstantiationException e) {
            } catch (java.lang.ClassNotFoundException e) {
            }
            // The file exists but could not be read or turned into actions, so the error is
            // dropped and the kill-tree default is used.
            return new DefaultActionList();
        } else {
            return new DefaultActionList();
        }
    }

    public void addAction(ProcessAction action) {
        actions.add(action);
    }

    public List getActions() {
        // Returns a shallow copy, so callers can't change the stored order, but the action objects
        // are shared.
        return (List) actions.clone();
    }

    public void executeActions(HandledProcess process) throws IOException, InterruptedException {
        Iterator iterator = actions.iterator();
        while (iterator.hasNext()) {
            ProcessAction action = (ProcessAction) iterator.next();
            // Actions run in insertion order, and an exception from one stops the ones after it.
            action.execute(process);
        }
    }
}
