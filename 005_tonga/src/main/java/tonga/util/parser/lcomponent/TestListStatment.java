/*
 * Holds one test entry of a test list, built from a parsed exec statement. The constructor splits
 * the module name into fixed slots of testParams: suite, path, name and case at 0 to 3, then the
 * statement arguments from slot 4 on, where slot 4 is the test type and slot 5 the filter fields.
 * The test list later fills in order numbers, base index and suite map. checkTestInclude decides
 * inclusion through one filter shared by every instance. The print methods write the entry back in
 * test-list form, and getTestDescription builds a result record from the status and environment
 * entries.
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

/**
 * cmdStorage is transient, so after deserialization it is null; printToTestListFile then writes no
 * commands.
 */
public class TestListStatment extends LangComponent implements TestListItem, Serializable{
    //filter shared by all test statements, created from the first filter string
    private static LogicalOps testFilter=null;
    //test-specific attributes
    private byte testStatus=3;

    //set when this test is the last one in its test suite
    private boolean lastTestInSuite=false;
    // index of the base from which the test has been taken.
    private int testBaseIndex=-1;
    //contains test specific parameters in such order:
    //Test suite name - 0, Test path - 1, Test short name - 2,  Test full name - 3, Type of test - 4    
    //all later position in vector are allocated for test parameters
    private Vector testParams=null;
    //working directory of the test; the test name is used when not set
    private String testWorkDir=null;
    //commands preceding the test entry, written to .TestList file.
    private transient LangComponentList cmdStorage=null;
    // test map name; the test case name is used when not set
    private String testMapName=null;
    // 0 - Total order number: number among total test order
    // 1 - Suite order number: number of test among test order in suite
    // 2 - Suite total number: total number of tests in suite
    // 3 - Total suites number
    // 4 - Suite number in total suite list
    private int[] testNumbers=new int[5];
    //suite map the test belongs to
    private SuiteMap suiteMap=null;
    // if it is set to true then "src" should be added to test path 
    private boolean hasStupidSRCDir=false;
    //test-specific attributes
    private byte expectedStatus=0;
    // flag indicating that test normally does not have test case
    private boolean printNoTestCase=false;
    /**
     * Set only by setTestTimeouted; no method here clears it, though a clone starts false.
     */
    private boolean testTimeouted=false;
    // test case printout is replaced by this string
    private String testcasenametext=null;
    // this variable is the holder of every new test statements parsed in the input file. 
    // This one-line string contains the test name and test arguments (filter of the test among them)
    private static String newTest="";


    //Constructor for TestListStatment
    // For all created item a new component id is allocated
    public TestListStatment(ExecStatment execStat)throws Exception{
   		testParams=new Vector();
   		componentId=IDGenerator.generateID();

   		int i,k;
   		String test,args[];
   		
   		// The module name is split as suite/path/name#case. For example, "s/a/b/t#c" gives suite
   		// "s", path "a/b", name "t" and case "c".
   		String testRelName=execStat.getModuleName();   		
   		int lastSlashPos;
   		i=testRelName.indexOf("/");
   		
   		// With no slash, the whole name becomes the suite, the path is null, and name and case are
   		// empty. The check after the arguments are added rejects this for any type but jtreg.
   		if(i==-1){
   			testParams.add(0,testRelName);
   			testParams.add(1,null);
   			testParams.add(2,"");
   			testParams.add(3,"");
   		}else{
   			testParams.add(0,testRelName.substring(0,i));
   			lastSlashPos=testRelName.lastIndexOf("/");
   			// With a single slash, such as "s/t", there is no middle part, so the path slot is
   			// null and getTestRelPath returns the suite alone.
   			if(lastSlashPos!=i){
   				testParams.add(1,testRelName.substring(i+1,lastSlashPos));
   			}else{
   				testParams.add(1,null);
   			}
   			int pos=-1;
      		if((pos=testRelName.indexOf('#'))!=-1){
      			testParams.add(2,testRelName.substring(lastSlashPos+1,pos));
      			testParams.add(3,testRelName.substring(pos+1));
      		}else{
      			//it is the old-fasioned JTT stuff. Assume TESTCASE is the test name too
      			printNoTestCase=true;
      			testParams.add(2,testRelName.substring(lastSlashPos+1));
      			testParams.add(3,testRelName.substring(lastSlashPos+1));
      		}
		}
   		
   		// The arguments are appended from slot 4 on. The first argument is therefore the test type
   		// and the second the filter fields.
   		args=execStat.getParam();
   		
  		int count = 0;
   		// Accepts the entry only if the first argument equals one of TestListItem.testtype or
   		// contains "jck". With no arguments the loop never runs, count stays 0, and the
   		// constructor throws.
   		for (int jj = 0; jj < TestListItem.testtype.length && args.length != 0; jj++) {
   			if (args[0].equals(TestListItem.testtype[jj]) || args[0].indexOf("jck") != -1) {
   				count = count + 1;
   				break;
   			}
   		}
		if (count == 0)
			throw new Exception("Bad test name entry: testtype is wrong or not specified: "+ testRelName);
		

		Logger.debugMessage("Adding test arguments: ");
		test="";
   		for(k=0;k<args.length;k++){
   			test+="   "+args[k];
   			Logger.debugMessage("Adding : "+args[k]);   			
   			addArgument(args[k]);
   		}
   		// Records this entry as the module name, a tab, then each argument prefixed by three
   		// spaces. Each new statement overwrites the static value, which addNewTest returns.
   		newTest=testRelName+"\t"+test;
   		
        if(!getTestType().equals("jtreg") && i==-1)
   			throw new Exception("Bad test name entry: "+testRelName);
        // A jck or junit entry written without '#' has no real case, so its case slot is blanked
        // to "" rather than copying the name.
        if((getTestType().equals("jck")||getTestType().equals("junit"))&&printNoTestCase){
	  		testParams.remove(3);
      		testParams.add(3,"");
        }
        printOutTree(Logger.getOutStream());
   }
   
