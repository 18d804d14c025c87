/*
 * Keeps one process-wide list of test items and hands them out in run order. initTestList builds
 * the single instance, which splits the test base path, reads each base's .map file through
 * SuiteMap.parse, and loads the expected and excluded test sets from files named in the
 * environment. checkComponent takes each parsed TestListStatment, drops excluded ones, finds the
 * base that holds it and adds it to both testList and psudoTL. getNextTest then walks testList
 * with a shared cursor, replacing generator items with the tests a TestLoader produces and
 * renumbering suites through markLastSuiteTest. The write methods dump testList or psudoTL to
 * output streams; all state is static, so every caller shares one list.
 */
package tonga.util.testlist;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.NewTestList;
import tonga.util.parser.lcomponent.TestListStatment;
import tonga.util.testlist.interfaces.TestListAnalyzer;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Most state lives in static fields shared by the singleton and the static helpers, so baseList
 * and testList stay null or empty until initTestList has run.
 */
public class TestList implements TestListAnalyzer{
    public final static String TEST_LIST_ITEM_VERIFIER = "tonga.util.testlist.TLIVerifier_";
    protected static HashMap suiteMap = new HashMap(); //<suite-name,HashSet<SuiteMap>>
    /**
     * Singleton set by the first initTestList call; later calls keep it whatever arguments they
     * pass.
     */
    protected static TestList self = null;
    protected static EnvTable env = null;
    /**
     * Keys are "relPath/name#case" strings mapped to an expected-status Byte, which initTestMaps
     * always sets to 1.
     */
    protected static HashMap expectedTL = null;
    /**
     * Holds "relPath/name#case" strings; checkComponent rejects any test whose full name is in it.
     */
    protected static HashSet excludedTL = null;

    /**
     * Cursor into testList used by getNextTest; it points at the next item to hand out.
     */
    protected static int currentTestIndex = 0;

    /**
     * The working run list: generator items in it are replaced in place by their generated tests
     * as getNextTest reaches them.
     */
    protected static Vector testList = new Vector();
    protected static String[] baseList = null;
    protected static String testListFilter = null;
    /**
     * Counts tests rejected by checkComponent, reported in slot 4 of getTestListInfo.
     */
    protected static int filteredOutTests = 0;
    private static String expectedTLFilter = null;
    private static String excludedTLFilter = null;
    /**
     * Paths of the exclude and expected files, kept so getNextTest can reread them when a
     * generator expands; empty means no file.
     */
    private static String tempExcludedTLFile ="";
    private static String tempExpectTLFile ="";
    private static String testBase = null;
    
    /**
     * Keeps the items exactly as checkComponent added them, unexpanded, for writeResultTestlist to
     * match against.
     */
    private static Vector psudoTL = new Vector();
    /**
     * Counts generated tests that getNextTest dropped because the reread exclude file listed them.
     */
    private static int exJTreg = 0;
    
    protected TestList(String _testBase, String filter) throws Exception {
        // baseList must be filled first because generateSuiteMap iterates it to find the .map
        // files.
        convertBaseString(_testBase);
        generateSuiteMap();
        testListFilter = filter;
    }
    
    protected TestList(EnvTable env, String filter) throws Exception {
        // testBase is assigned before initTestMaps runs, because the list readers use it to
        // resolve ". $TESTBASE/..." include lines.
        this(ArrayOps.arrToStr((Object[]) env.getEnv("TESTBASE")), filter);
        testBase = ArrayOps.arrToStr((Object[]) env.getEnv("TESTBASE"));
        // EXCLUDE_LIST takes precedence; TONGA_EXCLUDE is used only when it is null or empty, and
        // FAIL_LIST supplies the expected list.
        String excludeFile = ArrayOps.arrToStr((Object[]) env.getEnv("EXCLUDE_LIST"));
        excludeFile = (excludeFile == null || excludeFile.length() == 0) ?
                ArrayOps.arrToStr((Object[]) env.getEnv("TONGA_EXCLUDE")) : excludeFile;

        initTestMaps(ArrayOps.arrToStr((Object[]) env.getEnv("FAIL_LIST")), excludeFile);
    }

