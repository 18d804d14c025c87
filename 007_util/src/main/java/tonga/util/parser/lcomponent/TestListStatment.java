/*
 * Represents one entry of a test list, built from an exec statement or copied from another entry.
 * The module name "suite/path/test#case" is split into slots 0 to 3 of the positional testParams
 * vector, and the exec arguments are appended after it: slot 4 is the test type, slot 5 the filter
 * fields, then further arguments. The accessors read and rewrite those slots in place. toString
 * and printToTestListFile rebuild the list line from them. checkTestInclude and the regexp_*
 * methods decide selection, and getTestDescription turns the run status plus environment data into
 * a report record.
 */
package tonga.util.parser.lcomponent;

import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.IDGenerator;
import tonga.util.misc.LogicalOps;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.ltree.LangComponentList;
import tonga.util.testlist.SuiteMap;
import tonga.util.testlist.TestExcludedException;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

public class TestListStatment extends LangComponent implements TestListItem, Serializable {

    /**
     * Shared by all instances. It is built from the filter text of the first checkTestInclude call
     * and reused afterwards, so the filter text of later calls is not parsed again.
     */
    private static LogicalOps testFilter = null;

    /**
     * Starts at 3, which getTestDescription reports as did_not_run; 0 is reported as pass, 3 or 4
     * as did_not_run and anything else as fail.
     */
    private byte testStatus = 3;
    private boolean lastTestInSuite = false;
    /**
     * Stays -1 until set; isTestlistGenerator passes it to TestList.getBaseInfo to find the base
     * directory.
     */
    private int testBaseIndex = -1;
    // 0: suite, 1: path inside suite, 2: test name, 3: test case name, 4: test type, 5: filter fields, then arguments
    private Vector testParams = null;

    private String testWorkDir = null;
    /**
     * Transient, so after deserialization it is null and printToTestListFile then emits no command
     * text.
     */
    private transient LangComponentList cmdStorage = null;

    private String testMapName = null;

    /**
     * Slots: 0 total order number, 1 order within suite, 2 tests in suite, 3 total suites, 4 suite
     * number.
     */
    private int[] testNumbers = new int[5];

    /**
     * When true, getTestRelPath(true) prefixes the relative path with "src/".
     */
    private boolean hasStupidSRCDir = false;
    /**
     * Compared against 1 by isUnexpectedFailure; the default 0 means any failure status counts as
     * unexpected.
     */
    private byte expectedStatus = 0;
    private boolean testTimeouted = false;

    /**
     * Set when the module name has no '#'; the rendering methods then leave out the "#case"
     * suffix.
     */
    private boolean printNoTestCase = false;
    private SuiteMap suiteMap = null;

    /**
     * Filled from a leading test.case.name set statement; printed back as a test.case.name= line
     * for types other than jck and junit.
     */
    private String testcasenametext = null;

    private static final int TESTNAME_REGEXP = 0;
    private static final int SUITENAME_REGEXP = 1;
    private static final int PATHNAME_REGEXP = 2;
    private static final int ALL_REGEXP = 3;

