package tonga.util.parser.lcomponent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;

import tonga.util.Subprocess;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.Output;
import tonga.util.tsync.TimeOutReachedException;

public class ExecStatment extends ExecStatmentBase {
  private static boolean legacyMode = false;

  public static void setLegacyMode() {
    legacyMode = true;
  }

  public ExecStatment() {
    super();
  }

  public ExecStatment(String moduleName) {
    super(moduleName);
  }

  public ExecStatment(String moduleName, Vector args) {
    super(moduleName, args);
  }

  public ExecStatment(String moduleName, String inputString) {
    super(moduleName, inputString);
  }

  protected ExecStatmentBase create(String moduleName, Vector vec) {
    return new ExecStatment(moduleName, vec);
  }

  // Legacy mode creates plain instances, otherwise the enhanced variant is used
  public static ExecStatment createInstance() {
    return legacyMode ? new ExecStatment() : new EnhancedExecStatment();
  }

  public static ExecStatment createInstance(String moduleName) {
    return legacyMode ? new ExecStatment(moduleName) : new EnhancedExecStatment(moduleName);
  }

  public static ExecStatment createInstance(String moduleName, Vector vec) {
    return legacyMode ? new ExecStatment(moduleName, vec) : new EnhancedExecStatment(moduleName, vec);
  }

  public static ExecStatment createInstance(String moduleName, String arg) {
    return legacyMode ? new ExecStatment(moduleName, arg) : new EnhancedExecStatment(moduleName, arg);
  }

  public int stopComponentExecution() throws Exception {
    Process p = handledProcess;
    if (p == null) {
      return 1;
    } else {
      p.destroy();
      return 0;
    }
  }