   /**
    * Returns the line recorded by the most recently constructed statement, shared across all
    * instances; it is empty before any is built.
    */
   public static String addNewTest(){
   	return newTest;
   }

   //constructor for cloneComponent() call
   public TestListStatment(boolean isLast,int index,Vector param,String wd,LangComponentList cStorage,int[] testNum,boolean stupVar,SuiteMap suiteMap){
   	lastTestInSuite=isLast;
   	testBaseIndex=index;
   	testParams=param;
   	testWorkDir=wd;
   	cmdStorage=cStorage;
   	testNumbers=testNum;
   	hasStupidSRCDir=stupVar;
   	this.suiteMap=suiteMap;
   }
   
   /**
    * Re-derives suite, path, name and case from a file path. When a suite map is set, the path
    * first loses the map offset plus one separator character.
    */
   public void resetTestPaths(String testFilePath)throws Exception{
   	if(suiteMap!=null)
   		testFilePath=testFilePath.substring(suiteMap.getOffset().length()+1);
   	int firstSlashPos=testFilePath.indexOf('/');
   	if(firstSlashPos==-1)
   			throw new Exception("Bad test name entry: "+testFilePath);
   	// Each slot is removed and reinserted at the same index, which keeps the arguments from slot 4
   	// on in place.
   	testParams.remove(0);	
   	testParams.add(0,testFilePath.substring(0,firstSlashPos));
   	int lastSlashPos=testFilePath.lastIndexOf('/');
   	testParams.remove(1);	
   	// Unlike the constructor, a path with one slash leaves "" in the path slot, not null.
   	// "s/dir/t" gives suite "s", path "dir", and "t" as both name and case.
   	if(firstSlashPos==lastSlashPos)
   		testParams.add(1,"");
   	else
   		testParams.add(1,testFilePath.substring(firstSlashPos+1,lastSlashPos));
   	testParams.remove(2);	
   	testParams.add(2,testFilePath.substring(lastSlashPos+1));
   	testParams.remove(3);	
   	testParams.add(3,testFilePath.substring(lastSlashPos+1));
   }
   
