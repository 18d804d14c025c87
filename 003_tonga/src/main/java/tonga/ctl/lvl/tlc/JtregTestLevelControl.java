package tonga.ctl.lvl.tlc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.ctl.lvl.ApplicationLevelControl;
import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.util.env.EnvTable;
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

public class JtregTestLevelControl extends DTongaTestLevelControl {

    protected ServiceProviderManager srvProvider = null;

    protected Thread[] appThreadArray = null;
    protected ApplicationLevelControl[] applicationArray = null;

    // expected exit kind of each exec statement, in execution order
    protected Vector exitCodeMaping = new Vector();
    protected JtregTestDescription jtregTestDesc;
    protected Vector aargmargs = new Vector();

    protected String comporexecoverride = new String();
    protected String oldinit_work_dir = null;
    protected String oldtest_name = null;

    /**
     * Exit value of the command is ignored.
     */
    private static final byte JTREG_UNKNOWN = 1;

    /**
     * Command passes if its exit value is 0 or 95.
     */
    private static final byte JTREG_POSITIVE = 2;

    /**
     * Command passes if its exit value is 1 or 97.
     */
    private static final byte JTREG_NEGATIVE = 4;

    /**
     * Constructor.
     */
    public JtregTestLevelControl(TestListItem _testItem, String _testBaseDir,
            LevelControl parent, ServiceProviderManager sProv, Output initOutput,
            String _comporexecoverride)
            throws Exception {
        super(_testItem, _testBaseDir, parent, false);

        comporexecoverride = _comporexecoverride;

        levelName = (String) _testItem.getTestCaseName(true);
        levelWorkDirName = (String) levelEnvTable.getEnv("init.work.dir")
                + "/" + _testItem.getTestWorkDir();

        oldinit_work_dir = (String) levelEnvTable.getEnv("run.reference.dir");
        oldtest_name = _testItem.getTestMapName();

        srvProvider = sProv;
        suiteCmdTree = (SuiteCommandTreeStorage)
                (((SuiteLevelControl) parent).getCommandTree());
        postInitConfig(_testItem, initOutput, false, _testBaseDir);
    }

    /**
     * Parses the jtreg test description, creates the test work directory
     * and builds the command tree of the test.
     */
    protected void postInitConfig(
            TestListItem currTest, Output initOutput, boolean reportFNFException,
            String baseDir) throws Exception {

        jtregTestDesc = new JtregTestDescription(
                TestList.getBaseInfo(currTest.getTestBaseIndex()) + "/" + currTest.getTestSuiteOffset() + "/" + currTest.getTestRelPath(true) + "/" + currTest.getTestName());
        jtregTestDesc.parseConfig();

        String testWd = FileOps.createWorkDir(TestList.getBaseInfo(currTest.getTestBaseIndex()) + "/" + currTest.getTestSuiteOffset() + "/" + currTest.getTestRelPath(true) + "/" + currTest.getTestName(), (String) levelEnvTable.getEnv("init.work.dir"), (String) currTest.getTestCaseName(true), true);
        currTest.setTestWorkDir(testWd);
        levelWorkDirName = baseDir + "/" + testWd;

        String enc = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TONGA_ENCODING"));

        String cfgFileName = currTest.getTestName();
        int subPos = -1;

        if ((subPos = cfgFileName.lastIndexOf('.')) != -1) {
            cfgFileName = cfgFileName.substring(0, subPos);
        }

        File cfgFile = getCfgFile(cfgFileName,
                TestList.getBaseInfo(currTest.getTestBaseIndex()) + "/" + currTest.getTestSuiteOffset() + "/" + currTest.getTestRelPath(true));

        if (cfgFile != null) {
            EnvParser parser = new EnvParser(cfgFile, enc, true);
            levelCmdTree = parser.parseIt(levelConfigFileType);

            FileOps.copy_writer(
                    TestList.getBaseInfo(currTest.getTestBaseIndex()) + "/" + currTest.getTestSuiteOffset() + "/" + currTest.getTestRelPath(true) + "/" + cfgFileName + ".cfg",
                    (String) levelEnvTable.getEnv("init.work.dir") + "/" + testWd + "/" + cfgFileName + ".cfg",
                    ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TONGA_PREP_ENCODING")),
                    true);
        }

        if (((String) currTest.getTestCaseName(true)).equals(currTest.getTestName())) {
            Object obj = jtregTestDesc.getDescription("name");
            if (obj == null) {
                currTest.setTestCaseName(currTest.getTestName());
            } else {
                currTest.setTestCaseName((String) ((Object[]) obj)[0]);
            }
        }

        super.postInitConfig(reportFNFException, baseDir + "/" + testWd);

// here we need to create component which define all tonga internal
// environmment symbols and add it on top of all test components
        addTongaSymbols();
        configureToSaveStatus();
        configureLevelExecStatment();

        /* copy test source into the test work dir */
        FileOps.copy_writer(
                TestList.getBaseInfo(currTest.getTestBaseIndex()) + "/" + currTest.getTestSuiteOffset() + "/" + currTest.getTestRelPath(true) + "/" + currTest.getTestName(),
                (String) levelEnvTable.getEnv("init.work.dir") + "/" + testWd + "/" + currTest.getTestName(),
                ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TONGA_PREP_ENCODING")),
                true);
    }

    /**
     * Writes the wrapper argument files before the test is run.
     */
    public Thread prepareToRun(ServiceProvider sp)
            throws Exception {
        Thread th = super.prepareToRun(sp);
        for (int i = 0; i < aargmargs.size(); i++) {
            ((AargMarg) aargmargs.elementAt(i)).generate(levelEnvTable);
        }
        return th;
    }