  protected int execNativModule(final EnvTable env, final String[] cmdArray,
      final Output output, final File testWD, final String[] envp) {

    boolean isCygwin = env.getEnv("cygwin.version") != null;
    Logger.debugMessageOut("isCygwin: " + isCygwin);

    boolean isWindows = !((String) env.getEnv("os.type")).equals("unix");
    Logger.debugMessage("Is windows: " + isWindows);

    String psInitial = null;
    if (zkillPattern != null) {
      psInitial = getPsString(null, false);
      Logger.debugMessage("getPsString=\n" + psInitial);
    }
    final String psBefore = psInitial;

    Thread runThread = new Thread() {
      public void run() {
        String psAfter = null;

        try {
          if (!isCygwin) { // Not cygwin
            if (!isChangeDirectoryRequired(env)) {
              handledProcess = Runtime.getRuntime().exec(cmdArray, envp);
            } else {
              handledProcess = Runtime.getRuntime().exec(cmdArray, envp, testWD);
            }
          } else { // Cygwin
            Logger.debugMessageOut("WE USE WRAPPER SCRIPT TO RUN TEST");
            String wrapperBody = (String) env.getEnv("test.wrapper.script");
            String onTimeout = Killer.getOnTimeoutValue(env);
            if (!isChangeDirectoryRequired(env)) {
              String scriptFileStr = generateTestScript(wrapperBody, cmdArray, null, envp,
                  isWindows(env), onTimeout);
              handledProcess = Runtime.getRuntime()
                  .exec(new String[] { "bash", scriptFileStr }, envp);
            } else {
              String scriptFileStr = generateTestScript(wrapperBody, cmdArray, testWD, envp,
                  isWindows(env), onTimeout);
              handledProcess = Runtime.getRuntime().exec(new String[] { "bash", scriptFileStr },
                  envp, testWD);
            }
          }
        } catch (IOException e) {
          Logger.printlnToOut("Got \"" + e + "\" during execution of \"" + printItself() + "\"");
          Logger.reportWarning("WARNING: got IOException; moduleName: " + moduleName);
          Logger.reportException(e);
          try {
            output.printlnToError("Got \"" + e + "\" during execution of \"" + printItself() + "\"");
            output.flushErr();
          } catch (IOException ioe) {
          }
          if (handledProcess != null) {
            handledProcess.destroy();
          }
          ExecStatment.this.handledProcess = null;
          ExecStatment.this.outThread.close();
          ExecStatment.this.errThread.close();
          ExecStatment.this.exitStatus = Subprocess.Result.EXECUTION_FAILED;
          return;
        }

        try {
          ExecStatment.this.outThread.setStream(handledProcess.getInputStream());
          ExecStatment.this.outThread.setStream(handledProcess.getOutputStream());
          ExecStatment.this.errThread.setStream(handledProcess.getErrorStream());

          ExecStatment.this.outThread.start();
          ExecStatment.this.errThread.start();

          long startTime = System.currentTimeMillis();
          if (!isCygwin && (isWindows || isDTongaExecution)) {
            if (zkillPattern != null) {
              psAfter = getPsString(null, true);
            }
            Logger.debugMessageOut("Start waitFor() thread...");
            Thread waitPrsTh = new Thread() {
              public void run() {
                try {
                  exitStatus = handledProcess.waitFor();
                  Logger.debugMessage("Process exec done");
                } catch (Exception ie) {
                }
              }
            };

            waitPrsTh.start();
            boolean waitLogged = false;

            while (!timeoutReached && waitPrsTh.isAlive()) {
              if (!waitLogged) {
                waitLogged = true;
              }

              try {
                waitPrsTh.join(100); // Checking if process is still running
              } catch (Exception e) {
              }
            }

            if (waitPrsTh.isAlive()) {
              try {
                waitPrsTh.join(200);
              } catch (Exception e) {
              }
            }

            if (zkillPattern != null) {
              StringBuffer psAll = new StringBuffer(); // Necessary only
                                                       // for
                                                       // zombie
                                                       // killer.
              getPsString(psAll, false);
              Logger.debugMessage("call zombieKiller, psAll=\n" + psAll.toString());
              zombieKiller(psBefore, psAfter, psAll.toString());
            }
          } else {
            Logger.debugMessageOut("Start waitFor() thread...");
            Thread waitPrsTh = new Thread() {
              public void run() {
                try {
                  exitStatus = handledProcess.waitFor();
                  Logger.debugMessage("Process exec done");
                } catch (InterruptedException ie) {
                  Logger.debugMessage("Process was interrupted");

                  Logger.reportWarning("WARNING: got InterruptedException; moduleName: "
                      + moduleName);
                  Logger.reportException(ie);

                }
              }
            };
            waitPrsTh.start();
            waitPrsTh.join(wrapperScriptExecutionTimeout);
            if (waitPrsTh.isAlive()) {
              timeoutReached = true;
              handledProcess.destroy();
              Logger
                  .reportWarning("WARNING: timeout is reached during execution of wrapper.sh. Timeout value: "
                      + wrapperScriptExecutionTimeout + " milliseconds");
            }
          }

          try {
            long elapsedTime = System.currentTimeMillis() - startTime;
            long outputWaitTimeout = elapsedTime < timeout ? timeout - elapsedTime : 0;
            outputWaitTimeout += 1000;
            ExecStatment.this.outThread.waitFinishReading(outputWaitTimeout);
            ExecStatment.this.errThread.waitFinishReading(outputWaitTimeout);
          } catch (TimeOutReachedException tor) {
            ExecStatment.this.outThread.notifyNotWait();
            ExecStatment.this.errThread.notifyNotWait();
          }

          handledProcess = null;
        } catch (Exception ie) {
          Logger.reportWarning("WARNING: got Exception; moduleName: " + moduleName);
          Logger.reportException(ie);

          if (handledProcess != null) {
            handledProcess.destroy();
          }
          handledProcess = null;
          exitStatus = 2;
        }
      }
    };

    runThread.start();
    Logger.debugMessage(this + ": exec thread out. Timeout: " + timeout);

    if (!isCygwin) {
      try {
        runThread.join(timeout);
      } catch (InterruptedException ie) {
      }

      if (handledProcess != null) {
        // timeout reached
        timeoutReached = true;

        Integer prPID = null;

        int mainPID = Killer.getThisPid();

        if (!isWindows) {
          try {
            prPID = (int) handledProcess.pid();
          } catch (Exception e) {
            Logger.reportException("Unable to deterime Unix PID", e);
          }
        } else { // Windows
          prPID = Killer.getPid(cmdArray, mainPID);
        }

        List<Integer> toKillList;
        if (prPID != null) {
          toKillList = Killer.getAllChildrenOfThis(prPID);
          toKillList.add(prPID);
        } else {
          toKillList = Killer.getAllChildrenOfThis();
        }
        Killer.onTimeoutHook(env, testWD, toKillList);
        if (toKillList != null) {
          Killer.killAll(toKillList);
        }

        try {
          runThread.join(1000);
        } catch (InterruptedException ie) {
        }
      }
    } else {
      try {
        Logger.debugMessageOut("execNativeModule(): waiting for runner thread to complete...");
        runThread.join();
        Logger.debugMessageOut("execNativeModule(): runner thread completed");
      } catch (InterruptedException ie) {
      }
      if (exitStatus == EXEC_TIMEOUT) {
        timeoutReached = true;
      }
    }
    env.setExitStat(timeoutReached ? EXEC_TIMEOUT : exitStatus);
    Logger.debugMessageOut("execNativeModule(): exiting...");
    return timeoutReached ? EXEC_TIMEOUT : exitStatus;
  }

