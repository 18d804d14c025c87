/*
 * Picks the processhandler DLL for the running Windows architecture, unpacks the bundled DLLs into
 * a temp directory and loads them with System.load. loadLibraries maps os.arch to a suffix.
 * loadLibraryWin deletes old temp directories, marks the new one in use, unpacks the files, loads
 * the dependencies and then the main DLL, and returns the directory.
 */
package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The WindowsLibraryLoader class unpacks the processhandler DLLs into a temp directory and loads them.
 */
public class WindowsLibraryLoader extends NativeLibraryLoader
{

	private static final String[] DEPENDENCIES_WIN_IA32 ={"msvcr71.dll"};

	private static final String[] DEPENDENCIES_WIN_X64 ={};

	private static final String[] DEPENDENCIES_WIN_IA64 ={"msvcrt.dll"};

	public static String loadLibraries()
	{
		String arch= System.getProperty("os.arch");
		String os= System.getProperty("os.name");

		String directory= "";

		// Non-Windows systems and architectures other than x86, ia64 and amd64 load nothing and
		// return an empty string; an IOException is rethrown unchecked.
		if(os.toLowerCase().indexOf("win")>-1) {
			try {
				if (arch.equals("x86")) {

					directory = loadLibraryWin("processhandler", "ia32",
							DEPENDENCIES_WIN_IA32);

				} else if (arch.equals("ia64")) {

					directory = loadLibraryWin("processhandler", "ia64",
							DEPENDENCIES_WIN_IA64);

				} else if (arch.equals("amd64")) {

					directory = loadLibraryWin("processhandler", "x86_64",
							DEPENDENCIES_WIN_X64);
				}
			} catch(IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}

		return directory;
	}

	/**
	 * Lists every bundled DLL whatever the architecture, so all of them are unpacked even though
	 * only some are loaded.
	 */
	private static ArrayList getWinLibraries(String baseName)
	{
		ArrayList libraries =new ArrayList();
		libraries.add(baseName +"-ia32.dll");
		libraries.add(baseName +"-ia64.dll");
		libraries.add(baseName +"-x86_64.dll");
		libraries.add("msvcr71.dll");
		libraries.add("msvcrt.dll");
		return libraries;
	}

	private static String loadLibraryWin(
			String baseName,
			String arch,
			String[] dependencyLibraries
	) throws IOException
	{
		deleteOldTempDirs();
		File directory= getTempDirectory();
		createInUseMarker(directory);

		unpackFiles(directory, getWinLibraries(baseName));

		String libraryFileName= baseName +"-" + arch +".dll";

		// Dependencies load first so they are present when the main DLL is loaded, for example
		// processhandler-ia32.dll after msvcr71.dll on x86.
		for (int i= 0; i < dependencyLibraries.length; ++i) {
			System.load(new File(directory, dependencyLibraries[i]).getAbsolutePath());
		}

		System.load(new File(directory, libraryFileName).getAbsolutePath());
		return directory.toString();
	}
}