    /**
     * Executes the command trees of the test and sets the test status.
     */
    public void runTest() {
        try {
            beginExecMark = Logger.getUTCTime();

            if (testItem.getTestCommandStorage() != null) {
                ((CommandTreeStorage) testItem.getTestCommandStorage())
                        .executeTree(levelExecutor);
            }

            long execId = levelCmdTree.executeTree(levelExecutor);
            // The suite's TEST_EPILOG part runs after the test, unless it ended with exit or return;
            // its statuses are not judged.
            if (suiteCmdTree != null && execId != 1L && execId != 2L) {
                suiteCmdTree.getTreePart(SuiteCommandTreeStorage.TEST_POST_EXEC).executeTree(levelExecutor);
            }
            setTestStatus();
            endExecMark = Logger.getUTCTime();


            if (analyzeTestStatus() == 0) {
                testItem.setTestStatus(TestListItem.TEST_PASS);
            } else if (analyzeTestStatus() == 5) {
                testItem.setTestStatus(TestListItem.TEST_UNDEFINED);
            } else {
                testItem.setTestStatus(TestListItem.TEST_FAIL);
            }
        } catch (Exception e) {
            endExecMark = Logger.getUTCTime();
            Logger.reportException(e);
            testItem.setTestStatus(TestListItem.TEST_INCOMPLETE);
        }
    }

    protected void configureLevelExecStatment()
            throws Exception {
        byte testType = JTREG_POSITIVE;
        constructTestCommands(jtregTestDesc, testType);
    }

    protected void configureToSaveStatus() {
        int num = levelCmdTree.countExecStatments();
        for (int i = 0; i < num; i++) {
            exitCodeMaping.add(new Byte(JTREG_UNKNOWN));
        }
        levelCmdTree.configureToSaveStatus();
    }

    protected void addTongaSymbols() {
        addSuiteTree(true); // to top of all levels tonga related symbols

        CommandTreeStorage stor = new CommandTreeStorage(CommandTreeStorage.TESTLEVEL_CONFIG);

        stor.addNext(new SetStatment(
                "TEST_DEST_DIR", new String[]{"(GET_ENV:ep:test.name)"}));
        stor.addNext(new SetStatment(
                "TESTNAME", new String[]{"(GET_ENV:ep:test.case.name)"}));
        stor.addNext(new SetStatment(
                "testName", new String[]{"(GET_ENV:ep:test.name)"}));

        stor.addNext(new SetStatment(
                "TESTDIR", new String[]{"(GET_ENV:ep:test.work.dir)"}));
        stor.addNext(new SetStatment(
                "testWorkDir", new String[]{"(GET_ENV:ip:test.work.dir)/"}));
        stor.addNext(new SetStatment("tlogOutFile",
                new String[]{"(GET_ENV:ip:test.work.dir)/"
                    + "(GET_ENV:ip:test.name).tlog"}));
        stor.addNext(new SetStatment(
                "testErrFile", new String[]{"(GET_ENV:ip:test.work.dir)/"
                    + "(GET_ENV:ip:test.name).err"}));
        stor.addNext(new SetStatment(
                "EXECUTE_CLASS", new String[]{"(GET_ENV:ip:test.name)"}));

        if (levelCmdTree == null) levelCmdTree = new CommandTreeStorage(CommandTreeStorage.TESTLEVEL_CONFIG);
        levelCmdTree.addToTop(stor);
    }

