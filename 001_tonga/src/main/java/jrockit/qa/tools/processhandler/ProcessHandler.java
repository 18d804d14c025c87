/*
 * Declares the platform-specific process operations: a command, environment, working directory and
 * group and SIGINT flags are set on the handler, and then execute launches the command as a
 * HandledProcess. Running processes are captured as ProcessSnapshots through
 * createProcessSnapshotTree or getAllProcesses. They are then checked, killed, suspended or dumped
 * by passing a snapshot back to the same handler.
 */
package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Contains platform-dependent code for handling of processes.
 */
public interface ProcessHandler {
  String[] getCommand();

  void setCommand(String command);

  void setCommand(String[] command);

  Map<String, String> getEnvironment();

  void setEnvironment(Map<String, String> environment);

  File getDir();

  void setDir(File dir);

  boolean isNewGroup();

  void setNewGroup(boolean newGroup) throws NoNewGroupException;

  boolean isNoNewGroupProperty();

  void setNoNewGroupProperty(boolean noNewGroupProperty);

  HandledProcess execute() throws IOException, NullPointerException;

  /**
   * The resulting tree links each process to its parent by process ID.
   */
  ProcessSnapshotTree createProcessSnapshotTree() throws IOException;

  boolean isAlive(ProcessSnapshot process) throws IOException;

  void kill(ProcessSnapshot process, boolean nicely) throws IOException;

  void dump(ProcessSnapshot process) throws IOException, InterruptedException;

  void dump(ProcessSnapshot process, File dumpDir) throws IOException,
                                                InterruptedException;

  boolean suspend(ProcessSnapshot process) throws IOException;

  int getMyProcessID() throws IOException;

  boolean isSigintDefault();

  void setSigintDefault(boolean sigintDefault);

  ArrayList getAllProcesses() throws IOException;
}
