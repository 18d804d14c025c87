package tonga.util.logger.xml;

import java.io.PrintStream;

/**
 * The root element of an XML document.
 */
class XmlDocument extends XmlElement {

    public XmlDocument(String rootName) {
        super(rootName);
    }

    /**
     * Prints the XML declaration and then the whole element tree.
     */
    public void printDocument(PrintStream ps) {
        ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        printSelf(ps, 0);
    }
}
