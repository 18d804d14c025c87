/*
 * Builds an XML element tree in memory and prints it as indented text. An element has a name,
 * optional attributes and a body that is empty, a LinkedList of child elements, or one value
 * printed as text. printSelf writes the tag and then recurses into the children one level deeper.
 */
package tonga.util.logger.xml;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.ListIterator;

class XmlElement implements XmlPrintItem  {
    private String          elementName = null;
    private LinkedList      attribLink = null;
    private Object          elemData = null;

    public XmlElement(String name)  {
        elementName = name;
    }

    public XmlElement(String name, Object dt)    {
        this(name);
        elemData = dt;
    }

    /**
     * A body set to a plain value by the constructor can't take children, so adding one throws. A
     * null body becomes a child list on the first add.
     */
    public void addElement(XmlElement elem)  throws Exception {
        if ( elemData == null ) {
           elemData = new LinkedList();
        } else  if ( !LinkedList.class.isInstance(elemData) ) {
           throw new Exception("Can not add element: " + elem +
           " to the xml object: " + this);
        }

        ((LinkedList)elemData).add(elem);
    }

    public void addAttribute(XmlElementAttrib attrib)   {
        if ( attribLink == null ) attribLink = new LinkedList();
        attribLink.add(attrib);
    }

    public void printSelf(PrintStream ps, int offset)   {
        printOffset(ps, offset);
        ps.print("<"+elementName);
        if ( attribLink != null )   {
           for (ListIterator li = attribLink.listIterator(); li.hasNext(); )    {
              ps.print(" ");
              ((XmlPrintItem)li.next()).printSelf(ps, offset+1);
           }
        }
        // Children go on their own lines, and the closing tag is indented back to this level. A
        // value goes inline with & and < escaped. No body gives a self-closing tag such as <status
        // value="pass"/>.
        if ( elemData != null )  {
           if ( LinkedList.class.isInstance(elemData) ) {
              ps.println(">");
              for (ListIterator li = ((LinkedList)elemData).listIterator(); li.hasNext(); )  {
                 ((XmlPrintItem)li.next()).printSelf(ps, offset+1);
              }
              printOffset(ps, offset);
           } else {
              ps.print(">"+elemData.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;"));
           }
           ps.println("</"+elementName+">");
        } else {
           ps.println("/>");
        }
    }

    /**
     * Each level of offset adds four spaces.
     */
    private void printOffset(PrintStream ps, int offset)    {
        for ( int j = 0; j < offset; j++ ) ps.print("    ");
    }

}
