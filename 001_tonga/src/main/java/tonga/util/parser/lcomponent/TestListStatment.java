/*
 * Holds one parsed test-list entry. The constructor splits a "suite/path/name#case" reference and
 * appends the entry's arguments into one positional Vector, and every accessor reads that Vector
 * by index. The first argument becomes the test type. Setters that change the Vector mark a cached
 * string as stale, so toString rebuilds it only when needed. Order numbers, run status and suite
 * mapping are set through setters after construction. An attached command list is written back
 * ahead of the entry line by printToTestListFile, and executing the component itself does nothing.
 */
package tonga.util.parser.lcomponent;

import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.IDGenerator;
import tonga.util.misc.KeywordFilter;
import tonga.util.misc.LogicalOps;
import tonga.util.misc.StrUtil;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.ltree.LangComponentList;
import tonga.util.testlist.SuiteMap;
import tonga.util.testlist.TestExcludedException;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

public class TestListStatment extends LangComponent implements TestListItem, Serializable {
    private static LogicalOps testFilter = null;
    private byte testStatus = TEST_WAS_NOT_RUN;
    private boolean lastTestInSuite = false;
    private int testBaseIndex = -1;
    /**
     * Positional entry data: 0 suite, 1 path inside the suite (null when absent), 2 test name, 3
     * test case name (a String or a Vector), 4 test type, 5 filter keywords, 6 and on further
     * arguments. Replacements remove and then add at the same index, so later positions keep their
     * places.
     */
    private Vector testParams = null;
    private String testWorkDir = null;
    /**
     * Being transient, this is not serialized, so a deserialized item has null storage and
     * printToTestListFile then writes no commands.
     */
    private transient LangComponentList cmdStorage = null;
    private String testMapName = null;
    /**
     * Slots: 0 total order, 1 order within the suite, 2 tests in the suite, 3 total suites, 4
     * suite number, as read by the matching getters.
     */
    private int[] testNumbers = new int[5];
    /**
     * When true, getTestRelPath(true) prefixes the relative path with "src/".
     */
    private boolean hasStupidSRCDir = false;
    private byte expectedStatus = TEST_PASS;
    private boolean testTimeouted = false;
    /**
     * Set when a reference with a slash has no '#'. It keeps "#case" out of the string and
     * list-file forms for jck and junit entries.
     */
    private boolean printNoTestCase = false;
    private SuiteMap suiteMap = null;
    private String testcasenametext = null;
    /**
     * Static, so it is shared by all instances and holds only the text of the most recently
     * constructed entry, as returned by addNewTest.
     */
    private static String newTest = "";
    private String stringValue;
    /**
     * True means stringValue is stale. It starts true so the first toString call builds the value.
     */
    private boolean stringValueUpdated = true;


    /**
     * Selector codes passed by the regexp_* methods to testitem_regexp.
     */
    private static final int TESTNAME_REGEXP = 0;
    private static final int SUITENAME_REGEXP = 1;
    private static final int PATHNAME_REGEXP = 2;
    private static final int ALL_REGEXP = 3;

