/*
 * Runs one test from a test list inside its parent suite and collects the data that describes its
 * result. Construction resolves the test case name and prepares a work directory before the base
 * class finishes setting up. runTest then executes up to four command trees in a fixed order and
 * maps the TEST_STATUS variable to a test list status. Annotate and setenv statements met while
 * the trees execute are handled here rather than by the base class. getLogDescription later merges
 * item data, prefixed environment variables, suite and deployed application descriptions, and
 * annotate lines from the test's .out file into the shared testDescription.
 */
package tonga.ctl.lvl.tlc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.lvl.ApplicationData;
import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.TestLevelControl;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.logger.share.AppDescription;
import tonga.util.logger.share.TestDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

public class DTongaTestLevelControl extends TestLevelControl {

    /**
     * Taken from the parent suite's command tree; runTest runs its TEST_PRE_EXEC part before this
     * level's tree and its TEST_POST_EXEC part after it.
     */
    protected SuiteCommandTreeStorage suiteCmdTree = null;
    protected TestListItem testItem = null;
    /**
     * Same object as the parent passed to the constructor, cast so that setenv can write into the
     * suite's environment table and the suite description can be read.
     */
    private SuiteLevelControl suiteCtl = null;
    /**
     * UTC time marks written by runTest, including on exception, and reported as starttime and
     * endtime.
     */
    protected String beginExecMark = null;
    protected String endExecMark = null;
    /**
     * Filled across the whole run: checkExecItem adds test cases while trees execute, and
     * getLogDescription adds everything else at the end.
     */
    protected TestDescription testDescription = new TestDescription();

    /**
     * Runs postInitConfig with updateLog true, so the line started here with "TEST name " is
     * completed by the work dir and progress counters in both the log and Summary.report.
     */
    public DTongaTestLevelControl(TestListItem _testItem, String _testBaseDir, LevelControl parent, Output initOutput) throws Exception {
        super(_testItem.getTestName(), _testItem.getTestWorkDir(), _testBaseDir, parent, CommandTreeStorage.TESTLEVEL_CONFIG);
        Logger.printToOut("TEST " + _testItem.getTestName() + " ");
        initOutput.printToStream("Summary.report", "TEST " + _testItem.getTestName() + " ");
        testItem = _testItem;
        suiteCtl = (SuiteLevelControl) parent;
        suiteCmdTree = (SuiteCommandTreeStorage) suiteCtl.getCommandTree();
        postInitConfig(_testItem, initOutput, false, _testBaseDir, false, true);
    }

    /**
     * Protected constructors never call postInitConfig, so a subclass using them must call it
     * itself before the work directory and test case name are set.
     */
    protected DTongaTestLevelControl(TestListItem _testItem, String _testBaseDir, LevelControl parent) throws Exception {
        this(_testItem, _testBaseDir, parent, true);
    }

    protected DTongaTestLevelControl(TestListItem _testItem, String _testBaseDir, LevelControl parent, boolean updateLog) throws Exception {
        super(_testItem.getTestName(), _testItem.getTestWorkDir(), _testBaseDir, parent, CommandTreeStorage.TESTLEVEL_CONFIG);
        if (updateLog) {
            Logger.printToOut("TEST " + _testItem.getTestName() + " ");
        }
        testItem = _testItem;
        suiteCtl = (SuiteLevelControl) parent;
        suiteCmdTree = (SuiteCommandTreeStorage) suiteCtl.getCommandTree();
    }

    /**
     * Passes updateLog false, so no progress line is written.
     */
    protected void postInitConfig(TestListItem currTest, Output initOutput, boolean reportFNFException, String baseDir, boolean tongaBhv) throws Exception {
        postInitConfig(currTest, initOutput, reportFNFException, baseDir, tongaBhv, false);

    }