    /**
     * Example: "s1/a/b/T#c1" gives suite "s1", path "a/b", name "T", case "c1"; "s1/T" gives path
     * null, name and case both "T", and printNoTestCase is set.
     */
    public TestListStatment(ExecStatment execStat) throws Exception {
        testParams = new Vector();
        componentId = IDGenerator.generateID();
        String testRelName = execStat.getModuleName();

        int slashPos = testRelName.indexOf("/");

        // No slash means the whole text is the suite with empty name and case; the check further
        // down accepts this only for the jtreg type.
        if (slashPos == -1) {
            testParams.add(0, testRelName);
            testParams.add(1, null);
            testParams.add(2, "");
            testParams.add(3, "");
        } else {
            testParams.add(0, testRelName.substring(0, slashPos));

            int lastSlashPos = testRelName.lastIndexOf("/");

            // With a single slash there is no inner path, and null tells getTestRelPath to use the
            // suite alone.
            if (lastSlashPos != slashPos) {
                testParams.add(1, testRelName.substring(slashPos + 1, lastSlashPos));
            } else {
                testParams.add(1, null);
            }

            int pos = -1;

            if ((pos = testRelName.indexOf((int) '#')) != -1) {
                testParams.add(2, testRelName.substring(lastSlashPos + 1, pos));
                testParams.add(3, testRelName.substring(pos + 1));
            } else {
                printNoTestCase = true;
                testParams.add(2, testRelName.substring(lastSlashPos + 1));
                testParams.add(3, testRelName.substring(lastSlashPos + 1));
            }
        }

        String[] args = execStat.getParam();
        int count = 0;
        // args[0] is accepted if it equals any entry of TestListItem.testtype or contains "jck";
        // an empty args array skips the loop, so count stays 0 and the constructor throws.
        for (int i = 0; i < TestListItem.testtype.length && args.length != 0; i++) {
            if (args[0].equals(TestListItem.testtype[i]) || args[0].indexOf("jck") != -1) {
                count++;
                break;
            }
        }

        if (count == 0)
            throw new Exception("Bad test name entry: testtype is wrong or not specified: " + testRelName);

        Logger.debugMessage("Adding test arguments: ");

        // Builds the entry text as the name, a tab, then each argument preceded by three spaces;
        // it is stored in the static newTest, which each new entry overwrites.
        String sss = "";
        for (int i = 0; i < args.length; i++) {
            sss += "   " + args[i];
            Logger.debugMessage("Adding : " + args[i]);

            // Slots 0 to 3 already exist here, so args[0] lands in slot 4 (type) and args[1] in
            // slot 5 (filter fields).
            addArgument(args[i]);
        }
        sss = testRelName + "\t" + sss;

        newTest = sss;

        if (!getTestType().equals("jtreg") && slashPos == -1) {
            throw new Exception("Bad test name entry: " + testRelName);
        }

        // For jck and junit without '#', the case name is emptied instead of repeating the test
        // name.
        if ((getTestType().equals("jck") ||
                getTestType().equals("junit")) && printNoTestCase) {
            testParams.remove(3);
            testParams.add(3, "");
        }

        printOutTree(Logger.getOutStream());
    }

    /**
     * Used by cloneComponent; the vector, array, list and suite map references are stored as
     * passed, without copying.
     */
    public TestListStatment(boolean isLast, int index, Vector param, String wd,
                            LangComponentList cStorage, int[] testNum,
                            boolean stupVar, SuiteMap suiteMap) {
        lastTestInSuite = isLast;

        testBaseIndex = index;
        testParams = param;
        testWorkDir = wd;

        cmdStorage = cStorage;

        testNumbers = testNum;

        hasStupidSRCDir = stupVar;
        this.suiteMap = suiteMap;
    }

    /**
     * Holds the text of the most recently constructed entry, returned by addNewTest.
     */
    private static String newTest = "";

    public static String addNewTest() {
        return newTest;
    }

    /**
     * Example: offset "x" and path "x/s/p/T" give "s/p/T", then suite "s", path "p", name and case
     * "T". With a single slash the path becomes "" rather than null, so getTestRelPath returns
     * "s/".
     */
    public void resetTestPaths(String testFilePath) throws Exception {

        if (suiteMap != null) {
            // The extra 1 skips the separator that follows the offset.
            testFilePath = testFilePath.substring(suiteMap.getOffset().length() + 1);
        }

        int firstSlashPos = testFilePath.indexOf('/');

        if (firstSlashPos == -1) {
            throw new Exception("Bad test name entry: " + testFilePath);
        } else {
            // Each remove followed by add at the same index replaces one slot while the later
            // slots keep their positions.
            testParams.remove(0);
            testParams.add(0, testFilePath.substring(0, firstSlashPos));

            int lastSlashPos = testFilePath.lastIndexOf('/');

            testParams.remove(1);

            if (firstSlashPos == lastSlashPos) {
                testParams.add(1, "");
            } else {
                testParams.add(1, testFilePath.substring(firstSlashPos + 1, lastSlashPos));
            }

            testParams.remove(2);
            testParams.add(2, testFilePath.substring(lastSlashPos + 1));

            testParams.remove(3);
            testParams.add(3, testFilePath.substring(lastSlashPos + 1));
        }
    }

    public void setTestStatus(byte status) {
        testStatus = status;
    }

    public byte getTestStatus() {
        return testStatus;
    }

    public boolean isTestTimeouted() {
        return testTimeouted;
    }

    public void setTestTimeouted() {
        testTimeouted = true;
    }

    public void setTestExpectedStatus(byte status) {
        expectedStatus = status;
    }