    /**
     * The filters take effect only for lists read after this call, so it has to run before
     * initTestList with an EnvTable.
     */
    public static void filterExcNExpTLList(String exp,String exc){
        expectedTLFilter = exp;
        excludedTLFilter = exc;
    }

    
    /**
     * Only the first call builds the instance; later calls with other bases or filters are
     * ignored.
     */
    public static void initTestList(String testBaseList, String filter) throws Exception {
        if (self == null) {
            self = new TestList(testBaseList,filter);
        }
    }
    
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
     * Full names have the form relPath/name#case, e.g. relPath "lang/Foo", name "Bar" and case
     * "c1" give "lang/Foo/Bar#c1", which must match a key built by initTestMaps exactly.
     * Components that are not TestListStatment are skipped silently.
     */
    public void checkComponent(LangComponent test, EnvTable env)
            throws Exception {
        Logger.debugMessage("test is "+ test);
        if (!TestListStatment.class.isInstance(test))   return;
        Logger.debugMessage("adding test to suite " + test);
        try{
        String fullTestName = ((TestListStatment) test).getTestRelPath() + "/"
        + ((TestListStatment) test).getTestName() + "#"
        + ((TestListStatment) test).getTestCaseName(true);
                    
        if (excludedTL != null && excludedTL.contains(fullTestName)) {
            throw new TestExcludedException(
                    "Test excluded due to record in the exclude list");
        }
            
            // Any TestExcludedException from the exclude check or the filter check is counted in
            // filteredOutTests and rethrown; a BadTestListEntryException from setBeseIndex passes
            // through uncounted and the test is not added.
            if (testListFilter != null) {
                ((TestListStatment) test).checkTestInclude(testListFilter, env);
            }
            setBeseIndex((TestListStatment) test);
            Byte expStat = null;
            if (expectedTL != null
                    && (expStat = (Byte) expectedTL.get(fullTestName)) != null) {
                ((TestListStatment) test).setTestExpectedStatus(expStat);
            }
            
            // The same item goes into both lists, so later status changes made through testList
            // are visible in psudoTL.
            testList.add((TestListStatment) test);
            psudoTL.add((TestListStatment) test);
        }
        catch(TestExcludedException tee){
            filteredOutTests++;
            throw tee;
        }
    }
    
    public void markTests() {
        markLastSuiteTest();
    }
    
    /**
     * Returns null for an index past the end; baseList must already be set by the constructor.
     */
    public static String getBaseInfo(int baseIndex) {
        if (baseList.length > baseIndex) {
            return baseList[baseIndex];
        } else {
            return null;
        }
    }
    
    public static int getTotalTestNumber() {
        if (testList == null)
            return 0;
        return testList.size();
    }
    
    /**
     * Returns null once the cursor passes the end. When the item is a generator, it is removed and
     * its generated tests are inserted at the same index, so the first generated test is returned
     * and the rest follow on later calls.
     */
    public static TestListItem getNextTest() {
        if (testList.size() == 0) {
            return null;
        }
    
        if (currentTestIndex >= testList.size()) {
            return null;
        }
        
        TestListItem tli = ((TestListItem) testList.get(currentTestIndex++));
        
        if (tli.isTestlistGenerator()) {
            testList.remove(currentTestIndex - 1);
            
            // The exclude file is reread on every expansion, and entries are compared with each
            // generated item's trimmed toString, not with the #case form used by checkComponent.
            HashSet tempExcludedTL = gettempExcList();
            
            Vector vec = generateTestlist(tli);

            // With nothing generated, the cursor steps back onto the slot the removal just filled
            // with the following item, and the recursion hands that item out instead.
            if (vec == null || vec.size() == 0) {
                currentTestIndex--;
                return getNextTest();
            }
            for(int i=0;i< vec.size();i++){
                if(vec.get(i) != null && tempExcludedTL != null && tempExcludedTL.contains(((String)vec.get(i).toString()).trim())){
                    // Stepping i back keeps the loop on the element that shifted down into the
                    // removed slot.
                    vec.remove(i);
                    i--;
                    exJTreg++;
                }
            }
            HashMap tempExpectedTL = gettempExpList();
            for(int k=0;k<vec.size();k++){
                Byte expStat = null;
                if (tempExpectedTL != null && (expStat = (Byte) tempExpectedTL.get(((String)vec.get(k).toString()).trim())) != null) {
                    ((TestListStatment)vec.get(k)).setTestExpectedStatus(expStat);
                }
            }
            // Inserting at the generator's old index keeps run order; markLastSuiteTest then
            // renumbers the whole list because every later position has moved.
            testList.addAll(currentTestIndex - 1, vec);
            markLastSuiteTest();
            return (TestListItem) testList.get(currentTestIndex - 1);
        } else {
            return tli;
        }
    }
    