    protected void postInitConfig(TestListItem currTest, Output initOutput, boolean reportFNFException, String baseDir, boolean tongaBhv, boolean updateLog) throws Exception {
        //check testcasename
        if (currTest.getTestCaseName(false) != null) {
            String arr[] = levelEnvTable.convertToEnvValueNative((Vector) currTest.getTestCaseName(false));
            if (arr != null && arr[0] != null) {
                currTest.setTestCaseName(arr[0]);
            } else {
                currTest.setTestCaseName(currTest.getTestName());
            }
        }
        String caseName = (String) currTest.getTestCaseName(true);
        // A null, empty or all-blank case name falls back to the test name; for example a case
        // name of "   " becomes the test name.
        if (caseName == null || caseName.equals("") || caseName.trim().equals("")) {
            currTest.setTestCaseName(currTest.getTestName());
        } else {
            currTest.setTestCaseName(currTest.getTestCaseName(true));
        }

        // The source path joins the base entry for the item's base index, the suite offset, the
        // relative path and the test name; the resulting work dir is stored on the item for
        // postEnvInit and getLogDescription.
        String testWd = FileOps.prepareWorkDir(
                TestList.getBaseInfo(currTest.getTestBaseIndex()) + "/" + currTest.getTestSuiteOffset() + "/" + currTest.getTestRelPath(true) + "/" + currTest.getTestName(),
                (String) levelEnvTable.getEnv("init.work.dir"),
                (String) currTest.getTestCaseName(true),
                levelName,
                ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TONGA_PREP_ENCODING")),
                true,
                true);
        currTest.setTestWorkDir(testWd);

        // Progress text such as "wd 3/10 17/120 ": position within the suite over the suite total,
        // then overall position over the list total.
        String testMsg = testWd + " " + currTest.getSuiteOrderNumber() + "/" + currTest.getSuiteTotalNumber() + " " + currTest.getTotalOrderNumber() + "/" + TestList.getTotalTestNumber() + " ";
        if (updateLog) {
            Logger.printToOut(testMsg);
            initOutput.printToStream("Summary.report", testMsg);
        }
        // Set before the base call so that getAnnotationsFromOutput later finds the .out file
        // under baseDir plus the work dir.
        levelWorkDirName = baseDir + "/" + testWd;
        super.postInitConfig(reportFNFException, baseDir + "/" + testWd, levelName, tongaBhv);
    }

    //post initialize the environment table
    @Override
    protected void postEnvInit() throws Exception {
        // Each value is published with R_ACCESS, so test scripts can read test identity and paths.
        levelEnvTable.setEnvWithAccessCheck("test.name", testItem.getTestName(), EnvTable.R_ACCESS);
        levelEnvTable.setEnvWithAccessCheck("test.case.name", testItem.getTestCaseName(true), EnvTable.R_ACCESS);
        levelEnvTable.setEnvWithAccessCheck("test.base.dir", TestList.getBaseInfo(testItem.getTestBaseIndex()) + "/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true), EnvTable.R_ACCESS);
        // Uses the work dir held by the item, which postInitConfig replaces with the prepared
        // path.
        levelEnvTable.setEnvWithAccessCheck("test.work.dir", levelEnvTable.getEnv("init.work.dir") + "/" + testItem.getTestWorkDir(), EnvTable.R_ACCESS);
        levelEnvTable.setEnvWithAccessCheck("test.testlist.prefix", testItem.getTestRelPath(), EnvTable.R_ACCESS);
        levelEnvTable.setEnvWithAccessCheck("test.testlist.type", testItem.getTestType(), EnvTable.R_ACCESS);
        levelEnvTable.setEnvWithAccessCheck("test.testlist.opts", testItem.getTestParam(), EnvTable.R_ACCESS);
    }

    @Override
    protected void postOutputInit() throws Exception {
        super.postOutputInit();
        try {
            // Writes one "export NAME" line per exported variable at the top of the tlog; an
            // IOException is swallowed, which leaves a partial header but does not fail the test.
            Hashtable ht = levelEnvTable.getExportedEnv();
            Enumeration e = ht.keys();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                levelOutput.printlnToTlog("export " + name);
            }
            if (ExecStatment.isDTongaExecution) {
                // The cwd line strips the .tlog file name from $0 with sed. deploy runs rsh on
                // host $1 and feeds the remote shell the contents of ${cwd}/$2/$3.tlog through a
                // here-document.
                levelOutput.printlnToTlog("cwd=`echo $0 | sed 's/[^\\/]*.tlog//'`\n");
                levelOutput.printlnToTlog("\n# Dtonga deploy function sub.");
                levelOutput.printlnToTlog("deploy () {\n\trsh $1 sh -s << --EOF--");
                levelOutput.printlnToTlog("\t`cat ${cwd}/${2}/${3}.tlog`\n--EOF--\n}\n");
            }
        } catch (IOException ioe) {
        }
    }

