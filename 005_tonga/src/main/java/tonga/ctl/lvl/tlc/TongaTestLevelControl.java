/*
 * Builds and judges one test run: at construction it assembles a command tree for the test, and
 * runTest executes that tree and sets the test's pass, fail, undefined or incomplete status. The
 * tree starts with environment settings and the suite's per-test prologue. It then gets statements
 * chosen by the test type, such as classpath exports, idlj, javac, rmic, java or an svm call. Each
 * exec or loop statement gets a byte flag in exitCodeMaping at the index of its saved exit value.
 * After execution, a diff of output files against golden files decides first, and then the exit
 * codes, judged from last to first. The comporexecoverride mode "precompile" drops the diff and
 * most run steps, and "executeonly" drops compile steps and takes classes from the reference
 * directory.
 */
package tonga.ctl.lvl.tlc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.lib.diff;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ArgListStatment;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.ExecStatmentBase;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LoopStatment;
import tonga.util.parser.lcomponent.RedirectComponent;
import tonga.util.parser.lcomponent.SetStatment;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Keeps the suite command tree taken from its parent and the level command tree it fills; runTest
 * executes both through levelExecutor.
 */
public class TongaTestLevelControl extends DTongaTestLevelControl {
    
    /**
     * The flags are distinct bits tested with &, so an entry carrying UNKNOWN is skipped by
     * analyzeTestStatus whatever else is set.
     */
    private static final byte TONGA_UNKNOWN  = 1;
    private static final byte TONGA_POSITIVE = 2;
    private static final byte TONGA_NEGATIVE = 4;
    /**
     * Index 0 is a plain exit code and index 1 a character code ('_' is 95, 'a' is 97);
     * checkComponentStat accepts either one.
     */
    public  static final byte[] EXIT_SUCCESS = { 0, '_' };
    public  static final byte[] EXIT_FAILURE = { 1, 'a' };
    
    /**
     * Selects which statements configureLevelExecStatment appends; the constructor replaces this
     * default with the test item's own type.
     */
    protected String testType               = "execute_script";
    protected ServiceProviderManager srvProvider = null;
    /**
     * One Byte flag per exec or loop statement in levelCmdTree, in tree order, matched by index
     * against the tree's exit value set.
     */
    protected Vector exitCodeMaping         = new Vector();
    /**
     * The last java, svm or script statement added; its standard output is sent to the .eout file
     * that runDiff compares by default.
     */
    protected ExecStatment finalExecStatment = null;
    /**
     * Only the values "precompile" and "executeonly" change behaviour; any other value, including
     * the empty default, keeps both the compile and the run phases.
     */
    protected String comporexecoverride     = "";
    /**
     * Taken from run.reference.dir; in executeonly mode this directory joined with oldtest_name
     * goes on CLASSPATH instead of the work directory.
     */
    protected String oldinit_work_dir = null;
    protected String oldtest_name = null;
    /**
     * The parent must be a SuiteLevelControl, since it is cast to get the suite tree; the work dir
     * joins init.work.dir and the item's work dir, so /r/ws and a/b give /r/ws/a/b.
     */
    public TongaTestLevelControl(TestListItem _testItem,
            String  _testBaseDir, LevelControl parent,
            ServiceProviderManager sProv,
            Output initOutput, String _comporexecoverride) throws Exception {
        
        super(_testItem, _testBaseDir, parent, false);
        comporexecoverride = _comporexecoverride;
        levelName           = (String) testItem.getTestCaseName(true);
        levelWorkDirName    = (String) levelEnvTable.getEnv("init.work.dir")
        + "/" + testItem.getTestWorkDir();
        srvProvider         = sProv;
        suiteCmdTree        = (SuiteCommandTreeStorage)
        ((SuiteLevelControl) parent).getCommandTree();
        
        testType            = testItem.getTestType();
        oldinit_work_dir = (String) levelEnvTable.getEnv("run.reference.dir");
        oldtest_name = _testItem.getTestMapName();
        // Only execute_script tests ask the base configuration to report a missing file; every
        // other type passes false.
        if(testType.equals("execute_script")){
        postInitConfig(_testItem, initOutput, true,  _testBaseDir);}
        else{postInitConfig(_testItem, initOutput, false,  _testBaseDir);}
        
    }
    
    /**
     * The order of steps keeps exitCodeMaping aligned: the prologue and symbols go to the top
     * first, then each exec statement already in the tree gets an UNKNOWN flag, and only then are
     * the type-specific statements appended with their own flags.
     */
    protected void postInitConfig(TestListItem currTest, Output initOutput,
            boolean reportFNFException, String baseDir) throws Exception{
        
        super.postInitConfig(currTest, initOutput,reportFNFException, baseDir, true, false);
        
        // Base configuration can leave no test-level tree, so an empty one is made for the appends
        // that follow.
        if(levelCmdTree == null)
            levelCmdTree = new CommandTreeStorage(CommandTreeStorage.TESTLEVEL_CONFIG);
        
        addTongaSymbols();
        configureToSaveStatus();
        configureLevelExecStatment();
        
    }
    
