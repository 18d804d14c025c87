package tonga.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tonga.Harness;

/** XML results: Tonga.xml, Tonga_Merge.xml and Tonga.html of a run in a child JVM. */
class ResultsTest {

    static final File BASE = new File("src/test/resources/select/base").getAbsoluteFile();

    @TempDir
    File dir;

    static Document parse(File f) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
    }

    static String child(Element e, String tag) {
        return e.getElementsByTagName(tag).item(0).getTextContent();
    }

    /** "name status" of each test, in document order. */
    static List<String> tests(Document doc) {
        List<String> res = new ArrayList<>();
        NodeList nl = doc.getElementsByTagName("test");
        for (int i = 0; i < nl.getLength(); i++) {
            Element t = (Element) nl.item(i);
            res.add(child(t, "name") + " " + ((Element) t.getElementsByTagName("status").item(0)).getAttribute("value"));
        }
        return res;
    }

    /** name -> value pairs of the elements tag (attribute, annotation) as "name=value". */
    static List<String> pairs(Element e, String tag) {
        List<String> res = new ArrayList<>();
        NodeList nl = e.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) {
            res.add(child((Element) nl.item(i), "name") + "=" + child((Element) nl.item(i), "value"));
        }
        return res;
    }

    @Test
    void xmlMergedXmlAndHtmlAreWritten() throws Exception {
        Harness.write(dir, "tl", "k/pa execute_script sel\nk/fu execute_script sel\nk/kw execute_script sel,skip\n");
        Harness.write(dir, "TongaSetup.ini", "TESTBASE=" + BASE + "\nTESTLIST=" + dir
                + "/tl\nINSTALL_LOGGERS=tonga.util.logger.xml.XmlLogger\nGENERATE_TONGA_HTML=true\n");
        String ns = "http://schemas.example/projects/COF/2003/2_0_2/Schema";
        Harness.write(dir, "old.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report xmlns=\"" + ns + "\">"
                + "<testsuites><testsuite id=\"k:0\"><name>k</name><tests><test id=\"old:0\"><name>k/old</name>"
                + "<status value=\"pass\"/></test></tests></testsuite><testsuite id=\"z:1\"><name>z</name><tests>"
                + "<test id=\"t:1\"><name>z/t</name><status value=\"fail\"/></test></tests></testsuite></testsuites>"
                + "</report>\n");
        Harness r = Harness.run(dir, 60, "Tonga", "-workdir", dir + "/w", "-inifile", dir + "/TongaSetup.ini",
                "-filter", "!skip", "-mergeFile", dir + "/old.xml");
        assertEquals(0, r.exit, r.output);
        File out = new File(dir, "w/tonga.output");

        // one test element a test, the filtered-out one as did_not_run
        Document xml = parse(new File(out, "Tonga.xml"));
        assertEquals(List.of("k/kw did_not_run", "k/pa pass", "k/fu fail"), tests(xml));
        Element pa = (Element) xml.getElementsByTagName("test").item(1);
        assertTrue(pairs(pa, "attribute").contains("owner=select"), pairs(pa, "attribute").toString());
        Element root = xml.getDocumentElement();
        assertEquals(System.getProperty("os.name"), child((Element) root.getElementsByTagName("os").item(0), "name"));
        assertTrue(pairs(root, "annotation").containsAll(List.of("testbase=" + BASE, "workdir=" + dir + "/w")),
                pairs(root, "annotation").toString());

        // the run's tests join suite k of the merge file; suite z stays
        assertEquals(List.of("k/old pass", "k/kw did_not_run", "k/pa pass", "k/fu fail", "z/t fail"),
                tests(parse(new File(out, "Tonga_Merge.xml"))));

        String html = Harness.read(new File(out, "Tonga.html"));
        assertTrue(html.contains("<td>k/pa</td><td class=\"pass\">pass</td>")
                && html.contains("<td>k/fu</td><td class=\"fail\">fail</td>"), html);
    }
}