   public void setTestStatus(byte status){
       testStatus=status;
   }
   public byte getTestStatus(){
       return testStatus;
   }
   public boolean isTestTimeouted(){
   	return testTimeouted;
   }
   public void setTestTimeouted(){
   	testTimeouted=true;
   }
   public void setTestExpectedStatus(byte status){
   	expectedStatus=status;
   }
   public byte getTestExpectedStatus(){
       return expectedStatus;
   }
   /**
    * Status 1 or 2 counts as unexpected unless the expected status is 1. Any other status is never
    * reported as unexpected.
    */
   public boolean isUnexpectedFailure(){
   	if((testStatus==1 && expectedStatus != 1) ||
   		(testStatus==2 && expectedStatus != 1))
   		return true;
   	else return false;
   }
   public void addArgument(String str){
   	testParams.add(str);
   }
   public int getTestBaseIndex(){
   	return testBaseIndex;
   }
   public void setTestBaseIndex(int num){
   	testBaseIndex=num;
   }
   public void setTestBaseIndex(int num, SuiteMap sm){
   	testBaseIndex=num;
   	suiteMap=sm;
   }
   public String getTestSuiteOffset(){
   	if(suiteMap==null)
   		return "";
   	else return suiteMap.getOffset();
   }
   public String getTestComponentName(){
   	if(suiteMap==null)
   		return "qare_null";
   	else return suiteMap.getComponent();
   }
   /**
    * Falls back to the test name when no working directory has been set.
    */
   public String getTestWorkDir(){
   	if(testWorkDir==null)
   		return getTestName();
   	else return testWorkDir;
   }
   public String getTestPathNoSuite(){
       return (String)testParams.get(1);
   }
   public String getTestRelPath(){
       return getTestRelPath(false);
   }
   /**
    * The "src/" prefix is added only when both the argument and hasStupidSRCDir are true. With
    * suite "s" and path "p" the result is "src/s/p", otherwise "s/p"; with a null path it is just
    * "s".
    */
   public String getTestRelPath(boolean testSourceLocationIdent){
       String relPath=null;
       if((relPath=(String)testParams.get(1))==null){
   			return testSourceLocationIdent && hasStupidSRCDir ?
   				"src/"+(String)testParams.get(0):(String)testParams.get(0);
	   }
	    return testSourceLocationIdent && hasStupidSRCDir ? 
	    		"src/"+(String)testParams.get(0)+"/"+relPath:(String)testParams.get(0)+"/"+relPath;	    		
   }
   public String getTestRelPathNoSrc(){
       String relPath=null;
       if((relPath=(String)testParams.get(1))==null){
   			return (String)testParams.get(0);
	   }
	    return (String)testParams.get(0)+"/"+relPath;	    		
   }
   public void setHasSrc(){
   	hasStupidSRCDir=true;
   }
   public String getTestSuite(){
   	return (String)testParams.get(0);
   }
   public String getTestName(){
   	return (String)testParams.get(2);
   }
   public void setTestName(Object obj){
	   	testParams.remove(2);
	   	testParams.add(2,obj);
   }
   /**
    * With the flag set, a String case name is returned as is and a Vector is joined through
    * ArrayOps. Without it, only a Vector is returned, and a String case name yields null.
    */
   public Object getTestCaseName(boolean getAsStringType){
   	Object obj=testParams.get(3);
   	if(getAsStringType){
   		if(String.class.isInstance(obj))
   			return obj;
   		else if(Vector.class.isInstance(obj))
   			return ArrayOps.arrToStr(ArrayOps.vectorToStrArr((Vector)obj));
   	}
   	else if(Vector.class.isInstance(obj))
   		return obj;
   	return null;
   }
   public Object getTestCaseName(){
   	return testParams.get(3);
   }
   public String getTestCaseNameText(){
   	return testcasenametext;
   }
   public void setTestCaseNameText(String testName){
   	testcasenametext=testName;
   }
   public void setTestCaseName(Object testName){
   	testParams.remove(3);
   	testParams.add(3,testName);
   }
   /**
    * The substring checks run in order, so a type containing both "jck" and "junit" yields 3. A
    * missing slot or a non-String type lands in the catch and yields 1, as does any type matching
    * none of the names.
    */
   public int getTestTypeDef(){
   	try{
   		String type=(String)testParams.get(4);    
   		if(type.indexOf("jck")!=-1) 
   			return 3;
   		if(type.indexOf("jtreg")!=-1)
   			return 2;
    	if(type.indexOf("dtonga")!=-1)
    		return 0;
        if(type.indexOf("junit")==-1)
        	return 1;
         return 4;
   	}catch(Exception e){
   		return 1;
   	}
   }
     
