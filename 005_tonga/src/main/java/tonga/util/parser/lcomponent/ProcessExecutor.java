package tonga.util.parser.lcomponent;

import java.io.IOException;

/** Executes a process, receives its output, returns its exit code. */
class ProcessExecutor {

  // command line
  private String commandLine;

  // command line as array
  private String[] cmdArray;

  // standard output reader thread
  private StreamReaderThread our;

  // error output reader thread
  private StreamReaderThread err;

  // process waiter thread
  private ProcessWaiter waiter;

  // Forcible timeout for process wait, in milliseconds.
  // If the child process does not finish within this time period, we
  // stop waiting for it.
  private long timeout = 30 * 1000;

  // Forcible timeout for reading the streams of child process, in
  // milliseconds. If we can't read them in that much time, we drop the
  // reader.
  private long timeoutReader = 20 * 1000;

  /**
   * Constructor
   * @param commandLine command line to execute
   * @param timeout timeout of the wait of the subprocess
   */
  public ProcessExecutor (String commandLine, long timeout) {
    this (commandLine);

    this.timeout = timeout;
  }

  /**
   * Constructor
   * @param commandLine command line to execute
   */
  public ProcessExecutor (String commandLine) {
    this.commandLine = commandLine;
  }

  public ProcessExecutor (String[] cmdArray) {
    this.cmdArray = cmdArray;
  }
  
  /**
   * Actual process execution.
   * @exception IOException on error in parent
   */
  public void execute () throws IOException {
    Runtime runtime = Runtime.getRuntime();
    
    Process ps;
    // The array form is passed as given. The string form is split on whitespace with no shell, so
    // quotes and pipes are not interpreted.
    if (cmdArray != null)
      ps = runtime.exec(cmdArray);
    else
      ps = runtime.exec(commandLine);
     tonga.util.logger.Logger.debugMessage("Started");
    // Both output streams are drained on their own threads before waiting, so a child filling a
    // pipe buffer cannot stall the wait.
    our = new StreamReaderThread (ps.getInputStream());
    our.start();

    err = new StreamReaderThread (ps.getErrorStream());
    err.start();
    
    waiter = new ProcessWaiter (ps);
    waiter.start();

    // On timeout only the waiter is dropped. The child process itself is not destroyed here.
    if ( !joinThread(waiter, timeout) ) {
      waiter.stopWaiting(); // drop the waiter
    }

    // NB These streams of the daemonized child process might never end...
    // Note that we wait only a fixed time here for these remaining threads.
    if ( !joinThread(our, timeoutReader) ) {
      our.stopReading(); // drop the reader
    }
    if ( !joinThread(err, timeoutReader) ) {
      err.stopReading(); // drop the reader
    }
     tonga.util.logger.Logger.debugMessage("Finished");
  }

  /**
   * Returns true only if the thread ended within the timeout. An interrupt counts as not ended.
   */
  private boolean joinThread (Thread thread, long timeout) {
    try {
      thread.join(timeout);
      return !thread.isAlive();
    } catch (InterruptedException e) {
      report(e);
      return false; // doesn't matter, really.
    }
  }

  private void report(Exception e) {

    tonga.util.logger.Logger.reportException(e);
  }
    
  /**
   * Returns standard output obtained fromthe executed process
   * null if process was not yet executed.
   */
  public String getStandardOutput () {
    // Null until execute has run.
    return our != null ? our.getData() : null;
  }

  /**
   * Returns error output obtained fromthe executed process
   * null if process was not yet executed.
   */
  public String getErrorOutput () {
    return err != null ? err.getData() : null;
  }

  /**
   * Returns the exit code.
   * @return exit code or -1 if error occured or process
   * was not executed.
   */
  public int getExitCode () {
    return waiter != null ? waiter.getExitCode() : -1;
  }

  /**
   * The timeout setters take effect only on the next execute call.
   */
  public void setTimeout (long timeout) {
    this.timeout = timeout;
  }

  public void setTimeoutReader (long timeoutReader) {
    this.timeoutReader = timeoutReader;
  }
};