    public TestListStatment(ExecStatment execStat) throws Exception {
        super();
        testParams = new Vector();
        componentId = IDGenerator.generateID();
        String testRelName = execStat.getModuleName();
        // Example: "suite/a/b/Test#m" gives suite "suite", path "a/b", name "Test" and case "m".
        int slashPos = testRelName.indexOf("/");
        // With no slash the whole reference becomes the suite and name and case are empty. Such an
        // entry survives only for jtreg, because of the check further down.
        if (slashPos == -1) {
            testParams.add(0, testRelName);
            testParams.add(1, null);
            testParams.add(2, "");
            testParams.add(3, "");
        } else {
            testParams.add(0, testRelName.substring(0, slashPos));
            int lastSlashPos = testRelName.lastIndexOf("/");
            // With exactly one slash, as in "suite/Test", there is no inner path, so slot 1 is
            // null.
            if (lastSlashPos != slashPos) {
                testParams.add(1, testRelName.substring(slashPos + 1, lastSlashPos));
            } else {
                testParams.add(1, null);
            }
            int pos = -1;
            if((pos = testRelName.indexOf('#')) != -1) {
                testParams.add(2, testRelName.substring(lastSlashPos + 1, pos));
                testParams.add(3, testRelName.substring(pos + 1));
            } else {
                // Without '#' the case copies the name: "suite/a/Test" gives name "Test" and case
                // "Test".
                printNoTestCase = true;
                testParams.add(2, testRelName.substring(lastSlashPos + 1));
                testParams.add(3, testRelName.substring(lastSlashPos + 1));
            }
        }
        String[] args = execStat.getParam();
        // The first argument must name a known test type
        int count = 0;
        // The args.length test makes empty arguments leave count at 0, which raises the exception.
        // Any first argument containing "jck" is accepted even when it is not in testtype.
        for(int i = 0; i < TestListItem.testtype.length && args.length != 0; i++)
            if(args[0].equals(TestListItem.testtype[i]) || args[0].indexOf("jck") != -1) {
                count++;
                break;
            }
        if(count == 0)
            throw new Exception("Bad test name entry: testtype is wrong or not specified: " + testRelName);
        Logger.debugMessage("Adding test arguments: ");
        String test = "";
        for(int i = 0; i < args.length; i++) {
            test += "   " + args[i];
            Logger.debugMessage("Adding : " + args[i]);
            // Arguments land from index 4 on, so args[0] becomes the test type and args[1], if
            // present, the filter keywords.
            addArgument(args[i]);
        }
        
        test = testRelName + "\t" + test;
        // newTest receives, for example, "suite/a/Test\t   junit   k1".
        newTest = test;
        if (!getTestType().equals("jtreg") && slashPos == -1) {
            throw new Exception("Bad test name entry: " + testRelName);
        }
        // jck and junit entries without '#' get an empty case name instead of the copied test
        // name.
        if(((getTestType().equals("jck") || (getTestType().equals("junit"))) && (printNoTestCase == true))) {
            testParams.remove(3);
            testParams.add(3, "");
        }
        // Prints nothing unless debug logging is on.
        printOutTree(Logger.getOutStream());
    }
    
    /**
     * Used by cloneComponent. The Vector, the number array and suiteMap are stored as given,
     * without copying.
     */
    public TestListStatment(boolean isLast, int index, Vector param, String wd, LangComponentList cStorage, int[] testNum, boolean stupVar, SuiteMap suiteMap) {
        super();
        lastTestInSuite = isLast;
        testBaseIndex = index;
        testParams = param;
        testWorkDir = wd;
        cmdStorage = cStorage;
        testNumbers = testNum;
        hasStupidSRCDir = stupVar;
        this.suiteMap = suiteMap;
    }

    public static String addNewTest() {
        return newTest;
    }

