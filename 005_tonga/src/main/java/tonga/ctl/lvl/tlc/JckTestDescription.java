/*
 * Loads an HTML test description file and turns the first qualifying table whose class attribute
 * is TestDescription into a key-to-value map. In that map, each row's first-cell text is the key
 * and the second cell's text is a String or Object[] value. The constructor splits an optional
 * "#case" suffix off the path; with a case given, tables are passed over until a leaf carrying an
 * anchor of that name is met. parseConfig must run before getDescription or toString return
 * anything: it parses the file, walks the element tree with fillTree, then replaces the "keywords"
 * entry with a Byte of JCK_ flag bits.
 */
package tonga.ctl.lvl.tlc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLEditorKit;

import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;

/**
*
* JckTestDescription class
* is class representation of JCK-like test configuration
*
*/

public class JckTestDescription {

	/**
	 * Bit flags OR-ed together by updateTestType; there is no bit for "negative", so a cleared
	 * JCK_POSITIVE bit is how a negative test shows.
	 */
	public static final byte JCK_COMPILE = 1;
	public static final byte JCK_EXECUTE = 2;
	public static final byte JCK_SERIAL = 4;
	public static final byte JCK_JNI = 8;
	public static final byte JCK_POSITIVE = 64;
	/**
	 * The cast is required because 0x80 (128) lies outside the byte range; the stored value is
	 * -128.
	 */
	public static final byte JCK_UNKNOWN = (byte)0x80;

	protected String confFileName = null;
	protected String caseName     = null;
	protected boolean goFlag      = true;  // process the next TestDescription table

	/**
	 * Null until a row with a non-null key is stored, and reset to null each time a table is
	 * examined while goFlag is true.
	 */
	protected Hashtable testParams = null;

	public JckTestDescription( String testName ) throws Exception {

		int pos = -1;

		// Only the first '#' splits, e.g. "t/a.html#Case2" gives confFileName "t/a.html" and
		// caseName "Case2", and goFlag waits for that anchor.
		if ( (pos = testName.indexOf("#")) != -1 ) {
			goFlag = false;
			caseName = testName.substring(pos+1);
			confFileName = testName.substring(0,pos);
		} else {
			confFileName = testName;
		}
	}

	public Object getDescription( String desc ) throws Exception {
		if (  testParams == null )
			return null;
		return testParams.get(desc);
	}

	public void parseConfig() throws Exception {

		EditorKit kit = new HTMLEditorKit();
		Document doc  = kit.createDefaultDocument();

		// Without this property a charset declared in a meta tag could make the HTML reader stop
		// partway through the file.
		doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );

		BufferedReader rd = null;
		rd = new BufferedReader( new FileReader(confFileName) );

		kit.read( rd, doc, 0 );

		try {
			rd.close();
		} catch ( IOException ioe ) {}

		Element root = doc.getDefaultRootElement();

		fillTree( root, doc );

		updateTestType();

