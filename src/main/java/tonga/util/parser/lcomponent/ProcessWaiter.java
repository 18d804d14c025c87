package tonga.util.parser.lcomponent;

/** Waits for a process to end and keeps its exit code. */
class ProcessWaiter extends Thread {

  private Process process;

  // -1 until the process has ended
  private int exitCode = -1;

  public ProcessWaiter(Process process) {
    this.process = process;
  }

  public void run() {
    try {
      exitCode = process.waitFor();
    } catch (InterruptedException e) {
      // dropped by stopWaiting
    }
  }

  public void stopWaiting() {
    interrupt();
  }

  public int getExitCode() {
    return exitCode;
  }
}
