/*
 * Prepares a launcher binary on Linux. Through inherited helpers it clears old temp directories,
 * takes a temp directory, marks it in use and unpacks the named launcher there. It then makes the
 * launcher executable with chmod and returns the directory path. Every IOException, interruption
 * or chmod failure surfaces as a RuntimeException.
 */
package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;

public class LinuxLauncherLoader extends NativeLibraryLoader {

    
    public static String loadLauncher(String launcherName) {
    	
        String stringDir  = "";
        
        try {
        	deleteOldTempDirs();
        	
            File tempDirectory = getTempDirectory();
        	
            createInUseMarker(tempDirectory);
            
            unpackFile(tempDirectory, launcherName); 
            
        	// Make the unpacked launcher executable.
            String commandString = "/bin/chmod ug+x " + tempDirectory.toString() + "/" + launcherName;
            Process p = Runtime.getRuntime().exec( commandString );

            int exitCode;
            try {
                // Wait for the command to complete.
                exitCode = p.waitFor();
            } finally {
                // Closed in finally so the child's pipes are released even when waitFor is
                // interrupted.
                p.getOutputStream().close();
                p.getInputStream().close();
                p.getErrorStream().close();
            }
            // A non-zero chmod status aborts, so no path to a non-executable launcher is returned.
            if (exitCode != 0) {
                throw new RuntimeException("chmod exited with code " + exitCode + ": " + commandString);
            }

            stringDir = tempDirectory.toString();
             
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } catch (InterruptedException ie) {
            throw new RuntimeException(ie);
       }
        return stringDir;
    }
  
}