    public byte getTestExpectedStatus() {
        return expectedStatus;
    }

    /**
     * Status 1 or 2 counts as a failure. Example: status 2 with expected 0 gives true, status 1
     * with expected 1 gives false, and status 0 always gives false.
     */
    public boolean isUnexpectedFailure() {
        if ((testStatus == 1 && expectedStatus != 1) ||
                (testStatus == 2 && expectedStatus != 1))
            return true;
        else
            return false;
    }

    public void addArgument(String argument) {
        testParams.add(argument);
    }

    public int getTestBaseIndex() {
        return testBaseIndex;
    }

    public void setTestBaseIndex(int num) {
        testBaseIndex = num;
    }

    public void setTestBaseIndex(int num, SuiteMap sm) {
        testBaseIndex = num;
        suiteMap = sm;
    }

    public String getTestSuiteOffset() {
        if (suiteMap == null) {
            return "";
        } else {
            return suiteMap.getOffset();
        }
    }

    public String getTestComponentName() {
        if (suiteMap == null) {
            return "qare_null";
        } else {
            return suiteMap.getComponent();
        }
    }

    /**
     * Falls back to the test name when no work directory was set.
     */
    public String getTestWorkDir() {
        if (testWorkDir == null) {
            return getTestName();
        } else {
            return testWorkDir;
        }
    }

    public String getTestPathNoSuite() {
        return (String) testParams.get(1);
    }

    public String getTestRelPath() {
        return getTestRelPath(false);
    }

    /**
     * Example: suite "s", path "p", hasStupidSRCDir true: passing true gives "src/s/p", passing
     * false gives "s/p".
     */
    public String getTestRelPath(boolean testSourceLocationIdent) {
        String testPath = (String) testParams.get(1);
        if (testPath == null) {
            return testSourceLocationIdent && hasStupidSRCDir ? "src/" + (String) testParams.get(0) : (String) testParams.get(0);
        } else {
            return testSourceLocationIdent && hasStupidSRCDir ? "src/" + (String) testParams.get(0) + "/" + testPath :
                    (String) testParams.get(0) + "/" + testPath;
        }
    }

    public String getTestRelPathNoSrc() {
        String relPath = null;

        String testPath = (String) testParams.get(1);

        if (testPath == null) {
            relPath = (String) testParams.get(0);
        } else {
            relPath = (String) testParams.get(0) + "/" + testPath;
        }
        return relPath;
    }

    public void setHasSrc() {
        hasStupidSRCDir = true;
    }

    public String getTestSuite() {
        return (String) testParams.get(0);
    }

    public String getTestName() {
        return (String) testParams.get(2);
    }

    public void setTestName(Object obj) {
        testParams.remove(2);
        testParams.add(2, obj);
    }

    /**
     * Slot 3 may hold a String or a Vector. With true, a String is returned as is and a Vector is
     * joined through ArrayOps.arrToStr. With false, only a Vector is returned. Every other case
     * returns null.
     */
    public Object getTestCaseName(boolean getAsStringType) {
        Object obj = testParams.get(3);

        if (getAsStringType) {
            if (String.class.isInstance(obj)) {
                return obj;
            } else if (Vector.class.isInstance(obj)) {
                return ArrayOps.arrToStr(ArrayOps.vectorToStrArr((Vector) obj));
            }
        } else {
            if (Vector.class.isInstance(obj)) {
                return obj;
            }
        }
        return null;
    }

    public Object getTestCaseName() {
        return testParams.get(3);
    }

    public String getTestCaseNameText() {
        return testcasenametext;
    }

    public void setTestCaseNameText(String testName) {
        testcasenametext = testName;
    }

    public void setTestCaseName(Object testName) {
        testParams.remove(3);
        testParams.add(3, testName);
    }

    /**
     * Substring checks run in a fixed order, so any type containing "jck" gives 3 before the
     * others are tried. Unknown types give 1, as does any exception such as a missing slot or a
     * non-String value.
     */
    public int getTestTypeDef() {
        try {
            String type = (String) testParams.get(4);
            if (type.indexOf("jck") != -1) {
                return 3;
            } else if (type.indexOf("jtreg") != -1) {
                return 2;
            } else if (type.indexOf("dtonga") != -1) {
                return 0;
            } else if (type.indexOf("junit") != -1) {
                return 4;
            } else {
                return 1;
            }
        } catch (Exception e) {
            return 1;
        }
    }