    @Override
    public void runTest() {
        // Any exception, including IncompleteException from a flag and exit count mismatch, marks
        // the test incomplete rather than failed.
        try {
            beginExecMark = Logger.getUTCTime();
            
            // The item's own command storage, when present, runs before the level tree.
            if(testItem.getTestCommandStorage() != null)
                ((CommandTreeStorage)testItem.getTestCommandStorage())
                .executeTree(levelExecutor);
            
            long execId = levelCmdTree.executeTree(levelExecutor);
            // The suite's TEST_EPILOG part runs after the test, unless it ended with exit or return
            // (as in DTongaTestLevelControl); its statuses are not judged.
            if (suiteCmdTree != null && execId != 1L && execId != 2L)
                suiteCmdTree.getTreePart(SuiteCommandTreeStorage.TEST_POST_EXEC).executeTree(levelExecutor);
            // Analysis reads output files, so it waits until the level output reports all of them
            // closed.
            setTestStatus();
            endExecMark     = Logger.getUTCTime();
            levelOutput.waitUntilAllDDClosed();
            
            // analyzeTestStatus is called again for the second test, so runDiff runs and rewrites
            // the .diff files once per call; 0 passes, 5 marks the test undefined, anything else
            // fails it.
            if(analyzeTestStatus() == 0)
                testItem.setTestStatus(TestListItem.TEST_PASS);
            else if (analyzeTestStatus() == 5){
                testItem.setTestStatus(TestListItem.TEST_UNDEFINED);
            }
            else
                testItem.setTestStatus(TestListItem.TEST_FAIL);
        } catch(Exception e) {
            endExecMark = Logger.getUTCTime();
            Logger.reportException(e);
            testItem.setTestStatus(TestListItem.TEST_INCOMPLETE);
        }
        
    }
    
    /**
     * Returns 1 when the diff finds differences (not checked in precompile mode); otherwise 5, 1
     * or 0 from the exit codes. Unequal lengths of mapping and exit set throw IncompleteException.
     */
    protected int analyzeTestStatus() throws IncompleteException {
        Object[] exitSet = levelCmdTree.getExitValSet();
        
        if (!comporexecoverride.equals("precompile") && runDiff() > 0) {
            return 1;
        }
        
        Object[] mapingObj = exitCodeMaping.toArray();
        
        Logger.debugMessage("exitCodeMaping: ");
        ArrayOps.printArr(mapingObj);
        
        Logger.debugMessage("exitSet: ");
        ArrayOps.printArr(exitSet);
        
        if(mapingObj.length != exitSet.length)
            throw new IncompleteException(
                this.testItem.toString() +
                " exitCodeMaping: " + mapingObj.length +
                "; exitCodes: "     + exitSet.length);
        
        // Walks from the last statement back, so the final run step is judged first. Example:
        // flags [UNKNOWN, POSITIVE, NEGATIVE] with exits [0, 0, 1]: index 2 maps 1 to 0, index 1
        // maps 0 to 0, index 0 is skipped, and the result is 0.
        for(int mPos = mapingObj.length-1; mPos > -1; mPos--){
            byte execType   = ((Byte) mapingObj[mPos]).byteValue();
            
            if((execType & TONGA_UNKNOWN) != 0)
                continue;
            // A component result of 5 stops the walk with 5; any other nonzero result stops it
            // with 1.
            if(checkComponentStat(
                    ((Integer) exitSet[mPos]).intValue(), execType,
                    mPos, mapingObj.length -1) == 5)
                return 5;
            else if(checkComponentStat(
                    ((Integer) exitSet[mPos]).intValue(), execType,
                    mPos, mapingObj.length -1) != 0 &&
                    checkComponentStat(
                    ((Integer) exitSet[mPos]).intValue(), execType,
                    mPos, mapingObj.length -1) != 5) {
                return 1;
            }
        }
        
        return 0;
        
    }
    
    /**
     * Maps one saved exit code to 0 for success or to a nonzero result; timeout and negative
     * handling apply only at the last position.
     */
    private int checkComponentStat(int status,   byte execType, int pos,
            int lastPos) {
        
        // 151 is the exit status of a timed-out execution
        if(pos == lastPos && status == ExecStatmentBase.EXEC_TIMEOUT){
            // The test is flagged as timed out even when TEST_TIMEOUT_MEANS turns the timeout into
            // a pass.
            testItem.setTestTimeouted();
            String tmPass = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TEST_TIMEOUT_MEANS"));
            // Only the exact texts pass or PASS make a timeout succeed; otherwise 151 is returned
            // and the test fails.
            if(tmPass != null && (tmPass.equals("pass") || tmPass.equals("PASS")))
                return 0;
            else
                return status;
        }
        
        // In the positive branch below, 0 or 95 give 0 and any other code is returned as is, so
        // exit 5 makes the test undefined and exit 3 fails it.
        int res = 0;
        
        // The negative expectation applies only at the last position. At that position exit 1 or
        // 97 maps to 0 and exit 0 to 1 (as in JtregTestLevelControl), and any earlier NEGATIVE
        // entry is judged as a positive one.
        if( (TONGA_NEGATIVE & execType) != 0 && pos == lastPos)
            res = (status == EXIT_FAILURE[1] || status == EXIT_FAILURE[0])?
                0 : (status == EXIT_SUCCESS[0] ? 1 : status);
        else
            res = (status == EXIT_SUCCESS[1] || status == EXIT_SUCCESS[0])?
                0 : status;
        
        return res;
    }
    
