/*
 * Keeps one process-wide, static list of tests built from parsed testlist statements, and hands
 * the tests out in run order. initTestList creates the single instance, whose constructors read
 * the test bases, the suite map files and the fail and exclude lists. checkComponent then filters
 * each statement, resolves its base and appends it, and markTests numbers the tests within their
 * suites. getNextTest and getNextTestToRun walk the list through currentTestIndex and expand
 * generator entries in place, while the resume helpers adjust excludedTL or swap in recovered
 * entries. Every field is static, so instance and static methods share one state, and rerunModeSet
 * is assigned only by the env constructor.
 */
package tonga.util.testlist;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import tonga.ctl.lvl.InitLevelControl;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.CollectionUtil;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.NewTestList;
import tonga.util.parser.lcomponent.TestListStatment;
import tonga.util.recovery.Recoverer;
import tonga.util.recovery.RecoveryManager;
import tonga.util.testlist.interfaces.TestListAnalyzer;
import tonga.util.testlist.interfaces.TestListItem;

public class TestList implements TestListAnalyzer {

    /**
     * Prefix of the loader class name: generateTestlist appends tli.getTestType() and loads the
     * result as a TestLoader, so a type "X" needs a class named tonga.util.testlist.TLIVerifier_X.
     */
    public static final String TEST_LIST_ITEM_VERIFIER = "tonga.util.testlist.TLIVerifier_";
    /**
     * Maps a suite name to a HashSet of SuiteMap entries, grouped by setSuiteMap; setBeseIndex
     * uses the set's offsets to look for a test under each base.
     */
    protected static HashMap suiteMap = new HashMap();
    /**
     * Single instance made by initTestList; once set, later initTestList calls keep it and ignore
     * their arguments.
     */
    protected static TestList self = null;

    
    /**
     * RESUME and RESUME_NEXT come from the resume.mode setting and RERUN_FAILED from rerun.mode;
     * they decide which statuses getNextTestToRun accepts.
     */
    enum RerunMode { RESUME, RESUME_NEXT, RERUN_FAILED };

    protected static EnvTable env = null;

    /**
     * Keys are full names "relPath/name#case"; initTestMaps stores TEST_FAIL for each, and
     * checkComponent copies that status onto a matching test.
     */
    protected static HashMap expectedTL = null;

    /**
     * Set of full names "relPath/name#case" that checkComponent rejects; filled by initTestMaps,
     * excludeCompletedTests and excludeInterruptedTest.
     */
    protected static HashSet excludedTL = null;

    /**
     * Index in testList of the next item getNextTest returns; it advances as tests are handed out
     * and steps back by one only when a generator expands to nothing.
     */
    protected static int currentTestIndex = 0;

    /**
     * Run-ordered tests; getNextTest replaces a generator entry in place with the tests it
     * generates, so the list can grow during a run.
     */
    protected static Vector testList = new Vector();

    /**
     * Test base directories; a test's base index points into this array, and baseInfo,
     * setBeseIndex and generateTestlist all index it.
     */
    protected static String[] baseList = null;

    protected static String testListFilter = null;

    /**
     * Counts statements rejected with TestExcludedException in checkComponent; getTestListInfo
     * uses it as the starting value of slot 4.
     */
    protected static int filteredOutTests = 0;

    /**
     * When non-null, initTestMaps keeps only fail-list lines whose last whitespace-separated token
     * equals this value.
     */
    private static String expectedTLFilter = null;

    /**
     * Same as expectedTLFilter, but for lines of the exclude list.
     */
    private static String excludedTLFilter = null;

    /**
     * Path of the exclude list, kept so getNextTest can reread it for each generator entry it
     * expands.
     */
    private static String tempExcludedTLFile = "";

    /**
     * Path of the fail list, kept so getNextTest can assign expected statuses to generated tests.
     */
    private static String tempExpectTLFile = "";

    /**
     * TESTBASE as one string; initTestMaps prefixes it to the path of ". $TESTBASE/..." include
     * lines.
     */
    private static String testBase = null;

    /**
     * Accepted statements in the order they were added, never expanded; writeResultTestlist
     * matches finished tests against it and drops Tonga entries once they are written.
     */
    private static Vector psudoTL = new Vector();
    
    /**
     * Counts generated tests that getNextTest dropped because the exclude file listed them.
     */
    private static int exJTreg = 0;

    /**
     * Active rerun modes; it is an empty set when neither mode setting is given, which makes every
     * test runnable.
     */
    private static EnumSet<RerunMode> rerunModeSet;

    /**
     * The base list must be converted before generateSuiteMap, which iterates baseList and returns
     * early when it is empty.
     */
    protected TestList(String _testBase, String filter) throws Exception {
        convertBaseString(_testBase);
        generateSuiteMap();
        testListFilter = filter;

    }

    /**
     * Reads its settings from env: EXCLUDE_LIST wins over TONGA_EXCLUDE unless it is empty, and
     * the rerun and resume settings become rerunModeSet.
     */
    private TestList(EnvTable env, String filter) throws Exception {
        this(ArrayOps.arrToStr((Object[]) env.getEnv("TESTBASE")), filter);
        // testBase is assigned before initTestMaps, which needs it to resolve include lines inside
        // the lists.
        testBase = ArrayOps.arrToStr((Object[]) env.getEnv("TESTBASE"));
        String excludeFile = ArrayOps.arrToStr((Object[]) env
                .getEnv("EXCLUDE_LIST"));
        excludeFile = (excludeFile == null || excludeFile.length() == 0) ? ArrayOps
                .arrToStr((Object[]) env.getEnv("TONGA_EXCLUDE"))
                : excludeFile;
        // FAIL_LIST supplies the expected-failure list, so its entries end up in expectedTL.
        this.initTestMaps(ArrayOps.arrToStr((Object[]) env
                .getEnv("FAIL_LIST")), excludeFile);
        
        Set<RerunMode> rmSet = new HashSet<RerunMode>();
        String mode = (String) env.getEnv("rerun.mode");
        if (mode != null && mode.equals("failed")) {
            rmSet.add(RerunMode.RERUN_FAILED);
        }
        // Any resume.mode value other than "next" means plain RESUME; with "next", RESUME_NEXT is
        // used instead.
        mode = (String) env.getEnv("resume.mode");
        if (mode != null) {
            if (mode.equals("next")) {
                rmSet.add(RerunMode.RESUME_NEXT);
            } else {
                rmSet.add(RerunMode.RESUME);
            }
        }
        // EnumSet.copyOf throws on an empty non-EnumSet collection, so an empty set of modes
        // becomes EnumSet.noneOf.
        rerunModeSet = !CollectionUtil.isEmpty(rmSet) ? EnumSet.copyOf(rmSet) : EnumSet.noneOf(RerunMode.class);
    }

