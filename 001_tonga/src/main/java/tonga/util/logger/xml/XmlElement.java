package tonga.util.logger.xml;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.LinkedList;
import java.util.ListIterator;

import tonga.util.logger.Logger;

/**
 * This class represents the general data structure for building of
 * XML elements.
 */
class XmlElement implements XmlPrintItem{
    private String elementName = null;
    private LinkedList attribLink = null;
    /**
     * Content is null for an empty element, a LinkedList of child XmlPrintItems, or any other
     * object, which is printed as text via toString.
     */
    private Object elemData = null;

    public XmlElement(String name){ elementName = name;}

    public XmlElement(String name, Object dt){
        this(name);
        elemData = dt;
    }

    //Throws an exception if some non-element content is already set.
    public void addElement(XmlElement elem) throws Exception{
        // An element holding text cannot also take children. An element with no content is
        // switched to a child list on the first add.
        if(elemData == null) // No content
            elemData = new LinkedList();
        // If there is some content, is it a LinkedList ?
        else if(!LinkedList.class.isInstance(elemData))
            throw new Exception("Can not add element: "+elem+
                                " to the xml object: "+this);
        ((LinkedList)elemData).add(elem); // At this stage, elemData is a LinkList
    }

    public void addAttribute(XmlElementAttrib attrib){
        if(attribLink == null) attribLink = new LinkedList();
        attribLink.add(attrib);
    }

    //Implements XmlPrintItem
    public void printSelf(PrintStream ps, int offset){
        printOffset(ps, offset);
        ps.print("<"+elementName);
        if(attribLink != null){
            ListIterator li = attribLink.listIterator();
            while(li.hasNext()){
                // Each attribute is preceded by a space and printed by its own printSelf on the
                // same line as the tag.
                ps.print(" ");
                ( (XmlPrintItem) li.next()).printSelf(ps,offset+1);
            }
        }

        if(elemData != null){
            // Children start on a new line, each one level deeper; the closing tag is then
            // indented back to this element's level.
            if(LinkedList.class.isInstance(elemData)){
                ps.println(">");
                ListIterator li = ( (LinkedList) elemData).listIterator();
                while(li.hasNext())
                    ( (XmlPrintItem) li.next()).printSelf(ps,offset+1);
                    // Runs once after the loop, not once per child, since the loop body is only
                    // the single statement above.
                    printOffset(ps, offset);
                }else
                    ps.print(">"+convertStringFromDefaultEncodingToUSSCII(elemData.toString())
                            .replaceAll("&", "&amp;").replaceAll("<", "&lt;"));

            // Text content stays on the same line as both tags.
            ps.println("</"+elementName+">");
        }
        else
            ps.println("/>");//simple elements, no children
    }//end of printSelf()

    /**
     * The log file is expected in US-ASCII
     * rather than default VM encoding (MS-WINDOW-US for instance)
     */
    private String convertStringFromDefaultEncodingToUSSCII(String srcString)
    {
          String resultString ="";
          Charset charset = Charset.forName("US-ASCII");
          CharsetDecoder decoder = charset.newDecoder();
          CharsetEncoder encoder = charset.newEncoder();
          // To replace all characters which can not be interpreted with a '?' character
          // (a single byte value for US-ASCII representation):
          encoder.replaceWith("?".getBytes());
          // Characters outside US-ASCII become '?', so "café" is written as "caf?".
          encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
          try
          {
                // Convert a string to the US-ASCII bytes representation in a ByteBuffer:
                ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(srcString));
                // Convert a byte array to the US-ASCII String representation:
                CharBuffer cbuf = decoder.decode(bbuf);
                //The result string where all non US-ASCII chars are replaced
                //with a '?' character:
                resultString = cbuf.toString();
          }
          catch (CharacterCodingException e)
          {
              // On a coding error the message is reported and an empty string is returned, so the
              // element is printed with no text.
              Logger.reportException("Can not convert "+srcString+" string from UNICODE to US-ASCII",e);
          }
          return resultString;
     }

    private void printOffset(PrintStream ps,int offset){
        // Four spaces per level: an offset of 2 gives eight spaces.
        for(int j = 0;j < offset; j++) ps.print("    ");
    }//end of printOffSet()
}//end of XmlElement
