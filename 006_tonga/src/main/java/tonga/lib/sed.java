/*
 * Runs a sed-style edit from command-line style arguments. The static sed method scans the tokens
 * twice: first to count -f, -e and plain tokens so it can size its arrays, then to fill them.
 * Script text comes from -f files, -e arguments, or the first plain token when neither option
 * appears. It is joined with newlines into one buffer and split back into lines, and those lines
 * plus the -n flag build the EditorCommandList held in edScript. That list's apply method then
 * runs on each input file in turn, and the method returns 0 on success and 1 on any usage or I/O
 * failure.
 */
package tonga.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.StringTokenizer;

/**
*	Implementation of SED.<br>
*/
public class sed
{
	public sed()
	{

	}
	
	/**
	 * Wraps pw in a BufferedWriter for the command list, so edited output goes to pw.
	 */
	public sed( String[] ops, boolean supress, PrintWriter pw ) throws IllegalArgumentException, NumberFormatException, java.io.IOException
	{
		edScript = new tonga.lib.seddir.EditorCommandList(
			ops, supress
		);		
		edScript.setBufferedWriter( 
			new BufferedWriter( pw )
		);
	}

	/**
	 * Same as the constructor above, but output goes to System.out.
	 */
	public sed( String[] ops, boolean supress ) throws IllegalArgumentException, NumberFormatException, java.io.IOException
	{
		edScript = new tonga.lib.seddir.EditorCommandList(
			ops, supress
		);		
		edScript.setBufferedWriter( 
			new BufferedWriter(
				new OutputStreamWriter( System.out )
			)
		);
	}

	/**
	 * The first pass only counts. -n is honoured only as the very first token; anywhere else it is
	 * counted as an input file.
	 */
	public static Integer sed( PrintWriter stdout, PrintWriter stderr, String[] cmd )
	{
		String[] infile = new String[0];
		String[] scriptfile = new String[0];
		String[] scriptcmd = new String[1];

		boolean suppressout  = false;
		boolean firstfileisscript = false;
		
		int fcnt = 0;
		int ecnt = 0;
		int icnt = 0;

		int itoken = 0;
		int ntokens = cmd.length;
		boolean eftoken = false;
		
		if ( ntokens > 0 && cmd[ 0 ].equals( "-n" ) )
		{
			itoken++;
		}
		
		for ( ; itoken < ntokens; itoken++ )
		{
			String tok = cmd[ itoken ];
			if ( tok.equals( "-f" ) )
			{
				eftoken = true;
				// "-f" needs a following argument
				if ( itoken + 1 >= ntokens )
					return new Integer( 1 );

				itoken++;
				fcnt++;
			}
			else if ( tok.equals( "-e" ) )
			{
				eftoken = true;
				// "-e" needs a following argument
				if ( itoken + 1 >= ntokens )
					return new Integer( 1 );

				itoken++;
				ecnt++;
			} else
			{
				icnt++;
			}
		}

		// With no -e or -f, the first plain token is the script, so one count moves from input
		// files to script commands. Example: -n s/a/b/ f1 f2 gives icnt 3 here, then ecnt 1 and
		// icnt 2.
		if ( !eftoken )
		{
			ecnt++;
			icnt--;
			firstfileisscript = true;
		}

		// icnt is -1 only when no plain token is left to serve as the script, as with an empty or
		// -n-only argument list.
		if ( icnt < 0 )
			return new Integer( 1 );

		suppressout  = false;
		infile = new String[ icnt ];
		scriptfile = new String[ fcnt ];
		scriptcmd = new String[ ecnt ];
		itoken = 0;
		fcnt = 0;
		ecnt = 0;
		icnt = 0;

		int lcnt = 0;
		StringBuffer sb = new StringBuffer();
		
		if ( cmd[ 0 ].equals( "-n" ) )
		{
			suppressout = true;
			itoken++;
		}
		
		for ( ; itoken < ntokens; itoken++ )
		{
			String tok = cmd[ itoken ];
			if ( tok.equals( "-f" ) )
			{
				itoken++;
				scriptfile[ fcnt ] = cmd[ itoken ];

				try
				{
					// A -f file that cannot be read ends the run with 1 and prints nothing to
					// stderr.
					lcnt += concatenateFileToScript(
						sb, scriptfile[ fcnt ]
					);
					fcnt++;
				} catch ( Exception e )
				{
					return new Integer( 1 );
				}
			} else if ( tok.equals( "-e" ) )
			{
				itoken++;
				scriptcmd[ ecnt ] = cmd[ itoken ];

				sb.append( scriptcmd[ ecnt ] + "\n" );
				ecnt++;
				lcnt++;
			} else if
				(
					firstfileisscript &&
					( scriptcmd[ 0 ] == null )
				)
			{
				// scriptcmd[0] is null only until the first plain token claims it, so later plain
				// tokens fall to the input-file branch.
				scriptcmd[ 0 ] = tok;
				firstfileisscript = false;

				sb.append( scriptcmd[ ecnt ] + "\n" );
				ecnt++;
				lcnt++;
			} else
			{
				// Any token that is not part of the script is an input file.
				infile[ icnt++ ] = tok;
			}
		}

		while ( itoken < ntokens )
		{
			String tok = cmd[ itoken++ ];
			infile[ icnt ] = tok;
			icnt++;
		}

		// lcnt grows by one for each -e argument and each script file line, so ecmds starts at that
		// size and grows when an -e argument spans several lines.
		String[] ecmds = new String[ lcnt ];
		// Re-reading the joined text splits multi-line -e arguments into separate commands.
		BufferedReader script = new BufferedReader( new StringReader( sb.toString() ) );
		int x = 0;
		String s = null;
		try
		{
			while ( ( s = script.readLine() ) != null )
			{
				if ( x == ecmds.length )
				{
					String[] grown = new String[ x + 1 ];
					System.arraycopy( ecmds, 0, grown, 0, x );
					ecmds = grown;
				}
				ecmds[ x ] = s;
				x++;
			}

			// Input is read only from the named files, in argument order, all edited by this one
			// command list.
			sed sedobj = new sed( ecmds, suppressout, stdout );
			for ( int ifil = 0; ifil < icnt; ifil++ )
			{
				BufferedReader lnr = new BufferedReader( new FileReader( infile[ ifil ] ) );
				try
				{
					sedobj.edScript.apply( lnr );
				} finally
				{
					lnr.close();
				}
			}
		} catch ( Exception e )
		{
			stderr.println( e.toString() );
			return new Integer( 1 );
		}
		return new Integer( 0 );
	}