  /**
   * Reads the expected file named in tempExpectTLFile into a map of first tokens, each marked with
   * status 1. "test.case.name=" lines are skipped, and any read error makes the result null, so no
   * statuses are applied.
   */
  private static HashMap gettempExpList(){
        HashMap tempExpectedTL = null;
        if(tempExpectTLFile != null && tempExpectTLFile.length() != 0 ){
            try {
                BufferedReader br = new BufferedReader(new FileReader(tempExpectTLFile));
                tempExpectedTL = new HashMap();
                String str = null,testCase = null;
                int spPos;
                while((str = br.readLine()) != null){
                    if(str.indexOf("test.case.name=") != -1){
                        testCase = str.substring(str.indexOf('=') + 1);

                        continue;
                    }

                    str = str.replaceAll("\t"," ");
                    spPos =  str.indexOf(' ');
                    // Keeps only the text before the first tab or space, e.g. "a/B.java\tfail"
                    // becomes "a/B.java".
                    str = spPos == -1 ? str:str.substring(0, spPos);

                    tempExpectedTL.put(((String)str.trim()),new Byte((byte)1));
                }
                br.close();
                return tempExpectedTL;
            }catch (Exception e) {
                return null;
            }
        }
        return null;
  }
  
  /**
   * Same line parsing as gettempExpList but into a set; a missing or unreadable file yields null
   * and nothing is excluded.
   */
  private static HashSet gettempExcList(){
        HashSet tempExcludedTL = null;
        if(tempExcludedTLFile != null && tempExcludedTLFile.length() != 0 ){
            try {
                BufferedReader br = new BufferedReader(new FileReader(tempExcludedTLFile));
                tempExcludedTL = new HashSet();
                String str = null,testCase = null;
                int spPos;

                while((str = br.readLine()) != null){
                    if(str.indexOf("test.case.name=") != -1){
                        testCase = str.substring(str.indexOf('=') + 1);
                        continue;
                    }

                    str = str.replaceAll("\t"," ");
                    spPos =  str.indexOf(' ');
                    str = spPos == -1 ? str:str.substring(0, spPos);

                    tempExcludedTL.add(((String)str.trim()));
                }
                br.close();
                return tempExcludedTL;
            }catch (Exception e) {
                return null;
            }
        }
        return null;
  }
    
    public static int getExcludedJTregTests(){
        return exJTreg;
    }
    
    /**
     * Each item's status is used as an index into the six slots, so statuses must be in 0..5; slot
     * 4 starts with filteredOutTests and also counts items whose status is 4.
     */
    public static int[] getTestListInfo() {
        // New TestListItem status index should be added here
        int[] retArr = { 0, 0, 0, 0, filteredOutTests, 0 };
        for (int i = 0; i < testList.size(); i++) {
            retArr[((TestListItem) testList.get(i)).getTestStatus()]++;
        }
        return retArr;
    }
    
    /* For debug */
    @Override
    public String toString() {
        
        // Returns null, not an empty string, when there are no bases or no tests.
        if (baseList == null || baseList.length == 0) {
            Logger.debugMessage("There are no test bases for testlist");
            return null;
        }
        
        if (testList == null || testList.size() == 0) {
            Logger.debugMessage("There are no tests in the testlist");
            return null;
        }
        
        String res = "Bases: \n";
        
        for (int i = 0; i < baseList.length; i++) {
            res = res + baseList[i] + "\n";
        }
        res = res + "\nTest list: \n";
        for (int i = 0; i < testList.size(); i++) {
            res = res + ((TestListItem) testList.get(i)).toString() + "\n";
        }
        return res;
    }
    
