/*
 * Parses a test list file into a command tree when constructed, preparing a fresh work directory,
 * and then runs that tree through a TestListExecutor with this object registered as its callback
 * listener. During the run, checkExecItem replaces "." statements with the tree parsed from the
 * named file, and turns other exec statements that have no reference variable into test entries
 * collected in testList. Entries that fail the checks go to badTests or filteredTests instead.
 * After the tree runs, tests are marked and the optional map file is applied; printOutBadTests
 * later writes the rejected entries and leaves both vectors null.
 */
package tonga.ctl.lvl;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.ctl.srv.ServiceProvider;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.misc.FileOps;
import tonga.util.objexec.TestListExecutor;
import tonga.util.output.RecoverableOutputStream;
import tonga.util.output.UnbreakableFileOutputStream;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.NewTestList;
import tonga.util.parser.lcomponent.TestListStatment;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.testlist.BadTestListEntryException;
import tonga.util.testlist.TestExcludedException;
import tonga.util.testlist.TestList;

/**
 * Level control which parses a test list file and collects the tests
 * to be run. Bad and filtered test entries are kept aside and can be
 * written out with {@link #printOutBadTests()}.
 */
public class TestListLevelControl extends LevelControl {

	/**
	 * Test list path, published as the env variable "testlist.name" by postEnvInit.
	 */
	private String testlistName = null;
	/**
	 * Optional map file path, read only after the tree has run; null or a missing file means no
	 * maps are applied.
	 */
	private String mapFile = null;
	/** List to store failed tests which we will remove from the list */
	private Vector badTests = new Vector();
	/** List to store filtered tests which we will remove from the list */
	private Vector filteredTests = new Vector();

	/**
	 * Names of accepted tests in the order they were met, handed to NewTestList by getNewTestList.
	 */
	private Vector testList =  new Vector();

	/**
	 * Standard constructor. <br>
	 * Parses the test list file and prepares the working directory.
	 * @param _testlistFile path to the test list file
	 * @param _levelWorkDir parent work directory
	 * @param parent parent level control
	 * @param _mapFile file with test maps, may be null
	 * @param harnessType type of the harness used for parsing
	 */
	public TestListLevelControl(String _testlistFile, String _levelWorkDir, LevelControl parent, String _mapFile, boolean harnessType) 
	throws Exception {

		// No super constructor with arguments is called, so the level fields are assigned here
		// directly and the env table is the parent's.
		levelName = "testlist";
		levelInitDirName = _testlistFile;

		levelWorkDirName = _levelWorkDir + "/" + levelName;
		levelEnvTable = parent.getEnvTable();

		mapFile = _mapFile;
		// levelInitDirName holds the test list file path itself, not a directory.
		File testlistFile = getTestListFile (levelInitDirName);
		if (testlistFile == null) {
			throw new FileNotFoundException ("Test list file was not found: " + levelInitDirName);
		}

		EnvParser parser = new EnvParser (testlistFile, harnessType);
		levelCmdTree = parser.parseIt(3);
		// The parent's function map is assigned before mergeFunctionMaps adds the functions the
		// parser found.
		levelFunctionMap = parent.getFunctionMap();
		mergeFunctionMaps(parser.getFunctionMap());
		levelCmdTree.printOutTree (Logger.getOutStream());
		testlistName = _testlistFile;
		// An IOException here fails construction before any test is collected.
		prepareFSToRun();
	}


	@Override
	public Thread prepareToRun(ServiceProvider sp) 
	throws Exception {
		Thread th = super.prepareToRun (sp);
		// Assigned after super.prepareToRun so that run() executes the tree with this
		// TestListExecutor, which calls back into this object.
		levelExecutor = new TestListExecutor (levelOutput, levelEnvTable, sp);
		levelExecutor.addCallBackListener (this);
		return (th);
	}


	@Override
	protected void postEnvInit() throws Exception {
		levelEnvTable.setEnvWithAccessCheck("testlist.name", testlistName, (byte) 2);
	}

	@Override
	public void run() {
		try {
			levelCmdTree.executeTree(levelExecutor);

			// Runs only after the whole tree has executed, so every collected test is known before
			// marking and map updates.
			TestList.getTestList().markTests();
			updateTestlistWithMaps();

		} catch(Exception e) {
			Logger.reportException(e);
		}

		// Each release step has its own try block, so a failure in one still lets the later ones
		// run.
		try {
			levelSrvProvider.closeChannel(levelChannelId, true);
		} catch(Exception e) {
			Logger.reportException(e);
		}
		try {
			levelOutput.close();
		} catch(Exception e) {
			Logger.reportException(e);
		}
		try {
			levelEnvTable.close();
		}catch(Exception e) {
			Logger.reportException(e);
		}

	}

