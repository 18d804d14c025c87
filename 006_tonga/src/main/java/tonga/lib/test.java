/*
 * Evaluates shell test expressions, returning 0 for true and 1 for false. The public array entry
 * point first pads argument lists of one or two tokens into a three-token comparison or a
 * two-token unary form. It then builds a TestStack and evaluates it recursively. The evaluator
 * pops a node: for -o, -a and ! it recurses for the operands, for comparison operators it pops two
 * values, and for unary flags it pops one, passing the work to the string, comparison and
 * file-check overloads. Any value it does not recognise falls back to a non-empty string test.
 */
package tonga.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import tonga.lib.testdir.TestNode;
import tonga.lib.testdir.TestStack;
import tonga.util.logger.Logger;

/**
*	The "test" operation.
*	
*	"-n"        test to see if string is not empty
*	"-z"        test to see if string is empty
*	"-d"        test to see if file is a directory
*	"-f"        test to see if file exists
*	"-r"        test to see if file is readable
*	"-s"        test to see if file is not empty
*	"-w"        test to see if file is writable
*	"-x"        test to see if file exists and is readable
*/
public class test 
{
	/**
	 * Applies a one-letter unary check. n and z look at the string itself, and every other letter
	 * treats param as a path. An unknown letter matches no case and returns 1.
	 */
	protected static int test( char ch, String param )
	{
		switch ( ch )
		{
			case 'n' :
				if ( ( param != null ) && ( param.length()    !=  0 ) )
				{
					return 0;
				}
				break;

			case 'z' :
				if ( ( param == null ) || ( param.length() == 0 ) )
				{
					return 0;
				}
				break;

			default :
			{
				File testFile = new File( param );

				switch ( ch )
				{
				case 'd' :
					if ( testFile.exists() && testFile.isDirectory() )
					{
						return 0;
					}
					break;

				case 'f' :
					if ( testFile.exists() )
					{
						Logger.debugMessage("File exists: " + testFile + " : " + ch);
						return 0;
					}
					break;

				case 'r' :
					if ( testFile.exists() && testFile.canRead() )
					{
						return 0;
					}
					break;
				
				case 's' :
					// A file counts as non-empty when its first read returns a byte; a read error
					// is logged and gives 1.
					try
					{
						if ( 
							( 
								testFile.exists() 
							) &&
							( 
								readFirstByte( testFile ) 
								!= 
								-1
							)
							)
						{
							return 0;
						}
						break;
					} catch ( IOException ioe )
					{
						Logger.reportException( ioe );
						break;
					}

				case 'w' :
					if ( testFile.exists() && testFile.canWrite() )
					{
						return 0;
					}
					break;

				// Checks existence and readability, the same as the r case.
				case 'x' :
					if ( testFile.exists() && testFile.canRead() )
					{
						return 0;
					}
					break;
				}					
			}
		}
		
		return 1;
	}
	
	/**
	 * Returns the first byte, or -1 at end of file, and closes the stream either way.
	 */
	private static int readFirstByte( File f ) throws IOException
	{
		FileInputStream in = new FileInputStream( f );
		try
		{
			return in.read();
		} finally
		{
			in.close();
		}
	}

	/**
	*	@return &nbsp;&nbsp;0 if param is neither null nor empty, else 1
	*/
	protected static int test( String param )
	{
		if ( ( param != null ) && ( !param.equals( "" ) ) )
		{
			return 0;
		} else
		{
			return 1;
		}
	}
	
