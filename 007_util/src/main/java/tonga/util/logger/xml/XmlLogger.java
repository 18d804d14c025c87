/*
 * Builds an XML test report named Tonga.xml in the logger's output directory from the result data
 * passed through the ResultLogger calls. initLogger must run first: it opens the file, starts the
 * report element with its namespaces, date and version, and reloads results from the COF
 * recoverer. processData backs up and queues each test result, while run descriptions only feed
 * the annotation table. closeLogger turns the queued results into test elements grouped by suite,
 * then appends environments, software entities, applications, harness, suites and annotations, and
 * prints the document. The shared tables tie these steps together: the appuse names given to tests
 * are the keys later written as application ids.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import tonga.util.logger.Logger;
import tonga.util.logger.share.AppDescription;
import tonga.util.logger.share.RunDescription;
import tonga.util.logger.share.TestDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.StrUtil;
import tonga.util.recovery.Recoverer;
import tonga.util.recovery.RecoveryManager;

public class XmlLogger implements ResultLogger
    {

    /**
     * Supplies output.dir and version.ident; it is set by initLogger and read again in
     * closeLogger.
     */
    private MetaLogger metaLogger=null;
    /**
     * Opened in initLogger, but written and closed only when closeLogger prints the document.
     */
    private OutputStream fileStream=null;
    /**
     * Root report element; closeLogger appends the remaining sections to it in the order they
     * appear in the output.
     */
    private XmlDocument document=null;
    /**
     * Maps a suite name to its SuitePair, which holds the testsuite element and its tests list;
     * the table size at creation gives the suite id suffix.
     */
    private final Hashtable suiteInfoTab=new Hashtable();
    /**
     * Maps an appuse name such as app:0 to its AppDescription; the shown code only adds entries,
     * so "app:"+size always yields a new key.
     */
    private final Hashtable appInfoTab=new Hashtable();
    /**
     * Maps annotation names to values taken from run descriptions; a later run description with
     * the same key replaces the earlier value.
     */
    private final Hashtable annotInfoTab=new Hashtable();

    /**
     * Tests and their test cases share this counter, so ids run on across both: a test gets n, its
     * two cases n+1 and n+2, and the next test n+3.
     */
    private int currTestNum = 0;

    /**
     * Obtained in initLogger, it receives a backup of each incoming test result and is closed in
     * closeLogger.
     */
    private Recoverer<ResultData> reco;
    /**
     * Holds the recovered results first, then new results in arrival order; closeLogger builds the
     * XML in that order.
     */
    private List<ResultData> recoRdList = new LinkedList<ResultData>();

    /**
     * Opens the report file in the logger's output directory, writes the
     * report header and loads the previously recovered test results.
     */
    public void initLogger(MetaLogger mLogger) throws Exception
        {
        if (mLogger == null) {
            throw new Exception("MetaLogger is null. Can not initiate "+
                    this.toString());
            }
        metaLogger=mLogger;
        String wd = (String) metaLogger.getLoggerProperty("output.dir");
        // Opening the file here means a bad output.dir makes initLogger throw, through
        // FileOutputStream, instead of failing at the final write.
        fileStream=new FileOutputStream(wd + "/Tonga.xml");
        document=new XmlDocument("report");
        document.addAttribute(new XmlElementAttrib("xmlns","http://reports.example/projects/COF/2003/2_0_2/Schema"));
        document.addAttribute(new XmlElementAttrib("xmlns:cof","http://reports.example/projects/COF/2003/2_0_2/Schema"));
        document.addAttribute(new XmlElementAttrib("xmlns:xsi",	"http://www.w3.org/2001/XMLSchema-instance"));
        document.addAttribute(new XmlElementAttrib("xsi:schemaLocation",
          "http://reports.example/projects/COF/2003/2_0_2/Schema\n"+
          "http://reports.example/projects/COF/2003/2_0_2/Schema/COF2_0_2.xsd"));
        // The time is taken in UTC with a US locale; getXMLDateTime appends no zone suffix, so UTC
        // is implied only by this choice.
        document.addElement(new XmlElement("date",
          getXMLDateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC"),Locale.US))));
        document.addElement(new XmlElement("version","2.0.2"));
        reco = RecoveryManager.instance().getRecoverer(RecoveryManager.RecoveryType.COF);
        int cnt = 0;
        TestDescription recoRd;
        // Entries are read until recoverNext returns null, and each is cast to TestDescription, so
        // the recovery store must hold test results only.
        while((recoRd = (TestDescription) reco.recoverNext()) != null) {
            recoRdList.add(recoRd);
            cnt++;
        }

        // cnt always equals the list size here, because the list is empty before the loop.
        Logger.debugMessageOut("Tests recovered: " + cnt + " Map size: " + recoRdList.size());

        }

    /**
     * No XML is built here; test results are kept until closeLogger, so the whole report is
     * produced once at the end.
     */
    public void processData(ResultData data)
        {
        // Run descriptions are neither backed up nor queued; their properties only become
        // annotations, and a null key array adds nothing.
        if (RunDescription.class.isInstance(data)) {//run descriptions only carry annotations
            Object[] keys=data.getPropertyKeys();
            if (keys == null) return;
            for (Object key : keys)
                annotInfoTab.put(key,data.getProperty((String)key));
        } else {
            // Each test result is both passed to the recoverer's backup and queued, so this same
            // object later reaches doProcessData.
            reco.backup(data);
            recoRdList.add(data);
        }
    }

    /**
     * Builds one test element and files it under its suite; any exception is printed and ends work
     * on that result, keeping whatever was already attached.
     */
    private void doProcessData(ResultData data) {

        try{
            if (data==null) return;

            Object[] appArr=data.getPropertes();
            // A result with no applications produces no test element at all.
            if (appArr==null) return;

            XmlElement test=new XmlElement("test");

            String testName = (String)data.getProperty("name");
            // Example: the first test named login gets id login:0.
            test.addAttribute(new XmlElementAttrib("id",
                testName + ":" + currTestNum++));
            String relPath = (String)data.getProperty("test.rel.path");
            // Example: relative path a/b and name t give the name a/b/t; a missing or empty path
            // gives just t.
            if(relPath == null || relPath.length() == 0) {
                relPath = "";
            } else
                relPath = relPath + "/";
            test.addElement(new XmlElement("name", relPath + testName));
            String[] appNameArr=generateAppUseName(appArr);
            // Null slots mark an application repeated within this result and are left out.
            for (String anAppNameArr : appNameArr)
                if (anAppNameArr!=null)
                    test.addElement(new XmlElement("appuse",anAppNameArr));
            XmlElement elem=new XmlElement("status");
            elem.addAttribute(new XmlElementAttrib("value",
                                    data.getProperty("status")));
            test.addElement(elem);

            // The test is passed to its suite here, before its test cases, times and attributes
            // are added below.
            addToSuite((String)data.getProperty("suite"),
                        (String)data.getProperty("suite.version"),
                        (String)data.getProperty("suite.work.group"),
                        test);

            // The cast assumes every queued result is a TestDescription; a null vector means no
            // testcases element.
            Vector tesTtcases = ((TestDescription) data).getTestCaseVector();
            if(tesTtcases != null) {
                XmlElement xTestCases = new XmlElement("testcases");
                for (Object testcase : tesTtcases)
                {
                    XmlElement xTestCase = new XmlElement("testcase");
                    // name, status, starttime and endtime are removed from this table as they are
                    // used, so only the leftover keys become attributes; the removal changes the
                    // table held by the test description.
                    Hashtable table = (Hashtable) testcase;
                    String value = (String) table.get("name");
                    // The id is built before the null check, so a case without a name still gets
                    // an id such as null:4.
                    xTestCase.addAttribute(new XmlElementAttrib("id",
                            value + ":" + currTestNum++));
                    if (value != null )
                    {
                        xTestCase.addElement(new XmlElement("name", value));
                        table.remove("name");
                    }

                    String tcStatus = (String) table.remove("status");
                    // A missing or empty status is reported as error.
                    if (StrUtil.isEmpty(tcStatus)) tcStatus = "error";
                    XmlElement xel = new XmlElement("status");
                    xel.addAttribute(new XmlElementAttrib("value", tcStatus));
                    xTestCase.addElement(xel);

                    String tcStartTime = (String) table.remove("starttime");
                    String tcEndTime = (String) table.remove("endtime");
                    // Times are written only as a pair, and only when neither is empty or "0"; a
                    // start of "0" drops both.
                    if (!StrUtil.isEmpty(tcStartTime) && !tcStartTime.equals("0")
                            && !StrUtil.isEmpty(tcEndTime) && !tcEndTime.equals("0")) {
                        xTestCase.addElement(new XmlElement("starttime", tcStartTime));
                        xTestCase.addElement(new XmlElement("endtime", tcEndTime));
                    }

                    if (table.size() != 0)
                    {
                        XmlElement xTestCasesAnots = new XmlElement("attributes");
                        Enumeration e = table.keys();
                        while (e.hasMoreElements())
                        {
                            String key = (String) e.nextElement();
                            XmlElement xTestCasesAnot = new XmlElement("attribute");
                            xTestCasesAnot.addElement(new XmlElement("name", key));
                            xTestCasesAnot.addElement(new XmlElement("value", table.get(key)));
                            xTestCasesAnots.addElement(xTestCasesAnot);
                        }
                        xTestCase.addElement(xTestCasesAnots);
                    }
                    xTestCases.addElement(xTestCase);
                }
                test.addElement(xTestCases);
            }

            String startTime = (String) data.getProperty("starttime");
            String endTime = (String) data.getProperty("endtime");
            // The same pairing rule as for test cases applies at test level.
            if (!StrUtil.isEmpty(startTime) && !startTime.equals("0")
                    && !StrUtil.isEmpty(endTime) && !endTime.equals("0")) {
                test.addElement(new XmlElement("starttime", startTime));
                test.addElement(new XmlElement("endtime", endTime));
            }

            // Every property, including name, status and the times already written, is repeated as
            // an attribute; the attributes element is made only if there is at least one key.
            Object[] keyNames=data.getPropertyKeys();
            XmlElement testAttribList = null;
            for (Object keyName : keyNames)
                {
                XmlElement elemAtt = new XmlElement("attribute");
                String key =  keyName.toString();
                elemAtt.addElement(new XmlElement("name", key));
                elemAtt.addElement(new XmlElement("value", data.getProperty(key)));
                if (testAttribList == null)
                    testAttribList = new XmlElement("attributes");
                testAttribList.addElement(elemAtt);
                }
            if (testAttribList != null)
                test.addElement(testAttribList);
            }

        catch(Exception e)
            {
            e.printStackTrace();
            }
        }
    /**
     * Creates unique application use name for each object. If the name is
     * assigned to already, the previous assignement is reused.
     *
     * @param appArr Array of the applications from where need to build names
     * @return Array of the names of the application used
     */
    protected String[] generateAppUseName(Object[] appArr)
        {
        if (appArr==null || appArr.length==0) {
            return new String[0];
            }
        String[] appNames=new String[appArr.length];
        //associate applications with appuse names
        synchronized(appInfoTab) {
            // Example: with an empty table and apps [A, B, A], A becomes app:0, B becomes app:1,
            // and the second A matches app:0, which is already in the result, so its slot stays
            // null.
            for (int i=0; i<appArr.length; i++) {
                boolean hasName=false;
                Enumeration e=appInfoTab.keys();
                while (e.hasMoreElements()) {
                    String name=(String)e.nextElement();
                    // AppDescription.equals decides whether two descriptions share a name.
                    if((((AppDescription)appInfoTab.get(name)).equals((AppDescription)appArr[i])))
                        {
                        // The name is used only when searchForString returns -1 for it among the
                        // names chosen so far; hasName is set either way, so no new entry is made.
                        if (ArrayOps.searchForString(name,appNames,true)==-1)
                            appNames[i]=name;
                        hasName=true;
                        break;
                        }
                    }
                if (!hasName) {
                    // The current size gives the next number, so the first new application is
                    // app:0.
                    appNames[i]="app:"+appInfoTab.size();
                    appInfoTab.put(appNames[i],appArr[i]);
                    }
                }
            }
        return appNames;
        }
    /**
     * Finds or creates the testsuite for suiteName and appends test to its tests list; a null
     * suite name makes Hashtable.get throw NullPointerException, which doProcessData catches.
     */
    void addToSuite(String suiteName, String version, String workGroup, XmlElement test)
        {
        SuitePair suite=null;
        synchronized (suiteInfoTab) {
            suite=(SuitePair)suiteInfoTab.get(suiteName);
            }
        if (suite==null) {
            suite=new SuitePair();
            suite.suite=new XmlElement("testsuite");
            suite.suite.addAttribute(new XmlElementAttrib("id",
                                    suiteName+":"+suiteInfoTab.size()));
            suite.testlist=new XmlElement("tests");
            try {
                    suite.suite.addElement(new XmlElement("name",suiteName));
                    if (workGroup !=null && workGroup.length()>0)
                        {
                        XmlElement att=new XmlElement("attribute");
                        att.addElement(new XmlElement("name", "work_group"));
                        att.addElement(new XmlElement("value", workGroup));
                        XmlElement atts=new XmlElement("attributes");
                        atts.addElement(att);
                        suite.suite.addElement(atts);
                        }
                    // The tests list goes in after the name and the optional work_group attribute;
                    // errors while building the suite are dropped silently.
                    suite.suite.addElement(suite.testlist);
                } catch (Exception e) {}
            synchronized(suiteInfoTab) {
                suiteInfoTab.put(suiteName,suite);
                }
            }
        try {
            suite.testlist.addElement(test);
            } catch (Exception e) {}
        }

    public void closeLogger()
        {
        // The recoverer is closed first; all queued results, recovered and new, are then built
        // into XML in order.
        reco.close();

        for (ResultData resultData : recoRdList) {
            doProcessData(resultData);
        }

            try {
            // All sections share one try block, so an exception skips the sections after it, yet
            // the document below is still printed.
            XmlElement env=getEnvArr(); document.addElement(env);
            XmlElement wscomp=getSWCompArr(); document.addElement(wscomp);
            XmlElement app=getAppArr(); document.addElement(app);
            String harnessString=(String)metaLogger.getLoggerProperty("version.ident");
            // Only the first line of version.ident is kept: "h 1.0\nbuild 7" becomes "h 1.0".
            int inl=harnessString.indexOf("\n");
            if (inl!=-1)
                harnessString=harnessString.substring(0,inl);
            document.addElement(new XmlElement("harness",harnessString));
            XmlElement suites=new XmlElement("testsuites");
            Enumeration e=suiteInfoTab.keys();
            while (e.hasMoreElements())
                suites.addElement(((SuitePair)suiteInfoTab.get(e.nextElement())).suite);
            document.addElement(suites);
            XmlElement annotations = getAnnotArr();
            document.addElement(annotations);
            } catch (Exception e) {}

            // Printing and closing run even if building the sections failed.
            PrintStream ps=new PrintStream(fileStream);
            document.printDocument(ps);
            ps.close();
        }
    private XmlElement getEnvArr()
        {
        int num=0;
        XmlElement env=new XmlElement("environments");
        try {
            synchronized(appInfoTab) {
                Enumeration e=appInfoTab.keys();
                while (e.hasMoreElements()) {
                    // There is one environment per application, numbered env:0, env:1 in the same
                    // enumeration order that getAppArr uses.
                    AppDescription ad=(AppDescription)appInfoTab.get(e.nextElement());
                    Hashtable table =ad.getEnv();

                    XmlElement envItem = new XmlElement("environment");
                    envItem.addAttribute(new XmlElementAttrib("id","env:"+num));
                    envItem.addElement(new XmlElement("machine",table.get("machine")));
                    XmlElement os=new XmlElement("os"); envItem.addElement(os);
                    // A missing os.name throws on toString; the catch then ends the whole section,
                    // dropping the environments of any applications not yet reached.
                    os.addElement(new XmlElement("name",table.get("os.name").toString()));
                    os.addElement(new XmlElement("version",table.get("os.version")));
                    os.addElement(new XmlElement("arch",table.get("os.arch")));
                    // Locale, encoding and time zone come from this JVM, not from the description,
                    // so every environment gets the same three values.
                    envItem.addElement(new XmlElement("user-locale",Locale.getDefault()));
                    envItem.addElement(new XmlElement("encoding",
                                        new InputStreamReader(System.in).getEncoding()));
                    envItem.addElement(new XmlElement("timezone",
                                        TimeZone.getDefault().getID()));
                    Enumeration keyEnum = table.keys();
                    while (keyEnum.hasMoreElements())
                        {
                        String key = keyEnum.nextElement().toString();
                        // Keys already written above are skipped; every other key becomes an
                        // element named after the key.
                        if (key.equals("os.name")||
                                key.equals("machine")||
                                key.equals("os.version")||
                                key.equals("os.arch"))
                            continue;
                        envItem.addElement(new XmlElement(key,table.get(key)));
                        }
                    env.addElement(envItem);
                    num++;
                    }
                }
            } catch (Exception e) {}
        return env;
        }
    private XmlElement getSWCompArr()
        {
        int num=0;
        XmlElement swcomps=new XmlElement("swentities");
        try {
            synchronized(appInfoTab) {
                Enumeration e=appInfoTab.keys();
                while (e.hasMoreElements()) {
                    AppDescription ad=(AppDescription)appInfoTab.get(e.nextElement());
                    Hashtable table =ad.getSWComp();

                    XmlElement swItem = new XmlElement("swentity");
                    swItem.addAttribute(new XmlElementAttrib("id","sw:"+num));
                    // The preset map fixes the output to exactly name, type, version and
                    // description in that order, with null for any the table lacks.
                    LinkedHashMap<String, Object> map= new LinkedHashMap<String, Object>();
                    map.put("name", null);
                    map.put("type", null);
                    map.put("version", null);
                    map.put("description", null);
                    Enumeration keyEnum = table.keys();
                    while (keyEnum.hasMoreElements())
                        {
                        String key = keyEnum.nextElement().toString();
                        // Keys outside the four known fields are reported and left out.
                        if (map.containsKey(key))
                            map.put(key, table.get(key));
                        else
                            Logger.printlnToOut("WARNING: skipped unknown swentity element: "+key);
                        }
                    for (String field : map.keySet())
                        swItem.addElement(new XmlElement(field, map.get(field)));
                    swcomps.addElement(swItem);
                    num++;
                    }
                }
            } catch (Exception e) {}
        return swcomps;
        }
    private XmlElement getAnnotArr()
        {
        int num=0;
        XmlElement anns=new XmlElement("annotations");
        try {
            synchronized(annotInfoTab) {
                Enumeration e=annotInfoTab.keys();
                while (e.hasMoreElements()) {
                    String key=(String)e.nextElement();
                    XmlElement annItem = new XmlElement("annotation");
                    // Each entry in annotInfoTab becomes one annotation with its name and value.
                    annItem.addElement(new XmlElement("name",key));
                    annItem.addElement(new XmlElement("value",annotInfoTab.get(key)));
                    anns.addElement(annItem);
                    num++;
                    }
                }
            } catch (Exception e) {e.printStackTrace();}
        return anns;
        }
    private XmlElement getAppArr()
        {
        int num=0;
        XmlElement apps=new XmlElement("applications");
        try {
            synchronized(appInfoTab) {
                Enumeration e=appInfoTab.keys();
                while (e.hasMoreElements()) {
                    String name=(String)e.nextElement();
                    XmlElement appItem = new XmlElement("application");
                    // The id is the appuse key, the same string that tests wrote into their appuse
                    // elements.
                    appItem.addAttribute(new XmlElementAttrib("id",name));
                    // Environments and software entities are numbered by their position in the
                    // same enumeration of appInfoTab, and the application's id is its table key. So
                    // env:n, sw:n and that id refer to the same description as long as the table is
                    // unchanged between the three calls.
                    appItem.addAttribute(new XmlElementAttrib("environmentid","env:"+num));
                    appItem.addAttribute(new XmlElementAttrib("swentityid","sw:"+num));
                    apps.addElement(appItem);
                    num++;
                    }
                }
            } catch (Exception e) {e.printStackTrace();}
        return apps;
        }

    /**
     * Formats cal as year-month-dayThour:minute:second with two fraction digits and no zone; the
     * rounding changes cal itself.
     */
    public static String getXMLDateTime(Calendar cal)
    {
        //ROUNDING

        int millisecond = cal.get(Calendar.MILLISECOND);
        // Rounds up only when the last millisecond digit is 6 to 9: 127 becomes 130, 125 stays,
        // and 999 becomes 1000, carrying into the next second.
        if(millisecond % 10 > 5)
            cal.add(Calendar.MILLISECOND, 10 - (millisecond % 10));

        //END OF ROUNDING
        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0, so January becomes 1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        millisecond = cal.get(Calendar.MILLISECOND);

        String datetime = "" + Integer.toString(year) + "-" + (month < 10 ? "0" : "") + Integer.toString(month) + "-" + (day < 10 ? "0" : "") + Integer.toString(day) + "T" +
                          (hour < 10 ? "0" : "") + Integer.toString(hour) + ":" + (minute < 10 ? "0" : "") + Integer.toString(minute) + ":" + (second < 10 ? "0" : "") + Integer.toString(second) + ".";
        // Two fraction digits are kept and the third is dropped: 130 gives .13, 45 gives .04, 7
        // gives .00.
        if(millisecond < 10)
            datetime =  datetime + "00";
        else if(millisecond < 100)
            datetime =  datetime + "0" + Integer.toString(millisecond).substring(0, 1);
        else
            datetime =  datetime + Integer.toString(millisecond).substring(0, 2);

        return datetime;
    }

    }
