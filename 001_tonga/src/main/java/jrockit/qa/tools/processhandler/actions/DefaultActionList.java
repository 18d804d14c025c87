/*
 * An action list whose only action kills the target's process tree.
 */
package jrockit.qa.tools.processhandler.actions;

public class DefaultActionList extends ActionList {

    public DefaultActionList() {
        addAction(new KillTree());
    }

}
