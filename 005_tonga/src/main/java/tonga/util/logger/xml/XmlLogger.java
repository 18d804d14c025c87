/*
 * Collects test results and writes them once, on close, as an XML report named Tonga.xml in the
 * logger's output directory. initLogger must run first: it opens the file, starts the report root
 * with namespace, date and version entries, creates the shared tables and replays earlier records
 * from the recovery store into an ordered map. processData then stores run annotations, or backs
 * up each test result and keeps the latest one for each suite, path and name. closeLogger turns
 * every kept result into a test element filed under its suite, adds the environment, software,
 * application, harness, suite and annotation sections, and prints the document.
 */
package tonga.util.logger.xml;

import com.sun.jsd.jpr.ccr.reslog.MetaLogger;
import com.sun.jsd.jpr.ccr.reslog.ResultData;
import com.sun.jsd.jpr.ccr.reslog.ResultLogger;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import tonga.util.logger.Logger;
import tonga.util.logger.share.AppDescription;
import tonga.util.logger.share.RunDescription;
import tonga.util.logger.share.TestDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.recovery.Recoverer;
import tonga.util.recovery.RecoveryManager;

public class XmlLogger  implements ResultLogger     {
    private MetaLogger   metaLogger = null;
    private OutputStream fileStream = null;
    private XmlDocument  document = null;
    /**
     * Maps a suite name to its SuitePair, whose tests element receives every test of that suite.
     */
    private Hashtable    suiteInfoTab = null;
    /**
     * Maps generated names such as app:0 to AppDescription objects. Its enumeration order also
     * decides the env:N and sw:N numbering.
     */
    private Hashtable    appInfoTab = null;
    /**
     * Annotation name to value, filled only from RunDescription data.
     */
    private Hashtable    annotInfoTab = null;
    /**
     * Shared by tests and test cases, so every id written in one report carries a distinct number.
     */
    private int          currTestNum = 0;
    private Recoverer<ResultData> reco;
    /**
     * Keyed by suite, relative path and name. A later result with the same key replaces the
     * earlier one but keeps its position, because a LinkedHashMap keeps insertion order when a
     * value is replaced.
     */
    private Map<String, ResultData> recoRdMap;

    public XmlLogger() {
    	
    	recoRdMap = new LinkedHashMap<String, ResultData>(); //very important to keep map order
    }

    public void initLogger(MetaLogger mLogger) throws Exception {
           if ( mLogger == null  )  {
              throw new Exception("MetaLogger is null. Can not initiate "+toString());
           }
           metaLogger = mLogger;
           // The report file is created in this directory at once; if it can't be opened, the
           // exception propagates and the logger stays without tables or recoverer.
           String wd = (String)metaLogger.getLoggerProperty("output.dir");

           // Opening output stream
           fileStream = new FileOutputStream(wd+"/Tonga.xml");
           // Creating basic structure
           document = new XmlDocument("report");
           document.addAttribute(
               new XmlElementAttrib("xmlns", "http://reports.example/projects/COF/2003/2_0_2/Schema"));
           document.addAttribute(
               new XmlElementAttrib("xmlns:cof", "http://reports.example/projects/COF/2003/2_0_2/Schema"));
           document.addAttribute(
               new XmlElementAttrib("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"));
           document.addAttribute(
               new XmlElementAttrib("xsi:schemaLocation",
                                    "http://reports.example/projects/COF/2003/2_0_2/Schema\n"+
                                    "http://reports.example/projects/COF/2003/2_0_2/Schema/COF2_0_2.xsd"));
           document.addElement(
               new XmlElement("date", getXMLDateTime(
               Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US))));
           document.addElement(new XmlElement("version","2.0.2"));

           suiteInfoTab = new Hashtable();
           appInfoTab = new Hashtable();
           annotInfoTab = new Hashtable();
           // Records saved by an earlier run are read until recoverNext returns null and go into
           // the map first. Results of this run for the same test then replace them in place.
           reco = RecoveryManager.instance().getRecoverer(RecoveryManager.RecoveryType.COF);
           