    /**
     * Two passes over testList. The first gives every item a 1-based total order and groups items
     * by suite in first-seen order. The second numbers items within each suite, gives the first
     * item of each suite the suite count and that suite's index, and flags the last one. For
     * suites A, B, A the totals are 1, 2, 3, the A items get suite orders 1 and 2 with the second
     * flagged last, and the B item gets suite info (2, 1).
     */
    protected static void markLastSuiteTest() {
        int orderNumTotal = 1;
        Hashtable ht = new Hashtable();
        Vector suiteNameVector = new Vector();
        
        for (int i = 0; i < testList.size(); i++) {
            TestListItem tli = ((TestListItem) testList.get(i));
            String suiteName = tli.getTestSuite();
            
            // Build suite hashtable for mark last test in the suite
            Vector suiteVec = (Vector) ht.get(suiteName);
            if (suiteVec == null) {
                suiteVec = new Vector();
                ht.put(tli.getTestSuite(), suiteVec);
                suiteNameVector.add(suiteName);
            }
            tli.setTotalOrderNumber(orderNumTotal++);
            suiteVec.add(tli);
        }
        
        int suiteNum = 0;
        
        for (Enumeration e = suiteNameVector.elements(); e.hasMoreElements();) {
            String suiteName = (String) e.nextElement();
            Vector suiteVec = (Vector) ht.get(suiteName);
            TestListItem tli = null;
            for (int i = 0; i < suiteVec.size(); i++) {
                tli = (TestListItem) suiteVec.get(i);
                tli.setSuiteOrderNumber(i + 1);
                // The flag is cleared on every item before only the last one is set again, because
                // this runs again after each expansion and an earlier last item may no longer be
                // last.
                tli.unsetLastOfSuite();
                if (i == 0) {
                    tli.setSuiteInfo(ht.size(), suiteNum);
                }
                tli.setSuiteTotalNumber(suiteVec.size());
            }
            tli.setAsLastOfSuite();
            Logger.debugMessage("Last Test Item of " + suiteName + ": " + tli);
            suiteNum++;
        }
    }
    
    /**
     * ":/" is appended to the colon-separated list before ArrayOps.pathStr2Array turns it into the
     * base array.
     */
    protected static void convertBaseString(String _baseList) {
        baseList = ArrayOps.pathStr2Array(_baseList + ":/");
    }
    
