/*
 * An action that calls killTree on the target process; init ignores any arguments.
 */
package jrockit.qa.tools.processhandler.actions;

import java.io.IOException;

import jrockit.qa.tools.processhandler.HandledProcess;

public class KillTree implements ProcessAction {
    public void init(String[] args) {
    }

    public void execute(HandledProcess process) throws IOException, InterruptedException {
        process.killTree();
    }
}