	/**
	*	@return &nbsp;0 if param1 sep param2 holds, else 1
	*/
	protected static int test( String param1, String sep, String param2 )
	{
		// = and == compare text and fail when either side is null. != is true when exactly one
		// side is null, and false when both are.
		if ( sep.equals( "=" ) || sep.equals( "==" ) )
		{
			if ( ( param1 == null ) || ( param2 == null ) )				
			{
				return 1;
			} else
			{
				if ( param1.equals( param2 ) )
				{
					return 0;
				} else
				{
					return 1;
				}
			}
		} else if ( sep.equals( "!=" ) )
		{
			if ( ( param1 == null ) && ( param2 == null ) )				
			{
				return 1;
			} else if ( ( param1 != null ) && ( param2 == null ) )
			{
				return 0;
			} else if ( ( param1 == null ) && ( param2 != null ) )
			{
				return 0;
			} else
			{	
				if ( param1.equals( param2 ) )
				{
					return 1;
				} else
				{
					return 0;
				}
			}
		} else
		{
			// Every other operator needs both sides to parse as int; non-numeric input or an
			// unknown operator gives 1. Example: 10 -gt 9 gives 0, and 10 -gt x gives 1.
			int lparam = 0;
			int rparam = 0;
			try 
			{
				lparam = Integer.parseInt( param1 );
				rparam = Integer.parseInt( param2 );
			} catch ( NumberFormatException nfe )
			{
				return 1;
			}
	
			if ( sep.equals( "-eq" ) )
			{
				return ( lparam == rparam ? 0 : 1 );
			} else if ( sep.equals( "-ne" ) )
			{
				return ( lparam != rparam ? 0 : 1 );
			} else if ( sep.equals( "-gt" ) )
			{
				return ( lparam >  rparam ? 0 : 1 );
			} else if ( sep.equals( "-ge" ) )
			{
				return ( lparam >= rparam ? 0 : 1 );
			} else if ( sep.equals( "-lt" ) )
			{
				return ( lparam <  rparam ? 0 : 1 );
			} else if ( sep.equals( "-le" ) )
			{
				return ( lparam <= rparam ? 0 : 1 );
			} else
			{
				return 1;
			}
		}
	}

