/*
 * Loads a testlist file into memory as a level under its parent. The constructor parses the file
 * into a command tree, sharing the parent's env table and extending the parent's function map,
 * then prepares an empty work directory. prepareToRun installs a TestListExecutor, which run then
 * uses to execute the tree before marking tests, applying the optional map file and closing
 * channel, output and env table. checkExecItem expands "." includes in place and turns other plain
 * exec statements into TestListStatment objects, collecting names in testList and rejects in
 * badTests or filteredTests. printOutBadTests writes the rejects to files, and getNewTestList
 * passes testList with a keyword map to NewTestList.
 */
package tonga.ctl.lvl;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.ctl.srv.ServiceProvider;
import tonga.util.logger.Logger;
import tonga.util.misc.FileOps;
import tonga.util.objexec.TestListExecutor;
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
 * This class is used to parse testlist file and store it to memory.
 */
public class TestListLevelControl extends LevelControl 
{
    /**
     * Name of the testlist file.
     */
	private String testlistName = null;	
    /**
     * Name of the map file or null.
     */
	private String mapFile = null;
	/**
	 * Entries rejected by checkExecItem, each carrying the TestListStatment it came from, or null
	 * if the statement could not be built.
	 */
	private Vector badTests = new Vector();
	/**
	 * Entries excluded by TestList.checkComponent, each carrying its TestListStatment.
	 */
	private Vector filteredTests = new Vector();
	/**
	 * Test description strings in the order the tree reached them, with "#" plus the case name
	 * inserted after the test name when the statement has one.
	 */
	private Vector testList  =  new Vector();

    /**
     * Constructs test list level control.
     *
     * @param _testlistFile Name of testlist file.
     * @param _levelWorkDir Base work dir, where current, test-list level is located.
     * @param parent        Currently active, parent level control.
     * @param _mapFile      Name of the map file or null.
     * @param tongaType     Harness type passed to the parser.
     * @throws Exception    On io or parsing error.
     */
	public TestListLevelControl(String _testlistFile, String _levelWorkDir, LevelControl parent, String _mapFile, boolean tongaType) 
		throws Exception 
	{
		// The level name is fixed, so the work directory is always a "testlist" subdirectory of
		// the given base directory.
		levelName = "testlist";
		levelInitDirName = _testlistFile;

		levelWorkDirName = _levelWorkDir + '/' + levelName;

		// The env table is the parent's own table, so settings made while running this level are
		// seen by the parent.
		levelEnvTable = parent.getEnvTable();
        mapFile = _mapFile;

		File testlistFile = getTestListFile(levelInitDirName);
		// A missing testlist file fails construction at once instead of later when the tree runs.
		if (testlistFile==null) throw new FileNotFoundException("Test list file was not found: "+levelInitDirName);

		EnvParser parser = new EnvParser(testlistFile, tongaType);
		levelCmdTree = parser.parseIt(3);
		// The function map starts from the parent's, and the functions defined in the testlist are
		// merged into it.
		levelFunctionMap = parent.getFunctionMap();
		mergeFunctionMaps(parser.getFunctionMap());
        levelCmdTree.printOutTree(Logger.getOutStream());
		testlistName = _testlistFile;
		// Runs last because it needs levelWorkDirName, set above.
		prepareFSToRun();
	}

	public Thread prepareToRun(ServiceProvider sp) throws Exception
	{
		Thread th = super.prepareToRun(sp);
		// Replaces whatever executor the superclass set with a TestListExecutor and registers this
		// object as its listener; run depends on this, so prepareToRun must be called first.
		levelExecutor = new TestListExecutor(levelOutput, levelEnvTable, sp);
		levelExecutor.addCallBackListener(this);
		return th;
	}

	protected void postEnvInit() throws Exception 
	{
		levelEnvTable.setEnvWithAccessCheck
			("testlist.name", 
			 testlistName,
			 (byte) 2);		
	}
	
	public void run()
	{

		try
		{
			// Marking and map updates run only after the whole tree has run; an exception here
			// skips both but not the closing steps below.
			levelCmdTree.executeTree(levelExecutor);
            TestList.getTestList().markTests();
			updateTestlistWithMaps();
		}
		catch (Exception e)
		{
			Logger.reportException(e);
		}
		try
		{
			// Each close step has its own try, so a failure in one still lets the later ones run.
			levelSrvProvider.closeChannel(levelChannelId, true);
		}
		catch (Exception e)
		{
			Logger.reportException(e);
		}
		try
		{	
			levelOutput.close();
		}
		catch (Exception e)
		{
			Logger.reportException(e);
		}
		try
		{	
			levelEnvTable.close();
		}
		catch (Exception e)
		{
			Logger.reportException(e);
		}
	}