	@Override
	public long checkExecItem (LangComponent component, int execPoint) {
		if (execPoint == 2) {
			return (0L);
		}
		if (ExecStatment.class.isInstance (component)) {
			// Module "." includes a file: its first adjusted parameter names the file, which is
			// parsed with this tree's type and substituted for the component in place.
			if (((ExecStatment)component).getModuleName().equals(".")) {
				String fileName = null;
				try {
					fileName = ((ExecStatment)component).getAjustedParam(levelEnvTable)[0];
					File cfgFile = getFile (fileName, null, null);
					if (cfgFile == null) {
						throw new FileNotFoundException ("File was not found: " + fileName);
					}
					EnvParser parser = new EnvParser(cfgFile);
					CommandTreeStorage tmpStorage = parser.parseIt(levelCmdTree.getType());
					levelCmdTree.substitute(component, tmpStorage);
					return (5L);
				} catch (Exception e) {
					// A missing or unparsable include sets exit status 107 and returns 1 instead
					// of 5.
					levelEnvTable.setExitStat(new Integer(107));
					Logger.reportError ("ERROR: unable to parse included file: " + fileName);
					Logger.reportException(e);
					return (1L);
				}
			}
			// Only statements without a reference variable become test entries; others fall
			// through to return 5 unchanged.
			if (((ExecStatment)component).getRefVar () == null) {
				TestListStatment testStat = null;
				try {
					testStat = new TestListStatment ((ExecStatment)component);
					String test = TestListStatment.addNewTest ();  // Adds test id into test map
					// Commands gathered by the executor since the last reset are attached to this
					// test, and the executor's list starts empty for the next one.
					testStat.setTestCommandStorage (((TestListExecutor)levelExecutor).getComponentListAndReset());
					if ((testStat.getTestCaseNameText() != null) && (!testStat.getTestCaseNameText().equals (testStat.getTestName()))) {
						// The case name goes between the test name and its arguments; for example,
						// "dir/t1 -a" with case name "c1" becomes "dir/t1#c1 -a".
						int spInd = test.indexOf (" ");
						String testArgs = test.substring (spInd, test.length());
						String testName = test.substring (0,spInd);
						testName += "#" + testStat.getTestCaseNameText();
						testName += testArgs;
						testList.add (testName); // test name
					} else {
						testList.add (test); // test name
					}

					// The name is already in testList when this check runs, so an entry rejected
					// here has still been added to it.
					TestList.getTestList().checkComponent (testStat, levelEnvTable);
					testStat.printOutTree (Logger.getOutStream());
				} catch (BadTestListEntryException bte) {
					bte.addObj (testStat);
					badTests.add (bte);
					Logger.reportWarning ("Test " + ((ExecStatment)component).getModuleName() +
							" will not be added to list: " +  bte);
				} catch (TestExcludedException tee) {
					tee.addObj (testStat);
					filteredTests.add (tee);
					Logger.reportWarning ("Test " + ((ExecStatment)component).getModuleName() +
							" will not be added to list: " +  tee);
				} catch (Exception e) {
					// Any other failure is wrapped as a bad entry; testStat is still null if the
					// TestListStatment constructor threw, which printOutBadTests allows for.
					BadTestListEntryException bte = new BadTestListEntryException (e.toString());
					bte.addObj (testStat);
					badTests.add (bte);
					Logger.reportException ("Test " + ((ExecStatment)component).getModuleName() +
							" will not be added to list: ", e);
				}
				return (5L);
			}
		}

		return (5L);
	}

	/**
	 * Returns null rather than throwing when the path does not exist.
	 */
	protected static File getTestListFile (String _levelName) throws FileNotFoundException {
		File fl = new File (_levelName );
		if (fl.exists()) {
			return (fl);
		}
		return (null);
	}

	public void getNewTestList(String keywordFile, boolean keyWord){

		try{
			HashMap hm = new HashMap();

			BufferedReader br = new BufferedReader(new FileReader(keywordFile));
			try {
			String str = null;
			//Reading and creating HashMap
			while((str = br.readLine())!=null){

				// Every whitespace run becomes one space, so "t1\t\tfoo  bar" gives key "t1" and
				// value "foo bar"; lines without a space are skipped, and a repeated key keeps its
				// last value.
				str = str.replaceAll("[\\s]+"," "); // to replace "\t" by " "
				int ind = str.indexOf(" ");
				if (ind < 0) {
					continue;
				}
				String keyStr = str.substring(0,ind);
				String valueStr = str.substring(ind+1,str.length());
				hm.put(keyStr,valueStr);
			}//while
			} finally {
				br.close();
			}


			// Errors from reading or from NewTestList are only logged.
			new NewTestList(hm,testList,keyWord);
		}catch(Exception e){
			Logger.reportException(e);
		}
	}//getNewTestList


