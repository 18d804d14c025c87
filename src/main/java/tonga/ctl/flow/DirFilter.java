package tonga.ctl.flow;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the result XML file of the run (Tonga.xml) in the output directory.
 */
class DirFilter implements FilenameFilter {
	public boolean accept (File dir, String name) {
		return name.equals("Tonga.xml");
	}
}
