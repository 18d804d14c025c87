/*
 * Collects test results and run annotations during a session and writes them as a single XML
 * report when the logger is closed. initLogger must run first: it opens the output file, starts
 * the report header and loads earlier backed-up results from the recovery manager into a map keyed
 * by suite, relative path and name. processData backs up each new test result and puts it under
 * the same kind of key, replacing an earlier result for that test, while run-level properties go
 * into an annotation table. closeLogger turns every mapped result into test elements grouped by
 * suite, naming applications as it goes, then appends the environment, software, application,
 * harness, suite and annotation sections and prints the document.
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
import java.util.Iterator;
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

/**
 * Result logger that defers all XML building to closeLogger, so results recovered from an earlier
 * session and results logged in this one are merged before anything is written.
 */
public class XmlLogger implements ResultLogger
{
    private MetaLogger metaLogger = null;
    /**
     * Report file opened in initLogger; closeLogger closes it through the PrintStream that wraps
     * it.
     */
    private OutputStream fileStream = null;
    private XmlDocument document = null;
    /**
     * Suite name to SuitePair, filled lazily by addToSuite as tests are processed.
     */
    private Hashtable suiteInfoTab = null;
    /**
     * Generated application name ("app:0", "app:1", ...) to its AppDescription; its key order
     * drives the numbering of the environment, software and application sections.
     */
    private Hashtable appInfoTab = null;
    /**
     * Annotation name to value, copied from RunDescription properties.
     */
    private Hashtable annotInfoTab = null;
    /**
     * Counter shared by test and testcase ids, so each id suffix is distinct within one report.
     */
    private int currTestNum = 0;
    
    private Recoverer<ResultData> reco;

    /**
     * A LinkedHashMap keeps the order in which each key was first inserted; re-putting an existing
     * key replaces the value but keeps its original position.
     */
    private Map<String, ResultData> recoRdMap = new LinkedHashMap<String, ResultData>();

    

    /**
     *  Init the instance of the logger.
     *
     *  @param mLogger  The instance of MetaLogger with loaded logger params
     */
    @Override
    public void initLogger(MetaLogger mLogger) throws Exception
    {
        // Checked first because every later step reads logger properties from it.
        if (mLogger == null)
        {
            throw new Exception("MetaLogger is null. Can not initiate " + this.toString());
        }

        this.metaLogger = mLogger;

        // The report always goes to Tonga.xml inside the configured output directory.
        String wd = (String) this.metaLogger.getLoggerProperty("output.dir");
        
        this.fileStream = new FileOutputStream (wd + "/Tonga.xml");

        this.document = new XmlDocument("report");
	this.document.addAttribute (new XmlElementAttrib("xmlns", "http://qare.example/projects/COF/2003/2_0_2/Schema"));
        this.document.addAttribute (new XmlElementAttrib("xmlns:cof", "http://qare.example/projects/COF/2003/2_0_2/Schema"));
        this.document.addAttribute (new XmlElementAttrib("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"));
        this.document.addAttribute (new XmlElementAttrib("xsi:schemaLocation", "http://qare.example/projects/COF/2003/2_0_2/Schema\nhttp://qare.example/projects/COF/2003/2_0_2/Schema/COF2_0_2.xsd"));
        // The timestamp is taken in UTC and formatted by getXMLDateTime, which writes no zone
        // suffix.
        this.document.addElement (new XmlElement("date", getXMLDateTime (Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US))));
        this.document.addElement (new XmlElement("version", "2.0.2"));

        this.suiteInfoTab = new Hashtable();
        this.appInfoTab = new Hashtable();
        this.annotInfoTab = new Hashtable();
        
        // Must be set before processData is called, because processData backs each result up
        // through it.
        reco = RecoveryManager.instance().
                getRecoverer(RecoveryManager.RecoveryType.COF);
        
