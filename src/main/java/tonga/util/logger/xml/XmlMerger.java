package tonga.util.logger.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges the test suites of two COF documents.
 */
public class XmlMerger {

    /**
     * Copies every testsuite of the second document into the first one.
     * The tests of a suite whose name the first document already has are
     * appended to that suite; other suites are appended to its testsuites.
     * @param first the document to merge into
     * @param second the document to take the suites from
     */
    public static void mergeTestsuite(Document first, Document second) {
        Element firstSuites = (Element)first.getElementsByTagName("testsuites").item(0);
        NodeList suites = second.getElementsByTagName("testsuite");

        for (int i = 0; i < suites.getLength(); i++) {
            Element suite = (Element)suites.item(i);
            Element sameSuite = findSuite(firstSuites, getChild(suite, "name").getTextContent());

            if (sameSuite == null) {
                firstSuites.appendChild(first.importNode(suite, true));
                continue;
            }

            Element tests = getChild(sameSuite, "tests");
            NodeList nl = getChild(suite, "tests").getChildNodes();
            for (int j = 0; j < nl.getLength(); j++) {
                if ("test".equals(nl.item(j).getNodeName())) {
                    tests.appendChild(first.importNode(nl.item(j), true));
                }
            }
        }
    }

    private static Element findSuite(Element suites, String name) {
        NodeList nl = suites.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if ("testsuite".equals(node.getNodeName())
                    && name.equals(getChild((Element)node, "name").getTextContent())) {
                return (Element)node;
            }
        }
        return null;
    }

    private static Element getChild(Element elem, String name) {
        NodeList nl = elem.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (name.equals(nl.item(i).getNodeName())) {
                return (Element)nl.item(i);
            }
        }
        return null;
    }
}
