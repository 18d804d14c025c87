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
import tonga.util.env.EnvTable;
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
 * This class parses a test list file and collects the tests listed in it.
 */
public class TestListLevelControl extends LevelControl
{

	/** Directory--name of the testlist */
	private String testlistName = null;
	/** File that contain new test path  */
	private String mapFile = null;
	/** bad tests in testlist : loads while parsing */
	private Vector badTests = new Vector();
	/** filtered tests */
	private Vector filteredTests = new Vector();
	/** While parsing collect testlist in this container. using to generate keyword test list */
	private Vector testList = new Vector();

	///@param _testlistFile the file name of the testlist
	///@param _levelWorkDir the directory name of the current working directory
	///@param parent the parent entry that would be used to initalize environment table
	///@param _mapFile file, containing tests and their new paths (pathes without suitename)
	///@param harnessType passed to the test list parser
	public TestListLevelControl( String _testlistFile,
	                             String _levelWorkDir,
								 LevelControl parent,
								 String _mapFile,
								 boolean harnessType)
		throws Exception
	{
		// The level name is fixed, so the work directory is always <_levelWorkDir>/testlist.
		// levelInitDirName holds the test list file path.
		levelName = "testlist";
		levelInitDirName = _testlistFile;
		levelWorkDirName = _levelWorkDir + "/" + levelName;
		levelEnvTable = parent.getEnvTable();
		mapFile = _mapFile;
		File testlistFile = getTestListFile( levelInitDirName);
		// Unlike suites, a missing test list file makes construction fail.
		if (testlistFile == null) {
			throw new FileNotFoundException( "Test list file was not found: " + levelInitDirName);
		}
		EnvParser parser = new EnvParser( testlistFile, harnessType);
		levelCmdTree = parser.parseIt( CommandTreeStorage.TESTLISTLEVEL_CONFIG);
		// The parent's map is taken first so that functions defined in the test list are merged
		// into the shared map.
		levelFunctionMap = parent.getFunctionMap();
		mergeFunctionMaps(parser.getFunctionMap());
		levelCmdTree.printOutTree( Logger.getOutStream());
		testlistName = _testlistFile;
		// This needs levelWorkDirName, which is set above.
		prepareFSToRun();
	}//end of constructor


	///@see tonga.ctl.lvl.LevelControl#prepareToRun
	public Thread prepareToRun( ServiceProvider sp)
		throws Exception
	{
		Thread th = super.prepareToRun( sp);
		// The executor is replaced after super, and registering this object routes every statement
		// through checkExecItem.
		levelExecutor = new TestListExecutor( levelOutput, levelEnvTable, sp);
		levelExecutor.addCallBackListener( this);

		return th;
	}
	///@see tonga.ctl.lvl.LevelControl#postEnvInit
	protected void postEnvInit() throws Exception
	{
		levelEnvTable.setEnvWithAccessCheck("testlist.name",
											testlistName,
											EnvTable.R_ACCESS);
	}//end of postEnvInit

	public void run()
	{
		try {
			// Executing the tree only collects tests through the callbacks. Marking and path
			// mapping run once the whole list is known.
			levelCmdTree.executeTree( levelExecutor);
			//now checks and marks tests
			TestList.getTestList().markTests();
			updateTestlistWithMaps();
		}
		catch (Exception e) {
			Logger.reportException( e);
		}

		// Each close is attempted separately, so one failure does not skip the others.
		try {
			levelSrvProvider.closeChannel(levelChannelId, true);
		}
		catch( Exception e) {
			Logger.reportException( e);
		}
		try {
			levelOutput.close();
		}
		catch( Exception e) {
			Logger.reportException( e);
		}
		try {
			levelEnvTable.close();
		}
		catch( Exception e) {
			Logger.reportException( e);
		}
	}//end of run