        // Recovered tests are put in the map keyed like in processData(),
        // so a test that is run again overrides the previous result.
        TestDescription recoRd;
        int cnt = 0;
        while ((recoRd = (TestDescription) reco.recoverNext()) != null) {
            // Same key format as in processData, for example suite "s", rel path "a/b" and name
            // "t" give "s/a/bt", so a rerun of a recovered test overwrites it.
            String key = recoRd.getItem("suite") + "/" 
                + recoRd.getItem("test.rel.path") +
                    recoRd.getItem("name");
            recoRdMap.put(key, recoRd);
            Logger.debugMessageOut("Test put in map: " + key);
            cnt++;
        }
        Logger.debugMessageOut("Tests recovered: " + cnt + " Map size: " +
                recoRdMap.size());
    }

    /**
     * Log ResultData object and add it to the cache.
     *
     * @param data  A test data object
     *
     */
    @Override
    public void processData (ResultData data)
    {
        // Test results are serialized with TestDescription which extends
        // ResultData. Environment data is serialized with
        // RunDescription which extends ResultData.
        if (RunDescription.class.isInstance(data)){
        // Get all propertes and put in the
        // annotations Hashtable.
            Object[] keys = data.getPropertyKeys();
            // A run description without properties adds no annotations.
            if (keys == null) return;
            for (Object key : keys) {
                // Later run descriptions overwrite annotations with the same key.
                annotInfoTab.put(key, data.getProperty((String) key));
            }
        } else {
            // Backing up happens before the map update, so a result is persisted even though no
            // XML is produced until closeLogger.
            reco.backup(data);
            // Any data that is not a RunDescription is treated as a TestDescription; another
            // ResultData subtype would throw ClassCastException here.
            TestDescription td = (TestDescription) data;
            String key = td.getItem("suite") + "/"
                + td.getItem("test.rel.path") +
                    td.getItem("name");
            recoRdMap.put(key, data);
        }
    }

    /**
     * Builds one test element from a result and attaches it to its suite; called only from
     * closeLogger, once per map entry.
     */
    private void doProcessData(ResultData data)
    {
        try
        {
            if (data == null)
            {
                return;
            }

            // These objects are the application descriptors used for the appuse elements; a result
            // without them produces no test element at all.
            Object[] appObjs = data.getPropertes();
            
            if (appObjs == null)
            {
                return;
            }

            XmlElement test = new XmlElement("test");
            XmlElement elem;
            String testName = (String) data.getProperty("name");

            // For example the third element built in the report for test "foo" gets id "foo:2".
            test.addAttribute (new XmlElementAttrib("id", testName + ":" + this.currTestNum++));

            // Name: relpath/name
            String relPath = (String) data.getProperty("test.rel.path");
            // An empty or missing relative path leaves the name bare; otherwise "dir" and "foo"
            // give "dir/foo".
            relPath = (relPath == null || relPath.length() == 0) ? "" : (relPath + "/");

            test.addElement (new XmlElement("name", relPath + testName));

            String[] appNameArr = generateAppUseName (appObjs);

            for (String appName : appNameArr) {
                // generateAppUseName leaves a slot null when that application already appears
                // earlier in the same result, so duplicates are skipped.
                if (appName != null) {
                    test.addElement (new XmlElement("appuse", appName));
                }
            }

            elem = new XmlElement ("status");
            elem.addAttribute (new XmlElementAttrib("value", data.getProperty("status")));
            test.addElement(elem);

            // Now we must put it to the suite
            this.addToSuite ((String) data.getProperty("suite"),
                             (String) data.getProperty("suite.version"),
                             (String) data.getProperty("suite.work.group"),
                             test);

            // The cast assumes the data is a TestDescription, which processData and the recovery
            // loop both put into the map.
            Vector testcases = ((TestDescription)data).getTestCaseVector();
            if (testcases!=null) { 
                XmlElement xTestCases = new XmlElement ("testcases");
                for (Iterator it = testcases.iterator(); it.hasNext();) {
                    XmlElement xTestCase = new XmlElement ("testcase");
                    Hashtable ht = (Hashtable)it.next();
                    String value = (String)ht.get("name");
                    // Testcase ids draw from the same counter as tests, e.g. test "a:0" followed
                    // by testcases "x:1" and "y:2", then the next test "b:3".
                    xTestCase.addAttribute (new XmlElementAttrib ("id", 
                            value+":"+this.currTestNum++));

                    if (value!=null) { 
                        xTestCase.addElement (new XmlElement("name", value));
                        // Each known key is removed once emitted, so only the remaining keys reach
                        // the generic attributes list; this changes the testcase table held by the
                        // result itself.
                        ht.remove("name");
                    }
                    value = (String)ht.get("status");
                    if (value!=null) {
                        XmlElement xel = new XmlElement ("status");
                        xel.addAttribute (new XmlElementAttrib("value",value));
                        xTestCase.addElement(xel);
                        ht.remove("status");
                    }
                    value = (String)ht.get("starttime");
                    if (value!=null) {
                        xTestCase.addElement (new XmlElement("starttime", value));
                        ht.remove("starttime");
                    }
                    value = (String)ht.get("endtime");
                    if (value!=null) {
                        xTestCase.addElement (new XmlElement("endtime", value));
                        ht.remove("endtime");
                    }
                    // Whatever keys remain after name, status, starttime and endtime become
                    // name/value attribute pairs.
                    if (ht.size()!=0) {
                        XmlElement xTestCasesAnots = new XmlElement("attributes");
                        for ( Enumeration e = ht.keys() ; e.hasMoreElements() ;) {
                            String key = (String) e.nextElement();
                            XmlElement xTestCasesAnot = new XmlElement("attribute");
                            xTestCasesAnot.addElement(new XmlElement("name",key));
                            xTestCasesAnot.addElement(new XmlElement("value",ht.get(key)));
                            xTestCasesAnots.addElement(xTestCasesAnot);
                        }
                        xTestCase.addElement(xTestCasesAnots);
                    }
                    xTestCases.addElement(xTestCase);
                }
                test.addElement(xTestCases);
            }
            test.addElement (new XmlElement("starttime",
                            data.getProperty("starttime")));

            test.addElement (new XmlElement("endtime",
                            data.getProperty("endtime")));


            // Now, process all "residual" attributes.
            Object[] keyNames = data.getPropertyKeys();
            XmlElement testAttribList = null;

            for (Object keyName : keyNames) {

                XmlElement elemAtt = new XmlElement ("attribute");
                String str = keyName.toString();
                
                elemAtt.addElement (new XmlElement ("name", str));
                elemAtt.addElement (new XmlElement ("value", data.getProperty(str)));

                // Created lazily so a result with no keys gets no empty attributes element.
                if (testAttribList == null) testAttribList = new XmlElement ("attributes");

                testAttribList.addElement(elemAtt);
            }

            if (testAttribList != null)
                test.addElement (testAttribList);
        }
        catch (Exception e)
        {
            // Any failure drops the rest of this test's content and processing continues with the
            // next result.
            e.printStackTrace();
            // Nothing can be done but to discard the element
        }
    }

    
    /**
     * Maps each application descriptor of one test to a report-wide name, creating new names for
     * descriptors not seen before; the returned array has one slot per input.
     */
    protected String[] generateAppUseName (Object[] appArr) {
        String[] appNames = null;
        
        // Empty input yields an empty array, so the caller adds no appuse elements.
        if (appArr == null || appArr.length == 0) return new String[0];

        appNames = new String[appArr.length];

        // The search and the insert happen under one lock so two equal descriptors cannot both get
        // new names.
        synchronized (this.appInfoTab) {
            for (int i = 0; i < appArr.length; i++) {
                String name;
                boolean hasName = false;

                for (Enumeration e = this.appInfoTab.keys() ; e.hasMoreElements() ;) {
                    name = (String) e.nextElement();

                    // Matching uses AppDescription.equals, so equal descriptors from different
                    // tests share one name.
                    if (((AppDescription)this.appInfoTab.get(name)).equals((AppDescription)appArr[i])) {

                        // Check for uniqueness.
                        if (ArrayOps.searchForString(name,appNames,true)==-1) {
                            // When searchForString returns anything other than -1, the name is
                            // already in this test's array and the slot stays null.
                            appNames[i] = name;
                        }
                        hasName = true;
                        break;
                    }
                }

                if (!hasName) {
                    // The name follows the table size, so with an empty table the first new
                    // descriptor gets "app:0", the next "app:1".
                    appNames[i] = "app:" + this.appInfoTab.size();
                    this.appInfoTab.put (appNames[i], appArr[i]);
                }
            }
        }
        
        return appNames;
    }
                
    /**
     * Finds or creates the testsuite element for a suite name and appends the test to its tests
     * list.
     */
    protected void addToSuite (String suiteName, String version, String workGroup, XmlElement test)
    {
        SuitePair suite = null;

        synchronized (this.suiteInfoTab) {
            suite = (SuitePair) this.suiteInfoTab.get(suiteName);
        }
        
        if (suite == null) {
            suite = new SuitePair();

            suite.suite = new XmlElement("testsuite");
            // The id suffix is the number of suites already known, e.g. the first suite "core"
            // gets "core:0".
            suite.suite.addAttribute (new XmlElementAttrib("id", suiteName + ":" + this.suiteInfoTab.size()));
            suite.testlist = new XmlElement("tests");
            try {
                suite.suite.addElement (new XmlElement("name", suiteName));
                // The work group is written only when it is non-empty, as a single work_group
                // attribute.
                if ((workGroup != null) && (workGroup.length() > 0)) {
                    XmlElement att = new XmlElement("attribute");
                    att.addElement (new XmlElement("name", "work_group"));
                    att.addElement (new XmlElement("value", workGroup));
                    XmlElement atts = new XmlElement("attributes");
                    atts.addElement(att);
                    suite.suite.addElement (atts);
                }
                // The tests list is added to the suite element last, so the name and attributes
                // come before it in the output.
                suite.suite.addElement (suite.testlist);
            } catch (Exception e) {}
            synchronized (this.suiteInfoTab) {
                this.suiteInfoTab.put (suiteName, suite);
            }
        }

        try {
            suite.testlist.addElement(test);
        } catch (Exception e) {}
    }

    /**
     * Closes the backup and builds the whole report; after this the output file is closed.
     */
    @Override
    public void closeLogger()
    {
        // Close the backup, then generate XML from all collected results.
        reco.close();
        
        // Generating XML...
        for (String rdStr : recoRdMap.keySet()) {
            // Results are turned into XML in map order: recovered tests first, then new ones, with
            // a rerun keeping the earlier test's position.
            doProcessData(recoRdMap.get(rdStr));
        }

        // XML is ready, closing the session now!
        try
        {
            // Environment, software and application sections run after all tests, because only
            // then does appInfoTab hold every application.
            XmlElement env = this.getEnvArr();
            this.document.addElement (env);

            XmlElement wscomp = this.getSWCompArr();
            this.document.addElement (wscomp);

            XmlElement app = this.getAppArr();
            this.document.addElement (app);

            // Only the first line of the harness version string is kept.
            String harnessString = (String) this.metaLogger.getLoggerProperty("version.ident");
            
            int inl = harnessString.indexOf ("\n");

            if (inl != -1) harnessString = harnessString.substring(0,inl);

            this.document.addElement (new XmlElement("harness", harnessString));

            XmlElement suites = new XmlElement ("testsuites");

            // Suites are emitted in Hashtable enumeration order, not in the order they were
            // created.
            for (Enumeration e = this.suiteInfoTab.keys() ; e.hasMoreElements() ;) {
                suites.addElement (((SuitePair)this.suiteInfoTab.get(e.nextElement())).suite);
            }

            this.document.addElement (suites);

            XmlElement annotations = getAnnotArr();

            this.document.addElement (annotations);
        } catch (Exception e) {}

        PrintStream ps = new PrintStream (this.fileStream);
        this.document.printDocument(ps);
        ps.close();
    }

    /**
     * Emits one environment per known application, numbered env:0, env:1 in appInfoTab enumeration
     * order, which getAppArr repeats to link applications to them.
     */
    private XmlElement getEnvArr ()
    {
        int num = 0;
        XmlElement env = new XmlElement("environments");
        
        try
        {
            synchronized (this.appInfoTab) {
                for (Enumeration e = this.appInfoTab.keys() ; e.hasMoreElements() ;) {
                    AppDescription ad = (AppDescription) this.appInfoTab.get(e.nextElement());
                    Hashtable ht = ad.getEnv();
                    XmlElement envItem = new XmlElement("environment");

                    envItem.addAttribute (new XmlElementAttrib("id", "env:" + num));
                    envItem.addElement (new XmlElement("machine",ht.get("machine")));

                    XmlElement os = new XmlElement("os");
                    envItem.addElement(os);
                    // A missing os.name throws here and ends the whole section, keeping only the
                    // environments already added.
                    os.addElement (new XmlElement("name",ht.get("os.name").toString()));
                    os.addElement (new XmlElement("version", ht.get("os.version")));
                    os.addElement (new XmlElement("arch", ht.get("os.arch")));

                    // Locale, encoding and time zone come from the JVM writing the report, not
                    // from the application's environment table.
                    envItem.addElement(new XmlElement("user-locale",Locale.getDefault()));
                    envItem.addElement (new XmlElement("encoding",new InputStreamReader(System.in).getEncoding()));
                    envItem.addElement (new XmlElement("timezone",TimeZone.getDefault().getID()));

                    for (Enumeration e1 = ht.keys() ; e1.hasMoreElements() ;) {
                        String str = e1.nextElement().toString();
                        // Keys already written above are skipped; every other environment key
                        // becomes an element named after the key.
                        if (str.equals("os.name") || 
                            str.equals("machine") ||
                            str.equals("os.version") ||
                            str.equals("os.arch"))
                        {
                            continue;
                        }
                        
                        envItem.addElement (new XmlElement(str, ht.get(str)));
                    }

                    env.addElement(envItem);
                    num++;
                }
            }
        }
        catch (Exception e)
        {
            // Let's continue -- may be not all info will be passed in env structure
        }

        return env;
    }

    /**
     * Emits one swentity per application, numbered sw:0, sw:1 in the same order as getEnvArr.
     */
    private XmlElement getSWCompArr ()
    {
        int num = 0;
        XmlElement swcomps = new XmlElement("swentities");

        try
        {
            synchronized (this.appInfoTab) {
                for (Enumeration e = this.appInfoTab.keys() ; e.hasMoreElements() ;) {
                    AppDescription ad = (AppDescription) this.appInfoTab.get(e.nextElement());
                    Hashtable ht = ad.getSWComp();
                    XmlElement swItem = new XmlElement("swentity");

                    swItem.addAttribute (new XmlElementAttrib("id", "sw:" + num));

                    // Fixes the element set and order: name, type, version and description are
                    // always written, with null for any key the table lacks.
                    Map<String, Object> map = new LinkedHashMap<String, Object>();
                    map.put("name", null);
                    map.put("type", null);
                    map.put("version", null);
                    map.put("description", null);
                    
                    for (Enumeration e1 = ht.keys() ; e1.hasMoreElements() ;) {
                        String str = e1.nextElement().toString();
                        if (map.containsKey(str)){
                            map.put(str, ht.get(str));
                        } else {
                            // Keys outside the four known ones are reported and not written.
                            Logger.printlnToOut("WARNING: skipped unknown swentity element: " + str);
                        }
                    }
                    
                    for (String s : map.keySet()) {
                        swItem.addElement(new XmlElement(s, map.get(s)));
                    }

                    swcomps.addElement(swItem);
                    num++;
                }
            }
        }
        catch (Exception e)
        {
            // Let's continue -- may be not all info will be passed 
        }

        return swcomps;
    }

    /**
     * Writes each annotation collected from run descriptions as a name/value pair, in Hashtable
     * order.
     */
    private XmlElement getAnnotArr ()
    {
        int num = 0;
        XmlElement anns = new XmlElement("annotations");

        try
        {
            synchronized (this.annotInfoTab) {
                for (Enumeration e = this.annotInfoTab.keys() ; e.hasMoreElements() ;) {
                    String key = (String)e.nextElement();
                    XmlElement annItem = new XmlElement("annotation");

                    annItem.addElement(new XmlElement("name",key));
                    annItem.addElement(new XmlElement("value",this.annotInfoTab.get(key)));

                    anns.addElement(annItem);
                    num++;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return anns;
    }

    /**
     * Links each application name to its environment and software entries by position: the n-th
     * key enumerated gets env:n and sw:n, which matches only while appInfoTab is unchanged between
     * these three calls, as it is inside closeLogger.
     */
    private XmlElement getAppArr ()
    {
        int num = 0;
        XmlElement apps = new XmlElement("applications");

        try
        {
            synchronized (this.appInfoTab) {
                for (Enumeration e = this.appInfoTab.keys() ; e.hasMoreElements() ;) {
                    String name = (String) e.nextElement();
                    XmlElement appItem = new XmlElement("application");
                    
                    appItem.addAttribute (new XmlElementAttrib("id", name));
                    appItem.addAttribute (new XmlElementAttrib("environmentid", "env:" + num));
                    appItem.addAttribute (new XmlElementAttrib("swentityid", "sw:" + num));
                    
                    apps.addElement(appItem);
                    num++;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return apps;
    }
  
    /**
     * Formats a calendar as date, time and hundredths of a second, for example 2:05:09.347 becomes
     * "02:05:09.34"; the passed calendar is modified by the rounding step.
     */
    public static String getXMLDateTime(Calendar cal)
    {
        String dateTime;
        int millisecond = cal.get(Calendar.MILLISECOND);

        // Only a last millisecond digit of 6 to 9 rounds up: 347 becomes 350, 345 stays; 999
        // becomes 1000 and rolls into the next second.
        if (millisecond % 10 > 5)
        {
            cal.add(Calendar.MILLISECOND, (10 - millisecond % 10));
        }

        int year = cal.get(Calendar.YEAR);
        // Calendar months count from zero, hence the +1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        millisecond = cal.get(Calendar.MILLISECOND);
        dateTime =  Integer.toString(year) + "-"
                  + (month  < 10 ? "0" : "") + Integer.toString(month)  + "-"
                  + (day    < 10 ? "0" : "") + Integer.toString(day)    + "T"
                  + (hour   < 10 ? "0" : "") + Integer.toString(hour)   + ":"
                  + (minute < 10 ? "0" : "") + Integer.toString(minute) + ":"
                  + (second < 10 ? "0" : "") + Integer.toString(second) + ".";
        // Keeps two fraction digits by truncation: 7 gives "00", 57 gives "05", 350 gives "35".
        if (millisecond < 10)
            dateTime +=  "00";
        else if (millisecond < 100)
            dateTime += ("0" + Integer.toString(millisecond).substring(0, 1));
        else
            dateTime += Integer.toString(millisecond).substring(0, 2);

        return dateTime;
    }
}
