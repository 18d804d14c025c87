/*
 * Prepares and runs one JCK test as a level beneath a suite level. The constructor sets the level
 * name, then postInitConfig reads the test's description, creates and fills a work directory,
 * parses an optional .cfg script and builds the level command tree. The tree is assembled with the
 * suite's pre-exec part and environment symbols at the top, followed by CLASSPATH and library-path
 * exports and the javac, rmic and java exec statements derived from the description. Each exec
 * statement gets one Byte in exitCodeMaping, so that list lines up index by index with the exit
 * values the tree records. runTest executes the tree, and analyzeTestStatus walks both lists
 * together to mark the test passed, not run or failed.
 */
package tonga.ctl.lvl.tlc;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import tonga.ctl.lvl.ApplicationLevelControl;
import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.SetStatment;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

public class JckTestLevelControl extends DTongaTestLevelControl {

	/**
	 * Stored here but not read by any method shown.
	 */
	protected ServiceProviderManager srvProvider = null;
	/**
	 * Threads started by deployApplications; a null slot is skipped, and each index pairs with the
	 * same index of applicationArray.
	 */
	protected Thread[] appThreadArray = null;
	protected ApplicationLevelControl[] applicationArray = null;

	/**
	 * One Byte per exec statement in levelCmdTree, in tree order. Its length must equal the tree's
	 * exit value set, or analyzeTestStatus throws.
	 */
	protected Vector exitCodeMaping = new Vector();
	protected JckTestDescription jckTestDesc;

	/**
	 * "executeonly" skips javac and rmic and points CLASSPATH at the reference build; "precompile"
	 * skips the java runs; any other value, including the empty default, generates everything.
	 */
	protected String comporexecoverride="";

	/**
	 * Together with oldtest_name, this forms the CLASSPATH entry used when comporexecoverride is
	 * "executeonly".
	 */
	protected String oldinit_work_dir=null;
	protected String oldtest_name=null;

	public JckTestLevelControl(TestListItem _testItem, String _testBaseDir, LevelControl parent, ServiceProviderManager sProv, Output initOutput, String _comporexecoverride) throws Exception {
		super(_testItem, _testBaseDir,parent,false);
		comporexecoverride=_comporexecoverride;

		// A test "Foo.html" with case name "a" gets the level name "Foo.html#a"; with an empty
		// case name it is just "Foo.html".
		this.levelName = _testItem.getTestName()+(((String)_testItem.getTestCaseName(true)).equals("")?"":"#"+(String)_testItem.getTestCaseName(true));
		this.levelWorkDirName = (String)levelEnvTable.getEnv("init.work.dir") + "/" + _testItem.getTestWorkDir();

		this.srvProvider = sProv;
		oldinit_work_dir=(String)levelEnvTable.getEnv("run.reference.dir");
		oldtest_name=_testItem.getTestMapName();

		// The parent must be a SuiteLevelControl, or this cast throws ClassCastException.
		suiteCmdTree = (SuiteCommandTreeStorage)((SuiteLevelControl)parent).getCommandTree();

		postInitConfig(_testItem,initOutput,false,_testBaseDir);
	}

	/**
	 * The order of steps matters: the tree must exist with its symbols before
	 * configureToSaveStatus counts its exec statements, and only then may constructTestCommands
	 * append more statements together with their own mapping entries.
	 */
	protected void postInitConfig(TestListItem currTest, Output initOutput, boolean reportFNFException, String baseDir) throws Exception{
		String configFileSuffix = (String)currTest.getTestCaseName(true);

		// The description path is base/suiteOffset/relPath/testName, plus "#suffix" when a case
		// name is given.
		jckTestDesc = new JckTestDescription(TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+ currTest.getTestSuiteOffset() +"/"+ currTest.getTestRelPath()+"/"+currTest.getTestName()+(configFileSuffix.equals("")?"":"#"+configFileSuffix));
		jckTestDesc.parseConfig();

		String enc = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("TONGA_ENCODING"));
		// The returned name is relative to init.work.dir, as the later joins show.
		String testWd = FileOps.createWorkDir(TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+ currTest.getTestSuiteOffset() +"/"+ currTest.getTestRelPath()+"/"+currTest.getTestName(), (String)levelEnvTable.getEnv("init.work.dir"), currTest.getTestName()+(configFileSuffix.equals("")?"":"#"+configFileSuffix), true);

