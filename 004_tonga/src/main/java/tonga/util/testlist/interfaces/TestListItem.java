/*
 * Declares a test list entry: its paths, names, type and result status, plus its order within
 * suites, cloning and writing back to a test list file. Byte constants give the result codes, int
 * constants the test framework kinds, and an array lists the test type names. The Status enum maps
 * each result code to a printable label and back, building its lookup tables lazily on first use.
 */
package tonga.util.testlist.interfaces;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import tonga.util.env.EnvTable;
import tonga.util.logger.share.TestDescription;
import tonga.util.parser.ltree.LangComponentList;
import tonga.util.testlist.TestExcludedException;

public interface TestListItem extends Serializable {
  /**
   * Codes 0 to 5, the same values that the Status constants below carry.
   */
  public static final byte TEST_PASS       = 0;
  public static final byte TEST_FAIL       = 1;
  public static final byte TEST_INCOMPLETE = 2;
  public static final byte TEST_WAS_NOT_RUN = 3;
  public static final byte TEST_FILTERED_OUT = 4;
  public static final byte TEST_UNDEFINED = 5;

  /**
   * The alternate labels of PASS and FAIL are their label followed by this text, for example
   * "FAIL(TIMEOUT)".
   */
  public static final String TIMEOUT_LABEL = "(TIMEOUT)";


  int getTestBaseIndex();

  void setTestBaseIndex(int tbi);

  public String getTestPathNoSuite();

  public String getTestRelPath();
  public String getTestRelPath(boolean suite_included);
  public String getTestRelPathNoSrc();

  public String getTestSuite();
  public String getTestSuiteOffset();
  public String getTestComponentName();

  public String getTestName();
  public String getTestCaseNameText();
  public String getTestType();
  public int getTestTypeDef();
  public byte getTestStatus();
  public void setTestStatus(byte status);
  public boolean isTestTimeouted();
  public void setTestTimeouted();
  public byte getTestExpectedStatus();
  public void setTestExpectedStatus(byte expSt);
  public boolean isUnexpectedFailure();
  public boolean isLastTest();
  public void setAsLastOfSuite();
  public void unsetLastOfSuite();
  public String[] getTestParam();
  public void setTestWorkDir(String workDir);
  public String getTestWorkDir();
  public void setTestCommandStorage(LangComponentList commandStorage);
  public LangComponentList getTestCommandStorage();

  public Object getTestCaseName(boolean  javaObject);

  public void setTestCaseName(Object caseName);

  public void setTestName(Object name);

  public void setTestType(Object type);

  public String getTestFilterFields();
  public void checkTestInclude(String filterString,EnvTable env)		throws TestExcludedException;
  void setTestMapName(String name);
  String getTestMapName();

  void setTotalOrderNumber(int num);
  int getTotalOrderNumber();
  void setSuiteOrderNumber(int num);
  int getSuiteOrderNumber();
  void setSuiteTotalNumber(int num);
  int getSuiteTotalNumber();
  void setSuiteInfo(int suiteNum,int suiteTotal);
  int getSuitesTotalNumber();
  int getSuiteNumber();
  boolean isTestlistGenerator();
  TestListItem cloneItem();

  String printToTestListFile();
  String printToTestListFile(String dbrp);

  void resetTestPaths(String dbrp) throws Exception;

  TestDescription getTestDescription(EnvTable env);


  /**
   * Framework kind codes 0 to 4.
   */
  final static int DTONGA_TYPE = 0;
  final static int TONGA_TYPE  = 1;
  final static int JTREG_TYPE  = 2;
  final static int JCK_TYPE    = 3;
  final static int JUNIT_TYPE    = 4;

  /**
   * Seventeen names; "dtonga", "jck" and "jtreg" sit at indexes 13 to 15, not at the DTONGA_TYPE,
   * JCK_TYPE or JTREG_TYPE values.
   */
  final static String testtype[]= {
                  "execute_script",
                  "compile_and_execute",
                  "compile_negative",
                  "compile_positive",
                  "execute_negative",
                  "execute_positive",
                  "compile_and_execute_script",
                  "compile_execute_serial",
                  "idl_compile_execute",
                  "rmic_compile_execute",
		  "jni_compile_execute_serial",
                  "compile_negative_serial",
                  "compile_positive_serial",
                  "dtonga",
                  "jck",
                  "jtreg",
                  "globalsuite"
                                  };

  /**
   * Each constant holds a byte code, a label and an optional alternate label; only PASS and FAIL
   * have one.
   */
  public static enum Status {
    PASS(TEST_PASS, "PASS", "PASS(TIMEOUT)"),
    FAIL(TEST_FAIL, "FAIL", "FAIL(TIMEOUT)"),
    INCOMPLETE(TEST_INCOMPLETE, "INCOMPLETE"),
    WAS_NOT_RUN(TEST_WAS_NOT_RUN, "WAS NOT RUN"),
    FILTERED_OUT(TEST_FILTERED_OUT, "FILTERED OUT"),
    UNDEFINED(TEST_UNDEFINED, "UNDEFINED");

    private final byte code;
    private final String label;
    private final String altLabel;
    private final boolean isTimedOut = false;  //XXX fix me, does nothing now
    /**
     * Both stay null until the first lookup calls _initMaps.
     */
    private static Map<Byte, Status> byteMap = null;
    private static Map<String, Status> stringMap = null;

    /**
     * Alternate labels map to their constant too, so "PASS(TIMEOUT)" and "PASS" both find PASS,
     * giving 8 string keys for 6 constants.
     */
    private static void _initMaps() {
      byteMap = new HashMap<Byte, Status>();
      stringMap = new HashMap<String, Status>();
      for (Status s : Status.values()) {
        byteMap.put(s.code, s);
        stringMap.put(s.label, s);
        if (s.altLabel != null) {
          stringMap.put(s.altLabel, s);
        }
      }
    }


    /**
     * The first string becomes the label and the second, if given, the alternate; further strings
     * are ignored, and at least one must be passed.
     */
    Status(byte code, String ... label) {
      this.code = code;
      this.label = label[0];
      if (label.length > 1) {
        this.altLabel = label[1];
      } else {
        this.altLabel = null;
      }
    }

    public byte getCode() { return code; }

    public String getLabel() { return label; }

    public String getAltLabel() { return altLabel; }

    public boolean isTimedOut() { return isTimedOut; }

    /**
     * PASS gives "PASS/PASS(TIMEOUT)"; INCOMPLETE, with no alternate, gives just "INCOMPLETE".
     */
    public String getFullLabel() {
      return label + (altLabel != null ? "/" + altLabel : "");
    }

    /**
     * The byte is boxed to look up the map; codes outside 0 to 5 return null.
     */
    public static Status findByStatusCode(byte code) {
      if (byteMap == null) {
        _initMaps();
      }
      return byteMap.get(code);
    }

    public static Status findByCode(byte code) {
      return findByStatusCode(code);
    }

    /**
     * Exact, case-sensitive match, so "WAS NOT RUN" needs its spaces; unknown labels return null.
     */
    public static Status findByLabel(String label) {
      if (stringMap == null) {
        _initMaps();
      }
      return stringMap.get(label);
    }

    /** Get the set of supported labels */
    public static Set<String> getStatusLabelSet() {
      if (stringMap == null) {
        _initMaps();
      }
      return stringMap.keySet();
    }

  }

}