	/**
	 * Splits on whitespace with no quote handling, so a script containing spaces must come through
	 * the array overload.
	 */
	public static Integer sed( PrintWriter stdout, PrintWriter stderr, String cmd )
	{
		StringTokenizer stok = new StringTokenizer( cmd );
		String[] tokens = new String[ stok.countTokens() ];
		int itoken = 0;
		while ( stok.hasMoreTokens() )
		{
			tokens[ itoken++ ] = stok.nextToken();
		}
		return sed( stdout, stderr, tokens );
	}

	/**
	 * Appends each line of filename to sb with a newline and returns the line count, which the
	 * caller adds to lcnt.
	 */
	private static int concatenateFileToScript( StringBuffer sb, String filename ) throws java.io.IOException
	{
		int lcnt = 0;
		BufferedReader lnr = new BufferedReader( new FileReader( filename ) );
		String s = null;
		while ( ( s = lnr.readLine() ) != null )
		{
			sb.append( s + "\n" );
			lcnt++;
		}
		lnr.close();
		return lcnt;
	}
	
	/**
	 * Closing both writers flushes them before the result becomes the exit status.
	 */
	public static void main( String[] args )
	{
		PrintWriter pw1 = new PrintWriter( System.out );
		PrintWriter pw2 = new PrintWriter( System.err );

		Integer x = sed( pw1, pw2, args );
		pw1.close();
		pw2.close();
		System.exit( x.intValue() );
	}

	/**
	 * Set by the constructors that take arguments; stays null with the no-argument constructor.
	 */
	tonga.lib.seddir.EditorCommandList edScript = null;
}