  private String generateTestScript(String scriptBody, String cmdArray[], File twd,
      String[] envArr, boolean isWindows, String onTimeout) throws IOException {
    String cmd = normCmd(cmdArray);
    String path = "";
    StringBuilder envSb = new StringBuilder();
    Map<String, String> envMap = normEnv(envArr);

    for (String name : envMap.keySet()) {
      String val = envMap.get(name);
      if (!name.equalsIgnoreCase("systemroot")) {
        val = val.replaceAll("\\\\", "/");
      }

      if (name.equalsIgnoreCase("path")) {
        path = val;
      } else {
        envSb.append("export ").append(name).append("=\"").append(val).append("\"").append('\n');
      }
    }
    if (onTimeout != null) {
      envSb.append("ON_TIMEOUT").append("=\"").append(onTimeout).append("\"").append('\n');
    }

    String execStr = scriptBody.replace("@TEST_BODY@", Matcher.quoteReplacement(cmd))
        .replace("@TIMEOUT@", String.valueOf(timeout / 1000))
        .replace("@TIMEOUT_EXIT_STATUS@", String.valueOf(EXEC_TIMEOUT))
        .replace("@PATH@", Matcher.quoteReplacement(path))
        .replace("@ENV@", Matcher.quoteReplacement(envSb.toString()));

    String scriptName = "wrapper";
    String scriptExt = ".sh";
    File outFile;
    if (twd != null) {
      outFile = new File(twd, scriptName + scriptExt);
    } else {
      outFile = new File(scriptName + scriptExt);
    }
    try {
      int counter = 0;
      while (outFile.exists()) {
        counter++;
        if (twd != null) {
          outFile = new File(twd, scriptName + counter + scriptExt);
        } else {
          outFile = new File(scriptName + counter + scriptExt);
        }
      }
    } catch (SecurityException e) {
      Logger.reportException("Error during generation of " + "wrapper" + scriptExt, e);
    }
    BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
    bw.write(execStr);
    bw.flush();
    bw.close();
    setExecutable(outFile, true, false, isWindows);
    return outFile.getAbsolutePath();
  }

  /**
   * Joins the given command arguments into a single command line.
   * <p>
   * Each argument is quoted by '"'. An argument that already begins with '"'
   * is taken as is, but must also end with '"', otherwise an
   * IllegalArgumentException is thrown. Empty arguments are skipped.
   */
  private String normCmd(String[] cmd) {
    StringBuilder cmdbuf = new StringBuilder(80);
    for (int i = 0; i < cmd.length; i++) {
      if (i > 0) {
        cmdbuf.append(' ');
      }
      String s = cmd[i];
      if (s.length() == 0) {
        continue;
      }
      if (s.charAt(0) != '"') {
        cmdbuf.append('"');
        cmdbuf.append(s);

        // A trailing backslash is doubled so that the closing quote
        // is not read as an escaped ["] char.
        if (s.endsWith("\\")) {
          cmdbuf.append("\\");
        }
        cmdbuf.append('"');
      } else if (s.endsWith("\"")) {
        /* The argument has already been quoted. */
        cmdbuf.append(s);
      } else {
        /* Unmatched quote for the argument. */
        throw new IllegalArgumentException();
      }
    }
    return cmdbuf.toString();
  }

  /**
   * Normalize the given environment into a name to value map.
   * <p>
   * Anything after a NUL char is dropped; entries without '=' are skipped.
   */
  private Map<String, String> normEnv(String[] envp) {
    Map<String, String> environmentMap = new LinkedHashMap<String, String>();

    for (String envstring : envp) {
      if (envstring.indexOf((int) '\u0000') != -1)
        envstring = envstring.replaceFirst("\u0000.*", "");

      int eqlsign = envstring.indexOf('=', 1);
      if (eqlsign != -1) {
        environmentMap.put(envstring.substring(0, eqlsign), envstring.substring(eqlsign + 1));
      }
    }
    return environmentMap;
  }