	/// callBack check for all commands else ( in exec level )
	public long checkExecItem( LangComponent component, int execPoint)
	{
		// At execPoint 2 every component gets 0. Elsewhere 5 is returned for every component
		// handled, and 1 is returned only when an included file fails to parse.
		if (execPoint == 2) {
			return 0;
		} else {
			if (ExecStatment.class.isInstance( component)) {
				// A "." statement includes a file: its parsed tree replaces the statement in
				// place, using the same tree type.
				if ( ((ExecStatment)component).getModuleName().equals( "." ) ) {
					//included file should be parsed instead of regular suite exec

					String fileName = null;
					try {
						fileName = ((ExecStatment)component).getAjustedParam( levelEnvTable)[0];
						File cfgFile = getFile(fileName, null, null);
						if (cfgFile == null) {
							throw new FileNotFoundException( "File was not " +
							                                 "found: " + fileName);
						}
						EnvParser parser = new EnvParser(cfgFile);
						CommandTreeStorage tmpStorage = parser
						    .parseIt( levelCmdTree.getType());
						levelCmdTree.substitute(component, tmpStorage);
						return LangComponent.HAVE_NEXT_COMPONENT;
					} catch (Exception e) {
						// A failed include sets exit status 107.
						levelEnvTable.setExitStat( new Integer( 107));
						Logger.reportError( "ERROR: unable to parse included "
											+"file: " + fileName);
						Logger.reportException( e);
						return 1L;
					}

				} else {
					//TEST
					if ( ((ExecStatment)component).getRefVar() == null ) {
						TestListStatment testStat = null;
						try {
							testStat = new TestListStatment( (ExecStatment)component);
							String test = TestListStatment.addNewTest();
							testStat.setTestCommandStorage( ((TestListExecutor)levelExecutor).getComponentListAndReset() );
							//add testName#testCase into testList 
							if ( testStat.getTestCaseNameText() != null &&
							     !testStat.getTestCaseNameText().equals(testStat.getTestName()) ) {
							    // The test string is the name followed by its arguments. For
							    // example, "foo -x" with test case "c1" becomes "foo#c1 -x".
							    int spInd = test.indexOf(" ");
							    String testArgs = test.substring(spInd, test.length());
							    String testName = test.substring(0, spInd);
							    testName+="#"+testStat.getTestCaseNameText();
							    testName+=testArgs;
								testList.add( testName );
							} else {
								testList.add( test );
							}
							// The entry is already in testList when this check runs, so tests
							// rejected here still appear in the keyword test list.
							TestList.getTestList().checkComponent( testStat, levelEnvTable);
							testStat.printOutTree( Logger.getOutStream() );
						}
						catch( BadTestListEntryException bte) {
							bte.addObj( testStat);
							badTests.add( bte);
							Logger.reportWarning( "Test "
												  + ((ExecStatment)component)
													  .getModuleName()
												  + " will not be added to list: "
												  + bte);
						}
						catch( TestExcludedException tee) {
							tee.addObj( testStat);
							filteredTests.add( tee);
							Logger.reportWarning( "Test "
												  + ((ExecStatment)component)
													  .getModuleName()
												  + " will not be added to list: "
												  + tee);
						}
						catch (Exception e) {
							//new kind of exception was occured
							BadTestListEntryException bte
								= new BadTestListEntryException( e.toString());
							// testStat is null here when the TestListStatment constructor threw.
							bte.addObj( testStat);
							badTests.add( bte);
							Logger.reportException( "Test "
													+ ((ExecStatment)component)
														.getModuleName()
													+ " will not be added to list: ", e);
						}

						return LangComponent.HAVE_NEXT_COMPONENT;
					} else {
						//this is a statement which stores value
						return LangComponent.HAVE_NEXT_COMPONENT;
					} // end of else set env var
				} //end of test
			} //ends if Exec Statement
			//any other statement will not be executed in fact.
			return LangComponent.HAVE_NEXT_COMPONENT;
		} // end of else before not exec
	}//end of checkExecItem

	protected static File getTestListFile( String _levelName)
		throws FileNotFoundException
	{
		// This returns null instead of throwing; the constructor turns null into
		// FileNotFoundException.
		File fl = new File( _levelName);
		if ( fl.exists() ) {
			return fl;
		}
		return null;
	}//end of getTestListFile()





	/**
	 * This method reads pairs of ( keyword, test ) from a file
	 * and builds a new test list from the collected tests.
	 * @param keyWordFile the name of the source file with keywords and tests.
	 * @param keyWord passed to the new test list.
	 */
	public void getNewTestList(String keyWordFile, boolean keyWord) {
		try {
			
			HashMap hm = new HashMap();
			BufferedReader br = new BufferedReader(new FileReader(keyWordFile));
			try {
				String str = null;
				while((str = br.readLine()) != null) {
					// Whitespace runs collapse to one space, so "kw1   t1  -a" maps key "kw1" to "t1
					// -a". For a repeated key, the later line wins.
					str = str.replaceAll("[\\s]+", " ");
					int ind = str.indexOf(" ");
					if (ind < 0) {
						continue;
					}
					String keyStr = str.substring(0,ind);
					String valueStr = str.substring(ind+1,str.length());
					hm.put(keyStr,valueStr);
					
				}
			} finally {
				br.close();
			}
			new NewTestList(hm,testList, keyWord);
			
		}catch(Exception e) {
			Logger.reportException( e);
		}
		
	}//end of getNewTestList()



