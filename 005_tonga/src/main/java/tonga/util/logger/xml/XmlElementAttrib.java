/*
 * Holds one attribute name and value and prints it as name="value", using the value's string form,
 * so null prints as null; the offset is ignored.
 */
package tonga.util.logger.xml;

import java.io.PrintStream;

class XmlElementAttrib implements XmlPrintItem {
    private String    attribName = null;
    private Object    attribObject = null;

    public XmlElementAttrib(String name, Object obj)    {
        attribName = name;
        attribObject = obj;
    }

    public void printSelf(PrintStream ps, int offset)   {
        ps.print(attribName+"=\""+attribObject+"\"");
    }

}