  private String getPsString(StringBuffer fullList, boolean compare) {
    try {
      StringBuffer out = new StringBuffer();
      Process psp = Runtime.getRuntime().exec(new String[] { "ps", "-eo",
          "pid,ppid" + (compare ? ",args" : "") }, new String[] { "UNIX95=0" });
      String line = null;
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(psp.getInputStream()));
        boolean first = true;
        while ((line = in.readLine()) != null) {
          if (first) {
            first = false;
            continue;
          }
          out.append(line + "\n");
          if (fullList != null && !compare)
            fullList.append(line + "\n");
        }
      } catch (IOException ioe) {
      } finally {
        psp.getInputStream().close();
        psp.getOutputStream().close();
        psp.getErrorStream().close();
      }
      psp.waitFor();
      if (!compare)
        return out.toString();
      BufferedReader br = new BufferedReader(new StringReader(out.toString()));
      out = new StringBuffer();
      String str = null;
      while ((str = br.readLine()) != null) {
        StringBuffer sb = new StringBuffer();
        java.util.StringTokenizer st = new java.util.StringTokenizer(str);
        sb.append(st.nextToken());
        sb.append(' ');
        sb.append(st.nextToken());
        Logger.debugMessage("Checking: " + sb + " with pattern: " + zkillPattern);
        if (fullList != null) {
          fullList.append(sb);
          fullList.append('\n');
        }
        String cmd = st.nextToken("\n");
        Matcher matcher = zkillPattern.matcher(cmd);
        if (matcher.find()) {
          out.append(sb);
          out.append('\n');
        }
      }
      return out.toString();
    } catch (Exception e) {
      Logger.reportException(e);
    }
    return null;
  }

  private void zombieKiller(String psbefore, String psafter, String psAll) {
    Logger.debugMessage("psbefore=\n" + psbefore);
    Logger.debugMessage("psafter=\n" + psafter);
    Logger.debugMessage("psAll=\n" + psAll);
    StringTokenizer st = new StringTokenizer(psbefore);
    int nBefore = st.countTokens();
    int[][] beforepids = new int[nBefore / 2][2];
    for (int ii = 0; ii < nBefore / 2; ii++) {
      try {
        beforepids[ii][0] = Integer.parseInt(st.nextToken());
      } catch (NumberFormatException ne) {
        Logger.reportException("Can't convert PID to number: " + psbefore, ne);
        return;
      }
      try {
        beforepids[ii][1] = Integer.parseInt(st.nextToken());
      } catch (NumberFormatException ne) {
        Logger.reportException("Can't convert PPID to number: " + psbefore, ne);
        return;
      }
    }

    st = new StringTokenizer(psafter);
    int nAfter = st.countTokens();
    int[][] afterpids = new int[nAfter / 2][2];
    for (int ii = 0; ii < nAfter / 2; ii++) {
      try {
        afterpids[ii][0] = Integer.parseInt(st.nextToken());
      } catch (NumberFormatException ne) {
        Logger.reportException("Can't convert PID to number: " + psafter, ne);
        return;
      }
      try {
        afterpids[ii][1] = Integer.parseInt(st.nextToken());
      } catch (NumberFormatException ne) {
        Logger.reportException("Can't convert PPID to number: " + psafter, ne);
        return;
      }
    }

    st = new StringTokenizer(psAll);
    int nAll = st.countTokens();
    int[][] allpids = new int[nAll / 2][2];
    for (int ii = 0; ii < nAll / 2; ii++) {
      try {
        allpids[ii][0] = Integer.parseInt(st.nextToken());
      } catch (NumberFormatException ne) {
        Logger.reportException("Can't convert PID to number: " + psAll, ne);
        return;
      }
      try {
        allpids[ii][1] = Integer.parseInt(st.nextToken());
      } catch (NumberFormatException ne) {
        Logger.reportException("Can't convert PPID to number: " + psAll, ne);
        return;
      }
    }

    StringBuffer kills = new StringBuffer("kill -9");

    for (int pos = 0; pos < afterpids.length; pos++) {
      int checkPid = afterpids[pos][0];
      int match = 0;
      for (; match < beforepids.length; match++) {
        if (beforepids[match][0] == checkPid)
          break;
      }
      if (match < nBefore / 2) {
        continue;
      }
      kills.append(" " + checkPid);
      for (int allPos = 0; allPos < allpids.length; allPos++) {
        if (allpids[allPos][1] != checkPid)
          continue;
        kills.append(" " + allpids[allPos][0]);
      }
    }
    Logger.debugMessage("Before killing: " + kills);
    try {
      Runtime.getRuntime().exec(kills.toString());
    } catch (Exception e) {
      Logger.reportException(e);
    }
    try {
      Thread.sleep(2000);
    } catch (InterruptedException ie) {
    }
  }

  private Process handledProcess = null;
}