    /**
     * Flags each exec statement already in the tree as UNKNOWN, so prologue statements such as
     * export testWorkDir never decide the outcome, then has the tree save statuses.
     */
    protected void configureToSaveStatus(){
        int num = levelCmdTree.countExecStatments();
        
        for(int i = 0; i < num; i++)
            exitCodeMaping.add(new Byte(TONGA_UNKNOWN));
        
        levelCmdTree.configureToSaveStatus();
    }
    
    /**
     * Sets WORKDIR to the parent of init.work.dir and pushes a block of symbol definitions above
     * everything else in the tree.
     */
    protected void addTongaSymbols(){
        // Added first, so the block built below, which also goes to the top, ends up ahead of the
        // suite prologue.
        addSuiteTree(true);
        
        CommandTreeStorage stor = new CommandTreeStorage(CommandTreeStorage.TESTLEVEL_CONFIG);
        String wdWithIdent = (String)  levelEnvTable.getEnv("init.work.dir");
        
        // Examples: ws gives ., /ws gives /, and /r/ws gives /r.
        int slashPos = wdWithIdent.lastIndexOf('/');
        
        switch(slashPos){
            case -1:
                wdWithIdent = ".";
                break;
            case 0:
                wdWithIdent = "/";
                break;
            default:
        }
        
        if(slashPos > 0)
            wdWithIdent = wdWithIdent.substring(0,slashPos);
        
        levelEnvTable.setEnv("WORKDIR", wdWithIdent);
        
        // The GET_ENV texts are passed into the statements as they stand, not looked up now.
        stor.addNext(new SetStatment("TEST_DEST_DIR",
                new String[]{testItem.getTestWorkDir()}));
        
        stor.addNext(new SetStatment("TESTNAME",
                new String[]{"(GET_ENV:eu:test.case.name)"}));
        stor.addNext(new SetStatment("testName",
                new String[]{testItem.getTestRelPath()
                +"/" + testItem.getTestSuiteOffset() + "/"
                + testItem.getTestName()}));
        
        stor.addNext(new SetStatment("TESTDIR",
                new String[]{"(GET_ENV:eu:test.work.dir)"}));
        stor.addNext(new SetStatment("testWorkDir",
                new String[]{"(GET_ENV:eu:test.work.dir)/"}));
        // export is an exec statement, so configureToSaveStatus gives it an UNKNOWN flag.
        stor.addNext(new ExecStatment("export", "testWorkDir"));
        
        stor.addNext(new SetStatment("tlogOutFile",
                new String[]{"(GET_ENV:iu:test.work.dir)"+
                "/(GET_ENV:iu:test.name).tlog"}));
        
        stor.addNext(new SetStatment("testErrFile",
                new String[]{"(GET_ENV:iu:test.work.dir)"+
                "/(GET_ENV:iu:test.name).err"}));
        
        levelEnvTable.setEnv("/", new String[]{"/"});
        
        // indexOf != 0 means the relative path does not start with modena; such tests run the test
        // name as class, the others run X.
        if(testItem.getTestRelPath().indexOf("modena") != 0 )
            stor.addNext(new SetStatment("EXECUTE_CLASS",
                    new String[]{"(GET_ENV:iu:test.name)"}));
        else
            stor.addNext(new SetStatment("EXECUTE_CLASS",
                    new String[]{"X"}));
        
        // addToTop places this block before the suite prologue added earlier.
        levelCmdTree.addToTop(stor);
    }
    /**
     * Appends the type-specific statements after APPLICATION_TIMEOUT; each exec or loop statement
     * pushes its flag right after being added, and an unknown test type adds nothing more.
     */
    protected void configureLevelExecStatment() throws Exception{
        levelCmdTree.addNext(new SetStatment("APPLICATION_TIMEOUT",
                new String[]{"(GET_ENV:eu:TIMEOUT)"}));
        if(testType.equals("execute_script")){
        
            // execute_script runs TONGA_EXECUTE with TEST_ARGS as a positive statement after the
            // classpath and library path exports.
            addTestWorkDirToClasspath();
            Vector vec = new Vector();
            vec.add("(GET_ENV:eu:TEST_ARGS)");
            
            
            ExecStatment es = ExecStatment.createInstance("(GET_ENV:eu:TONGA_EXECUTE)",
                            vec);
            
            
            levelCmdTree.addNext(es);
            finalExecStatment = es;
            exitCodeMaping.add(new Byte(TONGA_POSITIVE));
        }
        else if(testType.equals("compile_and_execute")){
            runCompileAndExec(false);
        }
        else if(testType.equals("compile_negative")){
            runCompile(false, false);
        }
        else if(testType.equals("compile_positive")){
            runCompile(false, true);
        }
        else if(testType.equals("execute_negative")){
            runExecuteNeg();
        }
        else if(testType.equals("execute_positive")){
            runExecutePos();
        }
        else if(testType.equals("compile_and_execute_script")){
        	// Unlike the other compile-and-run types, this one adds no classpath or library path
        	// statements.
        	if (!comporexecoverride.equals("executeonly")) {
                        doJavacPart(false, true);
        	}
        	if (!comporexecoverride.equals("precompile")) {
                        doExecPart(true);
                }
        }
        else if(testType.equals("compile_execute_serial")){
            runCompileAndExec(true);
        }
        else if(testType.equals("idl_compile_execute")){
            runIdlCompileExec();
        }
        else if(testType.equals("rmic_compile_execute")){
            runRmiCompileExec();
        }
        else if(testType.equals("jni_compile_execute_serial")){
            // Uses the same path as compile_execute_serial: one javac per source in a loop, then
            // java.
            runCompileAndExec(true);
        }
        else if(testType.equals("compile_negative_serial")){
	    // In executeonly mode the serial compile-only types add nothing beyond
	    // APPLICATION_TIMEOUT.
	    if (!comporexecoverride.equals("executeonly")) {
		addTestWorkDirToClasspath(); 
		doJavacPart(true, false);
	    }
        }
        else if(testType.equals("compile_positive_serial")){
	    if (!comporexecoverride.equals("executeonly")) {
		addTestWorkDirToClasspath();
		doJavacPart(true, true);
	    }
        }

        // Only the last run statement writes <test.name>.eout in the work dir; compile-only types
        // leave finalExecStatment null and redirect nothing.
        if(finalExecStatment != null){
            RedirectComponent rc = new RedirectComponent('>');
            
            rc.addArgument("(GET_ENV:iu:test.work.dir)"+
                    "/(GET_ENV:iu:test.name).eout");
            
            finalExecStatment.setRedirection(rc);
        }
        
    }
    