    /**
     * check Exec Item of testlist file to get testStatment object for all tests
     *
     * @param component The LangComponent to check of execution.
     * @param execPoint The point in the tree where check is called.
     * @return Execution code for the command tree.
     */
	public long checkExecItem(LangComponent component, int execPoint) {
		// Execution point 2 is answered with 0 before the component is inspected at all.
		if ( execPoint == 2 )
			return 0L;
		if( ExecStatment.class.isInstance(component) ) {
			// A module named "." is an include: its first adjusted parameter names a file whose
			// parsed tree, built with the same tree type, replaces this component in levelCmdTree.
			if ( ((ExecStatment)component).getModuleName().equals(".") ) {
				String fileName = null;
				try {
					fileName = ((ExecStatment)component).getAjustedParam(levelEnvTable)[0];
					File cfgFile = getFile(fileName, null , null) ;
					if (cfgFile==null) throw new FileNotFoundException("File was not found: "+fileName);
					EnvParser parser = new EnvParser(cfgFile);
					CommandTreeStorage tmpStorage = parser.parseIt(levelCmdTree.getType());
					levelCmdTree.substitute(component, tmpStorage);

					return 5L;
				} catch (Exception e) {
					// A failed include sets exit status 107 and returns 1 instead of the 5
					// returned on every other path.
					levelEnvTable.setExitStat(new Integer(107));
					Logger.reportError("ERROR: unable to parse included file: "+fileName);
					Logger.reportException(e);
					return 1L;
				}
			}
			else {
				// Only statements without a reference variable become tests; those with one fall
				// through to the final return of 5.
				if (((ExecStatment)component).getRefVar() == null)
				{
					TestListStatment testStat=null;
					try {
						testStat = new TestListStatment((ExecStatment)component);
						TestListStatment statment = testStat;
                        String test = TestListStatment.addNewTest();
                        // Hands the executor's collected components to the statement and resets
                        // that list, so the next test starts with an empty one.
                        testStat.setTestCommandStorage(((TestListExecutor)levelExecutor).getComponentListAndReset());
                        // Compares object references, not string contents. Example: test "foo -a"
                        // with case name text "c1" becomes "foo#c1 -a", split at the first space.
                        if (testStat.getTestCaseNameText() != testStat.getTestName() && testStat.getTestCaseNameText() != null)
                        {
                            int spInd = test.indexOf(" ");
                            String testArgs = test.substring(spInd, test.length());
                            String testName = test.substring(0, spInd);
                            testName = testName.concat("#");
                            testName = testName.concat(testStat.getTestCaseNameText());
                            testName = testName.concat(testArgs);
                            testList.add(testName);
                        }
                        else
                            testList.add(test);
                        // The name is already in testList when this check runs, so entries it
                        // later rejects or excludes stay in testList.
                        TestList.getTestList().checkComponent(testStat, levelEnvTable);
                        testStat.printOutTree(Logger.getOutStream());
					} catch (BadTestListEntryException bte){
						bte.addObj(testStat);
						badTests.add(bte);
						Logger.reportWarning(
								"Test " + ((ExecStatment)component).getModuleName() + " will not be added to list: "
								+ bte);
					} catch (TestExcludedException tee){
						tee.addObj(testStat);
						filteredTests.add(tee);
						Logger.reportWarning(
								"Test " + ((ExecStatment)component).getModuleName() + " will not be added to list: "
								+ tee);
					} catch (Exception e){
						// Any other failure is recorded as a bad entry; testStat is still null
						// here if the TestListStatment constructor threw.
						BadTestListEntryException bte = 
							new BadTestListEntryException(e.toString());
						bte.addObj(testStat);
						badTests.add(bte);
						Logger.reportException(
								"Test " + ((ExecStatment)component).getModuleName() + " will not be added to list: ", e);
					}
					return 5L;
				}
			}
		}
		return 5L;
	}	

	protected static File getTestListFile(String _levelName) throws FileNotFoundException {
		File fl = new File(_levelName);
		// Returns null rather than throwing when the path does not exist; the constructor turns
		// that null into the exception.
		if (fl.exists()) return fl;
		return null;
	}

    /**
     * Creates new file tests list. This list will be used to print out test list files
     *
     * @param keywordFile File with new fields.
     * @param keyWord     Show if we print out new fields in list or not.
     */
	public void getNewTestList(String keywordFile, boolean keyWord){
        BufferedReader br = null;
        try
        {
            HashMap hm = new HashMap();
            br = new BufferedReader(new FileReader(keywordFile));
            String str = null;
            while((str = br.readLine()) != null)
            {
                // Runs of whitespace become one space, then the line splits at the first space:
                // "key   a  b" gives key "key" and value "a b". A later line with the same key
                // replaces the earlier value.
                str = str.replaceAll("[\\s]+", " ");
                int ind = str.indexOf(" ");
                // A line with no space makes substring throw; the catch below logs it and the
                // remaining lines are not read.
                String keyStr = str.substring(0, ind);
                String valueStr = str.substring(ind + 1, str.length());
                hm.put(keyStr, valueStr);
            }
            new NewTestList(hm, testList,keyWord);
        }
        catch(Exception e) { Logger.reportException(e); }
        finally
        {
            try { if (br != null) br.close(); } catch(IOException ioe) { }
        }
	}

