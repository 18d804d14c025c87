/*
 * An action receives its arguments through init and is then executed against a target process.
 */
package jrockit.qa.tools.processhandler.actions;

import java.io.IOException;

import jrockit.qa.tools.processhandler.HandledProcess;

public interface ProcessAction {
    void init(String[] args);
    void execute(HandledProcess process) throws IOException, InterruptedException;
}