    /**
     * Returns the sum of diff results, 0 when no golden file applies, 1 on an I/O error, or the
     * saved status ? in one case; a positive value fails the test.
     */
    private int runDiff(){
        Object testGoldFiles = levelEnvTable.getEnv("TONGA_TEST_GOLDEN");
        Object testOutFiles  = levelEnvTable.getEnv("TONGA_TEST_OUT");
        String goldenFileExts = ArrayOps.arrToStr( (Object[]) levelEnvTable.getEnv("TONGA_TEST_GOLDEN_EXT") );
        String testName      = (String) levelEnvTable.getEnv("test.name");
        String workDir       = (String) levelEnvTable.getEnv("test.work.dir");
        String arch		= ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("ARCH"));
        
        Object goldenFileArr[] = null;
        
        // With no explicit golden list, an extension selects <test.name>.pass<ext> with fallback
        // to plain .pass; with none, .pass.<ARCH> is preferred. Example: ext .jdk, test Foo in /w
        // try /w/Foo.pass.jdk then /w/Foo.pass.
        if(testGoldFiles == null){
            if (goldenFileExts != null && goldenFileExts.length() != 0) {
                String gf = (workDir+ "/"+ testName  + ".pass"+goldenFileExts);
                File tFile = new File(gf);
                if (tFile.exists()) {
                    goldenFileArr = new Object[] { gf };
                } else {
			String ngf = (workDir+ "/"+ testName  + ".pass");
			File tfile = new File(ngf);
			if (!tfile.exists()) {
            			// With neither file present, the result is the environment value ?, which
            			// must be an Integer.
            			int stat = ((Integer) levelEnvTable.getEnv("?")).intValue();
            			return stat;
			}
                	goldenFileArr = new Object[] {  ngf };
		}
            } else {
                String gf = (workDir+ "/"+ testName  + ".pass"
                        + (goldenFileExts == null ? "" : goldenFileExts));
                File tFile = new File(gf+"."+arch);
                if (tFile.exists()) {
                     goldenFileArr = new Object[] { gf + "."+ arch };
                } else {
                    tFile = new File(gf);
                    // Without an extension, a missing golden file means there is nothing to
                    // compare, so the diff counts as passed.
                    if (!tFile.exists()) {
                    	return 0;
                    }
                    goldenFileArr = new Object[] {gf };
                }
            }
        }
        else
            goldenFileArr = (Object[]) testGoldFiles;
        
        Object testOutFileArr[] = null;
        
        if (testOutFiles == null)
            testOutFileArr = new Object [] {
                (workDir + "/"+ testName  + ".eout")
            };
        else
            testOutFileArr = (Object[]) testOutFiles;
        
        // Filtering applies only to a single output file, whose copy .eout.filtered then replaces
        // it in the comparison.
        if(levelEnvTable.getEnv("TONGA_FILTER") != null &&
                testOutFileArr.length == 1 ){
            this.runFilter(ArrayOps.objArrToStrArr(
                    (Object[]) levelEnvTable.getEnv("TONGA_FILTER")),
                    (String) testOutFileArr[0],
                    workDir+ "/" + testName  +  ".eout.filtered");
            
            testOutFileArr = new Object [] {
                (workDir+ "/" + testName  +".eout.filtered")
            };
        }
        
        int res = 0;
        
        try{
            // FileWriter truncates, so both report files are recreated on each call.
            PrintWriter appDiff = new PrintWriter(new FileWriter(
                    workDir + "/" + testName + ".diff"));
            
            PrintWriter appDiffErr = new PrintWriter(new FileWriter(
                    workDir + "/" + testName + ".diff_err"));
            
            
            // Pairs outputs and golden files by index up to the shorter list, so extra entries in
            // either are ignored; two outputs and one golden file compare only the first pair.
            for(int i = 0; i < testOutFileArr.length && i<goldenFileArr.length; i++){
                
                res += diff.diff(appDiff, appDiffErr, new String[] {
                    (String) testOutFileArr[i],
                    (String) goldenFileArr[i]
                }).intValue();
            }
            
            appDiff.close();
            appDiffErr.close();
        }
        catch(IOException ioe){
            Logger.reportException(ioe);
            res = 1;
        }
        