	/** Prepares the result directory of the testlist */
	protected void prepareFSToRun() throws IOException
	{
		File outDir = new File( levelWorkDirName);
		if ( outDir.exists() ) {
			// An existing result directory is kept as <dir>.or when the rename succeeds.
			outDir.renameTo( new File( levelWorkDirName + ".or" ) );
		}
		if (!outDir.exists()) {
			boolean createres = outDir.mkdir();
			if (!createres) {
			throw new IOException( "Can not create output directory: " + outDir.getName());
			}
		}
		// This is the same path as outDir, so whatever is there is deleted and recreated, and the
		// directory always ends up empty.
		File resDir = new File( levelWorkDirName);
		if ( resDir.exists() ) {
			if ( !FileOps.deleteDir( resDir) ) {
				throw new IOException( "Can not delete old result directory: " + resDir.getName() );
			}
		}
		boolean createres = resDir.mkdir();
		if (!createres) {
			throw new IOException( "Can not create result directory: " + resDir.getName());
		}
	}//end of prepareFSToRun

	public Object getLogDescription() {
		return null;
	}//end of getLogDescription

	/** this method updates testlist with new test's paths */
	private void updateTestlistWithMaps() {
		// Without a map file, or when the file does not exist, test paths stay as parsed.
		if (mapFile == null) {
			return;
		}
		File mFile = new File( mapFile);
		if ( !mFile.exists() ) {
			return;
		}
		Hashtable mapTable = new Hashtable();
		try {
			BufferedReader br = new BufferedReader( new FileReader( mFile));
			try {
				String line = null;
				while( (line = br.readLine()) != null) {
					StringTokenizer st = new StringTokenizer( line);
					// Lines with fewer than two tokens are skipped and extra tokens are ignored. "t1
					// new/t1 x" maps t1 to new/t1, and a later line for the same test overrides an
					// earlier one.
					if ( st.countTokens() < 2 ) {
						continue;
					}
					String testName = st.nextToken();
					mapTable.put( testName, st.nextToken());
				}
			} finally {
				br.close();
			}
			TestList.updateTestMaps( mapTable);
		}
		catch( IOException ioe) {
			Logger.reportException( ioe);
		}
	}//end of updateTestlistWithMaps

	/** This method prints out files testlist.error
	 *and testlist.filtered from current badTests and filteredTests containers
	 **/
	public void printOutBadTests() {
		if ( badTests.size() == 0 && filteredTests.size() == 0 ) {
			return;
		}
		Logger.printlnToOut( "Some tests wont be added to the list. Check testlist.error and/or testlist.filtered");

		//try to write to testlist.error
		BufferedOutputStream bos = null;
		try {
			// Both files go next to the testlist directory. Each entry is a "#reason" line
			// followed by the statement in test list form, encoded with the platform default
			// charset.
			bos = new BufferedOutputStream( new RecoverableOutputStream( new UnbreakableFileOutputStream( levelWorkDirName + "/../testlist.error") ) );
			Enumeration e = badTests.elements();
			while( e.hasMoreElements() ) {
				BadTestListEntryException bte = (BadTestListEntryException)e.nextElement();
				TestListStatment tls = (TestListStatment)bte.getObj();
				byte[] arr = ( "#"+bte.toString()+"\n" ).getBytes();
				bos.write( arr, 0, arr.length );
				if (tls != null) {
					arr =  ( tls.printToTestListFile() +"\n" ).getBytes();
					bos.write( arr, 0, arr.length );
				}
			}
		}
		catch( Exception ioe) {
			Logger.reportException( ioe);
		}
		try {
			if (bos != null) {
				bos.close();
			}
		}
		catch( IOException ioe) {;}
		badTests = null;
		//try to write to testlist.filtered
		try {
			bos = new BufferedOutputStream( new RecoverableOutputStream( new UnbreakableFileOutputStream( levelWorkDirName + "/../testlist.filtered") ) );

			Enumeration e = filteredTests.elements();
			while( e.hasMoreElements() ) {
				TestExcludedException tee = (TestExcludedException)e.nextElement();
				TestListStatment tls = (TestListStatment)tee.getObj();
				// Filtered tests are also logged with status did_not_run.
				logNotRunTest(tls);
				
				byte[] arr = ( "#"+tee.toString()+"\n" ).getBytes();
				bos.write( arr, 0, arr.length );
				arr =  ( tls.printToTestListFile()+"\n" ).getBytes();
				bos.write( arr, 0, arr.length );
			}
		}
		catch( Exception ioe) {
			Logger.reportException( ioe);
		}
		try {
			if (bos != null) {
				bos.close();
			}
		}
		catch( IOException ioe) {;}
		filteredTests = null;
	}//end of printOutBadTests
	
	private void generateExpectedResultTab(String passFile, String failFile) {
		
	}
	
	private void logNotRunTest(TestListStatment tls){
		TestDescription test = new TestDescription();
		// test.rel.path is the test path without the suite part.
		test.addItem("name",(String)tls.getTestCaseName(true) );
		test.addItem("suite",tls.getTestSuite());
		test.addItem("test.rel.path",tls.getTestPathNoSuite());
		test.addItem("status","did_not_run");
		Logger.logData(test);
		
	}

}//end of class TestListLevelControl
