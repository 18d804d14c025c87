package jrockit.qa.tools.processhandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/** The HP-UX/IA64 implementation of ProcessHandler utilities.
 *
 */
public class HpuxProcessHandler extends LinuxProcessHandler {


    private static final String PSLIST_BIN_NAME = "pslist-hpux_ia64";


    private static final String NEW_SESSION_BIN_NAME = "setpgrp-hpux_ia64";

    private static final char STATE_SUSPENDED = 'T';
    // A zombie is not running but considered dead
    private static final char STATE_ZOMBIE = 'Z';

    public ArrayList getAllProcesses() throws IOException{
	String psText = execOutput( PSLIST_BIN_NAME);
	StringTokenizer stringTokenizer = new StringTokenizer( psText);
	ArrayList list = new ArrayList();

	try {
	    // Ignore first line
	    stringTokenizer.nextToken();
	    // Five tokens are skipped, so the header must be exactly five words. Each row after it has
	    // pid, ppid, session id, state and start time.
	    stringTokenizer.nextToken();
	    stringTokenizer.nextToken();
	    stringTokenizer.nextToken();
	    stringTokenizer.nextToken();

	    while( stringTokenizer.hasMoreTokens()){
		int pid =  Integer.parseInt( stringTokenizer.nextToken());
		int ppid = Integer.parseInt( stringTokenizer.nextToken());
		// Session id column, validated but not used
		Integer.parseInt( stringTokenizer.nextToken());

		char state = stringTokenizer.nextToken().charAt(0);
		long startTime = Long.parseLong( stringTokenizer.nextToken());

		LinuxProcessSnapshot snapshot =
		    new LinuxProcessSnapshot( this, pid, ppid, startTime, "", state);
		list.add( snapshot);
	    }
	    return list;
	} catch ( NoSuchElementException ex ) {
	    throw new IOException( "Bad output from " + PSLIST_BIN_NAME);
	}
    }
    protected long getStartTimeFromPid( int pid) throws IOException{
	String psText = execOutput( PSLIST_BIN_NAME);
	String pidString = String.valueOf( pid);
	// The newline and tab make the pid match a whole first column. Pid 12 does not match a row for
	// 123, and the header is never matched.
	int rowStart = psText.indexOf( "\n" + pidString + "\t");
	if( rowStart == -1){
	    throw new IOException( "Pid: " + pid + " not found");
	}
	// rowStart is the newline, so the fourth tab precedes the start-time column.
	int columnStart = psText.indexOf( '\t', rowStart);
	columnStart = psText.indexOf( '\t', columnStart+1);
	columnStart = psText.indexOf( '\t', columnStart+1);
	columnStart = psText.indexOf( '\t', columnStart+1);
	// The row must end in a newline, or indexOf gives -1 and substring throws.
	int rowEnd = psText.indexOf( '\n', columnStart);
	return Long.parseLong(psText.substring( columnStart+1, rowEnd));
    }

    protected boolean isSuspended( int pid) throws IOException{
	String psText = execOutput( PSLIST_BIN_NAME);
	String pidString = String.valueOf( pid);
	int rowStart = psText.indexOf( "\n" + pidString + "\t");
	if( rowStart == -1){
	    throw new IOException( "Pid: " + pid + " not found");
	}
	// The third tab precedes the state column, whose first character is used.
	int columnStart = psText.indexOf( '\t', rowStart);
	columnStart = psText.indexOf( '\t', columnStart+1);
	columnStart = psText.indexOf( '\t', columnStart+1);
	char state = psText.charAt( columnStart + 1);
	return isStateSuspended( state);
    }

    protected boolean isStateSuspended( char state){
	return ( state == STATE_SUSPENDED ) || ( state == STATE_ZOMBIE );
    }

    protected String findNewSessionCommand(){
	return findCommand( NEW_SESSION_BIN_NAME );
    }

    /**
     * Kill the well defined process group <code>processGroupID</code> using
     * some available signal and mechanism.
     * @param processGroupID The group of processes. Must be the same ID as will
     * be the root in a tree when killing.
     * @param nicely True if as nice procedure of killing as possible is
     * wanted. Means e.g a Signal that can be ignored.
     * @throws IOException If killing failed. Note: If there is no process in
     * the process group. The program fails silently.
     */
    void killGroup( int processGroupID, boolean nicely) throws IOException{
        Process process;
        if( nicely){
        	// "--" ends option parsing, so the negative number is taken as a process group. The
        	// kill's exit status is not checked.
        	process = Runtime.getRuntime().exec( new String[] { "/usr/local/bin/bash", "-c", "kill -- -" + processGroupID} );
        } else {
        	process = Runtime.getRuntime().exec( new String[] { "/usr/local/bin/bash", "-c", "kill -9 -- -" + processGroupID} );
        }
        try {
            process.getOutputStream().close();
        } finally {
            try {
                process.getInputStream().close();
            } finally {
                process.getErrorStream().close();
            }
        }
    }

    private String execOutput( String command) throws IOException{
	// Output is read to end of stream, and all three streams are closed even if reading throws.
	Process process = Runtime.getRuntime().exec(
	    command);
	StringWriter stringWriter = new StringWriter();
	InputStreamReader reader = new InputStreamReader(
	    process.getInputStream());
	char[] buf = new char[2048];
	int numRead;
	try {
	    while( ( numRead = reader.read( buf) ) != -1 ) {
		stringWriter.write( buf, 0, numRead);
	    }
	    return stringWriter.toString();
	}
	finally
	{
	    reader.close();
	    process.getErrorStream().close();
	    process.getOutputStream().close();
	}
    }
}