        return res;
    }
    
    
    /**
     * The first entry of the filter command is the program; the other entries, with the input file
     * added through ArrayOps, become its arguments, and standard output goes to outputFile.
     */
    private void runFilter(String cmdArr[], String inputFile, String outputFile){
        String cmdStr = cmdArr[0];
        String cmd[]  = ArrayOps.cut(cmdArr, 0, 1);
        
        cmd = ArrayOps.add(cmd, inputFile,
                cmdArr.length -1);
        
        Vector vec = new Vector();
        
        for(int i = 0; i < cmd.length; i++){
            vec.add(cmd[i]);
        }
        
        try{
            ExecStatment es = new ExecStatment(cmdStr, vec);
            
            RedirectComponent  rc = new RedirectComponent('>');
            rc.addArgument(outputFile);
            es.setRedirection(rc);
            
            
            Logger.debugMessage("Using filter: " + es + " : " +
                    ArrayOps.arrToStr(cmd) );
            
            // Prepared with levelExecutor, so the filter sees the same environment as the test's
            // statements.
            long res = es.prepareToExecuteComponent(levelExecutor, true);
            
            // preparation failed, the filter is not run
            if( res == LangComponent.HAVE_NEXT_COMPONENT ||
                    res == 1L ||
                    res == 2L ||
                    res == 21L  ||
                    res == 22L) {
                return ;
            }
            
            // Failures here are only logged; runDiff still compares the filtered file path.
            es.executeComponent(levelExecutor);
            
        }
        catch(Exception e){
            Logger.reportException("Filter execution exception: ", e);
            return;
        }
    }
    
    /**
     * Merges one part of the suite tree into the level tree, TEST_PRE_EXEC at the top or
     * TEST_POST_EXEC at the bottom, and does nothing when that part is empty.
     */
    private void addSuiteTree(boolean toTop){
        if(this.suiteCmdTree == null)
            return;
        
        CommandTreeStorage suiteCTS =  null;
        
        suiteCTS = suiteCmdTree.getTreePart(
                toTop ? SuiteCommandTreeStorage.TEST_PRE_EXEC : SuiteCommandTreeStorage.TEST_POST_EXEC);
        LangComponent comp = suiteCTS.head;
        
        if(suiteCTS.last == null)
            return;
        
        
        while(comp != null){
            comp = comp.next;
        }
        
        // With no level tree yet, the suite part object itself becomes the level tree.
        if(levelCmdTree == null){
            levelCmdTree = suiteCTS;
            return;
        }
        
        if(toTop)
            levelCmdTree.addToTop   (suiteCTS);
        else
            levelCmdTree.addToBottom(suiteCTS);
        
    }
    
    /**
     * Adds CLASSPATH and library path statements, each with an export that pushes an UNKNOWN flag
     * so its exit code is ignored.
     */
    private void addTestWorkDirToClasspath() {
        // Normally the work dir is put before CLASSPATH; in executeonly mode classes come from
        // run.reference.dir/<test map name>.
        if (!comporexecoverride.equals("executeonly")) {
        levelCmdTree.addNext(new SetStatment("CLASSPATH",
                new String[]{"(GET_ENV:iu:test.work.dir)" +
                "(GET_ENV:iu:PS)(GET_ENV:iu:CLASSPATH)"}));
        }
        else{
        	levelCmdTree.addNext(new SetStatment("CLASSPATH",
                new String[]{oldinit_work_dir + "/" + oldtest_name + 
                "(GET_ENV:iu:PS)(GET_ENV:iu:CLASSPATH)"}));
        }
        
        Vector vec = new Vector();
        vec.add("CLASSPATH");
        
        ExecStatment es = new ExecStatment("export", vec);
        levelCmdTree.addNext(es);
        exitCodeMaping.add(new Byte(TONGA_UNKNOWN));
        
	// Windows variants append LD_LIBRARY_PATH to PATH, hp-ux to SHLIB_PATH and mac_os_x to
	// DYLD_LIBRARY_PATH; other ARCH values add nothing more.
	String arch		= ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("ARCH"));
	if(arch.equals("wintel") || arch.equals("windows-i586") || arch.equals("windows-amd64") || arch.equals("winamd64")) {
		levelCmdTree.addNext(new SetStatment("PATH",
                new String[]{"(GET_ENV:iu:PATH)"+
                "(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));

		vec = new Vector();
        	vec.add("PATH");

        	es = new ExecStatment("export", vec);
        	levelCmdTree.addNext(es);
       		exitCodeMaping.add(new Byte(TONGA_UNKNOWN));
	} else if (arch.equals("hp-ux")) {
		levelCmdTree.addNext(new SetStatment("SHLIB_PATH",
                new String[]{"(GET_ENV:iu:SHLIB_PATH)"+
                "(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));

		vec = new Vector();
        	vec.add("SHLIB_PATH");

        	es = new ExecStatment("export", vec);
        	levelCmdTree.addNext(es);
       		exitCodeMaping.add(new Byte(TONGA_UNKNOWN));
	} else if (arch.equals("mac_os_x")) {
		levelCmdTree.addNext(new SetStatment("DYLD_LIBRARY_PATH",
                new String[]{"(GET_ENV:iu:DYLD_LIBRARY_PATH)"+
                "(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
		vec = new Vector();
		vec.add("DYLD_LIBRARY_PATH");
		es = new ExecStatment("export", vec);
		levelCmdTree.addNext(es);
		exitCodeMaping.add(new Byte(TONGA_UNKNOWN));
	}
    }
    
    /**
     * In executeonly mode nothing is added, not even the classpath.
     */
    private void runCompile(boolean serialCompile, boolean positiveTest)
    throws InterruptedException, IOException{
        
        if (!comporexecoverride.equals("executeonly")) {
            
            addTestWorkDirToClasspath();
            
            doJavacPart(serialCompile, positiveTest);
        }
    }
    
    /**
     * The classpath is set in every mode here; treatJavaAsSvm replaces the java step with the svm
     * step, even in precompile mode.
     */
    private void runCompileAndExec(boolean serialCompile)
    throws InterruptedException, IOException{
        
        addTestWorkDirToClasspath();
        if (!comporexecoverride.equals("executeonly")) {    
            doJavacPart(serialCompile, true);
        }
        
        if (!comporexecoverride.equals("precompile") && !LevelControl.treatJavaAsSvm) {    
            doExecPart(true);
        }
        else if (LevelControl.treatJavaAsSvm) {
            doSVMPart(true);
        }
    }
    
    /**
     * idlj is appended before javac; both are positive steps and are skipped in executeonly mode.
     */
    private void runIdlCompileExec()
    throws InterruptedException, IOException{
        
        addTestWorkDirToClasspath();
        
        if (!comporexecoverride.equals("executeonly")) {
            
            doIdlPart();
            
            doJavacPart(false, true);
        }
        
        if (!comporexecoverride.equals("precompile")) {
            doExecPart(true);
        }
    }
    
    /**
     * rmic is appended after javac; both are positive steps and are skipped in executeonly mode.
     */
    private void runRmiCompileExec()
    throws InterruptedException, IOException{
        
        addTestWorkDirToClasspath();
        
        if (!comporexecoverride.equals("executeonly")) {
            doJavacPart(false, true);
            doRmicPart();
        }
        
        if (!comporexecoverride.equals("precompile")) {
            doExecPart(true);
        }
    }
    
    private void runExecutePos()
    throws InterruptedException, IOException{
        
        addTestWorkDirToClasspath();
        
        if (!comporexecoverride.equals("precompile") && !LevelControl.treatJavaAsSvm) {
            doExecPart(true);
        }
        else if (LevelControl.treatJavaAsSvm) {
            doSVMPart(true);
        }
    }
    
    /**
     * The NEGATIVE flag on the final statement makes exit 1 or 97 a pass and exit 0 a failure.
     */
    private void runExecuteNeg()
    throws InterruptedException, IOException {
        
        addTestWorkDirToClasspath();
        
        if (!comporexecoverride.equals("precompile") && !LevelControl.treatJavaAsSvm) {
            doExecPart(false);
        }
        else if (LevelControl.treatJavaAsSvm) {
            doSVMPart(false);
        }
    }
    
    
    private void doIdlPart(){
        Vector vec      = new Vector();
        String idlj     = ArrayOps.arrToStr(
                (Object[]) levelEnvTable.getEnv("IDLTOJAVA"));
        
        // A nonempty IDLTOJAVA, or an assignment of it already in the tree, is referenced by name;
        // otherwise the path is built now from the current JAVA_HOME value.
        if(idlj == null || idlj.trim().length() == 0){
            if(hasAssignmentOf("IDLTOJAVA"))
                idlj = "(GET_ENV:eu:IDLTOJAVA)";
            else {
            	String javahome = ArrayOps.arrToStr(
                   (Object[]) levelEnvTable.getEnv("JAVA_HOME"));

            	idlj = javahome+"/bin/idlj";
            }
        }
        else
            idlj = "(GET_ENV:eu:IDLTOJAVA)";
        
        ExecStatment es            = null;
        
        
        vec.add("(GET_ENV:eu:IDL_OPTS)");
        vec.add("-d");
        vec.add("(GET_ENV:iu:test.work.dir)");
        vec.add("(GET_ENV_:iu:test.work.dir)/(GET_ENV:eu:IDL_FILE)");
        
        es = ExecStatment.createInstance(idlj, vec);
        levelCmdTree.addNext(es);
        exitCodeMaping.add(new Byte(TONGA_POSITIVE));
    }
    
    private void doRmicPart(){
        Vector vec      = new Vector();
        String rmic     = ArrayOps.arrToStr(
                (Object[]) levelEnvTable.getEnv("RMIC"));
        
        // Same choice as for idlj: RMIC by name when set or assigned, otherwise JAVA_HOME/bin/rmic
        // built now.
        if(rmic == null || rmic.trim().length() == 0){
            if(hasAssignmentOf("RMIC"))
                rmic = "(GET_ENV:eu:RMIC)";
            else {
            	String javahome = ArrayOps.arrToStr(
                   (Object[]) levelEnvTable.getEnv("JAVA_HOME"));

            	rmic = javahome + "/bin/rmic";
            }
        }
        else
            rmic = "(GET_ENV:eu:RMIC)";
        
        ArrayOps.arrToStr(
                (Object[]) levelEnvTable.getEnv("RMIC_OPTS"));
        
        ExecStatment     es            = null;
        String                      rmicFile        = null;
        
        
        vec.add("(GET_ENV:eu:RMIC_OPTS)");
        vec.add("-d");
        vec.add("(GET_ENV:eu:test.work.dir)");
        vec.add("(GET_ENV_:iu:test.work.dir)/(GET_ENV:eu:RMIC_CLASS)");
        
        es = ExecStatment.createInstance(rmic, vec);
        levelCmdTree.addNext(es);
        exitCodeMaping.add(new Byte(TONGA_POSITIVE));
        
    }
    
    
    /**
     * Adds the javac step in one of three forms: a loop over SOURCES, one call with SOURCES as
     * .java files, or one call with every .java file in the test's source directory; each form
     * pushes one flag.
     */
    private void doJavacPart(boolean serialCompile, boolean positiveTest){
        Vector vec         = null;
        String javac       = ArrayOps.arrToStr(
                (Object[]) levelEnvTable.getEnv("JAVAC"));
        
        // Unlike idlj and rmic, the JAVA_HOME fallback stays a reference in the command text
        // instead of a value read now.
        if(javac == null || javac.trim().length() == 0){
            if(hasAssignmentOf("JAVAC"))
                javac = "(GET_ENV:iu:JAVAC)";
            else {
	    	ArrayOps.arrToStr(
        	           (Object[]) levelEnvTable.getEnv("JAVA_HOME"));
            	javac = "(GET_ENV:iu:JAVA_HOME)/bin/javac";
            }
        }
        else
            javac = "(GET_ENV:iu:JAVAC)";
        
        ArrayOps.arrToStr(
                (Object[]) levelEnvTable.getEnv("TONGA_EXECUTE_PREFIX"));
        
        ExecStatment        es              = null;
        StringTokenizer     stok            = null;
        String sources  = ArrayOps.arrToStr(
                (Object[]) levelEnvTable.getEnv("SOURCES"));
        
        if(sources != null && sources.trim().length() > 0)
            stok        = new StringTokenizer(sources);
        
        // Runs one javac per SOURCES entry in a loop bound to SERIAL_SRC; entries are used as
        // given, without .java, and the whole loop shares a single flag.
        if(serialCompile){
            ArgListStatment als = new ArgListStatment();
            als.addArgument("(GET_ENV:eu:SOURCES)");
            als.setRefVar("SRC_REF");
            
            LoopStatment loopStat  = new LoopStatment(true);
            loopStat.addCondition(als);
            loopStat.setRefVar("SRC_REF");
            loopStat.setEnvVarName("SERIAL_SRC");
            
            vec   = new Vector();
            vec.add("(GET_ENV:eu:JAVAC_OPTS)");
            vec.add("-d");
            vec.add("(GET_ENV:iu:test.work.dir)");
            vec.add("(GET_ENV:iu:test.work.dir)/(GET_ENV:iu:SERIAL_SRC)");
            es  = ExecStatment.createInstance(javac, vec);
            
            loopStat.addLoopComp(es);
            
            levelCmdTree.addNext(loopStat);
            
            exitCodeMaping.add(new Byte((positiveTest) ?
                TONGA_POSITIVE : TONGA_NEGATIVE));
            
        }
        else if(sources != null && sources.length() > 0){
            vec = new Vector();
            vec.add("(GET_ENV:eu:JAVAC_OPTS)");
            vec.add("-d");
            vec.add("(GET_ENV:iu:test.work.dir)");
            
            // Example: SOURCES "A B" adds work/A.java and work/B.java to one javac call; SOURCES
            // of only blanks leaves stok null, so javac gets no source files.
            while(stok != null && stok.hasMoreTokens()){
                String token = stok.nextToken();
                vec.add("(GET_ENV:iu:test.work.dir)/"+ token +".java");
            }
            
            es  =  ExecStatment.createInstance(javac, vec);
            levelCmdTree.addNext(es);
        
            exitCodeMaping.add(new Byte((positiveTest) ?
                       TONGA_POSITIVE : TONGA_NEGATIVE));
        }
        else{
            vec   = new Vector();
            vec.add("(GET_ENV:eu:JAVAC_OPTS)");
            vec.add("-d");
            vec.add("(GET_ENV:iu:test.work.dir)");
            // Lists the test's source directory under TESTBASE and passes each name ending exactly
            // in .java, under the work dir; Foo.java.bak is left out because the match must start
            // at length minus 5.
            String testPathName = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TESTBASE")) + "/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true) + "/" + testItem.getTestName();            
            File fdir = new File(testPathName);
            String fdirlist[] = fdir.list();
            for (int i=0; i<fdirlist.length; i++) {
                int indx = fdirlist[i].lastIndexOf(".java");
                if (indx != -1 && indx == fdirlist[i].length()-5) {
                    vec.add("(GET_ENV:iu:test.work.dir)/"+ fdirlist[i]);
                }
            }
            es = ExecStatment.createInstance(javac, vec);
            levelCmdTree.addNext(es);
        
            exitCodeMaping.add(new Byte((positiveTest) ?
                TONGA_POSITIVE : TONGA_NEGATIVE));
        }
    }
    
    /**
     * Runs JAVA, or JAVA_HOME/bin/java, on EXECUTE_CLASS with JAVA_OPTS and TEST_ARGS, and makes
     * it the final statement whose output is diffed.
     */
    private void doExecPart(boolean positiveTest){
        Vector vec  = null;
        String java = ArrayOps.arrToStr(
                (Object[]) levelEnvTable.getEnv("JAVA"));
        
        if(java == null || java.trim().length() == 0){
            if(hasAssignmentOf("JAVA"))
                java = "(GET_ENV:eu:JAVA)";
            else {
	    	 ArrayOps.arrToStr(
               		(Object[]) levelEnvTable.getEnv("JAVA_HOME"));
            	java = "(GET_ENV:eu:JAVA_HOME)/bin/java";
            }
        }
        else
            java = "(GET_ENV:eu:JAVA)";
        
        ExecStatment        es      = null;
        StringTokenizer     stok    = null;
        
        vec  = new Vector();
        vec.add("(GET_ENV:eu:JAVA_OPTS)");
        vec.add("(GET_ENV:iu:EXECUTE_CLASS)");
        vec.add("(GET_ENV:eu:TEST_ARGS)");
        
        es   = ExecStatment.createInstance(java, vec);
        
        
        levelCmdTree.addNext(es);
        finalExecStatment = es;
        exitCodeMaping.add(new Byte((positiveTest) ?
            TONGA_POSITIVE : TONGA_NEGATIVE));
    }

    /**
     * Calls the static SVMWrapper.executeSVMTest with the work dir, EXECUTE_CLASS and TEST_ARGS in
     * a nested vector, and makes it the final statement.
     */
    private void doSVMPart(boolean positiveTest){
        Vector vec      = null;
        Vector paramVec = null;
        ExecStatment      es =null;

        vec = new Vector();

        vec.add("static");
        vec.add("tonga.util.svm.SVMWrapper");
        vec.add("executeSVMTest");
        vec.add("(GET_ENV:iu:test.work.dir)");
        vec.add("(GET_ENV:iu:EXECUTE_CLASS)");
        
        paramVec = new Vector();
        paramVec.add("(GET_ENV:eu:TEST_ARGS)");
        
        vec.add(paramVec);

        es = new ExecStatment("svm", vec);
        levelCmdTree.addNext(es);
        finalExecStatment = es;
        exitCodeMaping.add(new Byte((positiveTest) ?
            TONGA_POSITIVE : TONGA_NEGATIVE));
    }
    
    
    /**
     * Appends a cp of the test output to a .tmp copy and a diff of the golden file against it,
     * only when a golden file is known.
     */
    protected void checkPass() throws IOException {
        ExecStatment        es1     = null;
        ExecStatment        es2     = null;
        Vector              vec     = null;
        String          goldFile    =
                ArrayOps.arrToStr(
                (Object[]) levelEnvTable.getEnv("TONGA_TEST_GOLDEN"));
        
        String tOutFile =
                ArrayOps.arrToStr(
                (Object[]) levelEnvTable.getEnv("TONGA_TEST_OUT"));
        
        String goldTestExt =
                ArrayOps.arrToStr(
                (Object[]) levelEnvTable.getEnv("TONGA_TEST_GOLDEN_EXT"));
        
        String diffFile = null;
        
        // The default golden file sits in the test's source directory as <name>.pass plus any
        // extension, and is used only if it exists now.
        if(goldFile == null || goldFile.trim().length() == 0 ) {
            goldFile = ArrayOps.arrToStr(
                    (Object[]) levelEnvTable.getEnv("TESTBASE"))
            + "/" + testItem.getTestSuiteOffset()
            + "/" + testItem.getTestRelPath(true)
            + "/" + testItem.getTestName()
            + "/" + testItem.getTestName() + ".pass"
            + ((goldTestExt == null) ? "" : goldTestExt);
            
            if(!new File(goldFile).exists())
                goldFile = null;
        }
        else
            goldFile = "(GET_ENV:iu:TONGA_TEST_GOLDEN)";
        
        if(goldFile != null){
            // An unset TONGA_TEST_OUT defaults to <name>.out under TESTDIR.
            if(tOutFile == null || tOutFile.trim().length() == 0)
                tOutFile = "(GET_ENV:iu:TESTDIR)/"+testItem.getTestName()+".out";
            else
                tOutFile = "(GET_ENV:iu:TONGA_TEST_OUT)";
            
            diffFile = "(GET_ENV:iu:TESTDIR)/"+
                    testItem.getTestName()+".diff";
            
            vec  = new Vector();
            vec.add(tOutFile);
            vec.add(tOutFile + ".tmp");
            
            es1  = new ExecStatment("cp", vec);
            levelCmdTree.addNext(es1);
            
            vec  = new Vector();
            vec.add(goldFile);
            vec.add(tOutFile + ".tmp");
            
            es2  =  new ExecStatment("diff", vec);
            levelCmdTree.addNext(es2);
        }
        
    }
    
    /**
     * Only sees statements already in the level tree when called, such as the suite prologue, so
     * later settings do not count.
     */
    private boolean hasAssignmentOf(String name){
        if(name == null || name.length() == 0)
            return false;
        
        LangComponent runPointer = levelCmdTree.head;
        
        while(runPointer != null){
            if(SetStatment.class.isInstance(runPointer) &&
                    ((SetStatment) runPointer).getSetVariable().equals(name))
                return true;
            
            runPointer = runPointer.getNext();
        }
        
        return false;
    }
    
    /**
     * Adds the current JAVA_OPTS as javaopt before the base class builds the description.
     */
    @Override
    public Object getLogDescription(){
        
        testDescription.addItem("javaopt",
                ArrayOps.arrToStr((Object[])
                levelEnvTable.getEnv("JAVA_OPTS")));
        return super.getLogDescription();
    }
    
}
