/*
 * Runs /bin/ps to get the pid, parent pid, state, start time and command name for one pid or for
 * all processes, and keeps each result as one raw text line. The getters cut fields out of that
 * line at fixed character columns, so they depend on ps padding each column to a constant width.
 */
package jrockit.qa.tools.processhandler;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MacosxPSInfo {
  private static final String PS_CMD = "/bin/ps";
  private static final String PS_FIELDS = "pid=,ppid=,state=,lstart=,ucomm=";

  // One ps output line: pid, ppid, state, start time and command name
  private String psLine;

  public MacosxPSInfo(int pid) throws IOException, InterruptedException {
    this.psLine = getPsLine(pid);
    // A pid unknown to ps gives empty output and is reported as an IOException.
    if (psLine == null || psLine.length() == 0) {
      throw new IOException("No data found for pid: " + pid);
    }
  }

  public MacosxPSInfo(String psLine) {
    this.psLine = psLine;
  }

  public static List<MacosxPSInfo> getAllPsInfos() throws IOException, InterruptedException {
    // ps prints one line per process
    String output = Utils.getOutputFromExec(new String[]{
            PS_CMD, "-e", "-o", PS_FIELDS});

    // Splits on any run of line breaks, so "\r\n" does not produce empty entries.
    String[] lines = output.split("[\n\r]+");
    ArrayList<MacosxPSInfo> ret = new ArrayList<MacosxPSInfo>();
    for (String line : lines) {
      ret.add(new MacosxPSInfo(line));
    }
    return ret;
  }

  private static String getPsLine(int pid) throws IOException, InterruptedException {
    return Utils.getOutputFromExec(new String[]{
            PS_CMD, "-o", PS_FIELDS, String.valueOf(pid)});
  }

  public int getPid() {
    // Columns 0-4 hold the right-aligned pid. For "  123     1 S ..." this gives 123, and the
    // parent pid comes from columns 6-10.
    return Integer.parseInt(psLine.substring(0, 5).trim());
  }

  public int getPPid() {
    return Integer.parseInt(psLine.substring(6, 11).trim());
  }

  public char getState() {
    return psLine.charAt(12);
  }

  public long getStartTime() {
    DateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
    String dateString = psLine.substring(17, 45).trim();
    try {
      Date date = format.parse(dateString);
      return date.getTime();
    } catch (ParseException e) {
      // A date that does not parse still gives a number that is the same on every read of one
      // process, so start-time comparisons in isAlive keep working.
      return dateString.hashCode();
    }
  }

  public String getName() {
    return psLine.substring(46, psLine.length()).trim();
  }
}