    /**
     * For each base, reads base/<last path element>.map, e.g. "/x/tests/tests.map" for base
     * "/x/tests", and passes every line to SuiteMap.parse. A line that fails to parse is reported
     * and skipped, and a base without a map file is skipped.
     */
    protected static void generateSuiteMap() {
        if (baseList == null || baseList.length == 0) {
            return;
        }
        for (int i = 0; i < baseList.length; i++) {
            String srcDirName = baseList[i];
            int index = (baseList[i].lastIndexOf("/"));
            if (index != -1) {
                srcDirName = baseList[i].substring(index + 1);
            }
            File mapFile = new File(baseList[i] + "/" + srcDirName + ".map");
            if (mapFile.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(
                            mapFile));
                    String str = null;
                    while ((str = br.readLine()) != null) {
                        try {
                            SuiteMap.parse(baseList[i], str);
                        } catch (ParsingFailedException pfe) {
                            Logger.reportException(pfe);
                        }
                    }
                    br.close();
                } catch (Exception e) {
                    Logger.reportException(e);
                }
            }
        }
    }
    
    protected static void parceMapFileLine(String base, String line) {
        
    }
    
    /**
     * Search order is base first, then the suite's map offsets, and the first existing path wins
     * and sets the base index. Types 2, 3 and 4 look for a file, and type 4 adds ".class"; other
     * types look for a directory. With no suite map, a directory test is also accepted as a
     * relPath.cfg file or as a directory under src/, which marks it as having sources. Nothing
     * found throws BadTestListEntryException.
     */
    protected static void setBeseIndex(TestListStatment test)
            throws BadTestListEntryException {
        
        String relPath = test.getTestRelPath() + "/" + test.getTestName();
        HashSet mapSet = (HashSet) suiteMap.get(test.getTestSuite());
        int type = test.getTestTypeDef();
        
        for (int num = 0; num < baseList.length; num++) {
            if ((type == 2) || (type == 3) || (type == 4)) { //File test
                File fl = null;
                if (mapSet == null) {
                    if (type == 4) {
                        fl = new File(baseList[num] + "/" + relPath + ".class");
                    } else {
                        fl = new File(baseList[num] + "/" + relPath);
                    }
                    Logger.debugMessage("Checking if file is exists: " + fl);
                    if (fl.exists()) {
                        test.setTestBaseIndex(num);
                        return;
                    }
                } else {
                    for (Iterator it = mapSet.iterator(); it.hasNext();) {
                        SuiteMap sm = (SuiteMap) it.next();
                        if (type == 4) {
                            fl = new File(baseList[num] + "/" + sm.offset + "/"
                                    + relPath + ".class");
                        } else {
                            fl = new File(baseList[num] + "/" + sm.offset + "/"
                                    + relPath);
                        }
                        Logger.debugMessage("Checking if file is exists: "
                                + fl);
                        if (fl.exists()) {
                            test.setTestBaseIndex(num, sm);
                            return;
                        }
                    }
                }
            } else { //Directory test
                if (mapSet == null) {
                    File fl = new File(baseList[num] + "/" + relPath);
                    Logger.debugMessage("Checking if directory is exists: "
                            + fl);
                    if (fl.exists() && fl.isDirectory()) {
                        test.setTestBaseIndex(num);
                        return;
                    } else {
                        File cfgFile = new File(fl + ".cfg");
                        if (cfgFile.exists() && cfgFile.isFile()) {
                            test.setTestBaseIndex(num);
                            return;
                        }
                        fl = new File(baseList[num] + "/src/" + relPath);
                        if (fl.exists() && fl.isDirectory()) {
                            test.setHasSrc();
                            test.setTestBaseIndex(num);
                            return;
                        }
                    }
                } else {
                    Iterator it = mapSet.iterator();
                    int i = 0;
                    Logger.debugMessage("It's in the if " + num);
                    while (it.hasNext()) {
                        i++;
                        SuiteMap sm = (SuiteMap) it.next();
                        File fl = new File(baseList[num] + "/" + sm.offset + "/"
                                + relPath);
                        Logger.debugMessage("Checking if directory is exists: "
                                + fl);
                        if (fl.exists() && fl.isDirectory()) {
                            test.setTestBaseIndex(num, sm);
                            return;
                        } else {
                            File cfgFile = new File(fl + ".cfg");
                            if (cfgFile.exists()) {
                                if (cfgFile.isFile()) {
                                    test.setTestBaseIndex(num, sm);
                                    return;
                                }
                            }
                        }
                        Logger.debugMessage("Check failed;");
                    }
                }
            }
        }
        throw new BadTestListEntryException("Test: " + relPath
                + " is not found in testbase path.");
    }
    
  
    /**
     * Looks up each item by "relPath/name"; items with no entry in the table get a null map name.
     */
    public static void updateTestMaps(Hashtable ht) {
        for (Enumeration e = testList.elements(); e.hasMoreElements();) {
            TestListItem item = (TestListItem) e.nextElement();
            String name = item.getTestRelPath() + "/" + item.getTestName();
            item.setTestMapName((String) ht.get(name));
        }
    }
    
    /**
     * Overwrites the file with one "relPath/name<tab><tab>workDir" line per item; an IO failure is
     * reported and leaves the file partly written.
     */
    public static void updateTestMapFile(String file) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            for (Enumeration e = testList.elements(); e.hasMoreElements();) {
                TestListItem item = (TestListItem) e.nextElement();
                String name = item.getTestRelPath() + "/" + item.getTestName()
                        + "\t\t" + item.getTestWorkDir() + "\n";
                bw.write(name, 0, name.length());
            }
            bw.close();
        } catch (IOException ioe) {
            Logger.reportException(ioe);
        }
    }
    
    /**
     * The loader class name is the prefix plus the item's test type, e.g. type "Foo" loads
     * tonga.util.testlist.TLIVerifier_Foo with the item's own class loader. The generator path is
     * base/suiteOffset/relPath/name. A null result or any exception yields an empty Vector.
     */
    private static Vector generateTestlist(TestListItem tli) {
        File fl = new File(baseList[tli.getTestBaseIndex()] + "/"
                + tli.getTestSuiteOffset() + "/" + tli.getTestRelPath() + "/"
                + tli.getTestName());

        Vector vec = new Vector();
        try {
            Class testLoaderClass = tli.getClass().getClassLoader().loadClass(
                    TEST_LIST_ITEM_VERIFIER + tli.getTestType());
            TestLoader tl = (TestLoader) testLoaderClass.newInstance();
            tl.setDefaultTestItem(tli);
            vec = tl.generateTestList(fl, baseList[tli.getTestBaseIndex()]);
            if (vec != null) {
                return vec;
            } else {
                Logger.printToOut("0 tests have been added\n");
                return new Vector(); // no tests have been added
            }
        } catch (Exception e) {
            Logger.printToOut("Can not generate testlist: " + e);
            Logger.reportException("Can not generate testlist: ", e);
        }
        return vec;
    }
    
    /**
     * Writes one line per item in current order; an IO error on one line drops that line and the
     * loop goes on.
     */
    public static void writeToTestlistWork(FileOutputStreamStd fsWork) {
        for (int i = 0; i < testList.size(); i++) {
            TestListItem tli = ((TestListItem) testList.get(i));
            try {
                fsWork.println(tli.printToTestListFile());
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Compares string forms with the pre-expansion items in psudoTL. An exact match writes the
     * stored item's line. If currTest's string contains the item's string, as a generated test
     * inside a generator's path would, currTest's own line is written. Items of type 0 or 1 are
     * removed after their first write so they are written once; other types stay and can match
     * again.
     */
    public static void writeResultTestlist(FileOutputStreamStd fsWork,TestListItem currTest){
         try {
            if (psudoTL != null) {
                for (int i = 0; i < psudoTL.size(); i++) {
                    TestListItem tli = ((TestListItem) psudoTL.get(i));

//If a test case is executed, write it in the respective location
//Condition to handle tests from test list, directories and java files
                    if (tli.toString().equals(currTest.toString())) {

                        String testEntry = tli.printToTestListFile();
                        fsWork.println(testEntry);
                        if (tli.getTestTypeDef() == 0 || tli.getTestTypeDef() == 1) {
                            psudoTL.remove(i);
                            i--;
                        }
                    } else if (currTest.toString().indexOf(tli.toString()) >= 0) {
                        String testEntry = currTest.printToTestListFile();
                        fsWork.println(testEntry);
                        if (tli.getTestTypeDef() == 0 || tli.getTestTypeDef() == 1) {
                            psudoTL.remove(i);
                            i--;
                        }
                    }
                }
            }
        
        } catch (IOException ioe) {}
     }

public static void writeToTestlistNew(FileOutputStreamStd fsWork) {
        // Each map value is a line whose test name ends at the first space, optionally with
        // "#case" before it and arguments after it.
        HashMap testlistMap = NewTestList.getNewVector();
        Vector testlistVect = new Vector();
        try {
            for(int i=0;i< testList.size();i++){
                Iterator it = testlistMap.values().iterator();
                TestListItem test = (TestListItem)testList.get(i);

                String testCaseName,testCase,fullTest,fullTestName;
                int spInd,hsInd;

                testCaseName = test.getTestCaseNameText();
                while(it.hasNext()){
                    fullTestName = (String)it.next();
                    
                    // An entry with no space makes substring throw, and the outer catch then ends
                    // the method before anything is written.
                    int a1 = fullTestName.indexOf(" ");
                    String testName1 = fullTestName.substring(0, a1);
                    
                    testCase = null;
                    if(testCaseName != null){
                        hsInd = fullTestName.indexOf("#");
                        spInd = fullTestName.indexOf(" ");
                        testCase = fullTestName.substring(hsInd+1, spInd);
                    }
                    
                    // A name match keeps the entry as is; otherwise a case-name match rebuilds it
                    // without the "#case" part, e.g. "dir/T#c1 -x" becomes "dir/T -x". HashMap
                    // value order decides which entry wins when several match.
                    if (test.toString().trim().equals(testName1.trim())){
                        testlistVect.add(fullTestName);
                        break;
                    }else if(testCaseName != null && (fullTestName.indexOf("#") != -1) && testCaseName.equals(testCase)){
                        hsInd = fullTestName.indexOf("#");
                        spInd = fullTestName.indexOf(" ");
                        
                        String testName = fullTestName.substring(0, hsInd);
                        String testArgs = fullTestName.substring(spInd, fullTestName.length());
                        fullTest = testName + testArgs;

                        testlistVect.add(fullTest);
                        break;
                    }
                }
                // Pads with null so testlistVect always has exactly one slot per testList index.
                if (testlistVect.size() <= i) {
                    testlistVect.add(null);
                }
            }
            for (int i = 0; i < testList.size(); i++) {
                TestListItem tli = ((TestListItem) testList.get(i));
                // testlistVect is read by the same index as testList, and a test with no matching
                // entry holds null there and is written with its own line.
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
     * Status 0 goes to fsPass, status 5 to fsUndefined and every other status to fsFail; IO errors
     * on a line are ignored.
     */
    public static void writeSeparatedTestlist(FileOutputStreamStd fsPass,FileOutputStreamStd fsFail,FileOutputStreamStd fsUndefined) {
        
            for (int i = 0; i < testList.size(); i++) {
                TestListItem tli = ((TestListItem) testList.get(i));
            try {
                if(tli.getTestStatus() == 0){
                     fsPass.println(tli.printToTestListFile());
                }else if(tli.getTestStatus() == 5){
                     fsUndefined.println(tli.printToTestListFile());

                }else{
                     fsFail.println(tli.printToTestListFile());
                }
            } catch (IOException ioe) {
            }
        }
       
    }
    
    /**
     * Without this, a later initTestMaps adds to the existing maps rather than replacing them.
     */
    public static void resetTL(){
        expectedTL = null;
        excludedTL = null;
    }
    /**
     * Stores both paths for gettempExpList and gettempExcList, then fills expectedTL and
     * excludedTL, creating each only if it is null. A "test.case.name=X" line sets the case
     * appended to following entries that have no '#', and it is cleared after the next entry
     * containing '/'. Read errors are swallowed, which leaves the maps as they were.
     */
    private static void initTestMaps(String expectTLFile, String excludedTLFile) {
        tempExpectTLFile = expectTLFile;
        tempExcludedTLFile = excludedTLFile;
        if (expectTLFile != null && expectTLFile.length() != 0 ) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(
                        expectTLFile));
                if(expectedTL == null)
                expectedTL = new HashMap();
                String str = null,testCase = null;
                int spPos;

                while ((str = br.readLine()) != null) {
                    if (str.indexOf("test.case.name=") != -1) {
                        testCase = str.substring(str.indexOf('=') + 1);

                        continue;
                    }

                    // A line starting with ". $TESTBASE" or ". ${TESTBASE}" includes another list:
                    // testBase plus everything from the first '/', e.g. testBase "/t" and ".
                    // $TESTBASE/l/more.txt" read "/t/l/more.txt" recursively, with the exclude
                    // path passed along.
                    if (str.regionMatches(0, ". $TESTBASE", 0, ". $TESTBASE"
                            .length())
                            || str.regionMatches(0, ". ${TESTBASE}", 0,
                                    ". ${TESTBASE}".length())) {
                        spPos = str.indexOf("/");
                        String explist = str.substring(spPos, str.length());
                        str = testBase + explist;
                        initTestMaps(str.trim(), excludedTLFile);
                    } else {
                        if (expectedTLFilter != null) {

                            // Runs of whitespace become '#' and only the last token is compared
                            // with the filter, e.g. "a/B.java c1 linux" becomes
                            // "a/B.java#c1#linux", which matches filter "linux"; the entry is then
                            // cut at the first '#', giving "a/B.java".
                            str = str.trim().replaceAll("[\\s]+", " ");
                            str = str.replaceAll(" ", "#");
                            int hsh = str.lastIndexOf("#");
                            String subFilter = str.substring(hsh + 1);

                            if (subFilter.equals(expectedTLFilter)) {
                                int hsInd = str.indexOf("#");
                                str = str.substring(0, hsInd);
                                spPos = str.indexOf(' ');
                                str = spPos == -1 ? str : str.substring(0, spPos);
                                if (str.indexOf("#") == -1) {
                                    if (testCase == null) {
                                        // Without a case name, the file name after the last '/' is
                                        // the case, so "a/B.java" becomes "a/B.java#B.java" and
                                        // "Foo" becomes "Foo#Foo".
                                        str = str + "#" + str.substring(str.lastIndexOf('/') + 1);
                                    } else {
                                        str = str + "#" + testCase;
                                    }
                                }
                                if (str.indexOf("/") != -1) {
                                    testCase = null;
                                }
                                expectedTL.put(((String) str), new Byte((byte) 1));
                            }
                        } else {
                            // Without a filter, only the first tab- or space-separated token is
                            // kept, so trailing columns such as bug ids are dropped.
                            str = str.replaceAll("\t", " ");
                            spPos = str.indexOf(' ');
                            str = spPos == -1 ? str : str.substring(0, spPos);

                            if (str.indexOf("#") == -1) {
                                if (testCase == null) {
                                    str = str + "#" + str.substring(str.lastIndexOf('/') + 1);
                                } else {
                                    str = str + "#" + testCase;
                                }
                            }
                            if (str.indexOf("/") != -1) {
                                testCase = null;
                            }
                            expectedTL.put(((String) str), new Byte((byte) 1));
                        }
                    }
                }
                br.close();
            } catch (Exception e) {
            }
        }
        if (excludedTLFile != null && excludedTLFile.length() != 0) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(
                        excludedTLFile));
                if(excludedTL == null)
                excludedTL = new HashSet();

                String str = null;
                int spPos;
                String exlist;
                String testCase = null;

                while ((str = br.readLine()) != null) {

                    if (str.indexOf("test.case.name=") != -1) {
                        testCase = str.substring(str.indexOf('=') + 1);
                        continue;
                    }

                    // Include lines are resolved the same way as in the expected list, passing the
                    // expected path along to the recursive call.
                    if (str.regionMatches(0, ". $TESTBASE", 0, ". $TESTBASE"
                            .length())
                            || str.regionMatches(0, ". ${TESTBASE}", 0,
                                    ". ${TESTBASE}".length())) {
                        spPos = str.indexOf("/");
                        exlist = str.substring(spPos, str.length());
                        str = testBase + exlist;
                        initTestMaps(expectTLFile, str.trim());
                    } else {
                        if (excludedTLFilter != null) {

                            // The same last-token filter test as for expected entries, using
                            // excludedTLFilter.
                            str = str.trim().replaceAll("[\\s]+", " ");
                            str = str.replaceAll(" ", "#");
                            int hsh = str.lastIndexOf("#");
                            String subFilter = str.substring(hsh + 1);
                            if (subFilter.equals(excludedTLFilter)) {
                                int hsInd = str.indexOf("#");
                                str = str.substring(0, hsInd);
                                spPos = str.indexOf(' ');
                                str = spPos == -1 ? str : str.substring(0, spPos);

                                if (str.indexOf("#") == -1) {
                                    if(testCase == null)
                                    str = str + "#" + str.substring(str.lastIndexOf('/') + 1);
                                    else
                                    str = str + "#" + testCase;
                                        }
                                if (str.indexOf("/") != -1) {
                                    testCase = null;
                                }
                                excludedTL.add(str);
                            }
                        } else {
                            // Unfiltered exclude entries keep their first token and get a case
                            // suffix exactly as unfiltered expected entries do.
                            str = str.replaceAll("\t", " ");
                            spPos = str.indexOf(' ');
                            str = spPos == -1 ? str : str.substring(0, spPos);

                            if (str.indexOf("#") == -1) {
                                if(testCase == null)
                                    str = str + "#" + str.substring(str.lastIndexOf('/') + 1);
                                    else
                                    str = str + "#" + testCase;

                            }
                            if (str.indexOf("/") != -1) {
                                testCase = null;
                            }
                            excludedTL.add(str);
                        }
                    }
                }
                br.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Groups SuiteMap entries per suite name in a set, so adding an entry already in the set has
     * no effect; setBeseIndex tries each entry's offset when it locates a test.
     */
    public static void setSuiteMap(String suiteName, SuiteMap map) {
        
        HashSet hs = (HashSet) suiteMap.get(suiteName);
        if (hs == null) {
            hs = new HashSet();
            suiteMap.put(suiteName, hs);
        }
        hs.add(map);
    }
    
    /**
     * Returns null for a suite with no entries, which setBeseIndex treats as a plain base lookup.
     */
    public static HashSet getSuiteMapSet(String suiteName) {
        return (HashSet) suiteMap.get(suiteName);
    }
    
}