    /**
     * The filters only affect initTestMaps calls made afterwards, so they must be set before
     * initTestList to change how the lists are read.
     */
    public static void filterExcNExpTLList(String exp, String exc) {
        expectedTLFilter = exp;
        excludedTLFilter = exc;
    }

    /**
     * The test list is built only on the first call; it reads the files named in env at that
     * point.
     */
    public static void initTestList(EnvTable env, String filter)
            throws Exception {
        if (self == null) {
            self = new TestList(env, filter);
        }
    }

    public static TestList getTestList() {
        return self;
    }

    /**
     * Ignores anything that is not a TestListStatment. Otherwise it checks the exclude list and
     * the filter, resolves the base and attaches any expected status before appending the test to
     * testList and psudoTL. Only a TestExcludedException is counted in filteredOutTests, and it is
     * rethrown so that the caller sees the rejection.
     */
    public void checkComponent(LangComponent test, EnvTable env)
            throws Exception {
        Logger.debugMessage("test is " + test);
        if (!(test instanceof TestListStatment)) {
            return;
        }

        Logger.debugMessage("adding test to suite " + test);

        try {
            // For example relPath "a/b", name "t1" and case "c" give "a/b/t1#c", the same shape as
            // the keys that initTestMaps builds.
            String fullTestName = ((TestListStatment) test).getTestRelPath()
                    + "/" + ((TestListStatment) test).getTestName() + "#"
                    + ((TestListStatment) test).getTestCaseName(true);

            if (excludedTL != null && excludedTL.contains(fullTestName)) {
                throw new TestExcludedException(
                        "Test excluded due to record in the exclude list");
            }
            if (testListFilter != null) {
                ((TestListStatment) test).checkTestInclude(testListFilter, env);
            }

            // The base index is resolved before the test is added, so a test that is not found on
            // any base never enters either list.
            setBeseIndex(((TestListStatment) test));

            Byte expStat;
            // The expected status is set only when the fail list has an entry for the exact full
            // name.
            if (expectedTL != null
                    && (expStat = (Byte) expectedTL.get(fullTestName)) != null) {
                ((TestListStatment) test).setTestExpectedStatus(expStat
                        .byteValue());
            }
            testList.add((TestListStatment) test);
            psudoTL.add((TestListStatment) test);
        } catch (TestExcludedException tee) {
            filteredOutTests++;
            throw tee;
        }

    }

    /**
     * Recomputes order numbers and suite marks over the whole list; it is meant for after all
     * statements have been added.
     */
    public void markTests() {
        markLastSuiteTest();
    }

    /**
     * Returns null for an index past the end of baseList.
     */
    public static String getBaseInfo(int baseIndex) {
        if (baseList.length > baseIndex) {
            return baseList[baseIndex];
        } else {
            return null;
        }
    }

    public static int getTotalTestNumber() {
        if (testList == null) {
            return 0;
        } else {
            return testList.size();
        }
    }

    /**
     * Hands out tests in list order and returns null at the end. A generator entry is removed and
     * its generated tests are inserted at its position, after dropping those named in the exclude
     * file and applying expected statuses from the fail file; the suite marks are then redone. For
     * example, with [A, G, B] and index 1, G is taken and the list becomes [A, B]; generating [g1,
     * g2] gives [A, g1, g2, B] with index 2, and g1 is returned.
     */
    @SuppressWarnings("unchecked")
    public static TestListItem getNextTest() {
        if (testList.size() == 0) {
            return null;
        }
        if (currentTestIndex >= testList.size()) {
            return null;
        }

        TestListItem tli = (TestListItem) testList.get(currentTestIndex++);
        if (tli.isTestlistGenerator() == true) {
            // The generator is removed first, so if nothing is generated, stepping the index back
            // makes the recursive call return the entry that followed it.
            testList.remove(currentTestIndex - 1);
            // The exclude file is read again for every generator, so changes made to it during a
            // run are seen.
            HashSet tempExcludedTL = gettempExcList();
            Vector vec = generateTestlist(tli);
            if (vec == null || vec.size() == 0) {
                currentTestIndex--;
                return getNextTest();
            }
            // check if generated test in exclude list
            for (int i = 0; i < vec.size(); i++) {
                // Generated items are compared by their trimmed toString against the first token
                // of each exclude line; i-- keeps the loop on the item that moved into the removed
                // slot.
                if (vec.get(i) != null
                        && tempExcludedTL != null
                        && tempExcludedTL.contains(vec.get(i).toString().trim())) {
                    vec.remove(i);
                    i--;
                    exJTreg++;
                }
            }
            HashMap tempExpectedTL = gettempExpList();
            // Generated tests named in the fail file get the expected status TEST_FAIL.
            for (Iterator it = vec.iterator(); it.hasNext();) {
                Byte expStat;
                Object vecItem = it.next();
                if (tempExpectedTL != null
                        && (expStat = (Byte) tempExpectedTL.get(vecItem.toString().trim())) != null) {
                    ((TestListStatment) vecItem).setTestExpectedStatus(expStat
                            .byteValue());
                    }
            }

            // The generated tests go where the generator was, so they run before the tests that
            // followed it.
            testList.addAll(currentTestIndex - 1, vec);
            // Inserting tests changes the per-suite counts and order numbers, so the marks are
            // recomputed.
            markLastSuiteTest();
            return (TestListItem) testList.get(currentTestIndex - 1);
        }
        return tli;
    }