    public String getTestType() {
        return (String) testParams.get(4);
    }

    public void setTestType(Object obj) {
        testParams.remove(4);
        testParams.add(4, obj);
    }

    public String getTestFilterFields() {
        return testParams.size() > 5 ? (String) testParams.get(5) : null;
    }

    /**
     * Returns normally when the entry is included and throws TestExcludedException when it is not.
     * An exception from the filter check also counts as exclusion.
     */
    public void checkTestInclude(String filter, EnvTable env) throws TestExcludedException {
        if (testFilter == null) {
            testFilter = new LogicalOps(filter);
        }

        String fields = getTestFilterFields();

        // Without filter fields the filter is evaluated against an empty field list.
        if (fields == null) {
            try {
                if (testFilter.check(new String[0], this)) {
                    return;
                }
            } catch (Exception eee) {
            }

            throw new TestExcludedException("Test: " + getTestRelPath() + " was filtered out.");
        }

        try {
            // Fields are first expanded through the environment, then split on commas: for example
            // "a,b" becomes {"a","b"}.
            fields = ArrayOps.arrToStr(env.adjustParamNativ(fields));
        } catch (Exception e) {
            throw new TestExcludedException("Test: " + getTestRelPath() + " was filtered out. Reason: " + e);
        }

        StringTokenizer st = new StringTokenizer(fields, ",");

        int tNum = st.countTokens();
        String[] arr = new String[tNum];

        for (int i = 0; i < tNum; i++) {
            arr[i] = st.nextToken();
        }

        try {
            if (testFilter.check(arr, this)) {
                return;
            }
        } catch (Exception eee) {
        }
        throw new TestExcludedException("Test: " + getTestRelPath() + " was filtered out.");
    }

    public boolean isLastTest() {
        return lastTestInSuite;
    }

    public void setAsLastOfSuite() {
        lastTestInSuite = true;
    }

    public void unsetLastOfSuite() {
        lastTestInSuite = false;
    }

