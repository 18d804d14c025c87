package tonga.util.logger.xml;

import java.io.PrintStream;

/**
 * A node of an XML document that prints itself at an indent level.
 */
interface XmlPrintItem
{
    public void printSelf(PrintStream ps, int offset);
}