    /**
     * Reads the fail file into a map from the first token of each line, with tabs treated as
     * spaces, to TEST_FAIL. Unlike initTestMaps, no "#case" is appended, so the keys match the
     * toString of generated items. Any error makes it return null, and then no expected status is
     * applied.
     */
    private static HashMap gettempExpList() {
        if (tempExpectTLFile != null && tempExpectTLFile.length() != 0) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(
                        tempExpectTLFile));
                HashMap tempExpectedTL = new HashMap();
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Case-name lines carry no test name and are skipped here.
                    if (line.indexOf("test.case.name=") != -1) {
                        continue;
                    }
                    line = line.replaceAll("\t", " ");
                    int spPos = line.indexOf(' ');
                    line = (spPos == -1) ? line : line.substring(0, spPos);
                    tempExpectedTL.put(line.trim(), new Byte(TestListItem.TEST_FAIL));
                }
                br.close();
                return tempExpectedTL;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Builds a set of first tokens from the exclude file in the same way as gettempExpList, and
     * returns null when no file is set or reading fails.
     */
    private static HashSet gettempExcList() {
        HashSet tempExcludedTL = null;
        if (tempExcludedTLFile != null && tempExcludedTLFile.length() != 0) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(
                        tempExcludedTLFile));
                tempExcludedTL = new HashSet();
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (line.indexOf("test.case.name=") != -1) {
                        continue;
                    }
                    line = line.replaceAll("\t", " ");
                    int spPos = line.indexOf(' ');
                    line = (spPos == -1) ? line : line.substring(0, spPos);
                    tempExcludedTL.add(line.trim());
                }
                br.close();
                return tempExcludedTL;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Number of generated tests dropped by exclude-file matches, summed over every expansion so
     * far.
     */
    public static int getExcludedJTregTests() {
        return exJTreg;
    }
    
    /**
     * Counts tests by status code, using the code as the array index, so codes must lie within 0
     * to 5. Slot 4 starts at filteredOutTests, so rejected statements are added to the count of
     * tests that have code 4.
     */
    public static int[] getTestListInfo() {
        int[] retArr = { 0, 0, 0, 0, filteredOutTests, 0 };
        for (Iterator it = testList.iterator(); it.hasNext();) {
            retArr[((TestListItem) it.next()).getTestStatus()]++;
        }
        return retArr;
    }

    /**
     * Returns null, not an empty string, when there are no bases or no tests.
     */
    public String toString() {
        if (baseList == null || baseList.length == 0) {
            Logger.debugMessage("There are no test bases for testlist");
            return null;
        }      
        if (testList == null || testList.size() == 0) {
            Logger.debugMessage("There are no tests in the testlist");
            return null;
        }
        
        String res = "Bases: \n";
        for (String baseEntry : baseList) {
            res += baseEntry + "\n";
        }

        res += "\nTest list: \n";
        for (Object testEntry : testList) {
            res += ((TestListItem) testEntry).toString() + "\n";
        }
        return res;
    }

    /**
     * First pass: numbers every test 1..n in list order and groups tests by suite, keeping suites
     * in order of first appearance. Second pass: gives each test its position within its suite and
     * the suite size, and gives the first test of each suite the suite count and the suite's
     * index. For example, [a1, b1, a2] gives total numbers 1, 2, 3; a1 and a2 get 1 and 2 of 2, b1
     * gets 1 of 1, a1 gets suite info (2, 0) and b1 gets (2, 1).
     */
    @SuppressWarnings("unchecked")
    protected static void markLastSuiteTest() {
        int orderNumTotal = 1;
        Vector suiteVec;
        Hashtable ht = new Hashtable();
        Vector suiteNameVector = new Vector();
        TestListItem tli;

        /* collect the tests for every suite */
        for (Object testEntry : testList) {
            tli = (TestListItem) testEntry;
            String suiteName = tli.getTestSuite();
            if ((suiteVec = ((Vector) ht.get(suiteName))) == null) {
                suiteVec = new Vector();
                ht.put(tli.getTestSuite(), suiteVec);
                suiteNameVector.add(suiteName);
            }
            tli.setTotalOrderNumber(orderNumTotal++);
            suiteVec.add(tli);
        }

        /* go through suites and mark tests */
        int suiteNum = 0;
        // Suites are walked in order of first appearance, not in the Hashtable's iteration order,
        // so suite indices follow the list.
        Enumeration e = suiteNameVector.elements();
        while (e.hasMoreElements()) {
            String suiteName = (String) e.nextElement();
            suiteVec = ((Vector) ht.get(suiteName));
            TestListItem lastToRun = null;
            for (int i = 0; i < suiteVec.size(); i++) {
                tli = (TestListItem) suiteVec.get(i);
                /* mark test */
                tli.setSuiteOrderNumber(i + 1);
                // The last-of-suite flag is cleared first, because this method runs again after
                // expansions and recoveries and an earlier mark may no longer be the last.
                tli.unsetLastOfSuite();
                if (i == 0) {
                    // Only the first test of a suite carries the number of suites and this suite's
                    // index.
                    tli.setSuiteInfo(ht.size(), suiteNum);
                }
                tli.setSuiteTotalNumber(suiteVec.size());
                if (isToRun(tli)) {
                    lastToRun = tli;
                }
            }
            // The suite is finished after the last of its tests that is run: -resume and -rerun
            // skip some, and a suite with none to run is never started.
            if (lastToRun != null) {
                lastToRun.setAsLastOfSuite();
            }
            Logger.debugMessage("Last Test Item of " + suiteName + ": " + lastToRun);
            suiteNum++;
        }

    }

    /**
     * Whether getNextTestToRun hands the test out under this run's rerun modes.
     */
    private static boolean isToRun(TestListItem tli) {
        // Uses the same rule as getNextTestToRun: with no modes every test runs; resume modes run
        // WAS_NOT_RUN tests, and RERUN_FAILED runs FAIL tests.
        byte status = tli.getTestStatus();
        return CollectionUtil.isEmpty(rerunModeSet)
                || (status == TestListItem.Status.WAS_NOT_RUN.getCode()
                        && (rerunModeSet.contains(RerunMode.RESUME) || rerunModeSet.contains(RerunMode.RESUME_NEXT)))
                || (status == TestListItem.Status.FAIL.getCode() && rerunModeSet.contains(RerunMode.RERUN_FAILED));
    }

    /**
     * Appends ":/" to the base string before converting it, so the root path is offered as one
     * more base after those that are given.
     */
    protected static void convertBaseString(String _baseList) {
        baseList = ArrayOps.pathStr2Array(_baseList + ":" + "/");
    }

    /**
     * There are not check for existence/uniqueness of the suites mapped.
     */
    protected static void generateSuiteMap() {
        // For each base, the map file is named after the base's last path element: base
        // "/x/suites" gives "/x/suites/suites.map". Bases without such a file are skipped.
        if (baseList == null || baseList.length == 0) {
            return;
        }

        for (String baseDir : baseList) {
            String srcDirName = baseDir;
            int index = srcDirName.lastIndexOf("/");
            if (index != -1) {
                srcDirName = srcDirName.substring(index + 1);
            }
            File mapFile = new File(baseDir + "/" + srcDirName + ".map");
            if (!mapFile.exists()) {
                continue;
            }

            try {
                BufferedReader br = new BufferedReader(new FileReader(mapFile));
                String line = null;
                while ((line = br.readLine()) != null) {
                    try {
                        // A line that fails to parse is reported and skipped; any other error
                        // abandons only the current map file.
                        SuiteMap.parse(baseDir, line);
                    } catch (ParsingFailedException pfe) {
                        Logger.reportException(pfe);
                        continue;
                    }
                }
                br.close();
            } catch (Exception e) {
                Logger.reportException(e);
                continue;
            }

        }
    }

    /**
     * Tries each base in order, and the first hit sets the test's base index. JTREG, JCK and JUNIT
     * tests must exist as files (JUnit as "relPath.class"); other types need a directory, a ".cfg"
     * file or a directory under "src/". When the suite has map entries, every mapping offset is
     * tried under each base instead. It throws when no base matches.
     */
    protected static void setBeseIndex(TestListStatment test)
            throws BadTestListEntryException {
        File candidate;
        String relPath = test.getTestRelPath() + "/" + test.getTestName();
        // With several mappings for a suite, the HashSet iteration order decides which offset is
        // tried first.
        HashSet mapSet = (HashSet) suiteMap.get(test.getTestSuite());

        int type = test.getTestTypeDef();
        for (int num = 0; num < baseList.length; num++) {
            if (type == TestListItem.JTREG_TYPE
                    || type == TestListItem.JCK_TYPE
                    || type == TestListItem.JUNIT_TYPE) {
                if (mapSet == null) {
                    if (type == TestListItem.JUNIT_TYPE) {
                        // For example, base "/b" with relPath "x/T" checks "/b/x/T.class".
                        candidate = new File(baseList[num] + "/" + relPath
                                + ".class");
                    } else {
                        candidate = new File(baseList[num] + "/" + relPath);
                    }
                    Logger.debugMessage("Checking if file is exists: "
                            + candidate);
                    if (candidate.exists()) {
                        test.setTestBaseIndex(num);
                        return;
                    } else {
                        continue;
                    }
                } else {
                    // Each offset is tried under the current base before the next base is tried,
                    // so an earlier base with any offset wins.
                    for (Object mapEntry : mapSet) {
                        SuiteMap sm = (SuiteMap) mapEntry;
                        if (type == TestListItem.JUNIT_TYPE) {
                            candidate = new File(baseList[num] + "/"
                                    + sm.offset + "/" + relPath + ".class");
                        } else {
                            candidate = new File(baseList[num] + "/"
                                    + sm.offset + "/" + relPath);
                        }
                        Logger.debugMessage("Checking if file is exists: "
                                + candidate);
                        if (candidate.exists()) {
                            test.setTestBaseIndex(num, sm);
                            return;
                        }
                    }
                    continue;
                }
            } else {
                if (mapSet == null) {
                    candidate = new File(baseList[num] + "/" + relPath);
                    Logger.debugMessage("Checking if directory is exists: "
                            + candidate);
                    if (candidate.exists() && candidate.isDirectory()) {
                        test.setTestBaseIndex(num);
                        return;
                    }
                    // A test can also be given by "<relPath>.cfg" beside it, with no directory of
                    // that name.
                    File cfgFile = new File(candidate + ".cfg");
                    if (cfgFile.exists() && cfgFile.isFile()) {
                        test.setTestBaseIndex(num);
                        return;
                    }
                    /*if has src and cfg files in different from bin directories*/
                    candidate = new File(baseList[num] + "/src/" + relPath);
                    // Tests whose sources sit under "src/" are flagged with setHasSrc so later
                    // steps know where the files are.
                    if (candidate.exists() && candidate.isDirectory()) {
                	test.setHasSrc();
                	test.setTestBaseIndex(num);
                	return;
                    }
                } else {
                    Iterator it = mapSet.iterator();
                    int i = 0;
                    Logger.debugMessage("It's in the if " + num);
                    while (it.hasNext()) {
                        i++;
                        SuiteMap sm = (SuiteMap) it.next();
                        candidate = new File(baseList[num] + "/" + sm.offset
                                + "/" + relPath);
                        Logger.debugMessage("Checking if directory is exists: "
                                + candidate);
                        if (candidate.exists() && candidate.isDirectory()) {
                            test.setTestBaseIndex(num, sm);
                            return;
                        }
                        File cfgFile = new File(candidate + ".cfg");
                        if (cfgFile.exists() && cfgFile.isFile()) {
                            test.setTestBaseIndex(num, sm);
                            return;
                        }
                        Logger.debugMessage("Check failed;");
                    }
                    continue;
                }
            }
        }
        throw new BadTestListEntryException("Test: " + relPath
                + " is not found in testbase path.");
    }

    /**
     * Looks up each test by "relPath/name"; a test missing from ht gets a null map name.
     */
    public static void updateTestMaps(Hashtable ht) {
        for (Enumeration e = testList.elements(); e.hasMoreElements();) {
            TestListItem item = (TestListItem) e.nextElement();
            String name = item.getTestRelPath() + "/" + item.getTestName();
            item.setTestMapName((String) ht.get(name));
        }
    }

    /**
     * Overwrites the file with one line per test, "relPath/name", two tabs, then the work
     * directory; IO errors are reported rather than thrown.
     */
    public static void updateTestMapFile(String file) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            TestListItem item;
            String name;
            for (Enumeration e = testList.elements(); e.hasMoreElements();) {
                item = (TestListItem) e.nextElement();
                name = item.getTestRelPath() + "/" + item.getTestName()
                        + "\t\t" + item.getTestWorkDir() + "\n";
                bw.write(name, 0, name.length());
            }
            bw.close();
        } catch (IOException ioe) {
            Logger.reportException(ioe);
        }
    }

    /**
     * Asks a TestLoader, chosen by the item's test type, to expand a generator item into tests.
     * The loader receives the item as its default template, together with the generator's file at
     * base/offset/relPath/name. Any failure is printed and reported, and an empty Vector is
     * returned, so getNextTest treats the generator as producing nothing.
     */
    @SuppressWarnings("unchecked")
    private static Vector generateTestlist(TestListItem tli) {
        File testFile = new File(baseList[tli.getTestBaseIndex()] + "/"
                + tli.getTestSuiteOffset() + "/" + tli.getTestRelPath() + "/"
                + tli.getTestName());
        Vector vec = new Vector();
        try {
            // The loader class is loaded through the item's own class loader, so it must be
            // visible to that loader.
            Class testLoaderClass = tli.getClass().getClassLoader().loadClass(
                    TEST_LIST_ITEM_VERIFIER + tli.getTestType());
            TestLoader tl = (TestLoader) testLoaderClass.newInstance();
            tl.setDefaultTestItem(tli);
            vec = tl.generateTestList(testFile,
                    baseList[tli.getTestBaseIndex()]);
            if (vec != null) {
                return vec;
            } else {
                Logger.printToOut("0 tests have been added\n");
                return new Vector();
            }
        } catch (Exception e) {
            Logger.printToOut("Can not generate testlist: " + e);
            Logger.reportException("Can not generate testlist: ", e);
        }
        return vec;
    }

    /**
     * Writes every test in current list order; a failed write skips only that test.
     */
    public static void writeToTestlistWork(FileOutputStreamStd fsWork) {
        for (Object testEntry : testList) {
            TestListItem tli = (TestListItem) testEntry;
            try {
                fsWork.println(tli.printToTestListFile());
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * For each entry of psudoTL, writes the entry's own line if its string equals currTest's. If
     * the entry's string is only contained in currTest's, as for a generator and one of its
     * generated tests, it writes currTest's line instead. Tonga and DTonga entries are removed
     * after their first write so they are not written again; other entries stay to match later
     * generated tests, and i-- keeps the index in step after a removal.
     */
    public static void writeResultTestlist(FileOutputStreamStd fsWork,
            TestListItem currTest) {

        try {
            if (psudoTL != null) {
                for (int i = 0; i < psudoTL.size(); i++) {
                    TestListItem tli = (TestListItem) psudoTL.get(i);

                    if (tli.toString().equals(currTest.toString())) {
                        String testEntry = tli
                                .printToTestListFile();
                        fsWork.println(testEntry);
                        if (tli.getTestTypeDef() == TestListItem.DTONGA_TYPE
                                || tli.getTestTypeDef() == TestListItem.TONGA_TYPE)
                            psudoTL.remove(i--);
                    } else {
                        if (currTest.toString().indexOf(tli.toString()) >= 0) {
                            String testEntry = currTest.printToTestListFile();
                            fsWork.println(testEntry);
                            if (tli.getTestTypeDef() == TestListItem.DTONGA_TYPE
                                    || tli.getTestTypeDef() == TestListItem.TONGA_TYPE)
                                psudoTL.remove(i--);
                        }
                    }
                }
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * Pairs each test with a line from NewTestList, matching either the text before the first
     * space to the test's string or the text after "#" to its test case name. The first match in
     * the map's iteration order wins. For example, a value "a/b/t#c -x" matched by case "c" is
     * written as "a/b/t -x". Each value needs a space, or substring throws and the outer catch
     * silently ends the whole write.
     */
    @SuppressWarnings("unchecked")
    public static void writeToTestlistNew(FileOutputStreamStd fsWork) {
        HashMap testlistMap = NewTestList.getNewVector();
        Vector testlistVect = new Vector();
        try {
            for (Object testEntry : testList) {
                
                Iterator it = testlistMap.values().iterator();
                TestListItem test = (TestListItem) testEntry;
                // The size before the search shows whether this test added a match; if not, a null
                // placeholder keeps the positions aligned.
                int matched = testlistVect.size();
                String testCaseName = test.getTestCaseNameText();
                while (it.hasNext()) {
                    String fullTestName = (String) it.next();
                    int nameEnd = fullTestName.indexOf(" ");
                    String testName1 = fullTestName.substring(0, nameEnd);
                    String testCase = null;

                    if (testCaseName != null) {
                        int hsInd = fullTestName.indexOf("#");
                        int spInd = fullTestName.indexOf(" ");
                        testCase = (fullTestName.substring(hsInd + 1, spInd));
                    }

                    // An exact name match keeps the stored line unchanged, arguments included.
                    if ((test.toString().trim()).equals(testName1.trim())) {
                        testlistVect.add(fullTestName);
                        break;
                    } else if (testCaseName != null
                            && fullTestName.indexOf("#") != -1
                            && testCaseName.equals(testCase)) {
                        int hsInd = fullTestName.indexOf("#");
                        int spInd = fullTestName.indexOf(" ");
                        String testName = (fullTestName.substring(0, hsInd));
                        String testArgs = (fullTestName.substring(
                                spInd, fullTestName.length()));
                        // A case-name match drops the "#case" part and keeps the arguments, which
                        // start at the first space.
                        String fullTest = testName + testArgs;
                        testlistVect.add(fullTest);
                        break;
                    }
                }
                if (testlistVect.size() == matched) {
                    testlistVect.add(null);
                }
            }

            // testlistVect index i lines up with testList index i; a test without a match holds
            // null there and is written with its own line.
            for (int i = 0; i < testList.size(); i++) {
               
                TestListItem tli = (TestListItem) testList.get(i);
                String testName = (String) testlistVect.get(i);
                try {
                    fsWork.println(testName == null ? tli.printToTestListFile()
                            : tli.printToTestListFile(testName));
                } catch (IOException ioe) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tests with status TEST_PASS go to fsPass and TEST_UNDEFINED to fsUndefined; every other
     * status, including tests not run, goes to fsFail.
     */
    public static void writeSeparatedTestlist(FileOutputStreamStd fsPass,
            FileOutputStreamStd fsFail, FileOutputStreamStd fsUndefined) {

        for (Object testEntry : testList) {
            TestListItem tli = (TestListItem) testEntry;
            try {
                if (tli.getTestStatus() == TestListItem.TEST_PASS) {
                    fsPass.println(tli.printToTestListFile());
                } else {
                    if (tli.getTestStatus() == TestListItem.TEST_UNDEFINED) {
                        fsUndefined.println(tli.printToTestListFile());
                    } else {
                        fsFail.println(tli.printToTestListFile());
                    }
                }
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Drops both lists; the stored file paths stay, so generated tests are still checked against
     * the files.
     */
    public static void resetTL() {
        expectedTL = null;
        excludedTL = null;
    }

    /**
     * Records both paths for getNextTest, then loads the fail list into expectedTL and the exclude
     * list into excludedTL. A "test.case.name=X" line gives the case for the next path line.
     * Otherwise the first token becomes the key with "#" plus that case, or plus the last path
     * element: "a/b/t1 -opt" gives "a/b/t1#t1". Errors in the fail list are silently ignored,
     * while those in the exclude list are reported.
     */
    @SuppressWarnings("unchecked")
    private static void initTestMaps(String expectTLFile,
            String excludedTLFile) {
        tempExpectTLFile = expectTLFile;
        tempExcludedTLFile = excludedTLFile;
        if (expectTLFile != null && expectTLFile.length() != 0) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(
                        expectTLFile));
                if (expectedTL == null) {
                    expectedTL = new HashMap();
                }
                String line = null;
                String testCase = null;
                while ((line = br.readLine()) != null) {

                    // The pending case applies to the next line that holds a path; once such a
                    // line is used, testCase is cleared.
                    if (line.indexOf("test.case.name=") != -1) {
                        testCase = line.substring(line.indexOf('=') + 1);
                        continue;
                    }
                    // Include lines such as ". $TESTBASE/lists/x" are resolved against testBase
                    // and read recursively. The recursive call rereads the exclude file too, which
                    // only re-adds existing keys, and it stores the included path in
                    // tempExpectTLFile.
                    if (line.regionMatches(0, ". $TESTBASE", 0, ". $TESTBASE"
                            .length())
                            || line.regionMatches(0, ". ${TESTBASE}", 0,
                                    ". ${TESTBASE}".length())) {
                        int spPos = line.indexOf("/");
                        String explist = line.substring(spPos, line.length());
                        line = testBase + explist;
                        initTestMaps(line.trim(), excludedTLFile);
                        continue;
                    }
                    if (expectedTLFilter != null) {
                        // In filter mode, whitespace runs become "#", so "a/b/t1  x  linux"
                        // becomes "a/b/t1#x#linux" and its last token "linux" is compared with the
                        // filter.
                        line = line.trim().replaceAll("[\\s]+", " ");
                        line = line.replaceAll(" ", "#");

                        int hsh = line.lastIndexOf("#");
                        String subFilter = line.substring(hsh + 1);
                        if (subFilter.equals(expectedTLFilter)) {

                            // The key keeps only the text before the first "#", that is, the test
                            // path; the case is then appended as in the unfiltered branch.
                            int hsInd = line.indexOf("#");
                            line = (line.substring(0, hsInd));

                            int spPos = line.indexOf(' ');
                            line = (spPos == -1) ? line
                                    : line.substring(0, spPos);
                            if (line.indexOf("#") == -1) {
                                if (testCase == null) {
                                    line += "#"
                                            + line.substring(line
                                                    .lastIndexOf('/') + 1);
                                } else {
                                    line += "#" + testCase;
                                }
                            }
                            // Only a line with a path consumes the pending case, so a case line
                            // followed by a line without "/" keeps the case waiting.
                            if (line.indexOf("/") != -1) {
                                testCase = null;
                            }
                            expectedTL.put(line, new Byte(TestListItem.TEST_FAIL));
                        }
                    } else {
                        // Tabs count as separators, so the key ends at the first tab or space.
                        line = line.replaceAll("\t", " ");
                        int spPos = line.indexOf(' ');
                        line = (spPos == -1) ? line : line.substring(0, spPos);
                        if (line.indexOf("#") == -1) {
                            if (testCase == null) {
                                line += "#"
                                        + line.substring(line.lastIndexOf('/') + 1);
                            } else {
                                line += "#" + testCase;
                            }
                        }
                        if (line.indexOf("/") != -1) {
                            testCase = null;
                        }
                        expectedTL.put(line, new Byte(TestListItem.TEST_FAIL));
                    }
                }
                br.close();
            } catch (Exception e) {
            }
        }
        if (excludedTLFile != null && excludedTLFile.length() != 0) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(
                        excludedTLFile));
                if (excludedTL == null) {
                    excludedTL = new HashSet();
                }
                String line = null;
                String testCase = null;
                while ((line = br.readLine()) != null) {
                    if (line.indexOf("test.case.name=") != -1) {
                        testCase = line.substring(line.indexOf('=') + 1);
                        continue;
                    }
                    if (line.regionMatches(0, ". $TESTBASE", 0, ". $TESTBASE"
                            .length())
                            || line.regionMatches(0, ". ${TESTBASE}", 0,
                                    ". ${TESTBASE}".length())) {
                        int spPos = line.indexOf("/");
                        // An include line without "/" cannot name a file, so it is reported and
                        // skipped.
                        if (spPos == -1) {
                            Logger.reportError("Bad include line in " + excludedTLFile + ": " + line);
                            continue;
                        }
                        String exlist = line.substring(spPos, line.length());
                        line = testBase + exlist;
                        // Recursion keeps the current fail-list path and reads the included
                        // exclude list into the same set.
                        initTestMaps(expectTLFile, line.trim());
                        continue;
                    }
                    // Applies the same filter and key rules as the fail list, but for
                    // excludedTLFilter.
                    if (excludedTLFilter != null) {
                        line = line.trim().replaceAll("[\\s]+", " ");
                        line = line.replaceAll(" ", "#");

                        int hsh = line.lastIndexOf("#");
                        String subFilter = line.substring(hsh + 1);
                        if (subFilter.equals(excludedTLFilter)) {
                            int hsInd = line.indexOf("#");
                            line = (line.substring(0, hsInd));

                            int spPos = line.indexOf(' ');
                            line = (spPos == -1) ? line
                                    : line.substring(0, spPos);
                            if (line.indexOf("#") == -1) {
                                if (testCase == null) {
                                    line += "#"
                                            + line.substring(line
                                                    .lastIndexOf('/') + 1);
                                } else {
                                    line += "#" + testCase;
                                }
                            }
                            if (line.indexOf("/") != -1) {
                                testCase = null;
                            }
                            excludedTL.add(line);
                        }
                    } else {
                        line = line.replaceAll("\t", " ");
                        int spPos = line.indexOf(' ');
                        line = (spPos == -1) ? line : line.substring(0, spPos);
                        if (line.indexOf("#") == -1) {
                            if (testCase == null) {
                                line += "#"
                                        + line.substring(line.lastIndexOf('/') + 1);
                            } else {
                                line += "#" + testCase;
                            }
                        }
                        if (line.indexOf("/") != -1) {
                            testCase = null;
                        }
                        excludedTL.add(line);
                    }
                }
                br.close();
            } catch (Exception e) {
                // On a read error the keys gathered so far stay in excludedTL, and the reader is
                // closed here.
                Logger.reportException(e);
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }
    }

    /**
     * Adds map to the suite's set, creating the set on first use.
     */
    @SuppressWarnings("unchecked")
    public static void setSuiteMap(String suiteName, SuiteMap map) {
        HashSet hs = (HashSet) suiteMap.get(suiteName);
        if (hs == null) {
            hs = new HashSet();
            suiteMap.put(suiteName, hs);
        }
        hs.add(map);
    }

    /**
     * Returns null for a suite with no map entries.
     */
    public static HashSet getSuiteMapSet(String suiteName) {
        return (HashSet) suiteMap.get(suiteName);
    }

    /**
     * Read test list file, previously run in other session of Tonga. Any tests 
     * listed in there will be excluded on the next session, so that only
     * incompleted tests are run.
     * @param doneFileStr name of the file which set of executed tests (both passed and failed)
     */
@SuppressWarnings("unchecked")
public static void excludeCompletedTests(String doneFileStr) {
       // The file name is required; a null or empty name throws instead of resuming with nothing
       // excluded.
       if (doneFileStr == null || doneFileStr.equals("") ) {
           throw new IllegalArgumentException("Completed testlist file is not provided");
       }
       
       File doneFile = new File(doneFileStr);
       // An unreadable or missing file is only logged, so the run goes on without excluding
       // anything.
       if ( !doneFile.exists() || !doneFile.canRead()) {
           try {
     Logger.printlnToOut("Unable to resume: completed testlist file is not found or accessible: "
                           + doneFile.getCanonicalPath());
           } catch (IOException e) {
               e.printStackTrace();
           }
           return;
       } 
       
       if (excludedTL == null) {
           excludedTL = new HashSet();
       }       
       String line = null;
       String testCase = null;
       BufferedReader br = null;
       try {
    br = new BufferedReader(new FileReader(doneFile));
    // Builds the keys exactly as initTestMaps does, so they match the full names checked by
    // checkComponent; it must run before tests are added to have any effect.
    while ((line = br.readLine()) != null) {
        if (line.indexOf("test.case.name=") != -1) {
            testCase = line.substring(line.indexOf('=') + 1);
            continue;
        }
       
        line = line.replaceAll("\t", " ");
        int spPos = line.indexOf(' ');
        line = (spPos == -1) ? line : line.substring(0, spPos);
        if (line.indexOf("#") == -1) {
            if (testCase == null) {
                line += "#"
                        + line.substring(line.lastIndexOf('/') + 1);
            } else {
                line += "#" + testCase;
            }
        }
        if (line.indexOf("/") != -1) {
            testCase = null;
        }
        excludedTL.add(line);
        Logger.printlnToOut("Resume mode: completed test excluded from run: " + line);
       }
    } catch (IOException e) {
        Logger.reportException(e);
    } finally {
           if(br != null) {
               try {
                  br.close();
              } catch (IOException e) {
                  e.printStackTrace();
              }
           }
       }
   }

    /**
     * Skips the first test of the testlist which is not listed in the
     * completed testlist and records it as done.
     */
    @SuppressWarnings("unchecked")
    public static void excludeInterruptedTest(String doneTlFileStr, String tlFileStr, InitLevelControl initControl) {
        // Reads the done list into a set of entries; if that file does not exist, the set is empty
        // and the first entry of the testlist is the one skipped.
        Set<TLEntry> doneEntySet = new HashSet<TLEntry>();
        File doneTlFile = new File(doneTlFileStr);
        if (doneTlFile.exists()) {
            BufferedReader doneTlBr = null;
            try {
                doneTlBr = new BufferedReader(new FileReader(doneTlFile));
                TLEntry tle;
                while ((tle = readNextEntry(doneTlBr)) != null) {
                    doneEntySet.add(tle);
                }
            } catch (Exception e) {
                Logger.reportException(e);
            } finally {
                try {
                    if (doneTlBr != null) {
                        doneTlBr.close();
                    }
                } catch (IOException e) {
                    Logger.reportException(e);
                }
            }
        }

        BufferedReader tlBr = null;
        try {
            tlBr = new BufferedReader(new FileReader(tlFileStr));
            TLEntry tle;
            // Every entry already done is passed over; the first entry that is not done is
            // excluded by its short form, which matches checkComponent's full names.
            while ((tle = readNextEntry(tlBr)) != null) {
                if (doneEntySet.contains(tle)) {
                    continue;
                }
                if (excludedTL == null) {
                    excludedTL = new HashSet();
                }
                excludedTL.add(tle.getShortForm());
                Logger.printlnToOut("Resume mode: interrupted test skipped due to resume \"next\" option: "
                        + tle.getShortForm());
                try {
                    // The skipped entry is appended to the "testlist.done" stream in testlist
                    // form, so a later resume counts it as done.
                    FileOutputStreamStd outputStreamStd = (FileOutputStreamStd) initControl.getLevelOutput()
                            .getStream("testlist.done");
                    outputStreamStd.println(tle.getTLForm());
                    outputStreamStd.flush();
                } catch (IOException ioe) {
                    Logger.reportException(ioe);
                }
                // Only one interrupted test is skipped per call.
                break;
            }
        } catch (Exception e) {
            Logger.reportException(e);
        } finally {
            try {
                if (tlBr != null) {
                    tlBr.close();
                }
            } catch (IOException e) {
                Logger.reportException(e);
            }
        }
    }

/**
* Returns the test name (first token) of a testlist line, or null for
* empty, comment or non-path lines.
*/
private static String getTestName(String _tlLine) {
    if (_tlLine == null) {
        return null;
    }
    // For example, "  a/b/t1 -x " yields "a/b/t1", while a blank line, a line starting with "#" or
    // a line without "/" yields null.
    String tlLine = _tlLine.trim();
    if ("".equals(tlLine) || tlLine.startsWith("#") || tlLine.indexOf("/") == -1) {
        return null;
    }

    String[] arr = tlLine.split("\\s",2);
    if (arr != null && arr.length > 0) {
        return arr[0];
    }
    return null;
}

    /**
     * Representation of the single entry in the testlist. Test name can be
     * optionaly appended with test case name. If test case name is not provided
     * explicitly, the last path element of the test name is used as test case
     * name. Also to simplify, test case names which are empty strings are
     * considered as not provided.
     */
private static class TLEntry {
        private final String testName;
        private final String testCase;

        /**
         * An empty case is stored as null, so "a/t#" and "a/t" give equal entries.
         */
        TLEntry(final String testName, String testCase) {
            if (testName == null || "".equals(testName)) {
                throw new IllegalArgumentException("Test name is empty");
            }
            this.testName = testName;
            this.testCase = ("".equals(testCase)) ? null : testCase;
        }

        TLEntry(final String testName) {
            this(testName, null);
        }

        /**
         * Gives the excludedTL key form: with case "c" it is "a/b/t1#c", and without a case it is
         * "a/b/t1#t1".
         */
        String getShortForm() {
            if (testCase != null) {
                return testName + "#" + testCase;
            } else {
                return testName + "#" + testName.substring(testName.lastIndexOf('/') + 1);
            }
        }
        
        /**
         * Writes the two-line form that readNextEntry reads back: an optional "test.case.name="
         * line, then the test name.
         */
        String getTLForm () {
            StringBuilder sb = new StringBuilder();
            if (testCase != null) {
                sb.append("test.case.name=" + testCase + "\n");
            }
            sb.append(this.testName);
            return sb.toString();
        }

        public String getTestName() {
            return testName;
        }

        public String getTestCase() {
            return testCase;
        }

        /**
         * Entries are equal only when both lack a case or both have equal cases, so "a/t" never
         * equals "a/t#t", even though both have the same short form.
         */
        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof TestList.TLEntry)) {
                return false;
            }
            TestList.TLEntry tle = (TestList.TLEntry) obj;
            if (this.testCase == null && tle.getTestCase() == null) {
                return testName.equals(tle.getTestName());
            }
            if (this.testCase != null && tle.getTestCase() != null) {
                return testName.equals(tle.getTestName()) && testCase.equals(tle.getTestCase());
            }
            return false;
        }

        /**
         * A null case adds 0, which keeps the hash consistent with equals for entries without a
         * case.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + testName.hashCode();
            result = 31 * result + (testCase != null ? testCase.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "TL Entry: " + getShortForm();
        }

    }

    /**
     * Read next entry in the testlist pointed by BufferedReader. This entry is
     * considered as either single line or two adjacent lines, where the 1st
     * line gives the test case for the second one.
     * 
     * @param br
     *            input BufferedReader
     * @return following TLEntry object or null if all lines have been read
     */
private static TLEntry readNextEntry(final BufferedReader br) {
    // testCase is local, so a case line affects only the entry returned by this call. An explicit
    // "#" in the name overrides it, split at the last "#": "a#b#c" gives name "a#b" and case "c".
    // An IO error is reported and returns null, which ends the callers' loops as if the file had
    // ended.
    String testCase = null;
    String testName;
    try {
        String tlLine;
        while ((tlLine = br.readLine()) != null) {
            // Case lines are checked before getTestName, which would reject them because they have
            // no "/".
            if (tlLine.indexOf("test.case.name=") != -1) {
                testCase = tlLine.substring(tlLine.indexOf('=') + 1).trim();
                continue;
            }
            testName = getTestName (tlLine);
            if (testName == null) {
                continue;
            }

            int sepIdx;
            if (testName.indexOf("#") != -1) {
                sepIdx = testName.lastIndexOf('#');
                testCase = testName.substring(sepIdx+1);
                testName = testName.substring(0, sepIdx);
            }

            // TL entry is found
            TLEntry tlEntry = new TLEntry(testName, testCase);
            return tlEntry;
        }
        // EOF is reached
        return null;          
    } catch (IOException e) {
        Logger.reportException(e);
        // Unrecoverable IO error
        return null;
    }
}

public static void printTL() {
    for (Object tliObj : testList) {
        Logger.debugMessageOut("Current TL: " + tliObj.toString());
    }
}

/** Same as replaceCompleted(). */
public static int loadLastRun () {
    // Returns the number of tests restored from the previous run.
    return replaceCompleted();
}

/**
 * RESUME_NEXT takes precedence and also skips the test after the last one restored; plain resume
 * and rerun-failed only restore; with no mode, nothing is restored and 0 is returned.
 */
public static int replaceCompleted () {
    if (rerunModeSet.contains(RerunMode.RESUME_NEXT)) {
        return TestList.replaceCompleted(true);
    }
    if (rerunModeSet.contains(RerunMode.RESUME) || rerunModeSet.contains(RerunMode.RERUN_FAILED)) {
        return TestList.replaceCompleted(false);
    }
    return 0;
}

    /**
     * Replaces each testList entry whose toString matches a recovered TestListItem with the
     * recovered object, so its saved status applies. If two recovered items share a string, the
     * later one is kept. With isNext, the test after the last restored one is marked INCOMPLETE,
     * so getNextTestToRun skips it. For example, with [t1, t2, t3, t4] and t1, t2 recovered, t3 is
     * marked; if none match, the index goes from -1 to 0 and t1 is marked.
     */
    @SuppressWarnings("unchecked")
private static int replaceCompleted (boolean isNext) {
    Logger.printToOut("Retrieving tests from previous run... ");
    Map<String, TestListItem> recoTliMap = new HashMap<String, TestListItem>();
    Recoverer<TestListItem> recoverer =
            RecoveryManager.instance().getRecoverer(RecoveryManager.RecoveryType.TLI);
    TestListItem recoTli;
    while ((recoTli = recoverer.recoverNext()) != null) {
        recoTliMap.put(recoTli.toString(), recoTli);
        Logger.debugMessageOut("RESUME: got tli from backup: " + recoTli.toString());
    }
    if (recoTliMap.size() == 0) {
        Logger.printlnToOut("no tests found");
        return 0;
    }

    int recoCnt = 0;
    int _currentTestIndex = -1;
    for (int tliIdx = 0; tliIdx < testList.size(); tliIdx++) {
        TestListItem tli = (TestListItem) testList.get(tliIdx);
        String tliStr = tli.toString();
        if (recoTliMap.containsKey(tliStr)) {
            recoTli = recoTliMap.get(tliStr);
            testList.set(tliIdx, recoTli);
            Logger.debugMessageOut("RESUME: test entry in TL for test: " + tliStr + " is recovered from backup."
                                   + " Test status: " + recoTli.getTestStatus());
            _currentTestIndex = tliIdx;
            recoCnt++;
            // The scan stops once as many entries have been replaced as were recovered.
            if (recoCnt >= recoTliMap.size()) break;
        }
    }
    Logger.printlnToOut(recoCnt + " tests done");
    _currentTestIndex ++;
    if (isNext && _currentTestIndex < testList.size()) {
        TestListItem tli = (TestListItem) testList.get(_currentTestIndex);
        tli.setTestStatus(TestListItem.Status.INCOMPLETE.getCode());
        Logger.printlnToOut("Test " + tli.getTestName() + " is skipped due to \"-resume next\" option");
    }
    // The recovered statuses decide which tests run, so the last test of each suite is marked anew.
    markLastSuiteTest();
    return recoCnt;
}

    /**
     * With no rerun mode, this is the same as getNextTest. Otherwise it keeps taking tests until
     * one has a status that some active mode accepts: WAS_NOT_RUN for the resume modes and FAIL
     * for RERUN_FAILED. Skipped tests are still consumed, since currentTestIndex moves past them,
     * and null means the list is exhausted.
     */
    public static TestListItem getNextTestToRun() {
        if (CollectionUtil.isEmpty(rerunModeSet)) {
            return TestList.getNextTest();
        }
        
TestListItem res;
        boolean accepted;
        do {
            res = TestList.getNextTest();
            if (res == null) {
                break;
            }
            TestListItem.Status status = TestListItem.Status.findByCode(res.getTestStatus());
            accepted = false;  
            for (RerunMode rrMode : rerunModeSet) {
                switch (rrMode) {
                    case RESUME:
                    case RESUME_NEXT:
                        if (status == TestListItem.Status.WAS_NOT_RUN) {
                            accepted = true;
                        }
                        break;
                    case RERUN_FAILED:
                        if (status == TestListItem.Status.FAIL) {
                            accepted = true;
                        }                    
                        break;
                }
                if (accepted) {
                    break;
                }
            }
        } while (!accepted);
        return res;
    }

}