	protected void prepareFSToRun() throws IOException {
		File outDir = new File(levelWorkDirName);
		// The old directory is moved aside to a ".or" sibling; if the rename fails it is still
		// there and gets deleted below.
		if (outDir.exists()) {
			outDir.renameTo(new File(levelWorkDirName+".or"));
		}
		if (!outDir.exists() && !outDir.mkdir())
			throw new IOException("Can not create output directory: "+outDir.getName());

		// Same path as outDir, which now exists, so it is removed recursively and created again,
		// leaving an empty directory.
		File resDir = new File(levelWorkDirName);
		if (resDir.exists() && !FileOps.deleteDir(resDir))
			throw new IOException("Can not delete old result directory: "+resDir.getName());
		if (!resDir.mkdir())
           throw new IOException("Can not create result directory: "+resDir.getName());	
	}

	public Object getLogDescription() {
		// This level reports no log description.
		return null;
	}

    private void updateTestlistWithMaps()
    {
        if(mapFile == null) {
            return;
        }
        File mFile = new File(mapFile);
        if(!mFile.exists()) {
            return;
        }
        Hashtable mapTable = new Hashtable();
        BufferedReader br = null;
        try{
            br = new BufferedReader(new FileReader(mFile));
            String line = null;
            while((line=br.readLine()) != null ) {
                StringTokenizer st = new StringTokenizer(line);
                // Lines with fewer than two whitespace-separated tokens are skipped; tokens after
                // the second are ignored. Example: "testA mapX extra" maps testA to mapX, and a
                // repeated test name keeps its last mapping.
                if(st.countTokens() < 2) {
                    continue;
                }
                String testName = st.nextToken();
                mapTable.put(testName, st.nextToken());
            }
            TestList.updateTestMaps(mapTable);
        } catch (IOException ioe) {
            Logger.reportException(ioe);
        } finally {
            try { if (br != null) br.close(); } catch (IOException ioe) { }
        }
    }

	public void printOutBadTests() {
		// Nothing is written or printed unless at least one entry was rejected or filtered;
		// otherwise testlist.error is created even if it stays empty.
		if (badTests.size() == 0 && filteredTests.size() == 0) return;
		Logger.printlnToOut(
				"Some tests wont be added to the list. Check testlist.error and/or testlist.filtered");
		BufferedOutputStream bos = null;
		try {
			// Both output files go to the parent of the level work directory, beside the
			// "testlist" directory.
			bos = new BufferedOutputStream(
					new FileOutputStream(levelWorkDirName+"/../testlist.error"));
			for(Enumeration e=badTests.elements(); e.hasMoreElements();) {
				BadTestListEntryException bte = (BadTestListEntryException)e.nextElement();
				TestListStatment tls = (TestListStatment) bte.getObj();
				// Each entry is written as a "#" reason line followed, when a statement was built,
				// by the statement in testlist syntax.
				byte arr[] = ("#"+bte.toString()+"\n").getBytes();
				bos.write(arr,0, arr.length);
				if (tls == null) continue;
				arr = (tls.printToTestListFile()+"\n").getBytes();
				bos.write(arr,0, arr.length);
			}
		}catch(Exception ioe){
			Logger.reportException(ioe);
		}
		try{
			if (bos != null) bos.close();
		}catch(IOException ioe){}
		// Both lists are set to null once written, so this method can be called only once per
		// instance.
		badTests = null;

		try {
			bos = new BufferedOutputStream(
					new FileOutputStream(levelWorkDirName+"/../testlist.filtered"));
			for(Enumeration e=filteredTests.elements(); e.hasMoreElements();) {
				TestExcludedException tee = (TestExcludedException)e.nextElement();
				TestListStatment tls = (TestListStatment) tee.getObj();
				byte arr[] = ("#"+tee.toString()+"\n").getBytes();
				bos.write(arr,0, arr.length);
				arr = (tls.printToTestListFile()+"\n").getBytes();
				bos.write(arr,0, arr.length);
			}
		}catch(Exception ioe){
		}
		try{
			if (bos != null) bos.close();
		}catch(IOException ioe){}
		filteredTests = null;
	}
	private void generateExpectedResultTab(String passFile, String failFile) {
	}
}