	protected void prepareFSToRun() throws IOException {
		File outDir = new File (levelWorkDirName);
		if (outDir.exists()) {
			// Keeps the previous contents under the ".or" suffix when the rename succeeds.
			outDir.renameTo (new File (levelWorkDirName + ".or"));
		}

		// Creating the directory
		if (!outDir.exists() && !outDir.mkdir())
			throw new IOException ("Can not create output directory: " + outDir.getName());
		
		// Creating/Recreateing result directory
		File resDir = new File (levelWorkDirName);
		// The same path is deleted and recreated here whether or not the rename succeeded, so on
		// success the directory ends up empty.
		if (resDir.exists() && !FileOps.deleteDir(resDir)) {
			throw new IOException ("Can not delete old result directory: " + resDir.getName());
		}
		if (!resDir.mkdir()) {
			throw new IOException ("Can not create result directory: " + resDir.getName());
		}
	}

	/**
	 * Default implementation of getLogDescription.
	 */
	@Override
	public  Object getLogDescription() {

		// This level produces no log description.
		return null;

	}

	private void updateTestlistWithMaps () {
		if (mapFile == null) {
			return;
		}
		File mFile = new File (mapFile);
		if (!mFile.exists()) {
			return;
		}
		Hashtable mapTable = new Hashtable();

		try {
			BufferedReader br = new BufferedReader (new FileReader (mFile));
			try {
			String line = null;
			while((line = br.readLine()) != null) {
				StringTokenizer st = new StringTokenizer (line);
				// Lines with fewer than two tokens are skipped; for "t1 m1 extra" only "t1" maps
				// to "m1", and a later line for the same test replaces the earlier one.
				if (st.countTokens() < 2) {
					continue;
				}
				String testName= st.nextToken();

				mapTable.put (testName, st.nextToken());
			}
			} finally {
				br.close();
			}

			TestList.updateTestMaps (mapTable);
		} catch (IOException ioe) {
			Logger.reportException (ioe);
		}
	}
	/**
	 * Writes bad tests to testlist.error and filtered tests to testlist.filtered.
	 */
	public void printOutBadTests () {
		// Nothing is written, and the vectors stay set, when neither list has entries.
		if ((badTests.size() == 0) && (filteredTests.size() == 0)) return;

		Logger.printlnToOut ("Some tests wont be added to the list. Check testlist.error and/or testlist.filtered");

		// printing badTests to file and assigns it to null,
		// so the garbage collector can delete it ...
		BufferedOutputStream bos = null;

		try {
			// Both report files go to the parent of this level's work directory.
			bos = new BufferedOutputStream (new RecoverableOutputStream (new UnbreakableFileOutputStream (levelWorkDirName + "/../testlist.error")));
			Enumeration e = badTests.elements();

			while(e.hasMoreElements()) {
				BadTestListEntryException bte = (BadTestListEntryException)e.nextElement();
				TestListStatment tls = (TestListStatment)bte.getObj ();

				byte [] arr = ("#" + bte.toString() + "\n").getBytes();
				bos.write (arr, 0, arr.length);
				// tls is null for entries wrapped from unexpected exceptions, so only the reason
				// line is written for them.
				if (tls != null) {
					arr = (tls.printToTestListFile() + "\n").getBytes();
					bos.write (arr, 0, arr.length);
				}
			}
		} catch (Exception e) {
			Logger.reportException(e);
		}
		try {
			if (bos != null) {
				bos.close();
			}
		} catch (IOException e) {

		}
		// After this method both vectors are null, so it is meant to run once, after collection
		// has finished.
		badTests = null;


		// printing filteredTests list to file and assignes it to null,
		// so the garbage collector can delete it ...
		try {
			bos = new BufferedOutputStream (new RecoverableOutputStream (new UnbreakableFileOutputStream (levelWorkDirName + "/../testlist.filtered")));
			Enumeration e = filteredTests.elements();

			while(e.hasMoreElements()) {
				TestExcludedException tee = (TestExcludedException)e.nextElement();
				TestListStatment tls = (TestListStatment)tee.getObj ();

				// Each filtered entry is handled in its own try block, so one failing entry does
				// not stop the others; each is also logged as not run.
				try {
				// Log entry for this test
				logNotRunTest (tls);

				byte [] arr = ("#" + tee.toString() + "\n").getBytes();
				bos.write (arr, 0, arr.length);
				arr = (tls.printToTestListFile() + "\n").getBytes();
				bos.write (arr, 0, arr.length);
				} catch (Exception ex) {
					Logger.reportException(ex);
				}
			}
		} catch (Exception e) {
			Logger.reportException(e);
		}
		try {
			if (bos != null) {
				bos.close();
			}
		} catch (IOException e) {

		}
		filteredTests = null;
	}

	// Creates TestDescription for a test which did not run and passes it out to Logger
	private void logNotRunTest (TestListStatment tls) {
		TestDescription test = new TestDescription();				
		test.addItem ("name", (String)tls.getTestCaseName(true));
		test.addItem ("suite", tls.getTestSuite());
		test.addItem ("test.rel.path", tls.getTestPathNoSuite());
		// Filtered tests are reported with status "did_not_run" so they still appear in the logged
		// results.
		test.addItem ("status", "did_not_run");

		Logger.logData (test);
	}

	private void generateExpectedResultTab (String passFile, String failFile) {

	}
}
