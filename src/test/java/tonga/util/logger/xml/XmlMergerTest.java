package tonga.util.logger.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.junit.jupiter.api.Test;

class XmlMergerTest {

    private static Document parse(String suites) throws Exception {
        String xml = "<report xmlns=\"http://schemas.example/projects/COF/2003/2_0_2/Schema\"><version>2.0.2</version>"
                + "<testsuites>" + suites + "</testsuites><annotations/></report>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
    }

    private static String suite(String name, String... tests) {
        String s = "<testsuite id=\"" + name + ":0\"><name>" + name + "</name><tests>";
        for (String t : tests) {
            s += "<test id=\"" + t + ":0\"><name>" + name + "/" + t + "</name><status value=\"pass\"/></test>";
        }
        return s + "</tests></testsuite>";
    }

    private static String names(Element elem, String tag) {
        String s = "";
        NodeList nl = elem.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) {
            s += ((Element) nl.item(i)).getElementsByTagName("name").item(0).getTextContent() + " ";
        }
        return s.trim();
    }

    @Test
    void mergeJoinsSameSuitesAndAppendsOthers() throws Exception {
        Document first = parse(suite("a", "t1") + suite("b", "t2"));
        Document second = parse(suite("b", "t3", "t4") + suite("c", "t5"));

        XmlMerger.mergeTestsuite(first, second);

        Element root = first.getDocumentElement();
        assertEquals("a b c", names(root, "testsuite"));
        NodeList suites = root.getElementsByTagName("testsuite");
        assertEquals("a/t1", names((Element) suites.item(0), "test"));
        assertEquals("b/t2 b/t3 b/t4", names((Element) suites.item(1), "test"));
        assertEquals("c/t5", names((Element) suites.item(2), "test"));
        assertEquals(1, root.getElementsByTagName("testsuites").getLength());
    }

    /** Element text holding '&' and '<', as names and messages may, is escaped once, so Tonga.xml parses. */
    @Test
    void elementTextIsEscapedOnce() throws Exception {
        XmlElement report = new XmlElement("report");
        report.addElement(new XmlElement("name", "a & b < c &amp; d"));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        report.printSelf(new java.io.PrintStream(out, true), 0);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("a & b < c &amp; d", doc.getElementsByTagName("name").item(0).getTextContent());
    }
}