    /**
     * Returns slot 5 onward, so the filter fields come first. Example: a vector of size 7 yields
     * slots 5 and 6.
     */
    public String[] getTestParam() {
        if ((testParams.size() - 5) <= 0) {
            return new String[0];
        }

        String[] ret = new String[testParams.size() - 5];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = (String) testParams.get(i + 5);
        }
        return ret;
    }

    public void setTestWorkDir(String wd) {
        testWorkDir = wd;
    }

    public TestListItem cloneItem() {
        return (TestListItem) cloneComponent();
    }

    /**
     * A null cmdStorage stays null in the clone. Vector.clone is shallow, so the parameter
     * objects and suiteMap stay shared with the clone.
     */
    public LangComponent cloneComponent() {
        // Copies the counters so that renumbering the clone leaves this entry's numbers unchanged.
        int[] newNum = new int[5];

        for (int i = 0; i < 5; i++) {
            newNum[i] = testNumbers[i];
        }

        TestListStatment clone = new TestListStatment(lastTestInSuite,
                testBaseIndex, (Vector) testParams.clone(),
                testWorkDir, cmdStorage == null ? null : cmdStorage.cloneList(),
                newNum, hasStupidSRCDir, suiteMap);
        // These two fields are not constructor parameters, so they are copied here. Status,
        // expected status, timeout flag and map name are not copied, so the clone starts with
        // their defaults.
        clone.printNoTestCase = printNoTestCase;
        clone.testcasenametext = testcasenametext;
        return clone;
    }

    public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag) {
        return 5;
    }

    public long executeComponent(ObjectExecutor objExec) throws Exception {
        return -1;
    }

    /**
     * cmdStor must not be null. A leading test.case.name set statement supplies its first value as
     * the case name and text and is then unlinked from the head, so cmdStorage.toString no longer
     * prints it.
     */
    public void setTestCommandStorage(LangComponentList cmdStor) {
        cmdStorage = cmdStor;

        if (cmdStorage.head != null &&
                SetStatment.class.isInstance(cmdStorage.head) &&
                ((SetStatment) cmdStorage.head).getSetVariable().equals("test.case.name")) {

            setTestCaseName(((SetStatment) cmdStorage.head).getSetValue()[0]);
            setTestCaseNameText(((SetStatment) cmdStorage.head).getSetValue()[0]);
            cmdStorage.head = cmdStorage.head.next;
        }
    }

    public LangComponentList getTestCommandStorage() {
        return cmdStorage;
    }

    public void setTotalOrderNumber(int num) {
        testNumbers[0] = num;
    }

    public int getTotalOrderNumber() {
        return testNumbers[0];
    }

    public void setSuiteOrderNumber(int num) {
        testNumbers[1] = num;
    }

    public int getSuiteOrderNumber() {
        return testNumbers[1];
    }

    public void setSuiteTotalNumber(int num) {
        testNumbers[2] = num;
    }

    public int getSuiteTotalNumber() {
        return testNumbers[2];
    }

    public void setSuiteInfo(int totalSuites, int suiteOrderNum) {
        testNumbers[3] = totalSuites;
        testNumbers[4] = suiteOrderNum;
    }

    public int getSuitesTotalNumber() {
        return testNumbers[3];
    }

    public int getSuiteNumber() {
        return testNumbers[4];
    }

    public void setTestMapName(String mapName) {
        testMapName = mapName;
    }

    /**
     * Falls back to the case name as a String, so a Vector case name is joined.
     */
    public String getTestMapName() {
        return testMapName == null ? (String) getTestCaseName(true) : testMapName;
    }

    public String toString(Object obj) {
        return null;
    }

    public String toString(HashSet refVarSet, StringBuffer excludeVarName) {
        return null;
    }

    /**
     * Example: path "s/p", name "T", type junit, case "c" gives "s/p/T#c". For dtonga, a case name
     * that differs from the test name is put first as a test.case.name= line.
     */
    public String toString() {
        String res = "";
        res += getTestRelPath();
        res += "/" + getTestName();
        // indexOf == 0 means the type must start with "jck", not merely contain it.
        if ((getTestType().indexOf("jck") == 0 ||
                getTestType().equals("junit")) && !printNoTestCase) {
            res += "#" + getTestCaseName();
        }
        if (getTestType().equals("dtonga") &&
                !getTestCaseName(true).equals(getTestName())) {
            res = "test.case.name=" + getTestCaseName(true) + "\n" + res;
        }

        return res;
    }

    /**
     * Produces the optional test.case.name line, any stored command text, then "path/name[#case]",
     * a tab, the type and, when present, a tab and the filter fields; for example "s/p/T\tjtreg".
     */
    public String printToTestListFile() {
        String res = "";
        String tcn = null;

        if (getTestType().indexOf("jck") != 0 &&
                !getTestType().equals("junit")) {

            tcn = getTestCaseNameText();
            if (tcn != null && tcn.length() > 0) {
                res += "test.case.name=" + tcn + "\n";
            }
        }

        res += cmdStorage == null ? "" : cmdStorage.toString();
        res += getTestRelPath();
        res += "/" + getTestName();
        if ((getTestType().indexOf("jck") == 0 ||
                getTestType().equals("junit")) && !printNoTestCase) {
            res += "#" + (String) getTestCaseName();
        }
        res += "\t" + getTestType();

        if (getTestFilterFields() != null) {
            res += "\t" + getTestFilterFields();
        }
        return res;
    }

    /**
     * Same prefix as the other printToTestListFile, but the caller's text k takes the place of the
     * entry line.
     */
    public String printToTestListFile(String k) {
        String res = "";
        String tcn = null;

        if (getTestType().indexOf("jck") != 0 &&
                !getTestType().equals("junit")) {

            tcn = getTestCaseNameText();
            if (tcn != null && tcn.length() > 0) {
                res += "test.case.name=" + tcn + "\n";
            }
        }

        res += cmdStorage == null ? "" : cmdStorage.toString();
        res += k;

        return res;
    }

    public void printOutTree(PrintStream ps) {
        if (!Logger.debugOn())
            return;

        ps.println("BEGIN_TEST_STATEMENT-------------------------------------------------------");
        String res = "";
        res += " Test path: " + getTestRelPath();
        res += " Suite: " + getTestSuite();
        res += " Test: " + getTestName();
        res += " Test rname: " + getTestCaseName();
        res += " Test type: " + getTestType();
        res += " Test filter: " + getTestFilterFields();

        // Slots 0 to 5 are already printed by name above, so only slots 6 onward are listed, each
        // labelled with its slot index.
        for (int i = 0; i < testParams.size() - 6; i++) {
            res += " Arg " + (i + 6) + ": " + (String) testParams.get(i + 6);
        }

        ps.println(res);
        ps.println("END_TEST_STATEMENT---------------------------------------------------------");
    }

    /**
     * Only jtreg and globalsuite entries qualify. The entry counts as a generator when base
     * directory, suite offset, relative path and test name join to an existing directory.
     */
    public boolean isTestlistGenerator() {

        if (!getTestType().equals("jtreg") && !getTestType().equals("globalsuite")) return false;

        File fl = new File(TestList.getBaseInfo(testBaseIndex) + "/" + getTestSuiteOffset() + "/" +
                getTestRelPath() + "/" + getTestName());

        if (fl.exists() && fl.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean regexp_tn(Pattern expectedPattern) throws Exception {
        return testitem_regexp(expectedPattern, TESTNAME_REGEXP);
    }

    public boolean regexp_sn(Pattern expectedPattern) throws Exception {
        return testitem_regexp(expectedPattern, SUITENAME_REGEXP);
    }

    public boolean regexp_pn(Pattern expectedPattern) throws Exception {
        return testitem_regexp(expectedPattern, PATHNAME_REGEXP);
    }

    public boolean regexp_all(Pattern expectedPattern) throws Exception {
        return testitem_regexp(expectedPattern, ALL_REGEXP);
    }

    /**
     * Uses find, so the pattern may match any part of the text: for example, pattern "T" matches
     * test name "MyTest".
     */
    private boolean testitem_regexp(Pattern expectedPattern, int regxpCase) throws Exception {
        if (expectedPattern == null) {
            throw new Exception("Pattern can not be null.");
        }

        Matcher m = null;

        switch (regxpCase) {
            case TESTNAME_REGEXP:
                m = expectedPattern.matcher(getTestName());
                break;
            case SUITENAME_REGEXP:
                m = expectedPattern.matcher(getTestSuite());
                break;
            case PATHNAME_REGEXP:
                m = expectedPattern.matcher(getTestRelPathNoSrc());
                break;
            case ALL_REGEXP:
                // Joins the path without the "src/" prefix and the test name, for example "s/p/T".
                m = expectedPattern.matcher(getTestRelPathNoSrc() + "/" + getTestName());
                break;
            default:
                throw new Exception("Unknown operation code for testitem_regexp. regxpCase: " + regxpCase);
        }

        if (m == null) {
            throw new Exception("Matcher can not be null. Pattern: " + expectedPattern);
        }

        return m.find();
    }

    public TestDescription getTestDescription(EnvTable env) {
        TestDescription testDescription = new TestDescription();

        testDescription.addItem("name",
                (String) getTestCaseName(true));
        testDescription.addItem("test.rel.path",
                getTestPathNoSuite());
        testDescription.addItem("suite",
                getTestSuite());
        // The suite.version value is read as an Object[] and joined to a string.
        testDescription.addItem("suite.version",
                ArrayOps.arrToStr((Object[]) env.getEnv("suite.version")));

        String cpName = (String) env.getEnv("component.name");

        if (cpName != null) {
            testDescription.addItem("suite.work.group", cpName);
        }

        switch (getTestStatus()) {
            case 0:
                testDescription.addItem("status", "pass");
                break;
            case 3:
            case 4:
                testDescription.addItem("status", "did_not_run");
                break;
            default:
                testDescription.addItem("status", "fail");
                break;
        }

        testDescription.addItem("starttime", "0");
        testDescription.addItem("endtime", "0");
        testDescription.addItem("workdir", getTestWorkDir());

        Hashtable ht = env.getPrsTable();
        boolean gotReason = false;

        Enumeration e = ht.keys();

        // Copies every environment key that starts with "LOG_TEST_", with the prefix removed: for
        // example, LOG_TEST_host becomes the item "host".
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.indexOf("LOG_TEST_") == 0) {
                String word = key.substring("LOG_TEST_".length());

                if (word.equals("reason_of_failure")) {
                    gotReason = true;
                }
                testDescription.addItem(word,
                        ht.get(key).toString());
            }
        }

        // A non-pass status with no reason_of_failure key gets a fixed default reason.
        if (getTestStatus() != 0 && !gotReason) {
            testDescription.addItem("reason_of_failure", "Suite init failure");
        }

        return testDescription;
    }
}