	/**
	 * Consumes nodes from ts as it evaluates, so each call leaves the stack just past the
	 * subexpression it read. An empty stack yields 1.
	 */
	protected static int test( TestStack ts )
	{
		int ret = 1;

		if ( ts.empty() )
		{
			return 1;
		}
		
		TestNode tn = (TestNode) ts.pop();
		String nodeValue = tn.getValue();

		int r1 = 0;
		int r2 = 0;

		if ( nodeValue.equals( "-o" ) )
		{
			// Both operands are evaluated even when the first already decides the result, because
			// each call must pop its own operand's nodes.
			r1 = test( ts );
			r2 = test( ts );

			if ((  r1 == 0 ) || ( r2 == 0 ) )
			{
				ret = 0;
			}
			return ret;
		} else if ( nodeValue.equals( "-a" ) )
		{
			r1 = test( ts );
			r2 = test( ts );

			if ((  r1 == 0 ) && ( r2 == 0 ) )
			{
				ret = 0;
			}
			return ret;
		} else if ( nodeValue.equals( "!" ) )
		{
			r1 = test( ts );
			ret = ( r1 != 0 ? 0 : 1 );
			return ret;
		}

		if  (
				nodeValue.equals( "=" )  ||
				nodeValue.equals( "!=" ) ||
				nodeValue.equals( "-eq" ) ||
				nodeValue.equals( "-ne" ) ||
				nodeValue.equals( "-gt" ) ||
				nodeValue.equals( "-lt" ) ||
				nodeValue.equals( "-ge" ) ||
				nodeValue.equals( "-le" )
		)
		{
			// The first value popped is the right operand and the second is the left, hence
			// test(a2, nodeValue, a1). With no operand left, the operator is tested as a non-empty
			// string and gives 0; with only one operand, the result is 1.
			String a1 = null;
			String a2 = null;
			if ( !ts.empty() )
			{
				a1 = ((TestNode) ts.pop()).getValue();
				if ( !ts.empty() )
				{
					a2 = ((TestNode) ts.pop()).getValue();
						
					return test( a2, nodeValue, a1 );
				} else
				{
					return 1;
				}
			} else
			{
				return test( nodeValue );
			}
		} else if ( nodeValue.equals( "-z" ) || nodeValue.equals( "-n" ) ||
					nodeValue.equals( "-r" ) || nodeValue.equals( "-w" ) ||
					nodeValue.equals( "-x" ) || nodeValue.equals( "-f" ) || 
					nodeValue.equals( "-d" ) || nodeValue.equals( "-s" )
		)
		{
			if ( !ts.empty() )
			{
				// charAt(1) turns -r into r, and so on, for the char overload. With nothing to
				// pop, the flag itself passes as a non-empty string.
				return test( nodeValue.charAt(1), ((TestNode) ts.pop()).getValue() );
			} else
			{
				return test( nodeValue );
			}
		} else
		{
			// A bare value is true when non-empty.
			return test( nodeValue );
		}
	}


	
	/**
	* @return Returns an Integer '0' for TRUE and '1' for FALSE, standard testOp style.
	*/
	public static Integer test( PrintWriter out, PrintWriter err, String [] argv )
	{
		// myargv aliases argv until a padded copy replaces it, so the == rewrite in the
		// three-token case changes the caller's array.
		String[] myargv = argv;
		String opValue = null;

		if ( argv == null )
		{
			return new Integer( 1 );
		} else if ( argv.length == 3 )
		{
			opValue = argv[ 1 ];
			if ( opValue.equals( "==" ) )
			{
				myargv[ 1 ] = "=";
			}
		} else if ( argv.length == 2 )
		{
			// test -s abc
			// test -x abc
			opValue = argv[ 1 ];
			// Padding with an empty string gives the three-token comparison shape. Example: abc =
			// becomes abc, =, and an empty string.
			if ( 
				opValue.equals( "=" ) ||
				opValue.equals( "!=" ) ||
				opValue.equals( "-eq" ) ||
				opValue.equals( "-ne" ) ||
				opValue.equals( "-gt" ) ||
				opValue.equals( "-lt" ) ||
				opValue.equals( "-ge" ) ||
				opValue.equals( "-le" )
			)
			// test abc =
			{
				myargv    = new String[ 3 ];
				myargv[0] = argv[0];
				if ( opValue.equals( "==" ) )
				{
					myargv[1] = "=";
				} else
				{
					myargv[1] = argv[1];
				}
				myargv[2] = "";
			}

			opValue = argv[ 0 ];
			// An operator in first place gets an empty left operand, so = abc becomes an empty
			// string, =, abc.
			if ( 
				opValue.equals( "=" ) ||
				opValue.equals( "!=" ) ||
				opValue.equals( "-eq" ) ||
				opValue.equals( "-ne" ) ||
				opValue.equals( "-gt" ) ||
				opValue.equals( "-lt" ) ||
				opValue.equals( "-ge" ) ||
				opValue.equals( "-le" )
			)
			// test = abc
			{
				myargv    = new String[ 3 ];
				myargv[0] = "";
				if ( opValue.equals( "==" ) )
				{
					myargv[1] = "=";
				} else
				{
					myargv[1] = argv[0];
				}
				myargv[2] = argv[1];
			}

		} else if ( argv.length == 1 )
		{
			// test =
			opValue = argv[ 0 ];

			// A lone operator becomes a comparison of two empty strings, and a lone -z or -n gets
			// an empty operand.
			if (
				opValue.equals( "=" ) ||
				opValue.equals( "!=" ) ||
				opValue.equals( "-eq" ) ||
				opValue.equals( "-ne" ) ||
				opValue.equals( "-gt" ) ||
				opValue.equals( "-lt" ) ||
				opValue.equals( "-ge" ) ||
				opValue.equals( "-le" )
			)
			{
				myargv    = new String[ 3 ];
				myargv[0] = "";
				if ( opValue.equals( "==" ) )
				{
					myargv[1] = "=";
				} else
				{
					myargv[1] = argv[0];
				}
				myargv[2] = "";
			} else if ( opValue.equals( "-z" ) || opValue.equals( "-n" ) )
			{
				myargv    = new String[ 2 ];
				myargv[0] = argv[0];
				myargv[1] = "";
			}
		}
		// Any other shape reaches the stack unchanged.
		return new Integer( test( new TestStack( myargv ) ) );
	}
	
	public static void main( String[] argv )
	{
		// The test result becomes the exit status.
		System.exit(
			test( new PrintWriter( System.out ), new PrintWriter( System.err ), argv ).intValue()
		);
		System.exit(
			test( new PrintWriter( System.out ), new PrintWriter( System.err ), argv ).intValue()
		);
	}
}