		FileOps.copyFiles(TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+ currTest.getTestSuiteOffset() +"/"+ currTest.getTestRelPath()+"/"+currTest.getTestName(), (String)levelEnvTable.getEnv("init.work.dir"), testWd, enc, true);
		currTest.setTestWorkDir(testWd);
		// This replaces the work directory name set in the constructor, now rooted at baseDir.
		levelWorkDirName = baseDir + "/" + testWd;

		File cfgFile = getCfgFile(currTest.getTestName()+(configFileSuffix.equals("")?"":"#"+configFileSuffix) ,TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+ currTest.getTestSuiteOffset() +"/"+ currTest.getTestRelPath());
		// Without a cfg file, levelCmdTree is left as it was; addTongaSymbols creates one if it is
		// still null.
		if(cfgFile != null) {
			EnvParser parser = new EnvParser(cfgFile, enc , true);
			levelCmdTree = parser.parseIt(levelConfigFileType);

			FileOps.copy_writer(TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+ currTest.getTestSuiteOffset() +"/"+ currTest.getTestRelPath()+"/"+currTest.getTestName()+(configFileSuffix.equals("")?"":"#"+configFileSuffix) + ".cfg", (String)levelEnvTable.getEnv("init.work.dir")+"/"+testWd+"/"+currTest.getTestName()+(configFileSuffix.equals("")?"":"#"+configFileSuffix)+".cfg", ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("TONGA_PREP_ENCODING")), true);
		}

		// A case name is derived only when none was given or it equals the test name. The
		// description's "name" entry wins; otherwise it comes from the file name.
		if(configFileSuffix.equals("") || configFileSuffix.equals(currTest.getTestName())) {
			Object obj = jckTestDesc.getDescription("name");
			if(obj == null) {
				String fileName = currTest.getTestName();
				if (fileName.indexOf(".html") != -1) {
					// Five characters are cut from the end whenever ".html" occurs, for example
					// "Foo.html" becomes "Foo".
					fileName = fileName.substring(0, fileName.length() - 5);
				}

				// For "index.html", the last directory of the relative path is used instead, so
				// "api/lang/" yields "lang".
				if(fileName.equals("index")) {
					fileName = findLastName(currTest.getTestRelPath());
				}

				currTest.setTestCaseName(fileName);
				configFileSuffix = null;

			} else {
				// The "name" description is an Object[], and only its first element is used.
				configFileSuffix = (String)((Object[])obj)[0];
				currTest.setTestCaseName((String)((Object[])obj)[0]);
			}
		}

		addTongaSymbols();

		configureToSaveStatus();

		configureLevelExecStatment();

		// The test page is copied into the work directory under the final case name with a .html
		// extension.
		FileOps.copy_writer(TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+ currTest.getTestSuiteOffset() +"/"+ currTest.getTestRelPath()+"/"+currTest.getTestName(), (String)levelEnvTable.getEnv("init.work.dir")+"/"+testWd+"/"+((String)currTest.getTestCaseName(true))+".html", ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("TONGA_PREP_ENCODING")), true);
	}


	/**
	 * This is main method of Level Control. It organize test run by accesing other methods.
	 */
	@Override
	public void runTest() {
		try {
			beginExecMark = Logger.getUTCTime();
	  		// Any commands attached to the test item run before the level tree.
	  		if(testItem.getTestCommandStorage() != null) {
				((CommandTreeStorage)testItem.getTestCommandStorage()).executeTree(levelExecutor);
	  		}

			long execId = levelCmdTree.executeTree(levelExecutor);
			// The suite's TEST_EPILOG part runs after the test, unless it ended with exit or return;
			// its statuses are not judged.
			if(suiteCmdTree != null && execId != 1L && execId != 2L) {
				suiteCmdTree.getTreePart(SuiteCommandTreeStorage.TEST_POST_EXEC).executeTree(levelExecutor);
			}

			// setTestStatus runs before endExecMark is taken and before the exit values are
			// analysed.
			setTestStatus();

			endExecMark = Logger.getUTCTime();

			// 0 = passed, 5 = not run, anything else = failed
			if(analyzeTestStatus() == 0){
				testItem.setTestStatus(TestListItem.TEST_PASS);
			} else  if(analyzeTestStatus() == 5){
				testItem.setTestStatus(TestListItem.TEST_UNDEFINED);
			} else {
				testItem.setTestStatus(TestListItem.TEST_FAIL);
			}
		}
		catch (Exception e) {
			endExecMark = Logger.getUTCTime();
			Logger.reportException(e);
			testItem.setTestStatus(TestListItem.TEST_INCOMPLETE);
		}
	}

	/**
	 * Both appThreadArray and applicationArray must be set before this call. The first failure
	 * sets exit status 110, prints the error and rethrows, so later threads are not started.
	 */
	protected void deployApplications() throws Exception {
		for(int i = 0; i < appThreadArray.length; i++) {
			if(appThreadArray[i] != null) {
				try {
					levelOutput.printlnToTlog("deploy $host "+levelName+"_"+i);
					registerChildThread(levelName+"_"+i, applicationArray[i], appThreadArray[i]);
					appThreadArray[i].start();
				} catch(Exception e) {
					levelEnvTable.setExitStat(new Integer(110));
					try {
						levelOutput.printlnToError(e.toString());
					} catch(IOException ioe) {}

					throw e;
				}
			}
		}
	}

	/**
	 * The "keywords" description must be a Byte holding the compile/execute/serial/positive bits;
	 * any other type fails the cast.
	 */
	protected void configureLevelExecStatment() throws Exception {
		//get type of test: compile or run
		byte testType = ((Byte)jckTestDesc.getDescription("keywords")).byteValue();
		//get compile/run commands and put them in the tree
		constructTestCommands(jckTestDesc, testType);
	}

	/**
	 * Each exec statement already in the tree gets a JCK_UNKNOWN entry, so mapping indexes stay
	 * aligned with the statements appended afterwards.
	 */
	protected void configureToSaveStatus() {
		int num = levelCmdTree.countExecStatments();
		for(int i = 0; i < num; i++) {
			exitCodeMaping.add(new Byte(JckTestDescription.JCK_UNKNOWN));
		}

		levelCmdTree.configureToSaveStatus();
	}

	/**
	 * The suite pre-exec part is added to the top first, so the settings added to the top
	 * afterwards come ahead of it.
	 */
	protected void addTongaSymbols() {
		addSuiteTree(true);

		CommandTreeStorage stor = new CommandTreeStorage(CommandTreeStorage.TESTLEVEL_CONFIG);

		stor.addNext(new SetStatment("TEST_DEST_DIR", new String[] {"(GET_ENV:ep:test.name)"}));
		stor.addNext(new SetStatment("TESTNAME", new String[] {"(GET_ENV:ep:test.case.name)"}));
		stor.addNext(new SetStatment("testName", new String[] {"(GET_ENV:ep:test.name)"}));
		stor.addNext(new SetStatment("TESTDIR", new String[] {"(GET_ENV:ep:test.work.dir)"}));
		stor.addNext(new SetStatment("testWorkDir", new String[] {"(GET_ENV:ip:test.work.dir)/"}));
		stor.addNext(new SetStatment("tlogOutFile", new String[] {"(GET_ENV:ip:test.work.dir)/(GET_ENV:ip:test.name).tlog"}));
		stor.addNext(new SetStatment("testErrFile", new String[] {"(GET_ENV:ip:test.work.dir)/(GET_ENV:ip:test.name).err"}));
		stor.addNext(new SetStatment("EXECUTE_CLASS", new String[] {"(GET_ENV:ip:test.name)"}));

		// A test with neither a cfg file nor a suite pre-exec part gets an empty tree here.
		if(levelCmdTree == null) levelCmdTree = new CommandTreeStorage(CommandTreeStorage.TESTLEVEL_CONFIG);
		levelCmdTree.addToTop(stor);
	}

	/**
	 * Only exec statements add an entry to exitCodeMaping; SetStatments do not, because they
	 * produce no exit value.
	 */
	protected void constructTestCommands(JckTestDescription jtd, byte testType) throws Exception {
		Vector vec = null;
		ExecStatment es = null;

		//add system path to classpath (bit 1 = compile, bit 2 = execute)
		if((testType & JckTestDescription.JCK_COMPILE)!=0 || (testType & JckTestDescription.JCK_EXECUTE)!=0) {
			// With "executeonly", classes come from the reference directory and test map name
			// instead of the fresh work directory.
			if(!comporexecoverride.equals("executeonly")) {
				levelCmdTree.addNext(new SetStatment("CLASSPATH", new String [] {"(GET_ENV:iu:test.work.dir)(GET_ENV:iu:PS)(GET_ENV:iu:CLASSPATH)"}));
			} else {
				levelCmdTree.addNext(new SetStatment("CLASSPATH", new String [] {oldinit_work_dir +"/"+oldtest_name+"(GET_ENV:iu:PS)(GET_ENV:iu:CLASSPATH)"}));
			}
			vec = new Vector();
			vec.add("CLASSPATH");
			es = ExecStatment.createInstance("export", vec);
			levelCmdTree.addNext(es);
			// The export is an exec statement, so it needs its JCK_UNKNOWN entry as well.
			exitCodeMaping.add(new Byte(JckTestDescription.JCK_UNKNOWN));

			// LD_LIBRARY_PATH is appended to the platform's own library path variable on wintel,
			// hp-ux and macOS; other values of ARCH get no extra export.
			String arch = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("ARCH"));
			if(arch.equals("wintel")) {
				levelCmdTree.addNext(new SetStatment("PATH", new String [] {"(GET_ENV:iu:PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
				vec = new Vector();
				vec.add("PATH");
				es = ExecStatment.createInstance("export", vec);
				levelCmdTree.addNext(es);
				exitCodeMaping.add(new Byte(JckTestDescription.JCK_UNKNOWN));
			} else if(arch.equals("hp-ux")) {
				levelCmdTree.addNext(new SetStatment("SHLIB_PATH", new String [] {"(GET_ENV:iu:SHLIB_PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
				vec = new Vector();
				vec.add("SHLIB_PATH");
				es = ExecStatment.createInstance("export", vec);
				levelCmdTree.addNext(es);
				exitCodeMaping.add(new Byte(JckTestDescription.JCK_UNKNOWN));
			} else if(arch.equals("mac_os_x") || arch.startsWith("macos")) {
				levelCmdTree.addNext(new SetStatment("DYLD_LIBRARY_PATH", new String [] {"(GET_ENV:iu:DYLD_LIBRARY_PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
				vec = new Vector();
				vec.add("DYLD_LIBRARY_PATH");
				es = ExecStatment.createInstance("export", vec);
				levelCmdTree.addNext(es);
				exitCodeMaping.add(new Byte(JckTestDescription.JCK_UNKNOWN));
			}

			/*** JCK option ***/

			String suiteUrl = "(GET_ENV:iu:TESTBASE)/" + testItem.getTestSuite() + "/testsuite.html";
			String testUrl = "(GET_ENV:iu:TESTBASE)/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath() + "/" + testItem.getTestName();

			levelCmdTree.addNext(new SetStatment("test", new String [] {testUrl}));

			levelCmdTree.addNext(new SetStatment("testURL", new String [] {"file://"+testUrl}));
			levelCmdTree.addNext(new SetStatment("testSuiteRootURL", new String [] {"file://"+suiteUrl}));
		}

		// javac and rmic statements are only generated for tests of type "jck".
		if(testItem.getTestType().equals("jck")) {
			if((testType & JckTestDescription.JCK_COMPILE)!=0) {
				if(!comporexecoverride.equals("executeonly")) {
					// When JAVAC is empty or blank, JAVA_HOME/bin/javac is used; RMIC and JAVA
					// fall back the same way below.
					String javac = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("JAVAC"));
					if(javac==null || javac.trim().length() == 0) {
						String javahome = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("JAVA_HOME"));
						javac = javahome+"/bin/javac";
					}

					// bit 4: compile each source separately
					if((testType & JckTestDescription.JCK_SERIAL)!=0) {
						String[] javaSrc = getStringArray(jtd.getDescription("source"));
						for(int i=0; javaSrc != null && i < javaSrc.length; i++)  {
							vec = new Vector();
							vec.add("(GET_ENV:eu:JAVAC_OPTS)");
							vec.add("-d");
							vec.add("(GET_ENV:eu:test.work.dir)");
							vec.add("(GET_ENV:iu:TESTBASE)/(GET_ENV:iu:test.testlist.prefix)/"+javaSrc[i]);
							es = ExecStatment.createInstance(javac, vec);
							levelCmdTree.addNext(es);
							exitCodeMaping.add(new Byte(testType));
						}
					} else {
						String[] javaSrc = getStringArray(jtd.getDescription("source"));
						vec = new Vector();
						vec.add("(GET_ENV:eu:JAVAC_OPTS)");
						vec.add("-d");
						vec.add("(GET_ENV:eu:test.work.dir)");
						for(int i=0; javaSrc != null && i < javaSrc.length; i++)  {
							vec.add("(GET_ENV:iu:TESTBASE)/(GET_ENV:iu:test.testlist.prefix)/"+javaSrc[i]);
						}
						es = ExecStatment.createInstance(javac, vec);
						levelCmdTree.addNext(es);
						exitCodeMaping.add(new Byte(testType));
					}
				}
			}

			// "rmicClasses" takes precedence over "rmicClass". The rmic step depends only on the
			// test type and the override, not on the compile bit.
			String[] rmicClasses = getStringArray(jtd.getDescription("rmicClasses"));
			if(rmicClasses == null) {
				rmicClasses = getStringArray(jtd.getDescription("rmicClass"));
			}
			if(rmicClasses != null && rmicClasses.length > 0 && !comporexecoverride.equals("executeonly")) {
				String rmic = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("RMIC"));
				if(rmic==null || rmic.trim().length()==0) {
					String javahome = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("JAVA_HOME"));
					rmic = javahome+"/bin/rmic";
				}

				vec = new Vector();
				vec.add("(GET_ENV:eu:RMIC_OPTS)");
				vec.add("-d");
				vec.add("(GET_ENV:eu:test.work.dir)");
				for(int i=0; i < rmicClasses.length; i++)  {
					vec.add(rmicClasses[i]);
				}

				es = ExecStatment.createInstance(rmic, vec);
				levelCmdTree.addNext(es);
				exitCodeMaping.add(new Byte(testType));

			}
		}

		// Each executeClass gets its own java statement and mapping entry, so the final entry of a
		// test that executes is its last java run.
		if((testType & JckTestDescription.JCK_EXECUTE) !=0 && !comporexecoverride.equals("precompile")) {
			String[] javaCls = getStringArray(jtd.getDescription("executeClass"));
			String java = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("JAVA"));
			if(java == null || java.trim().length() == 0) {
				String javahome = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("JAVA_HOME"));
				java = javahome+"/bin/java";
			}

			for(int i = 0; javaCls != null &&  i < javaCls.length; i++) {
				vec = new Vector();
				vec.add("(GET_ENV:eu:JAVA_OPTS)");
				vec.add(javaCls[i]);
				String args = getJavaClassesParam(testType, jtd.getDescription("context"), jtd.getDescription("executeArgs"));
				if(args.length() != 0)  {
					// The argument string is parsed into a throwaway ExecStatment only to split it
					// into parameters, which are then appended after the class name.
					es = (ExecStatment)EnvParser.parseArguments(args, ExecStatment.createInstance("fake"));
					Vector vec1 = es.getParamVec();
					for (int j = 0; vec1 != null && j < vec1.size(); j++) {
						vec.add((String)vec1.get(j));
					}
				}

				es = ExecStatment.createInstance(java, vec);
				levelCmdTree.addNext(es);
				exitCodeMaping.add(new Byte(testType));
			}
		}
	}

	/**
	 * toTop selects the pre-exec part to prepend or the post-exec part to append. An empty part
	 * (last == null) leaves the tree unchanged.
	 */
	private void addSuiteTree(boolean toTop) {
		if(suiteCmdTree == null) {
			return;
		}

		CommandTreeStorage suiteCTS = null;
		// 22 = suite setup part, 23 = suite cleanup part
		suiteCTS = suiteCmdTree.getTreePart(toTop?SuiteCommandTreeStorage.TEST_PRE_EXEC:SuiteCommandTreeStorage.TEST_POST_EXEC);

		LangComponent comp = suiteCTS.head;
		if(suiteCTS.last == null) {
			return;
		}

		while(comp != null) {
			comp = comp.next;
		}

		// Without a level tree, the suite part object itself becomes the level tree.
		if(levelCmdTree == null) {
			levelCmdTree = suiteCTS;
		} else if(toTop) {
			levelCmdTree.addToTop(suiteCTS);
		} else {
			levelCmdTree.addToBottom(suiteCTS);
		}
	}

	protected String[] getStringArray(Object obj) {
		return JckTestDescription.getStringArray(obj);
	}

	/**
	 * Each context name becomes a flag followed by a value, for example context ["foo"] gives
	 * "-foo (GET_ENV:eu:foo)" when foo is set in the environment and "-foo true" otherwise. These
	 * flags are combined with the executeArgs entries into one string.
	 */
	protected String getJavaClassesParam(byte testType, Object context, Object param) {
		Vector vec = new Vector();
		String[] contextArr = JckTestDescription.getStringArray(context);
		for(int i = 0; contextArr != null && i < contextArr.length; i++) {
			vec.add("-"+contextArr[i]);
			Object obj = levelEnvTable.getEnv(contextArr[i]);
			if(obj != null) {
				vec.add("(GET_ENV:eu:"+contextArr[i]+")");
			} else {
				vec.add("true");
			}
		}

		String[] arr = ArrayOps.add(JckTestDescription.getStringArray(param), ArrayOps.vectorToStrArr(vec));

		return ArrayOps.arrToStr(arr);
	}

	/**
	 * Returns 0 when every checked entry succeeds and 1 at the first failing entry found walking
	 * backwards. It throws IncompleteException when the two lists differ in length.
	 */
	protected int analyzeTestStatus() throws IncompleteException {
		Object[] exitSet = levelCmdTree.getExitValSet();
		Object[] mapingObj = exitCodeMaping.toArray();

		Logger.debugMessage("exitCodeMaping: ");
		ArrayOps.printArr(mapingObj);
		Logger.debugMessage("exitSet: ");
		ArrayOps.printArr(exitSet);

		if(mapingObj.length != exitSet.length) {
			throw new IncompleteException(testItem.toString()+" exitCodeMaping: "+mapingObj.length+"; exitCodes: "+exitSet.length);
		}

		// The walk runs from the last entry to the first, so the final statement, which
		// checkComponentStat may treat as a negative test, is judged first.
		int mPos = mapingObj.length - 1;
		while(mPos > -1) {
			byte execType = ((Byte)mapingObj[mPos]).byteValue();
			// entries with the high bit set are not checked
			if((execType & ~0x7f) == 0) {
				if(checkComponentStat(((Integer)exitSet[mPos]).intValue(), execType, mPos, mapingObj.length-1) == 5) {
					return 5;
				} else if(checkComponentStat(((Integer)exitSet[mPos]).intValue(), execType, mPos, mapingObj.length-1) == 0 || checkComponentStat(((Integer)exitSet[mPos]).intValue(), execType, mPos, mapingObj.length-1) == 5) {
					mPos--;
				} else {
				return 1;
				}
			} else {
				mPos--;
			}
		}

		return 0;
	}


	/**
	 * A status of 0 or 95 counts as success. The entry at the final index of the whole list, unless
	 * its type has bit 0x40, is negative: 97 and 1 count as success and 0 as failure. Returns only
	 * 0 or 1.
	 */
	private int checkComponentStat(int status, byte execType, int pos, int lastPos) {
		// Example for the final entry of a test without the positive bit: status 1 gives res 0
		// (pass), status 0 gives res 1 (fail), and status 3 stays 3 (fail). For a positive test,
		// 95 becomes 0.
		int res = 0;

		if((execType & JckTestDescription.JCK_POSITIVE) != 0 || pos != lastPos) {
			res = status == 95?0:status;
		} else {
			res = status == 97 || status == 1 ?0:(status == 0?1:status);
		}

		// Both branches turn a nonzero res into 1, so callers only ever see 0 or 1.
		if((execType & JckTestDescription.JCK_POSITIVE) != 0 || pos != lastPos) {
			if(res != 0) {
				return 1;
			}
		} else if(res != 0) {
				return 1;
		}

		return 0;
    }

	/**
	 * Returns the last path segment after dropping trailing slashes, for example "a/b/" gives "b"
	 * and "abc" gives "abc". An empty path drives pos below zero, and substring then throws.
	 */
	private static String findLastName(String path) {
		int pos = path.length();
		int prePos = -1;

		while((prePos = path.lastIndexOf('/', pos-1)) == pos-1) {
			pos--;
		}

		return path.substring(prePos+1, pos);
	}

}