    public void resetTestPaths(String testFilePath)throws Exception {
        // Strips the suite offset plus one separator character. Example: offset "off" and
        // "off/suite/a/T" leave "suite/a/T", which yields suite "suite", path "a", name "T" and
        // case "T".
        if(suiteMap != null) testFilePath = testFilePath.substring(suiteMap.getOffset().length() + 1);
        int firstSlashPos = testFilePath.indexOf('/');
        if (firstSlashPos == -1) {
            throw new Exception("Bad test name entry: " + testFilePath);
        }
        testParams.remove(0);
        testParams.add(0, testFilePath.substring(0, firstSlashPos));
        int lastSlashPos = testFilePath.lastIndexOf('/');
        testParams.remove(1);
        // A single slash stores "" rather than the constructor's null, so the relative-path
        // getters then return the suite followed by "/".
        if(firstSlashPos == lastSlashPos)
            testParams.add(1, "");
        else
            testParams.add(1, testFilePath.substring(firstSlashPos + 1, lastSlashPos));
        testParams.remove(2);
        testParams.add(2, testFilePath.substring(lastSlashPos + 1));
        testParams.remove(3);
        // The case name is reset to the file name, replacing any earlier case value.
        testParams.add(3, testFilePath.substring(lastSlashPos + 1));
        stringValueUpdated = true;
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
    
    public boolean isUnexpectedFailure() {
        // Only a fail or an incomplete counts, and only when the expected status is not TEST_FAIL;
        // a pass is never unexpected.
        if((testStatus == TEST_FAIL && expectedStatus != TEST_FAIL) || (testStatus == TEST_INCOMPLETE && expectedStatus != TEST_FAIL)) return true;
        return false;
    }
    
    public void addArgument(String str) {
        testParams.add(str);
        stringValueUpdated = true;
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
        if(suiteMap == null) return "";
        return suiteMap.getOffset();
    }
    
    public String getTestComponentName() {
        if(suiteMap == null) return "qare_null";
        return suiteMap.getComponent();
    }
    
    public String getTestWorkDir() {
        // With no work directory set, the test name stands in for it.
        if (testWorkDir == null) {
            return getTestName();
        }
        return testWorkDir;
    }
    
    public String getTestPathNoSuite() {
        return (String)testParams.get(1);
    }
    
    public String getTestRelPath() {
        return getTestRelPath(false);
    }
    
    public String getTestRelPath(boolean testSourceLocationIdent) {
        String testPath = (String)testParams.get(1);
        // Example: suite "s" and path "a/b" give "s/a/b", or "src/s/a/b" when the source flag is
        // asked for and hasStupidSRCDir is set.
        if(testPath == null) return (testSourceLocationIdent && hasStupidSRCDir) ? "src/" + (String)testParams.get(0) : (String)testParams.get(0);
        return (testSourceLocationIdent && hasStupidSRCDir) ? "src/" + (String)testParams.get(0) + "/" + testPath : (String)testParams.get(0) + "/" + testPath;
    }
    
    public String getTestRelPathNoSrc() {
        String relPath = null;
        String testPath = (String)testParams.get(1);
        // Ignores the src flag entirely, so it returns the same value as getTestRelPath(false).
        return (testPath == null) ? (String)testParams.get(0) : (String)testParams.get(0) + "/" + testPath;
    }
    
    public void setHasSrc() {
        hasStupidSRCDir = true;
    }
    
    public String getTestSuite() {
        return (String)testParams.get(0);
    }
    
    public String getTestName() {
        return (String)testParams.get(2);
    }
    
    public void setTestName(Object obj) {
        testParams.remove(2);
        testParams.add(2, obj);
        stringValueUpdated = true;
    }
    
    /**
     * For keywords, a String is returned as is and a Vector is joined by ArrayOps.arrToStr.
     * Otherwise only a Vector is returned, and every other case yields null.
     */
    public Object getTestCaseName(boolean forKeywords) {
        Object obj = testParams.get(3);
        if (forKeywords) {
            if(String.class.isInstance(obj)) {
                return obj;
            } else if(Vector.class.isInstance(obj)) {
                return ArrayOps.arrToStr(ArrayOps.vectorToStrArr((Vector)obj));
            }
        }
        if (!forKeywords) {
            if(Vector.class.isInstance(obj)) {
                return obj;
            }
        }
        return null;
    }

    public Object getTestCaseName() {
        Object obj = testParams.get(3);
        return obj;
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
        stringValueUpdated = true;
    }
    
    public int getTestTypeDef() {
        // Substring checks run in this order: any type containing "jck" is JCK before the others
        // are tried, and "globalsuite" counts as JTREG. A missing or non-String slot 4 throws and
        // falls back to TONGA_TYPE.
        try {
            String type = (String)testParams.get(4);
            if(type.indexOf("jck") != -1) return JCK_TYPE;
            else if(type.indexOf("jtreg") != -1 || type.indexOf("globalsuite") != -1) return JTREG_TYPE;
            else if(type.indexOf("dtonga") != -1) return DTONGA_TYPE;
            else if(type.indexOf("junit") == -1) return TONGA_TYPE;
            else return JUNIT_TYPE;
        }
        catch(Exception ex) {
            return TONGA_TYPE;
        }
    }
    
    public String getTestType() {
        return (String)testParams.get(4);
    }
    
    public void setTestType(Object obj) {
        testParams.remove(4);
        testParams.add(4, obj);
        stringValueUpdated = true;
    }
    
    public String getTestFilterFields() {
        // The keyword field sits at index 5; entries with only a type give null.
        return (testParams.size() > 5) ? (String)testParams.get(5) : null;
    }
    
    public void checkTestInclude(String filter, EnvTable env) throws TestExcludedException {
        // The full name used in messages is the relative path, a slash, and the keyword form of
        // the case name.
        String relPath = (StrUtil.isEmpty(getTestRelPath())) ? "" : getTestRelPath() + "/"; // relative path to test
        String fullTestName = relPath + getTestCaseName(true);
        String testKeywords = getTestFilterFields();
        String[] keywordArray = null;
        if (testKeywords != null) {
            try {
                // Keywords are expanded through the environment before the comma split. If
                // expansion fails, the test is excluded with that reason.
                testKeywords = ArrayOps.arrToStr(env.adjustParamNativ(testKeywords));
            } catch (Exception e) {
                throw new TestExcludedException("Test: " + fullTestName + " was filtered out. Reason: " + e);
            }
            keywordArray = testKeywords.split(",");
        }
        KeywordFilter keywordFilter = new KeywordFilter(filter, keywordArray);
        try {
            // Only a true check returns. A false result, or an exception (which is logged), falls
            // through to the exclusion below.
            if(keywordFilter.check()) return;
        } catch (Exception e) {
            Logger.reportException("Error parsing keyword expression " + filter, e);
        }
        throw new TestExcludedException("Test: " + fullTestName + " was filtered out.");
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
    
    public String[] getTestParam() {
        // Returns slot 5 onward, filter keywords included. Example: a 7-element Vector gives 2
        // strings, and 5 or fewer give an empty array.
        if(testParams.size() - 5 <= 0) return new String[0];
        String[] ret = new String[testParams.size() - 5];
        for(int i = 0; i < ret.length; i++) ret[i] = (String)testParams.get(i + 5);
        return ret;
    }
    
    public void setTestWorkDir(String wd) {
        testWorkDir = wd;
    }
    
    /**
     * A null command storage stays null in the clone. The Vector clone is shallow, and suiteMap
     * is shared between the copies.
     */
    public TestListItem cloneItem() {
        return (TestListItem)cloneComponent();
    }
    
    public LangComponent cloneComponent() {
        // A fresh copy of the numbers lets the clone be renumbered without touching the original.
        // Status, expected status, timeout and map name are not passed, so the clone starts with
        // their defaults.
        int[] newNum = new int[5];
        for (int i = 0; i < 5; i++) newNum[i] = testNumbers[i];
        TestListStatment clone = new TestListStatment(lastTestInSuite, 
                testBaseIndex, 
                (Vector)testParams.clone(), 
                testWorkDir,
                cmdStorage == null ? null : cmdStorage.cloneList(),
                newNum,
                hasStupidSRCDir, 
                suiteMap);
        clone.printNoTestCase = printNoTestCase;
        clone.testcasenametext = testcasenametext;
        return clone;
    }
    
    public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag) {
        // Neither step runs a test. They only return control constants to the executor.
        return HAVE_NEXT_COMPONENT;
    }
    
    public long executeComponent(ObjectExecutor objExec) throws Exception {
        return NO_MORE_COMPONENTS;
    }
    
    public void setTestCommandStorage(LangComponentList cmdStor) {
        cmdStorage = cmdStor;
        // A leading "test.case.name" set statement is taken as the case name and its text form.
        if (cmdStorage.head != null && SetStatment.class.isInstance(cmdStorage.head) && ((SetStatment)cmdStorage.head).getSetVariable().equals("test.case.name")) {
            setTestCaseName(((SetStatment)cmdStorage.head).getSetValue()[0]);
            setTestCaseNameText(((SetStatment)cmdStorage.head).getSetValue()[0]);
            // The statement is unlinked so the written command list does not repeat it.
            // printToTestListFile rebuilds that line from testcasenametext.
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
    
    public String getTestMapName() {
        // Without an explicit map name, the keyword form of the case name is used.
        return (testMapName == null) ? (String)getTestCaseName(true) : testMapName;
    }
    
    public String toString(Object obj) {
        return null;
    }
    
    public String toString(HashSet refVarSet, StringBuffer excludeVarName) {
        return null;
    }
    
    private void buildStringValue() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTestRelPath()).append("/").append(getTestName());
        // Example: path "s/a", name "T", type "junit", case "m" gives "s/a/T#m". The next check
        // then appends " m", because "m" differs from "T".
        if (((getTestType().indexOf("jck") == 0) || getTestType().equals("junit")) && !printNoTestCase) {
            sb.append("#").append(getTestCaseName());
        }
        // For most other types the case equals the name, leaving just "s/a/T".
        if(!getTestCaseName(true).equals(getTestName()))
            sb.append(" ").append(getTestCaseName(true));
        stringValue = sb.toString();
        stringValueUpdated = false;
    }
    
    public String toString() {
        // Rebuilds only when a setter has marked the cache stale; otherwise the stored string is
        // reused.
        if(stringValueUpdated)
            buildStringValue();
        return stringValue;

    }
    
    public String printToTestListFile() {
        StringBuilder sb = new StringBuilder();
        String tcn = null;
        // jck and junit carry the case after '#', so only other types write the case text as a
        // separate "test.case.name=" line.
        if (!((getTestType().indexOf("jck") == 0) || getTestType().equals("junit"))) {
            tcn = getTestCaseNameText();
            if(tcn != null && tcn.length() > 0) {
                sb.append("test.case.name=").append(tcn).append("\n");
            }
        }
        sb.append(cmdStorage == null ? "" : cmdStorage.toString());
        // Example output: "s/a/T#m\tjunit\tk1". Arguments after the keyword slot are not written.
        sb.append(getTestRelPath()).append("/").append(getTestName());
        if ((getTestType().indexOf("jck") == 0) || getTestType().equals("junit")) {
            if (!printNoTestCase)
                sb.append("#").append((String) getTestCaseName());
        }
        sb.append("\t").append(getTestType());
        if(getTestFilterFields() != null)
            sb.append("\t").append(getTestFilterFields());
        return sb.toString();
    }
    
    /**
     * Same prefix lines as printToTestListFile, but the caller's k replaces the entry line.
     */
    public String printToTestListFile(String k) {
        StringBuilder sb = new StringBuilder();
        String tcn = null;
        if (!((getTestType().indexOf("jck") == 0) || getTestType().equals("junit"))) {
            tcn = getTestCaseNameText();
            if(tcn != null && tcn.length() > 0) {
                sb.append("test.case.name=").append(tcn).append("\n");
            }
        }
        sb.append(cmdStorage == null ? "" : cmdStorage.toString());
        sb.append(k);
        return sb.toString();
    }
    

    public void printOutTree(PrintStream ps) {
        if (!Logger.debugOn()) return;
        ps.println("BEGIN_TEST_STATEMENT-------------------------------------------------------");
        StringBuilder sb = new StringBuilder();
        sb.append(" Test path: ").append(getTestRelPath());
        sb.append(" Suite: ").append(getTestSuite());
        sb.append(" Test: ").append(getTestName());
        sb.append(" Test rname: ").append(getTestCaseName());
        sb.append(" Test type: ").append(getTestType());
        sb.append(" Test filter: ").append(getTestFilterFields());
        // Starts at 6 because slots 0 to 5 are already printed by name above.
        for (int i = 0; i < testParams.size() - 6; i++) {
            sb.append(" Arg ").append((i + 6)).append(": ").append((String)testParams.get(i + 6));
        }
        ps.println(sb.toString());
        ps.println("END_TEST_STATEMENT---------------------------------------------------------");
    }
    
    public boolean isTestlistGenerator() {
        // Only jtreg and globalsuite entries can qualify. The name must then resolve, under the
        // base directory and suite offset, to an existing directory.
        if (!getTestType().equals("jtreg") && !getTestType().equals("globalsuite")) {
            return false;
        }
        File fl = new File(TestList.getBaseInfo(testBaseIndex) + "/" +  getTestSuiteOffset() + "/" + getTestRelPath() + "/" + getTestName());
        if (fl.exists() && fl.isDirectory()) {
            return true;
        }
        return false;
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
     * Uses find, so a match anywhere in the chosen text is enough. The path cases use the form
     * without the "src/" prefix.
     */
    private boolean testitem_regexp(Pattern expectedPattern, int regxpCase) throws Exception {
        if(expectedPattern == null) {
            throw new Exception("Pattern can not be null.");
        }
        Matcher m = null; 
        switch(regxpCase) {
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
            m = expectedPattern.matcher(getTestRelPathNoSrc() + "/" + getTestName());
            break;
        default:
            throw new Exception("Unknown operation code for testitem_regexp. regxpCase: " + regxpCase);
        }
        if(m == null) {
            throw new Exception("Matcher can not be null. Pattern: " + expectedPattern);
        }
        return m.find();
    }
    
    public TestDescription getTestDescription(EnvTable env) {
        TestDescription testDescription = new TestDescription();
        testDescription.addItem("name", (String)getTestCaseName(true));
        testDescription.addItem("test.rel.path", getTestPathNoSuite());
        testDescription.addItem("suite", getTestSuite());
        testDescription.addItem("suite.version", ArrayOps.arrToStr((Object[])env.getEnv("suite.version")));
        String cpName = (String)env.getEnv("component.name");
        if(cpName != null) testDescription.addItem("suite.work.group", cpName);
        // TEST_PASS maps to pass, not-run and filtered-out map to did_not_run, and every other
        // status maps to fail.
        switch(getTestStatus()) {
        case TEST_PASS:
            testDescription.addItem("status", "pass");
            break;
        case TEST_WAS_NOT_RUN:
        case TEST_FILTERED_OUT:
            testDescription.addItem("status", "did_not_run");
            break;
        default:
            testDescription.addItem("status", "fail");
        }
        testDescription.addItem("starttime", "0");
        testDescription.addItem("endtime", "0");
        testDescription.addItem("workdir", getTestWorkDir());
        Hashtable ht = env.getPrsTable();
        boolean gotReason = false;
        // Every environment key starting with "LOG_TEST_" becomes an item named by the rest of the
        // key. Hashtable gives no fixed order.
        for(Enumeration e = ht.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            if(key.indexOf("LOG_TEST_") == 0) {
                String word = key.substring("LOG_TEST_".length());
                if(word.equals("reason_of_failure")) gotReason = true;
                testDescription.addItem(word, ht.get(key).toString());
            }
        }
        // A non-passing test with no logged reason gets "Suite init failure" as its reason.
        if(getTestStatus() != TEST_PASS && !gotReason) testDescription.addItem("reason_of_failure", "Suite init failure");
        return testDescription;
    }
}