    @Override
    public long checkExecItem(LangComponent component, int execPoint) {

        // annotate and setenv statements are handled here, everything else by the parent
        if (ExecStatment.class.isInstance(component)) {
            // Annotate statements whose first parameter is not TESTCASE, or whose parameters could
            // not be resolved, fall through to the base class.
            if (((ExecStatment) component).getModuleName().equals("annotate")) {
                String[] par = null;
                //annotate TESTCASE name=value
                try {
                    par = ((ExecStatment) component).getAjustedParam(levelEnvTable);
                } catch (EnvTableUnresolvedException etue) {
                    etue.printStackTrace();
                }
                if (par != null && par[0].equals("TESTCASE")) {
                    // Only the part after TESTCASE is split, and a null key drops the statement
                    // without effect.
                    String[] par1 = splitToPairEqual(par, 1);
                    if (par1[0] == null) {
                        return LangComponent.HAVE_NEXT_COMPONENT;
                    }
                    // A "name" key opens a new test case, and other keys go into the most recent
                    // one. For example "name=t1" followed by "result=ok" gives {name=t1,
                    // result=ok}; a key before any name is ignored.
                    if (par1[0].equals("name")) {
                        testDescription.addToTestCaseVector(new Hashtable());
                    }
                    //get the last testcase and add key value 
                    Hashtable ht = testDescription.getLastTestCase();
                    if (ht == null) {
                        return LangComponent.HAVE_NEXT_COMPONENT;
                    }
                    ht.put(par1[0], par1[1]);
                    return LangComponent.HAVE_NEXT_COMPONENT;
                }
            }
            //setenv NAME=value 
            if (((ExecStatment) component).getModuleName().equals("setenv")) {
                String[] par = null;
                try {
                    // Unresolved variables print a stack trace and leave par null, so the
                    // statement is consumed without effect.
                    par = ((ExecStatment) component).getAjustedParam(levelEnvTable);
                } catch (EnvTableUnresolvedException etue) {
                    etue.printStackTrace();
                }
                if (par == null || par.length == 0) {
                    return LangComponent.HAVE_NEXT_COMPONENT;
                }
                // Values go into the suite's table, not this level's. Each parameter is split at
                // its first '=', so "A=b=c" sets A to "b=c", and parameters without '=' are
                // skipped.
                EnvTable parentEnv = suiteCtl.getEnvTable();
                for (int i = 0; i < par.length; i++) {
                    int ind = par[i].indexOf('=');
                    if (ind != -1) {
                        String var = par[i].substring(0, ind);

                        parentEnv.setEnv(var, par[i].substring(ind + 1));

                    }
                }
                return LangComponent.HAVE_NEXT_COMPONENT;
            }
        }
        return super.checkExecItem(component, execPoint);
    }