		// fillTree leaves testParams null when no TestDescription table was reached or none of its
		// rows had a key.
		if  ( testParams == null ) {
			throw new Exception( "No parameters found for test in " + confFileName );
		}
	}

	/*
	 * keywords are in table:
	 * 	<table>
	 * 	<tr>
	 * 	<td>keywords</td>
	 * 	<td>...</td>
	 * 	</tr>
	 * 	</table>
	 */

	private boolean fillTree( Element elem, Document document ) throws Exception {

		if ( !elem.isLeaf() ) {

			// A table is examined only while goFlag is true; otherwise control falls to the loop
			// below, which descends into it so anchors inside tables can still be found.
			if ( elem.getName().equals( "table" ) && goFlag ) {
				testParams = null;

				String testClassTable = getTestClass( elem.getAttributes() );

				if ( testClassTable != null && testClassTable.equals( "TestDescription" ) ) {
					for ( int i = 0; i < elem.getElementCount(); i++ ) {
						fillInRowContext(elem.getElement(i), document);
					}
					// Returning true ends the whole walk, so only the first matching table is
					// used; a table of another class returns false without visiting its children,
					// and the caller goes on with its siblings.
					return true;
				} else {
					return false;
				}
			}

			for ( int i = 0; i < elem.getElementCount(); i++ ) {
				if ( fillTree(elem.getElement(i), document) ) {
					return true;
				}
			}
		} else {
			// Leaves are checked only while waiting for the named case; the first leaf whose
			// anchor name equals caseName sets goFlag, so the next TestDescription table is read.
			if ( caseName != null && !goFlag ) {
				String testCaseName = getTestName(elem.getAttributes());
				goFlag = ( testCaseName == null ) ? false : testCaseName.equals(caseName);
				return false;
			}
		}
		return false;

	}

	private void fillInRowContext( Element elem, Document document ) throws Exception {

		int num = elem.getElementCount();

		if ( num == 0 ) {
			return;
		}

		// E.g. a row <td>keywords</td><td>runtime positive</td> stores key "keywords" with an
		// Object[] of the second cell's text pieces.
		String elemHeader = getLeafName( elem.getElement(0), document );

		addNewParam( elemHeader, getLeafNames( elem.getElement(1), document ) );

	}

	private String getLeafName( Element elem, Document document ) throws Exception {

		if ( elem == null ) {
			return null;
		}

		if ( elem.isLeaf() ) {
			int textStarts = elem.getStartOffset();
			String str = document.getText( textStarts, elem.getEndOffset()-textStarts );

			// A lone whitespace character, such as a line break the reader adds at the end of a
			// block, counts as no text.
			if (  str.length() == 1 &&
			      Character.isWhitespace(str.charAt(0)) ) {
				return null;
			} else {
				return str;
			}
		} else {
			// Only the first child is followed down, so a cell yields just its first text run.
			return getLeafName( elem.getElement(0), document );
		}
	}

	private Object getLeafNames( Element elem, Document document ) throws Exception {

		if ( elem == null ) {
			return null;
		}

		if ( !elem.isLeaf() ) {

			Vector vec = new Vector();

			for ( int i=0; i< elem.getElementCount(); i++) {
				Object obj = getLeafNames( elem.getElement(i), document );
				if ( obj != null ) {
					if ( obj.getClass().isArray() ) {
						for ( int j=0; j< ((Object[])obj).length ; j++ ) {
							vec.add(((Object[])obj)[j]);
						}
					} else {
						vec.add(obj);
					}
				}
			}
			// A branch always yields an array, even with zero or one element; null pieces are
			// dropped and nested arrays are flattened into it.
			return vec.toArray();
		}

		return getLeafName(elem,document);

	}

	private String getTestClass( AttributeSet as ) {

		Enumeration asEnum = as.getAttributeNames();
		String x = null;

		while ( asEnum.hasMoreElements() ) {
			Object o = asEnum.nextElement();
			if ( o.toString().equals( "class" ) ) {
				// Matching on toString accepts the HTML attribute key, which prints as "class".
				x = (String)as.getAttribute(o);
				break;
			}
		}
		return x;
	}

	private String getTestName( AttributeSet as ) {

		Enumeration asEnum = as.getAttributeNames();
		SimpleAttributeSet sas = null;
		String x = null;

		while ( asEnum.hasMoreElements() ) {
			Object o = asEnum.nextElement();
			// The HTML document keeps an anchor on the text it wraps as an attribute keyed by the
			// a tag, whose value is the anchor's own attribute set; the name is read from that
			// inner set.
			if ( o.toString().equals( "a" ) ) {
				sas = (SimpleAttributeSet)as.getAttribute(o);
				Enumeration sasEnum = sas.getAttributeNames();
				while ( sasEnum.hasMoreElements() ) {
					Object so = sasEnum.nextElement();
					if (  so.toString().equals( "name" ) ||
					      so.toString().equals( "NAME" ) ) {
						Object sx = sas.getAttribute(so);
						if ( !( sx instanceof AttributeSet ) ) {
							x = sx.toString().trim();
							break;
						}
					}
				}
			}
		}
		return x;
	}

	private void addNewParam( Object key, Object arg ) {
		if ( key == null ) {
			return;
		}

		if ( testParams == null ) {
			testParams = new Hashtable();
		}

		// A repeated key replaces the earlier value.
		testParams.put( key, arg );
	}

	@Override
	public String toString() {
		if ( testParams == null ) {
			return "No params";
		}

		String str = "";

		// Hashtable key order is unspecified, so lines come out in no fixed order; after
		// updateTestType, keywords prints as a number such as 66.
		Enumeration e = testParams.keys();
		while ( e.hasMoreElements() ) {
			String nm = (String)e.nextElement();
			Object obj = testParams.get(nm);
			String addon = "";
			if ( obj.getClass().isArray() ) {
				Object arr[] = (Object[])testParams.get( nm );
				for ( int i=0; i<arr.length; i++ ) {
					addon += ( " " + arr[i].toString() );
				}
			} else {
				addon = obj.toString();
			}
			str +=  nm + " = \"" + addon + "\"\n" ;
		}

		return str;
	}

	private void updateTestType() {

		if (  testParams == null ) {
			return;
		}

		// E.g. "runtime positive" gives 2 | 64 = 66.
		String [] keywordsArr = getStringArray(testParams.get("keywords"));

		if ( keywordsArr == null ) return;

		byte res = (byte)0x0;

		for ( int i = 0; i< keywordsArr.length; i++ ) {
			if ( keywordsArr[i].equals( "compiler" ) ) {
				res |= JCK_COMPILE;
			} else if ( keywordsArr[i].equals( "runtime" ) ) {
				res |= JCK_EXECUTE;
			} else if ( keywordsArr[i].equals( "positive" ) ) {
				res |= JCK_POSITIVE;
			} else if ( keywordsArr[i].equals( "negative" ) ) {
				// default
			} else if ( keywordsArr[i].equals( "serial" ) ) {
				res |= JCK_SERIAL;
			} else if ( keywordsArr[i].equals( "jniinvocationapi" ) ) {
				res |= JCK_JNI;
			} else {
				// An unknown keyword is reported and adds no bit.
				System.err.println( "Unknown keyword: " + keywordsArr[i] );
			}
		}
		testParams.put( "keywords", new Byte(res) );
	}

	public static String[] getStringArray( Object obj ) {

		if ( obj == null ) {
			return null;
		}

		String [] mainArr = null;

		// Arrays are flattened recursively; an empty array, or one whose items all give null,
		// yields null.
		if (  obj.getClass().isArray() ) {
			for ( int i=0; i<((Object[])obj).length; i++ ) {
				String[] retArr = getStringArray(((Object[])obj)[i]);
				if ( retArr != null ) {
					mainArr = ArrayOps.add( mainArr, retArr );
				}
			}
			return mainArr;
		}

		// Default delimiters are whitespace, e.g. "compiler  runtime" gives {"compiler",
		// "runtime"}.
		StringTokenizer st = new StringTokenizer( obj.toString() );
		mainArr = new String[st.countTokens()];

		for ( int i=0; i < mainArr.length && st.hasMoreTokens(); i++ ) {
			mainArr[i] = st.nextToken();
		}

		return mainArr;
	}

	/*
		self test only

	*/
	public static void main ( String[] argv ) {
		try {

			// argv[0] may carry a "#case" suffix, as in the constructor.
			JckTestDescription jtd = new JckTestDescription( argv[0] );

			jtd.parseConfig();
			System.out.println( jtd );

		} catch ( Exception e ) {
			Logger.reportException(e);
		}
		System.out.println( "Out of main!!!" );
	}
}