    protected void constructTestCommands(JtregTestDescription jtd, byte testType) throws Exception {
        ExecStatment es;
        Vector vec;

        if (comporexecoverride.equals("executeonly") && oldtest_name != null && oldinit_work_dir != null) {
            levelCmdTree.addNext(new SetStatment("CLASSPATH",
                    new String[]{oldinit_work_dir + "/" + oldtest_name
                        + "(GET_ENV:iu:PS)(GET_ENV:iu:CLASSPATH)(GET_ENV:iu:PS)(GET_ENV:ip:test.base.dir)"}));
        } else {
            levelCmdTree.addNext(new SetStatment("CLASSPATH",
                    new String[]{"(GET_ENV:iu:test.work.dir)"
                        + "(GET_ENV:iu:PS)(GET_ENV:iu:CLASSPATH)"
                        + "(GET_ENV:iu:PS)(GET_ENV:ip:test.base.dir)"}));
        }

        vec = new Vector();
        vec.add("CLASSPATH");
        es = ExecStatment.createInstance("export", vec);
        levelCmdTree.addNext(es);
        exitCodeMaping.add(new Byte(JTREG_UNKNOWN));

        String arch = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("ARCH"));
        if (arch.equals("wintel")) {
            levelCmdTree.addNext(new SetStatment("PATH",
                    new String[]{"(GET_ENV:iu:PATH)"
                        + "(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
            vec = new Vector();
            vec.add("PATH");
            es = ExecStatment.createInstance("export", vec);
            levelCmdTree.addNext(es);
            exitCodeMaping.add(new Byte(JTREG_UNKNOWN));
        } else if (arch.equals("hp-ux")) {
            levelCmdTree.addNext(new SetStatment("SHLIB_PATH",
                    new String[]{"(GET_ENV:iu:SHLIB_PATH)"
                        + "(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
            vec = new Vector();
            vec.add("SHLIB_PATH");
            es = ExecStatment.createInstance("export", vec);
            levelCmdTree.addNext(es);
            exitCodeMaping.add(new Byte(JTREG_UNKNOWN));
        } else if (arch.equals("mac_os_x") || arch.startsWith("macos")) {
            levelCmdTree.addNext(new SetStatment("DYLD_LIBRARY_PATH",
                    new String[]{"(GET_ENV:iu:DYLD_LIBRARY_PATH)"
                        + "(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
            vec = new Vector();
            vec.add("DYLD_LIBRARY_PATH");
            es = ExecStatment.createInstance("export", vec);
            levelCmdTree.addNext(es);
            exitCodeMaping.add(new Byte(JTREG_UNKNOWN));
        }

        String suiteUrl = "(GET_ENV:iu:TESTBASE)/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestSuite() + "/testsuite.html";
        String testUrl = "(GET_ENV:iu:TESTBASE)/" + testItem.getTestRelPath(true) + "/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestName();

        if (testItem.getTestType().equals("jtreg") || testItem.getTestType().equals("globalsuite")) {
            Iterator jtregsteps = jtd.iterator();

            int nsteps = 0;

            while (jtregsteps.hasNext()) {
                String s = (String) jtregsteps.next();

                if (s == null) {
                    continue;
                }
                s = s.trim();
                if (s.length() == 0) {
                    continue;
                }
                if (s.indexOf("ignore") == 0) {
                    continue;
                }
                if (s.indexOf("library") == 0) {
                    continue;
                }

                if (s.indexOf("run") == 0) {
                    s = s.substring(3).trim();
                }

                if (s.indexOf("main") == 0) {
                    constructTestCommandsMain(s.substring(4).trim(), jtd);
                    nsteps++;
                } else if (s.indexOf("applet") == 0) {
                    constructTestCommandsApplet(s.substring(6).trim(), jtd);
                    nsteps++;
                } else if (s.indexOf("shell") == 0) {
                    constructTestCommandsShell(s.substring(5).trim(), jtd);
                    nsteps++;
                } else if (s.indexOf("compile") == 0) {
                    constructTestCommandsCompile(s.substring(7).trim(), jtd);
                    nsteps++;
                } else if (s.indexOf("build") == 0) {
                    constructTestCommandsBuild(s.substring(5).trim(), jtd);
                    nsteps++;
                } else if (s.indexOf("clean") == 0) {
                    constructTestCommandsClean(s.substring(5).trim(), jtd);
                    nsteps++;
                } else if (s.indexOf("copy") == 0) {
                    constructTestCommandsCopy(s.substring(4).trim(), jtd);
                    nsteps++;
                } else {
                    constructTestCommandsMain(s, jtd);
                    nsteps++;
                }
            }

            if (nsteps == 0) {
                constructTestCommandsMain("", jtd);
            }
        }
    }

    /**
     * This function constructs the executable commands under jtreg tests
     * of type 'main'
     */
    private void constructTestCommandsMain(String s, JtregTestDescription jtd) {
        String jtRegString = s.trim();
        String manualTest = "unset";
        boolean othervmTest = false;

        String policyFile = "";
        String secureClass = "";

        boolean myNegTest = false;
        Vector vec = null;
        Vector vecCompile = null;
        ExecStatment es = null;

        int timeoutNum = 0;
        //  test options

        for (int iter = 0; iter < 6; iter++) {
            if (jtRegString.indexOf("/fail") == 0) {
                myNegTest = true;
                jtRegString = jtRegString.substring(5);
            } else if (jtRegString.indexOf("/manual") == 0) {
                manualTest = "novalue";
                jtRegString = jtRegString.substring(7);
            } else if (jtRegString.indexOf("/othervm") == 0) {
                othervmTest = true;
                jtRegString = jtRegString.substring(8);
            } else if (jtRegString.indexOf("/policy=") == 0) {
                int i;
                for (i = 8; i < jtRegString.length(); i++) {
                    if (jtRegString.charAt(i) == '/') {
                        break;
                    }
                    if (Character.isWhitespace(jtRegString.charAt(i))) {
                        break;
                    }
                }
                policyFile = jtRegString.substring(8, i);
                jtRegString = jtRegString.substring(i);
            } else if (jtRegString.indexOf("/secure=") == 0) {
                int i;
                for (i = 8; i < jtRegString.length(); i++) {
                    if (jtRegString.charAt(i) == '/') {
                        break;
                    }
                    if (Character.isWhitespace(jtRegString.charAt(i))) {
                        break;
                    }
                }
                secureClass = jtRegString.substring(8, i);
                jtRegString = jtRegString.substring(i);
            } else if (jtRegString.indexOf("/timeout=") == 0) {
                int i;
                for (i = 9; i < jtRegString.length(); i++) {
                    if (jtRegString.charAt(i) == '/') {
                        break;
                    }
                    if (Character.isWhitespace(jtRegString.charAt(i))) {
                        break;
                    }
                }
                try {
                    timeoutNum = Integer.parseInt(jtRegString.substring(9, i));
                } catch (NumberFormatException e) {
                    Logger.reportException(e);
                }
                jtRegString = jtRegString.substring(i);
            } else {
                break;
            }
        }

        vec = new Vector();
        vec.add("-Dtest.src=(GET_ENV:iu:TESTBASE)/"+ testItem.getTestSuiteOffset() + "/" +testItem.getTestRelPath(true));
        
        if (comporexecoverride.equals("executeonly") && oldtest_name != null && oldinit_work_dir != null) {
            vec.add("-Dtest.classes=" + oldinit_work_dir + "/" + oldtest_name);
        } else {
            vec.add("-Dtest.classes=(GET_ENV:iu:test.work.dir)/");
        }

        if (policyFile.length() > 0) {
            vec.add("-Djava.security.policy=(GET_ENV:iu:TESTBASE)/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true) + "/" + policyFile);
        }
        if (secureClass.length() > 0) {
            vec.add("-Djava.security.manager=" + secureClass);
        }

        String dataroot = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("DATA_ROOT"));
        if (dataroot != null && dataroot.length() > 0) {
            vec.add("-DDATA_ROOT=" + dataroot);
        }

        // The following code is sensitive to whitespace changing such as
        //   X=" " Y="Y"

        vec.add("(GET_ENV:eu:JAVA_OPTS)");
        vec.add("com.sun.javatest.regtest.MainWrapper");

        StringTokenizer stok = new StringTokenizer(jtRegString, " ");

        // Add test options
        String clsName = "";
        
        while (stok.hasMoreTokens()) {
            clsName = stok.nextToken();
            if (clsName.charAt(0) == '-') {
                vec.add(clsName);
            } else {
                break;
            }
        }

        if (clsName.length() == 0) {
            // No test class found so take the test file name
            clsName = testItem.getTestName();
            int idot = clsName.lastIndexOf(".");
            if(idot != -1)
                clsName = clsName.substring(0,idot);
        }
        vec.add("(GET_ENV:iu:test.work.dir)/" + clsName + ".marg");

        String javac = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVAC"));
        if (javac == null || javac.trim().length() == 0) {
            String javahome = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVA_HOME"));
            javac = javahome + "/bin/javac";
        }

        if (!comporexecoverride.equals("executeonly")) {
            vecCompile = new Vector();

            vecCompile.add("(GET_ENV:eu:JAVAC_OPTS)");
            vecCompile.add("-d");
            vecCompile.add("(GET_ENV:iu:test.work.dir)");
            vecCompile.add("(GET_ENV:iu:TESTBASE)/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true) + "/" + clsName + ".java");

            es = ExecStatment.createInstance(javac, vecCompile);
            levelCmdTree.addNext(es);
            exitCodeMaping.add(new Byte(JTREG_POSITIVE));
        }

        if (!comporexecoverride.equals("precompile")) {
            String testOpts = "";
            String margOpts = null;

            if (stok.hasMoreTokens()) {
                testOpts = stok.nextToken();
                vec.add(testOpts);
                margOpts = testOpts;
            } else {
                margOpts = "";
            }

            while (stok.hasMoreTokens()) {
                testOpts = stok.nextToken();
                vec.add(testOpts);
                margOpts += " " + testOpts;
            }

            aargmargs.add(new AargMarg(clsName, manualTest, null, margOpts));

            String java1 = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVA"));
            if (java1 == null || java1.trim().length() == 0) {
                String javahome = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVA_HOME"));
                java1 = javahome + "/bin/java";
            }

            es = ExecStatment.createInstance(java1, vec);
            levelCmdTree.addNext(es);
            if (!myNegTest) {
                exitCodeMaping.add(new Byte(JTREG_POSITIVE));
            } else {
                exitCodeMaping.add(new Byte(JTREG_NEGATIVE));
            }
        }
    }

    /**
     * This function constructs the executable commands under jtreg tests
     * of type 'applet'
     */
    private void constructTestCommandsApplet(String s, JtregTestDescription jtd) {
        String jtRegString = s.trim();
        String manualTest = "unset";
        boolean othervmTest = false;

        String policyFile = "";
        String secureClass = "";

        HTMLFileContents htmlFile = null;
        boolean myNegTest = false;

        Vector vec = null;
        Vector vecCompile = null;
        ExecStatment es = null;

        int timeoutNum = 0;

        //  test options
        for (int iter = 0; iter < 6; iter++) {
            if (jtRegString.indexOf("/fail") == 0) {
                myNegTest = true;
                jtRegString = jtRegString.substring(5);
            } else if (jtRegString.indexOf("/manual=yesno") == 0) {
                manualTest = "yesno";
                jtRegString = jtRegString.substring(13 /* man yes no*/);
            } else if (jtRegString.indexOf("/manual=done") == 0) {
                manualTest = "done";
                jtRegString = jtRegString.substring(12 /* man done*/);
            } else if (jtRegString.indexOf("/manual") == 0) {
                manualTest = "novalue";
                jtRegString = jtRegString.substring(7);
            } else if (jtRegString.indexOf("/othervm") == 0) {
                othervmTest = true;
                jtRegString = jtRegString.substring(8);
            } else if (jtRegString.indexOf("/policy=") == 0) {
                int i;
                for (i = 8; i < jtRegString.length(); i++) {
                    if (jtRegString.charAt(i) == '/') {
                        break;
                    }
                    if (Character.isWhitespace(jtRegString.charAt(i))) {
                        break;
                    }
                }
                policyFile = jtRegString.substring(8, i);
                jtRegString = jtRegString.substring(i);
            } else if (jtRegString.indexOf("/secure=") == 0) {
                int i;
                for (i = 8; i < jtRegString.length(); i++) {
                    if (jtRegString.charAt(i) == '/') {
                        break;
                    }
                    if (Character.isWhitespace(jtRegString.charAt(i))) {
                        break;
                    }
                }
                secureClass = jtRegString.substring(8, i);
                jtRegString = jtRegString.substring(i);
            } else if (jtRegString.indexOf("/timeout=") == 0) {
                int i;
                for (i = 9; i < jtRegString.length(); i++) {
                    if (jtRegString.charAt(i) == '/') {
                        break;
                    }
                    if (Character.isWhitespace(jtRegString.charAt(i))) {
                        break;
                    }
                }
                try {
                    timeoutNum = Integer.parseInt(jtRegString.substring(9, i));
                } catch (NumberFormatException e) {
                    Logger.reportException(e);
                }
                jtRegString = jtRegString.substring(i);
            } else {
                break;
            }
        }
        vec = new Vector();
        vec.add("-Dtest.src=(GET_ENV:iu:TESTBASE)/" + testItem.getTestSuiteOffset()
                + "/" + testItem.getTestRelPath(true));

        if (!comporexecoverride.equals("executeonly")) {
            vec.add("-Dtest.classes=(GET_ENV:iu:test.work.dir)/");
        } else {
            vec.add("-Dtest.classes=" + oldinit_work_dir + "/" + oldtest_name);
        }


        if (policyFile.length() > 0) {
            vec.add("-Djava.security.policy=(GET_ENV:iu:TESTBASE)/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true) + "/" + policyFile);
        }
        if (secureClass.length() > 0) {
            vec.add("-Djava.security.manager=" + secureClass);
        }

        String dataroot = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("DATA_ROOT"));
        if (dataroot != null && dataroot.length() > 0) {
            vec.add("-DDATA_ROOT=" + dataroot);
        }

        //Add test options
        StringTokenizer stok = new StringTokenizer(jtRegString, " ");
        String htmlFileName = "";
        while (stok.hasMoreTokens()) {
            htmlFileName = stok.nextToken();
            if (htmlFileName.charAt(0) == '-') {
                vec.add(htmlFileName);
            } else {
                break;
            }
        }

        vec.add("(GET_ENV:eu:JAVA_OPTS)");
        vec.add("com.sun.javatest.regtest.AppletWrapper");

        String testPathName =
                ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TESTBASE"))
                + "/" + testItem.getTestSuiteOffset() + "/"
                + "/" + testItem.getTestRelPath(true);

        try {
            htmlFile = new HTMLFileContents(htmlFileName, testPathName);
        } catch (java.text.ParseException e) {
            Logger.reportException(e);
        } catch (FileNotFoundException e) {
            Logger.reportException(e);
        } catch (IOException e) {
            Logger.reportException(e);
        }

        String clsName = (String) htmlFile.getAppletAtts().get("code");
        if (clsName.endsWith(".class")) {
            clsName = clsName.substring(0, clsName.lastIndexOf(".class"));
        }
        String source = clsName + ".java";

        vecCompile = new Vector();
        String javac = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVAC"));
        if (javac == null || javac.trim().length() == 0) {
            String javahome = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVA_HOME"));
            javac = javahome + "/bin/javac";
        }

        if (!comporexecoverride.equals("executeonly")) {
            vecCompile.add("(GET_ENV:eu:JAVAC_OPTS)");
            vecCompile.add("-d");
            vecCompile.add("(GET_ENV:iu:test.work.dir)");
            vecCompile.add("(GET_ENV:iu:TESTBASE)/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true) + "/" + clsName + ".java");

            es = ExecStatment.createInstance(javac, vecCompile);
            levelCmdTree.addNext(es);
            exitCodeMaping.add(new Byte(JTREG_POSITIVE));
        }

        if (!comporexecoverride.equals("precompile")) {
            aargmargs.add(new AargMarg(clsName, manualTest, htmlFile, null));
            vec.add("(GET_ENV:iu:test.work.dir)/" + clsName + ".aarg");

            String testOpts = "";
            String margOpts = null;

            while (stok.hasMoreTokens()) {
                testOpts = stok.nextToken();
                vec.add(testOpts);
            }

            String java1 = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVA"));
            if (java1 == null || java1.trim().length() == 0) {
                String javahome = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVA_HOME"));
                java1 = javahome + "/bin/java";
            }

            es = ExecStatment.createInstance(java1, vec);
            levelCmdTree.addNext(es);
            if (!myNegTest) {
                exitCodeMaping.add(new Byte(JTREG_POSITIVE));
            } else {
                exitCodeMaping.add(new Byte(JTREG_NEGATIVE));
            }
        }
    }

    /**
     * This function constructs the executable commands under jtreg tests
     * of type 'shell'
     */
    private void constructTestCommandsShell(String s, JtregTestDescription jtd) {
        String jtRegString = s.trim();
        String manualTest = "unset";
        Vector vec = null;
        boolean myNegTest = false;
        String command = null;
        ExecStatment es = null;
        StringTokenizer stok = null;
        String commandScript = null;

        String osType = (String) levelEnvTable.getEnv("os.arch");

        int timeoutNum = 0;

        //  test options
        for (int iter = 0; iter < 6; iter++) {
            if (jtRegString.indexOf("/fail") == 0) {
                myNegTest = true;
                jtRegString = jtRegString.substring(5);
            } else if (jtRegString.indexOf("/manual") == 0) {
                manualTest = "novalue";
                jtRegString = jtRegString.substring(7);
            } else if (jtRegString.indexOf("/timeout=") == 0) {
                int i;
                for (i = 9; i < jtRegString.length(); i++) {
                    if (jtRegString.charAt(i) == '/') {
                        break;
                    }
                    if (Character.isWhitespace(jtRegString.charAt(i))) {
                        break;
                    }
                }
                try {
                    timeoutNum = Integer.parseInt(jtRegString.substring(9, i));
                } catch (NumberFormatException e) {
                    Logger.reportException(e);
                }
                jtRegString = jtRegString.substring(i);
            } else {
                break;
            }
        }

        int ib = 0;
        for (ib = 0; ib < jtRegString.length(); ib++) {
            if (!Character.isWhitespace(jtRegString.charAt(ib))) {
                break;
            }
        }
        command = jtRegString.substring(ib);

        String kshString = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("SHELL")).trim();
        if (kshString == null || kshString.length() == 0) {
            kshString = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("KSH")).trim();
        }

        if (kshString == null || kshString.length() == 0) {
            if (osType.equals("win")) {
                kshString = "sh.exe";
            } else {
                kshString = "/bin/ksh";
            }
        }

        String tmp = (String) levelEnvTable.getEnv("test.work.dir");
        vec = new Vector();
        vec.add("(GET_ENV:iu:TESTBASE)/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true));

        levelCmdTree.addNext(new SetStatment("TESTSRC", vec));
        vec = new Vector();
        vec.add("TESTSRC");
        levelCmdTree.addNext(ExecStatment.createInstance("export", vec));
        exitCodeMaping.add(new Byte(JTREG_UNKNOWN));

        vec = new Vector();
        vec.add("(GET_ENV:iu:test.work.dir)/");
        levelCmdTree.addNext(new SetStatment("TESTCLASSES", vec));
        vec = new Vector();
        vec.add("TESTCLASSES");
        levelCmdTree.addNext(ExecStatment.createInstance("export", vec));
        exitCodeMaping.add(new Byte(JTREG_UNKNOWN));

        vec = new Vector();
        vec.add(ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVA_HOME")));
        levelCmdTree.addNext(new SetStatment("TESTJAVA", vec));
        vec = new Vector();
        vec.add("TESTJAVA");
        levelCmdTree.addNext(ExecStatment.createInstance("export", vec));
        exitCodeMaping.add(new Byte(JTREG_UNKNOWN));

        vec = new Vector();

        stok = new StringTokenizer(command);
        commandScript = null;
        if (stok.hasMoreTokens()) {
            commandScript = stok.nextToken();
        }

        vec.add("(GET_ENV:iu:TESTBASE)/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true) + "/" + commandScript);

        while (stok.hasMoreTokens()) {
            vec.add(stok.nextToken());
        }

        if (!comporexecoverride.equals("precompile")) {

            es = ExecStatment.createInstance(kshString, vec);
            levelCmdTree.addNext(es);
            if (!myNegTest) {
                exitCodeMaping.add(new Byte(JTREG_POSITIVE));
            } else {
                exitCodeMaping.add(new Byte(JTREG_NEGATIVE));
            }
        }
    }

    /**
     * This function constructs the executable commands under jtreg tests
     * of type 'compile'
     */
    private void constructTestCommandsCompile(String s, JtregTestDescription jtd) {
        String jtRegString = s.trim();
        boolean negTest = false;
        int timeoutNum = 0;
        String testPathName =
                ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TESTBASE")) + "/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true);

        String javac = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVAC"));
        if (javac == null || javac.trim().length() == 0) {
            String javahome = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVA_HOME"));
            javac = javahome + "/bin/javac";
        }
        String osType = (String) levelEnvTable.getEnv("os.arch");

        //  test options
        for (int iter = 0; iter < 6; iter++) {
            if (jtRegString.indexOf("/fail") == 0) {
                negTest = true;
                jtRegString = jtRegString.substring(5).trim();
            } else if (jtRegString.indexOf("/ref=") == 0) {
                int i;
                for (i = 5; i < jtRegString.length(); i++) {
                    if (jtRegString.charAt(i) == '/') {
                        break;
                    }
                    if (Character.isWhitespace(jtRegString.charAt(i))) {
                        break;
                    }
                }
                jtRegString = jtRegString.substring(i);
            } else if (jtRegString.indexOf("/timeout=") == 0) {
                int i;
                for (i = 9; i < jtRegString.length(); i++) {
                    if (jtRegString.charAt(i) == '/') {
                        break;
                    }
                    if (Character.isWhitespace(jtRegString.charAt(i))) {
                        break;
                    }
                }
                try {
                    timeoutNum = Integer.parseInt(jtRegString.substring(9, i));
                } catch (NumberFormatException e) {
                    Logger.reportException(e);
                }
                jtRegString = jtRegString.substring(i);
            } else {
                break;
            }
        }

        StringTokenizer stok = new StringTokenizer(jtRegString);
        String token;
        Vector vec = new Vector();
        vec.add("(GET_ENV:eu:JAVAC_OPTS)");
        vec.add("-d");
        vec.add("(GET_ENV:iu:test.work.dir)");

        String lastToken = "";
        String localClasspath = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("CLASSPATH"));
        while (stok.hasMoreTokens()) {
            token = stok.nextToken();
            if (token.equals("-d")) {
                // output dir is always the test work dir
            } else if (token.charAt(0) == '-') {
                vec.add(token);
            } else if (lastToken.equals("-target") || lastToken.equals("-source") || lastToken.equals("-encoding")) {
                vec.add(token);
            } else if (lastToken.equals("-classpath")) {
                if (localClasspath != null && localClasspath.length() > 0) {
                    if (osType.equals("win")) {
                        localClasspath += "\\;" + token;
                    } else {
                        localClasspath += ":" + token;
                    }
                } else {
                    localClasspath = token;
                }
                vec.add(localClasspath);
            } else if (lastToken.equals("-d")) {
                // value of the skipped -d option
            } else {
                vec.add(testPathName + "/" + token);
            }
            lastToken = token;
        }


        if (!comporexecoverride.equals("executeonly")) {
            ExecStatment es = ExecStatment.createInstance(javac, vec);
            levelCmdTree.addNext(es);
            if (negTest) {
                exitCodeMaping.add(new Byte(JTREG_NEGATIVE));
            } else {
                exitCodeMaping.add(new Byte(JTREG_POSITIVE));
            }
        }
    }

    /**
     * This function constructs the executable commands under jtreg tests
     * of type 'build'
     */
    private void constructTestCommandsBuild(String s, JtregTestDescription jtd) {
        String jtRegString = s.trim();
        String testPathName =
                ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TESTBASE")) + "/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true);

        String javac = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVAC"));
        if (javac == null || javac.trim().length() == 0) {
            String javahome = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("JAVA_HOME"));
            javac = javahome + "/bin/javac";
        }

        StringTokenizer stok = new StringTokenizer(jtRegString);
        String token;
        Vector vec = new Vector();
        vec.add("(GET_ENV:eu:JAVAC_OPTS)");
        vec.add("-d");
        vec.add("(GET_ENV:iu:test.work.dir)");

        int idot = testItem.getTestName().lastIndexOf(".");
        String tname = null;
        if (idot != -1) {
            tname = testItem.getTestName().substring(0, idot);
        } else {
            tname = testItem.getTestName();
        }

        boolean foundTestJava = false;
        while (stok.hasMoreTokens()) {
            token = stok.nextToken();
            vec.add(testPathName + "/" + token + ".java");
            if (tname.equals(token)) {
                foundTestJava = true;
            }
        }

        if (!foundTestJava) {
            vec.add(testPathName + "/" + tname + ".java");
        }

        if (!comporexecoverride.equals("executeonly")) {
            ExecStatment es = ExecStatment.createInstance(javac, vec);
            levelCmdTree.addNext(es);
            exitCodeMaping.add(new Byte(JTREG_POSITIVE));
        }
    }

    /**
     * This function constructs the executable commands under jtreg tests
     * of type 'clean'
     */
    private void constructTestCommandsClean(String s, JtregTestDescription jtd) {
        String jtRegString = s.trim();
        StringTokenizer stok = new StringTokenizer(jtRegString);
        String token;
        Vector vec = new Vector();
        vec.add("-f");
        while (stok.hasMoreTokens()) {
            token = stok.nextToken();
            vec.add("(GET_ENV:iu:test.work.dir)/" + token + ".class");
        }

        if (!comporexecoverride.equals("executeonly")) {
            ExecStatment es = ExecStatment.createInstance("rm", vec);
            levelCmdTree.addNext(es);
            exitCodeMaping.add(new Byte(JTREG_POSITIVE));
        }
    }

    /**
     * This function constructs the executable commands under jtreg tests
     * of type 'copy'
     */
    private void constructTestCommandsCopy(String s, JtregTestDescription jtd) {
        String jtRegString = s.trim();
        String osType = (String) levelEnvTable.getEnv("os.arch");

        String cpCommand = osType.equals("win") ? "cp" : "/bin/cp";
        Vector vec = new Vector();
        vec.add("-r");

        StringTokenizer stok = new StringTokenizer(jtRegString);
        while (stok.hasMoreTokens()) {
            String token = stok.nextToken();
            vec.add("(GET_ENV:iu:TESTBASE)/(GET_ENV:iu:test.testlist.prefix)/" + token);
        }

        vec.add("(GET_ENV:iu:test.work.dir)");

        if (!comporexecoverride.equals("executeonly")) {
            ExecStatment es = ExecStatment.createInstance(cpCommand, vec);
            levelCmdTree.addNext(es);
            exitCodeMaping.add(new Byte(JTREG_POSITIVE));
        }
    }

    /**
     * Adds the top or bottom part of the suite command tree to the
     * top or bottom of the level command tree.
     */
    private void addSuiteTree(boolean toTop) {
        if (suiteCmdTree == null) {
            return;
        }
        CommandTreeStorage suiteCTS = null;

        suiteCTS = suiteCmdTree.getTreePart(toTop
                ? SuiteCommandTreeStorage.TEST_PRE_EXEC
                : SuiteCommandTreeStorage.TEST_POST_EXEC);

        LangComponent comp = suiteCTS.head;
        if (suiteCTS.last == null) {
            return;
        }
        while (comp != null) {

            comp = comp.next;
        }

        if (levelCmdTree == null) {
            levelCmdTree = suiteCTS;
        } else if (toTop) {
            levelCmdTree.addToTop(suiteCTS);
        } else {
            levelCmdTree.addToBottom(suiteCTS);
        }
    }

    /**
     * Returns 0 if all checked commands passed, 5 if one was killed
     * and 1 otherwise.
     */
    protected int analyzeTestStatus()
            throws IncompleteException {

        Object[] exitSet = levelCmdTree.getExitValSet();
        Object[] mapingObj = exitCodeMaping.toArray();
        Logger.debugMessage("exitCodeMaping: ");
        ArrayOps.printArr(mapingObj);

        Logger.debugMessage("exitSet: ");
        ArrayOps.printArr(exitSet);

        if (mapingObj.length != exitSet.length) {
            throw new IncompleteException(testItem.toString()
                    + " exitCodeMaping: " + mapingObj.length
                    + "; exitCodes: " + exitSet.length);
        }

        int mPos = mapingObj.length - 1;
        byte execType;

        while (mPos > -1) {
            execType = ((Byte) mapingObj[mPos]).byteValue();
            if ((execType & JTREG_UNKNOWN) != 0) {
                mPos--;
                continue;
            }

            if (checkComponentStat(((Integer) exitSet[mPos]).intValue(),
                    execType, mPos, mapingObj.length - 1)
                    == 5) {
                return 5;
            }
            if (checkComponentStat(((Integer) exitSet[mPos]).intValue(),
                    execType, mPos, mapingObj.length - 1)
                    != 0
                    && checkComponentStat(((Integer) exitSet[mPos]).intValue(),
                    execType, mPos, mapingObj.length - 1)
                    != 5) {
                return 1;
            }
            mPos--;
        }
        return 0;
    }

    private int checkComponentStat(int status, byte execType,
            int pos, int lastPos) {
        int res = 0;

        if ((execType & JTREG_NEGATIVE) != 0) {
            if (status == 1 || status == 97) {
                res = 0;
            } else if (status == 0) {
                res = 1;
            } else {
                res = status;
            }
        } else {
            res = (status == 95 || status == 0)
                    ? 0
                    : status;
        }

        return res;
    }

    private static String dictionaryToString(Dictionary d) {
        String retVal = "";
        for (Enumeration e = d.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            retVal += key + '\u001c' + d.get(key) + '\u001c';
        }
        return retVal;
    }

    /**
     * The contents of an HTML file.
     * Parses the applet atts and params.
     */
    private class HTMLFileContents {

        // Body of HTML File
        String body;

        // Applet params and attributes of the HTML File
        Dictionary appletParams = new Hashtable(1);
        Dictionary appletAtts;

        HTMLFileContents() {
        }

        // Contruct and parse from a file
        HTMLFileContents(String fileName, String testPathName)
                throws FileNotFoundException, IOException, java.text.ParseException {
            String contents = "";

            fileName = testPathName + "/" + fileName;
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(fileName));
                String line;
                if ((line = in.readLine()) != null) {
                    contents = line + "\n";
                    while ((line = in.readLine()) != null) {
                        contents = contents + line + "\n";
                    }
                }
                in.close();
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                throw e;
            }

            String lower = contents.toLowerCase();
            int[] bodyPos = getTagPositions(contents, lower, "body", 0);
            String lowerBody;
            if (bodyPos == null) {
                body = contents;
                lowerBody = lower;
            } else {
                int[] endBodyPos = getTagPositions(contents, lower, "/body", bodyPos[3] - 1);
                if (endBodyPos == null) {
                    throw new java.text.ParseException("Missing /body tag: " + fileName, 0);
                }
                body = contents.substring(bodyPos[3],
                        endBodyPos[0]);
                lowerBody = lower.substring(bodyPos[3],
                        endBodyPos[0]);
            }

            int[] appletPos = getTagPositions(body, lowerBody, "applet", 0);
            if (appletPos == null) {
                throw new java.text.ParseException("Malformed applet tag:  " + fileName, 0);
            }
            int[] endAppletPos = getTagPositions(body, lowerBody, "/applet", appletPos[3] - 1);
            if (endAppletPos == null) {
                throw new java.text.ParseException("Missing /applet tag: " + fileName, 0);
            }
            appletAtts =
                    attsToDictionary(body.substring(appletPos[1],
                    appletPos[2]));
            String[] requiredAtts = {"code", "width", "height"};
            for (int i = 0; i < requiredAtts.length; i++) {
                if (appletAtts.get(requiredAtts[i]) == null) {
                    throw new java.text.ParseException(fileName + " :Missing applet attributes: " + requiredAtts[i], 0);
                }
            }
            if (appletAtts.get("archive") != null) {
                throw new java.text.ParseException("Applet attribute archive not supported: " + fileName, 0);
            }

            String appletBody =
                    body.substring(appletPos[3], endAppletPos[0]);
            String lowerAppletBody = appletBody.toLowerCase();
            int[] paramPos = null;
            int paramOffset = 0;
            while ((paramPos = getTagPositions(appletBody, lowerAppletBody, "param", paramOffset)) != null) {
                Dictionary d = attsToDictionary(appletBody.substring(paramPos[1], paramPos[2]));
                String name = (String) d.get("name");
                String value = (String) d.get("value");
                if (name == null || value == null) {
                    throw new java.text.ParseException("Applet missing required param", 0);
                }
                appletParams.put(name, value);
                paramOffset = paramPos[3];
            }
        }

        // Get body
        String getBody() {
            return body;
        }

        // Get Applet Params
        Dictionary getAppletParams() {
            return appletParams;
        }

        // Get Applet Atts
        Dictionary getAppletAtts() {
            return appletAtts;
        }

        // Gets the positions of the next attribute
        // Returns null if there isn't one
        private int[] getAttPositions(String atts) {
            try {
                int nameStart = 0;
                while (Character.isWhitespace(atts.charAt(nameStart))) {
                    nameStart++;
                }
                int nameEnd = nameStart;
                while (true) {
                    char c = atts.charAt(nameEnd);
                    if (Character.isWhitespace(c)) {
                        break;
                    }
                    if (c == '=') {
                        break;
                    }
                    nameEnd++;
                }
                int valStart = nameEnd;
                while (Character.isWhitespace(atts.charAt(valStart))) {
                    valStart++;
                }
                if (atts.charAt(valStart) != '=') {
                    return null;
                }
                valStart++;
                while (Character.isWhitespace(atts.charAt(valStart))) {
                    valStart++;
                }
                int theEnd = atts.length();
                int valEnd = valStart;
                boolean inString = false;
                for (; valEnd < theEnd; valEnd++) {
                    char c = atts.charAt(valEnd);
                    if (!inString && Character.isWhitespace(c)) {
                        break;
                    }
                    if (c == '"') {
                        inString = !inString;
                    }
                    if (c == '\\' && valEnd < (theEnd - 1)) {
                        valEnd++;
                    }
                }
                if (nameEnd <= nameStart
                        || valEnd <= valStart) {
                    return null;
                }
                int[] result = {nameStart, nameEnd, valStart, valEnd};
                return result;
            } catch (StringIndexOutOfBoundsException e) {
                return null;
            }
        }

        // Gets the positions of the next tag
        // If offset != 0, gets after offset
        // Returns null if there isn't one
        private int[] getTagPositions(String contents, String lower, String tagName, int offset) {
            int tagStart = lower.indexOf("<" + tagName, offset);
            if (tagStart == -1) {
                return null;
            }
            int tagEnd = lower.indexOf(">", tagStart);
            if (tagEnd == -1) {
                return null;
            }
            int[] result = {tagStart, tagStart + tagName.length() + 1,
                tagEnd, tagEnd + 1
            };
            return result;
        }

        // Returns all attributes in the string as a dictionary
        private Dictionary attsToDictionary(String atts) {
            Dictionary result = new Hashtable(3);
            int[] positions;
            while ((positions = getAttPositions(atts)) != null) {
                String value = atts.substring(positions[2], positions[3]);
                // Remove quotes if value has them
                if (value.indexOf("\"") == 0) {
                    if (value.lastIndexOf("\"")
                            == (value.length() - 1)) {
                        value = value.substring(1, value.length() - 1);
                    }
                }
                result.put(atts.substring(positions[0],
                        positions[1]).toLowerCase(), value);
                atts = atts.substring(positions[3]);
            }
            return result;
        }
    }

    /**
     * Argument file (.aarg or .marg) read by the applet or main wrapper.
     */
    private class AargMarg {

        String clsName = null;
        String manualTest = null;
        HTMLFileContents htmlFile;
        String margOpts;

        AargMarg(String clsNameArg, String manualTestArg, HTMLFileContents htmlFileArg, String opts) {
            clsName = clsNameArg;
            if (manualTestArg != null) {
                manualTest = manualTestArg;
            } else {
                manualTest = "";
            }
            htmlFile = htmlFileArg;
            if (opts != null) {
                margOpts = opts;
            } else {
                margOpts = "";
            }
        }

        void generate(EnvTable myLevelEnvTable) {

            String appArgFileName = null;
            String testClasses;
            testClasses = (String) myLevelEnvTable.getEnv("test.work.dir");
            FileWriter fw = null;
            if (htmlFile != null) {
                appArgFileName = testClasses + "/" + clsName + ".aarg";
                try {
                    fw = new FileWriter(appArgFileName);
                    fw.write(clsName + '\u0000');
                    String testPathName =
                            ArrayOps.arrToStr((Object[]) myLevelEnvTable.getEnv("TESTBASE"))
                            + "/" + testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true);

                    fw.write(testPathName + '\u0000');
                    fw.write(testClasses + '\u0000');
                    fw.write(ArrayOps.arrToStr((Object[]) myLevelEnvTable.getEnv("CLASSPATH")) + '\u0000');
                    fw.write(manualTest + '\u0000');
                    fw.write(htmlFile.getBody() + '\u0000');
                    fw.write(dictionaryToString(htmlFile.getAppletParams()) + '\u0000');
                    fw.write(dictionaryToString(htmlFile.getAppletAtts()) + '\u0000');
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    Logger.reportException(e);
                }
            } else {
                appArgFileName = testClasses + "/" + clsName + ".marg";
                try {
                    fw = new FileWriter(appArgFileName);
                    fw.write(clsName + '\u0000');
                    fw.write(margOpts + '\u0000');
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    Logger.reportException(e);
                }
            }
        }
    }
}