    @Override
    public void runTest() {
        try {
            // haveExec records whether any stage ran; execId holds the result of the stage that
            // ran last.
            boolean haveExec = false;
            long execId = -1;
            beginExecMark = Logger.getUTCTime();
            // The item's own command tree runs first, followed by the suite pre-test tree, this
            // level's tree and the suite post-test tree.
            if (testItem.getTestCommandStorage() != null) {
                execId = ((CommandTreeStorage) testItem.getTestCommandStorage()).executeTree(levelExecutor);
                if (((CommandTreeStorage) testItem.getTestCommandStorage()).hadExecution()) {
                    haveExec = true;
                }
            }

            // A stage is skipped only when some stage has already run and the latest result is 1
            // or 2. A stage that did not run leaves haveExec false, so its result does not stop
            // the rest.
            if (suiteCmdTree != null && ((haveExec && execId != 1L && execId != 2L) || !haveExec)) {
                execId = suiteCmdTree.executeTree(levelExecutor, SuiteCommandTreeStorage.TEST_PRE_EXEC);
                if (suiteCmdTree.hadExecution(SuiteCommandTreeStorage.TEST_PRE_EXEC)) {
                    haveExec = true;
                }
            }

            //level cmd tree
            if (levelCmdTree != null && ((haveExec && execId != 1L && execId != 2L) || !haveExec)) {
                execId = levelCmdTree.executeTree(levelExecutor);
                if (levelCmdTree.hadExecution()) {
                    haveExec = true;
                }
            }
            if (suiteCmdTree != null && ((haveExec && execId != 1L && execId != 2L) || !haveExec)) {
                execId = suiteCmdTree.executeTree(levelExecutor, SuiteCommandTreeStorage.TEST_POST_EXEC);
                if (suiteCmdTree.hadExecution(SuiteCommandTreeStorage.TEST_POST_EXEC)) {
                    haveExec = true;
                }
            }
            // setTestStatus runs before TEST_STATUS is read. When nothing ran, the test is
            // incomplete; 0 maps to pass, 5 to undefined, and any other value to fail.
            setTestStatus();
            endExecMark = Logger.getUTCTime();
            if (!haveExec) {
                testItem.setTestStatus(TestListItem.TEST_INCOMPLETE);
            } else if (((Integer) levelEnvTable.getEnv("TEST_STATUS")).intValue() == 0) {
                testItem.setTestStatus(TestListItem.TEST_PASS);
            } else if (((Integer) levelEnvTable.getEnv("TEST_STATUS")).intValue() == 5) {
                testItem.setTestStatus(TestListItem.TEST_UNDEFINED);
            } else {
                testItem.setTestStatus(TestListItem.TEST_FAIL);
            }

            obtainAndSubmitTestInfo();
        } catch (Exception e) {
            endExecMark = Logger.getUTCTime();
            Logger.reportException(e);
            testItem.setTestStatus(TestListItem.TEST_INCOMPLETE);
        }

    }

    /**
     * Called at the end of a run that completes without an exception; here it does nothing, so
     * subclasses can override it to report results.
     */
    public void obtainAndSubmitTestInfo() {
    }

    @Override
    public Object getLogDescription() {

        testDescription.addItem("name", (String) testItem.getTestCaseName(true));
        testDescription.addItem("test.rel.path", testItem.getTestPathNoSuite());
        testDescription.addItem("suite", testItem.getTestSuite());
        testDescription.addItem("suite.version", ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("suite.version")));
        String cpName = (String) levelEnvTable.getEnv("component.name");
        if (cpName != null) {
            testDescription.addItem("suite.work.group", cpName);
        }
        // Every status other than pass and undefined is reported as "fail", including incomplete.
        if (testItem.getTestStatus() == TestListItem.TEST_PASS) {
            testDescription.addItem("status", "pass");
        } else if (testItem.getTestStatus() == TestListItem.TEST_UNDEFINED) {
            testDescription.addItem("status", "Undefined");
        } else {
            testDescription.addItem("status", "fail");
        }
        testDescription.addItem("starttime", beginExecMark);
        testDescription.addItem("endtime", endExecMark);
        testDescription.addItem("workdir", testItem.getTestWorkDir());
        String testFiles = testItem.getTestWorkDir() + "/" + testItem.getTestName();
        testDescription.addItem("logfile", testFiles + ".tlog");
        //if outfile already set by annotate don't overwrite it.
        if (testDescription.getItem("outfile") == null) {
            testDescription.addItem("outfile", testFiles + ".out");
        }