           TestDescription recoRd;
           int cnt = 0;
           while ((recoRd = (TestDescription) reco.recoverNext()) != null) {
        	   // This key must be built exactly as in processData, or a rerun test would appear
        	   // twice instead of replacing its recovered record.
        	   String key = recoRd.getItem("suite") + "/" + recoRd.getItem("test.rel.path") + recoRd.getItem("name");  
        	   recoRdMap.put(key,recoRd);
        	   Logger.debugMessageOut("Test put in map: "+key);
        	   cnt++;
           }
           Logger.debugMessageOut("Tests recovered: "+cnt+" Map size: "+recoRdMap.size());
    }

    public void processData(ResultData data)   {
    	
           if ( RunDescription.class.isInstance(data) )      {
              Object[]   keys = data.getPropertyKeys();
              // A run description only adds annotations; it is neither backed up nor reported as a
              // test.
              if ( keys == null ) return;
              for (Object key: keys)   {
                 annotInfoTab.put(key, data.getProperty((String)key));
              }
              return;
           }
           
           // Each test result is written to the recovery store before it is kept, so a later run
           // can reload it in initLogger.
           reco.backup(data);
           
           // Every result that is not a run description is cast to TestDescription, and the cast
           // throws for any other type.
           TestDescription td = (TestDescription)data;
           String key = td.getItem("suite") + "/" + td.getItem("test.rel.path") + td.getItem("name");
           recoRdMap.put(key,data);
           
    }
    
    /**
     * Turns one stored result into a test element and files it under its suite. It is called only
     * from closeLogger, once per map entry. Any exception is reported, and the rest of that result
     * is skipped.
     */
    private void doProcessData(ResultData data){

        try{
           if (data==null) return;
           Object[] objArr = data.getPropertes();
           if ( objArr == null ) return;

           // Creating the test record
           XmlElement test = new XmlElement("test");
           String testName = (String)data.getProperty("name");
           // Ids join the name and the shared counter. If the first test t1 has test cases a and
           // b, they get t1:0, a:1 and b:2, and the next test starts at 3.
           test.addAttribute(new XmlElementAttrib("id", testName+":"+(currTestNum++)));
           String relPath = (String)data.getProperty("test.rel.path");
           // A non-empty relative path becomes a prefix, so dir and t1 give the name dir/t1; a
           // null or empty path leaves just the name.
           relPath = ((relPath!=null)&&(relPath.length()!=0)) ? relPath + "/" : "";
           test.addElement(new XmlElement("name", relPath+testName));
           // Null entries stand for a description whose name is already used in this test, and
           // they are skipped.
           String[]   appNameArr = generateAppUseName(objArr);
           for( int i = 0; i < appNameArr.length; i++ )  {
              if ( appNameArr[i] != null )  test.addElement(new XmlElement("appuse", appNameArr[i]));
           }
           XmlElement elem = new XmlElement("status");
           elem.addAttribute(new XmlElementAttrib("value", data.getProperty("status")));
           test.addElement(elem);
           // The test is attached to its suite before its test cases and times are added. Later
           // additions still appear, because the suite holds this same element.
           addToSuite((String)data.getProperty("suite"),
                         (String)data.getProperty("suite.version"),
                         (String)data.getProperty("suite.work.group"),
                         test);

           Vector testcases = ((TestDescription)data).getTestCaseVector();
           if ( testcases != null )    {
              XmlElement xTestCases = new XmlElement("testcases");
              for (Object testcase: testcases) {
                 XmlElement xTestCase = new XmlElement("testcase");
                 // Known keys are moved into their own elements and removed from the table, so
                 // only the remaining keys become generic attributes. This changes the test case
                 // tables held by the result.
                 Hashtable ht = (Hashtable)testcase;
                 String value = (String)ht.get("name");
                 // A test case without a name still gets an id, with null as its first part.
                 xTestCase.addAttribute(new XmlElementAttrib("id",  value + ":" + (currTestNum++)));
                 if ( value != null ) {
                    xTestCase.addElement(new XmlElement("name", value));
                    ht.remove("name");
                 }
                 value = (String)ht.get("status");
                 if ( value != null ) {
                    XmlElement xel = new XmlElement("status");
                    xel.addAttribute( new XmlElementAttrib("value",value));
                    xTestCase.addElement(xel);
                    ht.remove("status");
                 }
                 value = (String)ht.get("starttime");
                 if ( value != null ) {
                    xTestCase.addElement(new XmlElement("starttime", value));
                    ht.remove("starttime");
                 }
                 value = (String)ht.get("endtime");
                 if ( value != null ) {
                    xTestCase.addElement(new XmlElement("endtime", value));
                    ht.remove("endtime");
                 }
                 if( ht.size() != 0 ) {
                    XmlElement xTestCasesAnots = new XmlElement("attributes");
                    for (Enumeration e = ht.keys(); e.hasMoreElements();) {
                       String key = (String)e.nextElement();
                       XmlElement xTestCasesAnot = new XmlElement("attribute");
                       xTestCasesAnot.addElement(new XmlElement("name", key));
                       xTestCasesAnot.addElement(new XmlElement("value", ht.get(key)));
                       xTestCasesAnots.addElement(xTestCasesAnot);
                    }
                    xTestCase.addElement(xTestCasesAnots);
                 }
                 xTestCases.addElement(xTestCase);
              }
              test.addElement(xTestCases);
           }

           test.addElement(new XmlElement("starttime", data.getProperty("starttime")));
           test.addElement(new XmlElement("endtime", data.getProperty("endtime")));
           // Every property, including those already written above, is repeated as a name/value
           // attribute. The attributes element is added only when at least one key exists.
           Object[] keyNames = data.getPropertyKeys();
           XmlElement testAttribList = null;
           for ( int i = 0; i < keyNames.length; i++ )  {
              XmlElement elemAtt = new XmlElement("attribute");
              String str = keyNames[i].toString();
              elemAtt.addElement(new XmlElement("name", str));
              elemAtt.addElement(new XmlElement("value", data.getProperty(str)));
              if ( testAttribList == null ) testAttribList = new XmlElement("attributes");
              testAttribList.addElement(elemAtt);
           }
           if ( testAttribList != null ) test.addElement(testAttribList);
        } catch(Exception e){
        	Logger.reportException(e);
        }
    }

    /**
     * Gives each application description of a test a report name by matching it by equals against
     * the known descriptions. A match whose name already appears earlier in this result's array is
     * left null, so a test lists each application once.
     */
    protected String[] generateAppUseName(Object[] appArr) {
       if ( ( appArr == null ) || ( appArr.length == 0 ) ) return new String[0];
       String[]    appNames = new String[appArr.length];

       synchronized(appInfoTab)   {
       for ( int i = 0; i < appArr.length; i++ )   {
           boolean hasName = false;
           for ( Enumeration e = appInfoTab.keys(); e.hasMoreElements(); ) {
              String name = (String)e.nextElement();
              if ( ((AppDescription)appInfoTab.get(name)).equals((AppDescription)appArr[i])) {
                 // The name is taken only when ArrayOps.searchForString returns -1 for it among
                 // the names chosen so far.
                 if ( ArrayOps.searchForString(name, appNames, true) == -1 ) appNames[i] = name;
                 hasName = true;
                 break;
              }
           }
           if ( !hasName )   {
              // A new description gets the current table size as its number, so an empty table and
              // two distinct descriptions give app:0 and app:1.
              appNames[i] = "app:"+appInfoTab.size();
              appInfoTab.put(appNames[i], appArr[i]);
           }
       }
       }

       return appNames;
    }

    protected void addToSuite(String suiteName, String version, String workGroup, XmlElement test)    {
       SuitePair suite = null;

       // Check if the test suite is alright, if not create it...

       synchronized(suiteInfoTab)   {
          suite = (SuitePair)suiteInfoTab.get(suiteName);
       }

       // A new suite gets the id name:count, so the third distinct suite named unit becomes
       // unit:2. It holds its name, an attributes block only for a non-empty work group, and then
       // the tests list.
       if ( suite == null ) {
           suite = new SuitePair();
           suite.suite = new XmlElement("testsuite");
           // Assign ids
           suite.suite.addAttribute(new XmlElementAttrib("id", suiteName+":"+suiteInfoTab.size()));
           suite.testlist = new XmlElement("tests");
           try {
              suite.suite.addElement(new XmlElement("name", suiteName));
              if (workGroup!=null&&workGroup.length()>0){
            	  XmlElement att = new XmlElement("attribute");
            	  att.addElement(new XmlElement("name","work_group"));
            	  att.addElement(new XmlElement("value",workGroup));
            	  XmlElement atts = new XmlElement("attributes");
            	  atts.addElement(att);
            	  suite.suite.addElement(atts);
              }
              suite.suite.addElement(suite.testlist);
           } catch(Exception e) {}
           synchronized(suiteInfoTab)   {
              suiteInfoTab.put(suiteName, suite);
           }
       }
       try {
          suite.testlist.addElement(test);
       } catch(Exception e) {}
    }

    /**
     * Requires a prior initLogger. The recoverer is closed first, then every stored result is
     * processed in map order, so recovered tests keep their original order ahead of new ones.
     */
    public void closeLogger()   {
    	reco.close();
    	for (String rdStr : recoRdMap.keySet()) {
    		ResultData rd = recoRdMap.get(rdStr);
            doProcessData(rd);
    	}
        try {
           XmlElement env = getEnvArr();
           document.addElement(env);
           XmlElement wscomp = getSWCompArr();
           document.addElement(wscomp);
           XmlElement app = getAppArr();
           document.addElement(app);
           // Only the first line of the version string is kept; "Harness X\nmore" gives "Harness
           // X".
           String harnessString = (String)metaLogger.getLoggerProperty("version.ident");
           int inl = harnessString.indexOf("\n");
           if (inl!=-1) harnessString = harnessString.substring(0,inl);
           document.addElement(new XmlElement("harness",harnessString));
           XmlElement suites = new XmlElement("testsuites");
           // Suites come out in Hashtable enumeration order, not in the order they were first
           // seen.
           for ( Enumeration e = suiteInfoTab.keys(); e.hasMoreElements(); ) {
               suites.addElement(((SuitePair)suiteInfoTab.get(e.nextElement())).suite);
           }
           document.addElement(suites);
           XmlElement annotations = getAnnotArr();
           document.addElement(annotations);
        } catch(Exception e) {}
        // Closing the PrintStream also closes the file stream opened in initLogger.
        PrintStream ps = new PrintStream(fileStream);
        document.printDocument(ps);
        ps.close();

    }

    /**
     * Builds one environment per application in table order, numbered from env:0 so the numbers
     * line up with getAppArr. Machine and OS fields come from the description. Locale, standard
     * input encoding and time zone come from the JVM writing the report, and every other key
     * becomes an element named after it.
     */
    private XmlElement getEnvArr()  {
        int num = 0;
        XmlElement env = new XmlElement("environments");
        try {
           synchronized (appInfoTab)   {
              for ( Enumeration e = appInfoTab.keys(); e.hasMoreElements(); ) {
                 AppDescription ad = (AppDescription)appInfoTab.get(e.nextElement());
                 Hashtable ht = ad.getEnv();
                 XmlElement envItem = new XmlElement("environment");
                 envItem.addAttribute(new XmlElementAttrib("id", "env:"+num));
                 envItem.addElement(new XmlElement("machine", ht.get("machine")));
                 XmlElement os = new XmlElement("os");
                 envItem.addElement(os);
                 // A missing os.name throws here, and the catch returns the environments built so
                 // far.
                 os.addElement(new XmlElement("name", ht.get("os.name").toString()));
                 os.addElement(new XmlElement("version", ht.get("os.version")));
                 os.addElement(new XmlElement("arch", ht.get("os.arch")));
                 envItem.addElement(new XmlElement("user-locale", Locale.getDefault()));
                 envItem.addElement(new XmlElement("encoding", new InputStreamReader(System.in).getEncoding()));
                 envItem.addElement(new XmlElement("timezone", TimeZone.getDefault().getID()));
                 for( Enumeration e1 = ht.keys(); e1.hasMoreElements(); )  {
                     String str = e1.nextElement().toString();
                     if ( (!str.equals("os.name"))&&
                          (!str.equals("machine"))&&
                          (!str.equals("os.version"))&&
                          (!str.equals("os.arch"))
                        ) {
                        envItem.addElement(new XmlElement(str, ht.get(str)));
                     }
                 }
                 env.addElement(envItem);
                 num++;
              }
           }
        } catch(Exception e)  {}

        return env;
    }



   /**
    * Each entry has name, type, version and description, in that order. A key the description
    * lacks stays null and prints as a self-closing tag such as <type/>; any other key is warned
    * about and dropped.
    */
   private XmlElement getSWCompArr() {
       int num = 0;
       XmlElement swcomps = new XmlElement("swentities");
       try {
           synchronized (appInfoTab)   {
              for ( Enumeration e = appInfoTab.keys(); e.hasMoreElements(); ) {
                 AppDescription ad = (AppDescription)appInfoTab.get(e.nextElement());
                 Hashtable ht = ad.getSWComp();
                 XmlElement swItem = new XmlElement("swentity");
                 swItem.addAttribute(new XmlElementAttrib("id", "sw:"+num));
                 LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                 map.put("name",null);
                 map.put("type", null);
                 map.put("version",null);
                 map.put("description",null);
                 for( Enumeration e1 = ht.keys(); e1.hasMoreElements(); )  {
                     String str = e1.nextElement().toString();
                     if (map.containsKey(str)) {
                        map.put(str, ht.get(str));
                     } else {
                    	 Logger.printlnToOut("WARNING: skipped unknown swentity element: "+str);
                     }
                 }
                 for (String s: map.keySet())
                    swItem.addElement(new XmlElement(s, map.get(s)));
                 swcomps.addElement(swItem);
                 num++;
              }
           }
        } catch(Exception e)  {}
        return swcomps;
   }

    /**
     * Writes one annotation per entry gathered from run descriptions, in Hashtable order.
     */
    private XmlElement getAnnotArr()    {
        int num = 0;
        XmlElement anns = new XmlElement("annotations");
        try {
           synchronized (annotInfoTab)   {
              for ( Enumeration e = annotInfoTab.keys(); e.hasMoreElements(); ) {
                 String key = (String)e.nextElement();
                 XmlElement annItem = new XmlElement("annotation");
                 annItem.addElement(new XmlElement("name", key));
                 annItem.addElement(new XmlElement("value", annotInfoTab.get(key)));
                 anns.addElement(annItem);
                 num++;
              }
           }
        } catch(Exception e) {
        	Logger.reportException(e);
        }
        return anns;
    }

   /**
    * Pairs each application name with env:N and sw:N by position: the second name enumerated links
    * to env:1 and sw:1. The pairing holds because all three methods enumerate the same table,
    * which nothing changes between the calls in closeLogger.
    */
   private XmlElement getAppArr()  {
       int num = 0;
       XmlElement apps = new XmlElement("applications");
       try {
           synchronized (appInfoTab)   {
              for ( Enumeration e = appInfoTab.keys(); e.hasMoreElements(); ) {
                 String name = (String)e.nextElement();
                 XmlElement appItem = new XmlElement("application");
                 appItem.addAttribute(new XmlElementAttrib("id", name));
                 appItem.addAttribute(new XmlElementAttrib("environmentid", "env:"+num));
                 appItem.addAttribute(new XmlElementAttrib("swentityid", "sw:"+num));
                 apps.addElement(appItem);
                 num++;
              }
           }
        } catch(Exception e) {
        	Logger.reportException(e);
        }
        return apps;
    }


    /**
     * Formats the calendar as year-month-dayThour:minute:second followed by two fraction digits.
     * Rounding moves the calendar that is passed in.
     */
    public static String getXMLDateTime(Calendar cal)   {
    int year;
    int month;
    int day;
    int hour;
    int minute;
    int second;
    int millisecond;
    String datetime;
    String tmpstring;
    
        // Rounding millisecond to a two digit precision....
	
    	millisecond = cal.get(Calendar.MILLISECOND);
	// A last millisecond digit above 5 rounds up to the next ten: 457 becomes 460 and prints .46,
	// while 455 stays and prints .45. The add carries over, so 999 becomes the next second with
	// .00.
	if ( (millisecond % 10) > 5 ) {
	   cal.add(Calendar.MILLISECOND, 10 - (millisecond % 10));
	}
		
	year = cal.get(Calendar.YEAR);
	month = cal.get(Calendar.MONTH) + 1;
	day = cal.get(Calendar.DAY_OF_MONTH);
	hour = cal.get(Calendar.HOUR_OF_DAY);
	minute = cal.get(Calendar.MINUTE);
	second = cal.get(Calendar.SECOND);
	millisecond = cal.get(Calendar.MILLISECOND);
	datetime = Integer.toString(year) + "-";
	datetime += (month < 10?"0":"") + Integer.toString(month) + "-";
	datetime += (day < 10?"0":"") + Integer.toString(day) + "T";
	datetime += (hour < 10?"0":"") + Integer.toString(hour) + ":";
	datetime += (minute < 10?"0":"") + Integer.toString(minute) + ":";
	datetime += (second < 10?"0":"") + Integer.toString(second) + ".";
	// Only two fraction digits are kept: a value under 10 gives 00, 57 gives 05 and 460 gives 46.
	if (millisecond < 10 ) {
			datetime += "00";
	}
	else if ( millisecond < 100 ) {
             tmpstring = Integer.toString(millisecond);
	     tmpstring = tmpstring.substring(0,1);
	     datetime += "0" + tmpstring;
        }
	else    {
             tmpstring = Integer.toString(millisecond);
	     tmpstring = tmpstring.substring(0,2);
	     datetime += tmpstring;
        }
	return datetime;
	
    }

}