   public String getTestType(){
       return (String)testParams.get(4);    
   }
   public void setTestType(Object obj){
   	testParams.remove(4);
   	testParams.add(4,obj);
   }   
   /**
    * Slot 5 is the second statement argument. An entry with only a type has no filter fields and
    * gets null.
    */
   public String getTestFilterFields(){
       return testParams.size()>5 ? (String)testParams.get(5) : null;    
   }
   /**
    * The shared filter is built from the filter string of the first call only; filters passed in
    * later calls are ignored. Any exception thrown by the filter check is swallowed and treated as
    * an exclusion.
    */
   public void checkTestInclude(String filter, EnvTable env) throws TestExcludedException {
	if(testFilter==null)
   		testFilter=new LogicalOps(filter);
   	String fields=getTestFilterFields();
   	if(fields==null){
   		try{
   			if(testFilter.check(new String[0], this))
   				return;
   		}catch(Exception eee){}
   		throw new TestExcludedException("Test: "+getTestRelPath()+" was filtered out.");
   	}
   	try{
   		// The fields are expanded against the environment and joined again before splitting, so a
   		// failed expansion also excludes the test, with the cause added to the message.
   		fields=ArrayOps.arrToStr(env.adjustParamNativ(fields));	
	}catch(Exception e){
      throw new TestExcludedException("Test: "+getTestRelPath()+" was filtered out. Reason: "+e);
	}
   	// Comma-separated fields become the filter operands. For example, "a,b" is checked as
   	// {"a","b"}.
   	StringTokenizer st=new StringTokenizer(fields,",");
   	int tNum=st.countTokens();
   	String[] arr=new String[tNum];
   	for(int i=0; i<tNum; i++)
   		arr[i]=st.nextToken();
   	try{
   		if(testFilter.check(arr, this))
   			return;
   	}catch(Exception eee){}
   	throw new TestExcludedException("Test: "+getTestRelPath()+" was filtered out.");
   }

   
   public boolean isLastTest(){
       return lastTestInSuite;
   }
   public void setAsLastOfSuite(){
   	lastTestInSuite=true;
   }
   public void unsetLastOfSuite(){
   	lastTestInSuite=false;
   }
   /**
    * Returns slot 5 onward, so the filter fields come first, then any further arguments. An entry
    * with five or fewer slots gives an empty array.
    */
   public String[] getTestParam(){
	   if(testParams.size()-5 <=0) return new String[0];
	   String[] ret=new String[testParams.size()-5];
	   for(int i=0; i<ret.length;i++){
   			ret[i]=(String)testParams.get(i+5);
   		}
	   return ret;
   }
   public void setTestWorkDir(String wd){
   	testWorkDir=wd;
   }
   public TestListItem cloneItem(){
   	return (TestListItem)cloneComponent();
   }
   /**
    * The order numbers are copied so that renumbering a clone leaves the source unchanged. The
    * parameter vector is cloned, while the suite map is shared. Status, expected status, the
    * timeout flag and map name start at their defaults; case-name text and printNoTestCase are
    * copied.
    */
   public LangComponent cloneComponent(){
   	int[] newNum=new int[5];
   	for (int i = 0; i < 5; i++) {
		newNum[i]=testNumbers[i];
	}
   	// The command list goes through cloneList when present, and a null list stays null in the
   	// clone.
   	TestListStatment clone=new TestListStatment(lastTestInSuite,testBaseIndex,
   			(Vector)testParams.clone(),testWorkDir,cmdStorage==null ? null : cmdStorage.cloneList(),newNum,hasStupidSRCDir,suiteMap);
   	clone.printNoTestCase=printNoTestCase;
   	clone.testcasenametext=testcasenametext;
   	return clone;
   }
   public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag){
	   return 5;
   }
   public long executeComponent(ObjectExecutor objExec)throws Exception{
	   return -1;
   }
   /**
    * When the first stored command sets test.case.name, its first value becomes both the case name
    * and the case-name text, and it is unlinked from the list head. printToTestListFile writes
    * that line itself from the case-name text, so keeping it in the list would print it twice.
    * cmdStor must not be null.
    */
   public void setTestCommandStorage(LangComponentList cmdStor){
      	cmdStorage=cmdStor;
	    if(cmdStorage.head!=null
	       && SetStatment.class.isInstance(cmdStorage.head)
	       && ((SetStatment)cmdStorage.head).getSetVariable().equals("test.case.name")){
	       		setTestCaseName(((SetStatment)cmdStorage.head).getSetValue()[0]);
	       		setTestCaseNameText(((SetStatment)cmdStorage.head).getSetValue()[0]);
	       		cmdStorage.head=cmdStorage.head.next;
	       }
   }
   
   public LangComponentList getTestCommandStorage(){
   	return cmdStorage;
   }
   
   public void setTotalOrderNumber(int num){
   	testNumbers[0]=num;
   }
   public int getTotalOrderNumber(){
  		return testNumbers[0];
    }
    public void setSuiteOrderNumber(int num){
   	testNumbers[1]=num;
   }
    public int getSuiteOrderNumber(){
  		return testNumbers[1];
    }
    public void setSuiteTotalNumber(int num){
   	testNumbers[2]=num;
   }
    public int getSuiteTotalNumber(){
  		return testNumbers[2];
    }
    public void setSuiteInfo(int totalSuites, int suiteOrderNum){
   	testNumbers[3]=totalSuites;
	testNumbers[4]=suiteOrderNum;
   }
   public int getSuitesTotalNumber(){
  		return testNumbers[3];
   }
   public int getSuiteNumber(){
  		return testNumbers[4];
   }
   public void setTestMapName(String mapName){
   	testMapName=mapName;
   }
   public String getTestMapName(){
   	// Without an explicit map name, the case name is used in its string form, which can be null
   	// when the case slot holds neither a String nor a Vector.
   	return testMapName==null ? (String)getTestCaseName(true):testMapName;
   }
   
   public String  toString(Object obj){
   	return null;
   }
   
   public String  toString(HashSet refVarSet,StringBuffer excludeVarName){
   	return null;
   }
   
   public String  toString(){
    String res="";

    res+=getTestRelPath();
    res+="/"+getTestName();
    
    // The '#case' suffix is added only for types starting with "jck", or equal to "junit", whose
    // entry carried a '#'. For example, suite "s", path "p", name "t", case "c" and type "jck"
    // give "s/p/t#c".
    if((getTestType().indexOf("jck")==0 || getTestType().equals("junit")) && !printNoTestCase){
    	res+="#"+getTestCaseName();
    }
    // A dtonga entry whose case differs from its name is prefixed with a test.case.name line, so
    // name "t" and case "c" print as "test.case.name=c" followed by "s/p/t".
    if(getTestType().equals("dtonga") && !getTestCaseName(true).equals(getTestName())){
    	res="test.case.name="+getTestCaseName(true)+"\n"+res;
    }

    return(res);
   }

   public String  printToTestListFile(){
   String res="";
   String tcn=null;

	// For types other than jck-prefixed ones and junit, a non-empty case-name text is written
	// first as a test.case.name line, followed by the stored commands.
	if(getTestType().indexOf("jck")!=0 
		&& !getTestType().equals("junit")){
		if((tcn=getTestCaseNameText())!=null && tcn.length()>0)
			res+="test.case.name="+tcn+"\n";
	}
    res+=cmdStorage==null ? "" : cmdStorage.toString();
    res+=getTestRelPath();
    res+="/"+getTestName();
    if((getTestType().indexOf("jck")==0 || getTestType().equals("junit")) && !printNoTestCase)
   		res+="#"+(String)getTestCaseName();
    // The entry line ends with a tab and the type, then another tab and the filter fields when
    // present, for example "s/p/t#c\tjck\tf1,f2".
    res+="\t"+getTestType();
    if(getTestFilterFields()!=null)
    	res+="\t"+getTestFilterFields();

    return(res);
   }
   
   /**
    * Writes the same case-name line and stored commands as the method above, but takes the entry
    * line from k instead of building it.
    */
   public String  printToTestListFile(String k){
   	   String res="";
   	   String tcn=null;

		if(getTestType().indexOf("jck")!=0 
			&& !getTestType().equals("junit")){
			if((tcn=getTestCaseNameText())!=null && tcn.length()>0)
				res+="test.case.name="+tcn+"\n";
		}
   	   res+=cmdStorage==null ? "" : cmdStorage.toString();
   	   res+=k;
   	   return(res);
   	}

   
   /**
    * Prints nothing unless debug output is on.
    */
   public void printOutTree(PrintStream ps){
   	if(!Logger.debugOn()) return;
    ps.println("BEGIN_TEST_STATEMENT-------------------------------------------------------");
   	String res="";
   	res+=" Test path: "+getTestRelPath();
   	res+=" Suite: "+getTestSuite();
   	res+=" Test: "+getTestName();
   	res+=" Test rname: "+getTestCaseName();
   	res+=" Test type: "+getTestType();
   	res+=" Test filter: "+getTestFilterFields();
 	// Starts at slot 6 because the filter fields in slot 5 are already printed above. The printed
 	// label is the slot index.
 	for(int i=0;i<testParams.size()-6;i++){
 		res+=" Arg "+(i+6)+": "+(String)testParams.get(i+6);
 	}
	ps.println(res);
  	ps.println("END_TEST_STATEMENT---------------------------------------------------------");
   }
   /**
    * Only jtreg and globalsuite entries can generate test lists. They do so when base, suite
    * offset, relative path and name together name an existing directory.
    */
   public boolean isTestlistGenerator(){
   	if(!getTestType().equals("jtreg") && !getTestType().equals("globalsuite")) 
   		return false;
   	File fl=new File(TestList.getBaseInfo(testBaseIndex)+"/"+getTestSuiteOffset()+"/"+getTestRelPath()+"/"+getTestName());
   	if(fl.exists()&&fl.isDirectory())
   		return true;
   	else return false;
   }
   public boolean regexp_tn(Pattern expectedPattern)throws Exception{
   	return testitem_regexp(expectedPattern, TESTNAME_REGEXP);
   }
   public boolean regexp_sn(Pattern expectedPattern)throws Exception{
   	return testitem_regexp(expectedPattern, SUITENAME_REGEXP);
   }
   public boolean regexp_pn(Pattern expectedPattern)throws Exception{
   	return testitem_regexp(expectedPattern, PATHNAME_REGEXP);
   }
   public boolean regexp_all(Pattern expectedPattern)throws Exception{
   	return testitem_regexp(expectedPattern, ALL_REGEXP);
   }
   /**
    * find() is used, so the pattern needs to match only part of the chosen text. For example,
    * "foo" matches the name "myfoo1".
    */
   private boolean testitem_regexp(Pattern expectedPattern, int regxpCase)throws Exception{
       if(expectedPattern==null) throw new Exception("Pattern can not be null.");
       Matcher m=null;
   	   switch(regxpCase){
	   	   case TESTNAME_REGEXP: m=expectedPattern.matcher(getTestName());
	   	   		break;
	   	   case SUITENAME_REGEXP: m=expectedPattern.matcher(getTestSuite());
	   	   		break;
	   	   case PATHNAME_REGEXP: m=expectedPattern.matcher(getTestRelPathNoSrc());
	   	   		break;
	   	   // The whole-entry text uses the path without "src/" plus the name, for example "s/p/t".
	   	   case ALL_REGEXP: m=expectedPattern.matcher(getTestRelPathNoSrc()+"/"+getTestName());
	   	   		break;
	   	   default: throw new Exception("Unknown operation code for testitem_regexp. regxpCase: "+regxpCase);
   	   }
       if(m==null) throw new Exception("Matcher can not be null. Pattern: "+expectedPattern);
       return m.find();

   }
   
   public TestDescription getTestDescription(EnvTable env){
	   TestDescription testDescription=new TestDescription();
	   testDescription.addItem("name", (String)getTestCaseName(true));
	   testDescription.addItem("test.rel.path", getTestPathNoSuite());
	   testDescription.addItem("suite", getTestSuite());
	   testDescription.addItem("suite.version", ArrayOps.arrToStr((Object[])env.getEnv("suite.version")));
	   String cpName=(String)env.getEnv("component.name");
	   if(cpName!=null)
		   testDescription.addItem("suite.work.group", cpName);
	   // Status 0 maps to pass and 5 to Undefined, and every other value maps to fail.
	   if (getTestStatus() == 0)
		   testDescription.addItem("status", "pass");
	   else if(getTestStatus() == 5)
		   testDescription.addItem("status", "Undefined");
	   else
		   testDescription.addItem("status", "fail");
	   testDescription.addItem("starttime", "0");
	   testDescription.addItem("endtime", "0");
	   testDescription.addItem("workdir", getTestWorkDir());
	   Hashtable ht=env.getPrsTable();
	   Enumeration e;
	   String key, word;
	   boolean gotReason=false;
	   // environment entries with the log prefix are copied into the description
	   for(e=ht.keys();e.hasMoreElements();){
		   key=(String)e.nextElement();
		   if(key.indexOf("LOG_TEST_")==0){
			   word=key.substring("LOG_TEST_".length());
			   if(word.equals("reason_of_failure"))
					gotReason=true;
			   testDescription.addItem(word, ht.get(key).toString());
		   }
	   	}
	   // Any status other than 0, including 5, gets a default failure reason when the environment
	   // supplied none.
	   if(getTestStatus() != 0 && !gotReason){
		   testDescription.addItem("reason_of_failure", "Suite init failure");		   
	   }
	   
	   return testDescription;
   }

   
   
   /**
    * Selector codes that testitem_regexp uses to choose which text the pattern is matched against.
    */
   private static final int TESTNAME_REGEXP =0;
   private static final int SUITENAME_REGEXP =1;
   private static final int PATHNAME_REGEXP =2;
   private static final int ALL_REGEXP =3;

   
}