        Hashtable ht = levelEnvTable.getPrsTable();
        AppDescription logDesc = new AppDescription();
        Enumeration e = ht.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // Prefixed variables are copied with the prefix stripped, for example
            // LOG_TEST_build=42 becomes build=42. LOG_TEST_ and LOG_TESTCASE_ go to the test
            // description, LOG_ENV_ to environment items (flag true) and LOG_SW_ to software items
            // (flag false).
            if (key.indexOf("LOG_TEST_") == 0) {
                testDescription.addItem(key.substring("LOG_TEST_".length()), ht.get(key).toString());
            }
            if (key.indexOf("LOG_TESTCASE_") == 0) {
                testDescription.addItem(key.substring("LOG_TESTCASE_".length()), ht.get(key).toString());
            }
            if (key.indexOf("LOG_ENV_") == 0) {
                logDesc.addItem(key.substring("LOG_ENV_".length()), ht.get(key).toString(), true);
            }
            if (key.indexOf("LOG_SW_") == 0) {
                logDesc.addItem(key.substring("LOG_SW_".length()), ht.get(key).toString(), false);
            }
        }

        // get suite log description
        testDescription.addAppDescr((Vector) suiteCtl.getLogDescription());

        //get machine and os information
        logDesc.addItem("machine", (String) levelEnvTable.getEnv("canonical.network.name"), true);
        logDesc.addItem("os.name", (String) levelEnvTable.getEnv("os.name"), true);
        logDesc.addItem("os.arch", (String) levelEnvTable.getEnv("os.arch"), true);
        logDesc.addItem("os.version", (String) levelEnvTable.getEnv("os.version"), true);

        //get other hw data from the defaults
        if (defaultEnv != null) {
            for (Object o : defaultEnv.keySet()) {
                String key = (String) o;
                logDesc.addItem(key, (String) defaultEnv.get(key), true);
            }
        }

        //get other sw data from the defaults
        if (defaultSw != null) {
            for (Object o : defaultSw.keySet()) {
                String key = (String) o;
                logDesc.addItem(key, (String) defaultSw.get(key), false);
            }
        } else {
            //get browser or java info from levelEnvTable 
            String brname = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("BROWSER_NAME"));
            // A blank or missing BROWSER_NAME is reported as a Java type. Otherwise the four known
            // two-letter codes are matched in any case and expanded, and other names are kept as
            // given.
            if (brname == null || brname.trim().equals("")) {
                logDesc.addItem("type", "java", false);
                logDesc.addItem("name", "JDK", false);
            } else {
                if (brname.toUpperCase().equals("MZ")) {
                    brname = "Mozilla";
                }
                if (brname.toUpperCase().equals("FF")) {
                    brname = "Firefox";
                }
                if (brname.toUpperCase().equals("IE")) {
                    brname = "Internet Explorer";
                }
                if (brname.toUpperCase().equals("NS")) {
                    brname = "Netscape";
                }
                logDesc.addItem("type", "browser", false);
                logDesc.addItem("name", brname, false);
                logDesc.addItem("version", ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("BROWSER_VERSION")), false);
            }

            testDescription.addItem("javaopt", ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVA_OPTS")));
        }
        testDescription.addAppDescr(logDesc);
        if (deployedAppThreadInfos != null) {
            // The map is locked while it is walked, so no entry can be added or removed during the
            // walk; each deployed application adds its own description.
            synchronized (deployedAppThreadInfos) {
                for (Enumeration e1 = deployedAppThreadInfos.keys(); e1.hasMoreElements();) {
                    String appName = (String) e1.nextElement();
                    ApplicationData ad = (ApplicationData) deployedAppThreadInfos.get(appName);
                    testDescription.addAppDescr((AppDescription) ad.applInfo.getLogDescription());
                }
            }
        }
        // Runs last, so annotations found in the output file are added after everything built
        // above.
        getAnnotationsFromOutput();
        return testDescription;
    }

    private void getAnnotationsFromOutput() {
        // Path built from levelWorkDirName and levelName as set in postInitConfig. A missing or
        // unreadable file prints a stack trace and adds nothing.
        String outFile = levelWorkDirName + "/" + levelName + ".out";
        BufferedReader rb = null;
        try {
            rb = new BufferedReader(new FileReader(outFile));
            String buff = null;
            AppDescription logDesc = new AppDescription();
            while ((buff = rb.readLine()) != null) {
                // Only lines that begin exactly with "annotate " count; a leading space makes the
                // line ordinary output.
                if (buff.indexOf("annotate ") == 0) {
                    String[] strArr = splitString(buff);
                    // Needs a category and a key=value part. For example "annotate TEST build=42"
                    // adds build=42 to the test items, while "annotate TEST" alone is skipped.
                    if (strArr[1] == null || strArr[2] == null) {
                        continue;
                    }
                    String[] eqArr = splitToPairEqual(strArr, 2);
                    if (eqArr[0] == null) {
                        continue;
                    }
                    // add to description
                    if (strArr[1].equals("TEST")) {
                        testDescription.addItem(eqArr[0], eqArr[1]);
                    }
                    if (strArr[1].equals("ENV")) {
                        logDesc.addItem(eqArr[0], eqArr[1], true);
                    }
                    if (strArr[1].equals("SW")) {
                        logDesc.addItem(eqArr[0], eqArr[1], false);
                    }
                    if (strArr[1].equals("TESTCASE")) {
                        // Same rule as in checkExecItem: "name" opens a new test case, and other
                        // keys go into the last one or are dropped if none exists.
                        if (eqArr[0].equals("name")) {
                            testDescription.addToTestCaseVector(new Hashtable());
                        }
                        Hashtable ht = testDescription.getLastTestCase();
                        if (ht == null) {
                            continue;
                        }
                        ht.put(eqArr[0], eqArr[1]);
                    }
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (rb != null) {
                try {
                    rb.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    // splits into at most three space separated tokens, the third keeps the rest of the line
    private String[] splitString(String str) {
        // Example: "annotate TEST a=b c" gives "annotate", "TEST" and "a=b c". "annotate TEST"
        // gives a null third token, and trailing spaces stop the loop without adding a token.
        boolean exiting = false;

        int numToken = 0;
        String[] ret = new String[3];
        StringBuffer sb = new StringBuffer(str);
        int bPos = 0;
        int ePos = 0;

        while (!exiting && numToken < 3) {
            while (bPos < sb.length() && sb.charAt(bPos) == ' ') {
                bPos++;
            }

            if (bPos == sb.length()) {
                exiting = true;
                continue;
            }
            ePos = bPos;
            while (ePos < sb.length() && sb.charAt(ePos) != ' ') {
                ePos++;
            }

            // A token that reaches the end of the string is taken whole and ends the loop; the
            // third token is always taken to the end of the line.
            if (ePos == sb.length()) {
                exiting = true;
            }

            if (!exiting && numToken != 2) {
                ret[numToken++] = sb.substring(bPos, ePos);
            } else {
                ret[numToken++] = sb.substring(bPos);
            }
            // Skips the single space that ended the token, and the loop at the top skips any
            // further spaces.
            bPos = ePos + 1;
        }
        return ret;
    }

    @Override
    protected int getTestlistInfo(String param) {
        // Answers tlinfo queries from the test list counters; an empty or unknown name is reported
        // and answered with 2.
        if (param == null || param.equals("")) {
            Logger.reportError("Error: tlinfo: parameter error: \"" + param + "\"");
            return 2;
        }

        if (param.equals("total_tests")) {
            return TestList.getTotalTestNumber();
        } else if (param.equals("total_tests_suite")) {
            return testItem.getSuiteTotalNumber();
        } else if (param.equals("current_test_suite")) {
            return testItem.getSuiteOrderNumber();
        } else if (param.equals("current_test_total")) {
            return testItem.getTotalOrderNumber();
        } else {
            Logger.reportError("Error: tlinfo: parameter error: \"" + param + "\" : no such parameter.");
            return 2;
        }


    }
}
