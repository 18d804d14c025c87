package tonga.lib.seddir;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.lib.regexp.SimpleRegularExpression;

/**
 * The sed stream editor: compiles a script into a list of editor commands
 * and applies them to each input line.
 *
 * @see            tonga.lib.regexp.SimpleRegularExpression
 */
public class EditorCommandList
{
  // boolean for d command
  private boolean dSignal = false;

  // scriptLine position
  private int sPos = 0;

  // input line number
  private int inputLineNumber = 0;

  // script line number - used by this routine
  // to locate text to the closing right bracket
  private int scriptLineNumber = 0;

  // holds the editor commands
  private Vector vnodes = new Vector();
  
  // Left bracket
  private static final char LEFT_BRACE = '{';

  // Right bracket
  private static final char RIGHT_BRACE = '}';

  // Hold store of write to files
  private static Hashtable wStore = new Hashtable();

  private boolean commandq = false;

  // last command executed
  private char lastCommand = 0;
  
  // s substitution made
  private boolean subs = false;
  
  // for streams
  private BufferedWriter bufferedWriter = null;
  
  // suppress default output
  private boolean suppressOut = false;
  
  // line length for listing
  private static final int LLENGTH = 71;
  
  /**
  * compiles the script with default output enabled
  * @param String[] commandArgs
  * @constructor
  */
  public EditorCommandList(String[] commandArgs) throws IllegalArgumentException, NumberFormatException, IOException 
  {
    this(commandArgs,false);
  }
 
  /**
  * compiles the script
  * <br><b>throws 
  * IllegalArgumentException <br>
  * NumberFormatException <br>
  * IOException </b><br>
  * @param String[] commandArgs
  * @param boolean suppressOutArg - the -n parameter
  * @constructor
  */
  public EditorCommandList(String[] commandArgs, boolean suppressOutArg) throws IllegalArgumentException, NumberFormatException, IOException 
  {
	  	this(0,0,0,commandArgs,suppressOutArg);
  }

  /**
  * the sed editor loop
  * <br><b>throws 
  * IOException </b><br>
  * @param BufferedReader br
  */
  public void apply(BufferedReader br) throws IOException
  {
	// set current executing command node
	EditorCommand ecn = vnodes.isEmpty() ? null : (EditorCommand)vnodes.firstElement();

	// create an initial read
	String p = br.readLine();

	// it is for a and r commands
	StringBuffer appendText = new StringBuffer();

	// pattern space
	StringBuffer patternSpace = null;

	// hold space
	StringBuffer holdSpace = null;

	if(p != null)
	{
	patternSpace = new StringBuffer(p); 
	inputLineNumber++;
	subs = false;
	}

	// process each input line
	while(p != null)
	{
	// create hold space once; it keeps its contents across input lines
	if(holdSpace == null)
	{
	holdSpace = new StringBuffer();
	}

	// re-set deleted signals
	dSignal = false;

	// execute a command list for each pattern space
	apply(ecn,patternSpace,holdSpace,appendText,br);

	// '%' is set only by N at end of input; the loop ends without printing the pattern space or
	// any queued append text.
	if(lastCommand == '%')
	{
	//no print
	break;
	}

	// Unless -n is given, the pattern space is printed unless d, D or c set dSignal; an empty input
	// line still prints.
	if(!suppressOut && patternSpace.length() > 0 && !dSignal)
	{
	toOut(patternSpace.toString());
	}
	
	// autoprint an empty pattern space unless it was deleted
	else if(!suppressOut && !dSignal)
	{
	toOut(patternSpace.toString());
	}

	// Text queued by a and r follows the pattern space line and is printed even when that line was
	// deleted.
	if(appendText.length() > 0)
	{
	toOut(appendText.toString());
	}

	// re-set append text
	appendText = new StringBuffer();

	// re-set deleted signals
	dSignal = false;

	// check for quit
	if(lastCommand == 'q')
	{
		// q stops only after the pattern space and the queued text have been written.
		break;
	}
	else if(lastCommand == 'D')
	{
		// keep the remaining pattern space for the next iteration
	}
	else
	{
		// get next input line
		p = br.readLine();

		if(p != null)
		{
		patternSpace = new StringBuffer(p);
		inputLineNumber++;
		subs = false;
		}
	}

	// end while
	}

	// get and close stored write files
	Enumeration e = wStore.keys();
	// wStore is static, so these writers are shared by every list, including nested blocks, and
	// are closed once after the input ends; a later apply reopens them for appending.
	while(e.hasMoreElements())
	{
	String k = (String)e.nextElement();
	PrintWriter bw = (PrintWriter)wStore.get(k);
	bw.close();
	}
	// closed writers are dropped so a later list opens its own
	wStore.clear();

	// end method
	}

  /**
  * closes any previous writer and sets the new one
  * <br><b>throws 
  * IOException </b><br>
  * @param BufferedWriter bw for writing to a stream
  */
  public void setBufferedWriter(BufferedWriter bw) throws IOException
  {
  // Replacing the writer closes the previous one, so the caller must not keep using it.
  if(bufferedWriter != null)
  {
  bufferedWriter.close();
  }

  bufferedWriter = bw;
  }

  /**
  * @param EditorCommand ecn
  * @param patternSpace  
  * @param holdSpace  
  * @param appendText  
  * <br><b>throws 
  * IOException </b><br>
  * @param BufferedReader br
  */
  private boolean apply(EditorCommand ecn, StringBuffer patternSpace, StringBuffer holdSpace, StringBuffer appendText, BufferedReader br) throws IOException
  {
	// looping and move values
	int nl = 0;

	// text to print for a,c and i
	String[] text = null;

	// write file
	String wfile = null;

	// return value if no editor commands
	// are present to proceed back up to loop in method apply
	boolean ret = true;

	// line separator
	String lSep = System.getProperty("line.separator");

	// temp holder
	String tmp = null;

	// next input line
	String p = null;

	// range checking
	boolean inRange = false;

	// t branching test
	boolean tst = false;

	// check for no edit commands
	if(vnodes.isEmpty())
	{
	// An empty script leaves the pattern space unchanged, and the caller then prints it.
	return ret;
	}

	// check to see if it is the last line
	boolean lastLine = false;

	try
	{
	// Peeks one character to learn whether this pattern space holds the last input line. Reset is
	// only needed when a character was consumed; at end of input nothing was read.
	br.mark(1);
	lastLine = br.read() == -1; // first char tests -1 or EOF
	if(!lastLine)
	{
	br.reset();
	}
	}
	catch(IOException e)
	{
	// do nothing
	}

	// iterate over the commands
	while(ecn != null)
	{
	// get the addresses
	EditorAddress elo = null;
	EditorAddress ehi = null;

	elo = ecn.getAddressLo();

	if(elo == null)
	{
	inRange = true;
	}
	else
	{
	ehi = ecn.getAddressHi();

	// A range stays open through the command's own inRange flag, which persists across calls, so
	// the start address is not tested again until the end address closes the range.
	if(ehi != null && ecn.isInRange())
	{
	// the first address was found at an earlier iteration thru this
	// method, so just fall thru if the hi/end address isn't found
	inRange = true;
	}
	else
	{
	inRange = checkAddress(elo, br, patternSpace);
	ecn.setInRange(inRange);
	}

	// check range end
	if(ehi != null && inRange)
	{
	// leave the range once the end address matches
	ecn.setInRange(!checkAddress(ehi, br, patternSpace));
	}

	// '!' selects the lines outside the address or the whole range.
	if(ecn.isNegative())
	{
	inRange = !inRange;
	if(ehi == null)
	{
	ecn.setInRange(inRange);
	}
	}
	}

	// perform this command
	if(inRange)
	{
	// get command
	char c = ecn.getCommand();

	// set last command
	lastCommand = c;

	// The end address has already been tested against this same pattern space, so the line that
	// closes a range still runs the command once.
	switch(c)
	{
	case(':'):
	// label - do nothing and advance
	ecn = ecn.getNext();
	break;

	case('='):
	// print input line number
	toOut(Integer.toString(inputLineNumber));
	ecn = ecn.getNext();
	break;

	case('D'):
	// text up to the first newline of PS is deleted
	tmp = patternSpace.toString();
	// Lines joined by N use the platform line separator, so D, P and the s P flag search for that
	// same separator. With "\n" and pattern space "a\nb", D leaves "b".
	nl = tmp.indexOf(lSep);
	if(nl != -1)
	{
	tmp = tmp.substring(nl+lSep.length());
	// the rest is not printed at the end of this cycle
	dSignal = true;
	}
	else
	{
	// without a separator D acts as d and the next line is read
	tmp = new String();
	dSignal = true;
	lastCommand = 'd';
	}
	patternSpace.setLength(0);
	patternSpace.append(tmp);
	// D ends this cycle; after a separator the outer loop reruns the script on the remaining
	// text without reading a new line.
	ecn = null;
	break;

	case('G'):
	// Append a line separator and the contents of the HS to the contents of the PS
	patternSpace.append(lSep + holdSpace.toString());
	ecn = ecn.getNext();
	break;

	case('H'):
	// Append a line separator and contents of the PS to the contents of the HS
	holdSpace.append(lSep + patternSpace.toString());
	ecn = ecn.getNext();
	break;

	case('N'):
	// Print any pending text from append command
	if(appendText.length()>0)
	{
	toOut(appendText.toString());
	appendText.setLength(0);
	}

	// read the next input line & append to PS with separator
	p = br.readLine();

	if(p != null)
	{
	// N joins with the platform separator: "a" and "b" become "a" + lSep + "b".
	tmp = patternSpace.toString() + lSep +  p;
	patternSpace.setLength(0);
	patternSpace.append(tmp);
	inputLineNumber++;
	ecn = ecn.getNext();
	}
	else
	{
	// exit without printing
	lastCommand = '%';
	// At end of input N marks '%', so the outer loop stops without printing.
	ecn = null;
	}

	break;

	case('P'):
	// print the PS up to the first line separator, or all of it
	tmp = patternSpace.toString();
	nl = tmp.indexOf(lSep);
	if(nl != -1)
	{
	toOut(tmp.substring(0,nl));
	}
	else
	{
	toOut(tmp);
	}
	ecn = ecn.getNext();
	break;

	case('a'): 
	// queue text for insertion
	text = ecn.getText();
	if(text.length>0)
	{
	// system line separator used
	if(appendText.length()>0)
	{
	// Consecutive a commands accumulate; each new block starts on its own line after any queued
	// text.
	appendText.append(lSep + text[0]);
	}
	else
	{
	appendText.append(text[0]);
	}
	}
	// remaining text lines
	for(int i=1;i<text.length;i++)
	{
	appendText.append(lSep + text[i]);
	}
	text = null;

	ecn = ecn.getNext();
	break;

	case('b'):
	// branch to label or end of script
	ecn = ecn.getBranch();
	if(ecn == null)
	{
	// A branch with no resolved target falls off the end; returning false tells an enclosing block
	// to stop as well.
	ret = false;
	}
	break;

	case('c'):
	// delete pattern space
	patternSpace.setLength(0);

	// tell method apply we have deleted
	// PS so we don't reprint it
	dSignal = true;

	// replace the selected lines with text
	if(ehi == null || !ecn.isInRange() || lastLine)
	{
	String[] cptext = ecn.getText();
	for(int i=0;i<cptext.length;i++)
		{
			toOut(cptext[i]);
		}
	}
	// c ends the cycle like d; dSignal keeps the emptied pattern space from being printed.
	ecn = null;
	break;

	case('d'):
	// delete the pattern space
	patternSpace.setLength(0);

	// tell method apply we have deleted
	// PS so we don't reprint it
	dSignal = true;

	// switch out of these iterations thru method apply
	ecn = null;
	break;

	case('g'):
	// copy whole HS into PS
	patternSpace.setLength(0);
	patternSpace.append(holdSpace.toString());
	ecn = ecn.getNext();
	break;

	case('h'):
	// copy whole PS into HS
	holdSpace.setLength(0);
	holdSpace.append(patternSpace.toString());
	ecn = ecn.getNext();
	break;

	case('i'):
	// print text
	text = ecn.getText();

	for(int i=0;i<text.length;i++)
	{
	toOut(text[i]);
	}
	ecn = ecn.getNext();
	break;

	case('l'):
	// List the pattern space with special characters escaped
	listPatternSpace(patternSpace);

	// advance to next command
	ecn = ecn.getNext();
	break;

	case('n'):
	// First print the line, unless -n is given
	tmp = patternSpace.toString();
	if(!suppressOut)
	{
	toOut(tmp);
	}

	// clear the buffer for the read of next line
	patternSpace.setLength(0);

	// read the next input line
	p = br.readLine();

	// At end of input n leaves the pattern space empty and continues with the next command.
	if(p != null)
	{
	patternSpace.append(p);
	inputLineNumber++;
	}
	else
	{
	// no more input
	lastLine = true;
	}

	// next command
	ecn = ecn.getNext();
	break;

	case('p'):
	// unconditional print pattern space
	tmp = patternSpace.toString();
	toOut(tmp);

	// ok next command
	ecn = ecn.getNext();
	break;

	case('q'):
	// quit command
	ecn = null;
	break;

	case('r'):
	// Add the file lines to the append buffer if the file name is not null
	if(ecn.getFile()!= null)
	{
	// The file is opened each time r runs, so its contents at that moment are queued with the a
	// text.
	BufferedReader bx = new BufferedReader(new FileReader(ecn.getFile()));
	String s = null;

	while((s=bx.readLine()) != null)
	{
	if(appendText.length()>0)
	{
	appendText.append(lSep + s);
	}
	else
	{
	appendText.append(s);
	}
	}
	bx.close(); bx = null; s = null;
	}

	// next command
	ecn = ecn.getNext();
	break;

	case('s'):
	// substitute
	tmp = patternSpace.toString();
	patternSpace.setLength(0);

	tst = substitute(tmp,ecn.getRE(),ecn.getReplacement(),ecn.getOccurrence(),ecn.isGlobal(),patternSpace);
	subs = subs || tst;

	if(tst)
	{
	if(ecn.isPrint())
	{
	toOut(patternSpace.toString());
	}

	wfile = ecn.getFile();
	if(wfile != null)
	{
	// An empty w file name writes to the normal output instead of a file.
	if(wfile.length() > 0)
	{
	// The writer was opened at compile time under this same name.
	PrintWriter bw = wWriter(wfile);
	bw.println(patternSpace.toString());
	}
	else
	{
	toOut(patternSpace.toString());
	}
	}
	}
	// The P flag prints the text up to the first line separator, or the whole pattern space if
	// there is none, whether or not a substitution was made.
	if(ecn.isCopyInitial())
	{
	tmp = patternSpace.toString();
	nl = tmp.indexOf(lSep);
	if(nl != -1)
	{
	toOut(tmp.substring(0,nl));
	}
	else
	{
	toOut(tmp);
	}
	}
	ecn = ecn.getNext();
	break;

	case('t'):
	// branch if s successful
	if(subs)
	{
	ecn = ecn.getBranch();
	if(ecn == null)
	{
	ret = false;
	}
	}
	else
	{
	ecn = ecn.getNext();
	}

	// test and reset test
	subs = false;
	break;

	case('w'):
	wfile = ecn.getFile();
	if(wfile != null && wfile.length() > 0)
	{
	PrintWriter bw = wWriter(wfile);
	bw.println(patternSpace.toString());
	}
	else
	{
	toOut(patternSpace.toString());
	}
	ecn = ecn.getNext();
	break;

	case('x'):
	// Exchange contents of PS and HS
	tmp = patternSpace.toString();
	patternSpace.setLength(0);
	patternSpace.append(holdSpace.toString());
	holdSpace.setLength(0);
	holdSpace.append(tmp);
	ecn = ecn.getNext();
	break;

	case('y'):
	// transform
	transform(ecn.getSourceArray(),ecn.getTargetArray(),patternSpace);
	ecn = ecn.getNext();
	break;

	case('{'):
	// apply the nested command list
	EditorCommandList ecl = ecn.getCommandList();
	ecl.inputLineNumber = inputLineNumber;
	ecl.bufferedWriter = bufferedWriter;
	ecl.dSignal = false;
	ecl.subs = subs;
	// The block shares the same pattern, hold and append buffers, so its edits are visible to the
	// commands after it.
	ret = ecl.apply(ecl.vnodes.isEmpty() ? null : (EditorCommand)ecl.vnodes.firstElement(),
	patternSpace,holdSpace,appendText,br);
	inputLineNumber = ecl.inputLineNumber;

	// referenced by t command
	if(!subs)
	{
	// A substitution inside the block counts for a later t outside it; an earlier outer one is
	// kept.
	subs = ecl.subs;
	}
	lastCommand = ecl.lastCommand;
	dSignal = dSignal || ecl.dSignal;

	// c, q, d and D inside a block end the whole cycle, not just the block.
	if(lastCommand == 'c')
	{
	ecn = null;
	}
	else if(lastCommand == 'q')
	{
	ecn = null;
	}
	else if(lastCommand == 'd')
	{
	ecn = null;
	}
	else if(lastCommand == 'D')
	{
	ecn = null;
	}
	else if(ret)
	{
	// advance
	ecn = ecn.getNext();
	}
	else
	{
	// no more commands found
	ecn = null;
	}
	break;

	case(EditorCommandList.RIGHT_BRACE):
	ecn = ecn.getNext();
	break;

	} // end switch

	} // end if in range
	else
	{
	// advance
	ecn = ecn.getNext();
	}
	
	} // end while

	return ret;
	}

  /**
  * @param EditorAddress eaddress
  * @param BufferedReader br
  * @param StringBuffer patternSpace
  */	
  private boolean checkAddress(EditorAddress eaddress,BufferedReader br,StringBuffer patternSpace)
  {
	boolean inRange = false;

	// check for line number
	if(eaddress.isLineNumber())
	{
	try
	{
	// Line addresses compare with the running input line count, which N and n also advance.
	inRange = inputLineNumber == eaddress.getLineNumber();
	}
	catch(AddressTypeException e)
	{
	inRange = false;
	}
	}
	// check for last line
	else if(eaddress.isLastLine())
	{
	inRange = false;

	try
	{
		// The same one-character peek as in apply: '$' matches only when no input remains.
		br.mark(1);
		inRange = br.read() == -1;
		if(!inRange)
		{
		br.reset();
		}
	}
	catch(IOException e) {}
	}
	// check RE
	else if(eaddress.isRE())
	{
	try
	{
	inRange = eaddress.getRE().step(patternSpace.toString());
	}
	catch(AddressTypeException e)
	{
	inRange = false;
	}
	}

	return inRange;
 }

  /** Replaces the n-th match, or every match if g is set
  * <br>
  * @param String si <br>
  * @param SimpleRegularExpression sre <br>
  * @param String r <br>
  * @param int n     <br>
  * @param boolean  true if g option, false if not <br>
  * @param StringBuffer  subBuf receives the result <br>
  * @return boolean sub successful
  */
  private boolean substitute(String si, SimpleRegularExpression sre,String r, int n, boolean g,StringBuffer subBuf)
  {
  String so = new String();
  
  subBuf.setLength(0);

  boolean m = true;
  boolean substituted = false;
  int occurrence = 0;
  int b = 0;
  int e = 0;

  m = sre.step(si);

  while(m)
  {
	occurrence++;
	e = sre.getMatchEnd();

	// Example: si "aXbXc", RE "X", r "-", n 2, no g. The first match copies "aX", the second gives
	// "aXb-", and the tail "c" yields "aXb-c". With g the result is "a-b-c".
	if(g || (occurrence == n))
	{
		b = sre.getMatchBegin();
		so = so + si.substring(0, b) + r;
		substituted = true;
	}
	else
	{
		/* no substitution */
		b = sre.getMatchBegin();
		so = so + si.substring(0, e);
	}
	if(e == b && e >= si.length())
	{
		// an empty match at the end leaves nothing more to search
		g = false;
		n = occurrence;
	}
	else if(e == b)
	{
		// an empty match copies one character so the search moves on
		so = so + si.charAt(e);
		e++;
	}
	si = si.substring(e);

	// Without g the search stops right after the n-th match; each later step runs only on the
	// remaining suffix.
	if(g || (occurrence != n))
	{
		m = sre.step(si);
	}
	else
	{
		m = false;
	}
  }

  so = so + si;

  subBuf.append(so);

  // returned for t command
  return substituted;
  }

  /**
  * @param char[] in
  * @param char[] out
  * @param StringBuffer sb
  */
  private void transform(char[] in, char[] out, StringBuffer sb)
  {
  char c = (char)0;
  int k = 0;

  // Each character is mapped by the first equal entry in in. in and out have equal length, checked
  // in createYCommand, so out[k] is in range.
  for(int i=0;i<sb.length();i++)
  {
  c = sb.charAt(i);

  for(k=0;k<in.length;k++)
  {
	  if(c==in[k])
	  {
		  break;
	  }
  }
  if(k<in.length)
  {
	  sb.setCharAt(i,out[k]);
  }
  }
  }

  /* the writer of a w file; one closed by an earlier apply is reopened for appending */
  private static PrintWriter wWriter(String wfile) throws IOException
  {
  PrintWriter bw = (PrintWriter)wStore.get(wfile);
  if(bw == null)
  {
  bw = new PrintWriter(new BufferedWriter(new FileWriter(wfile,true)));
  wStore.put(wfile,bw);
  }
  return bw;
  }

  /* write a line to the output stream or the console */
  private void toOut(String s) throws IOException
  {
  if(bufferedWriter != null)
  {
  bufferedWriter.write(s,0,s.length());
  bufferedWriter.newLine();
  bufferedWriter.flush();
  }
  else
  {
  // write to default console
  System.out.println(s);
  }
  }

  /**
  * compile the script into a list of commands
  * <br><b>throws 
  * IOException <br>
  * NumberFormatException <br>
  * IllegalArgumentException </b><br>
  * @param int firstIndex
  * @param int pos
  * @param int depth - nesting depth of braces, 0 for the top level
  * @param String[] commandArgs
  * @param boolean suppressOutArg
  * @constructor
  */
  private EditorCommandList(int firstIndex,int pos, int depth, String[] commandArgs, boolean suppressOutArg)
              throws IllegalArgumentException, NumberFormatException, IOException
  {
    // pre-compile into a list of commands

    suppressOut = suppressOutArg;

    // indicator command is text input
    boolean textInput = false;

    // Sed editor command
    EditorCommand ecn = null;
    EditorCommand ecnLast = null;

    // temporary text buffer
    Vector vtext = new Vector();

    // iterate through command parameters
    int i = firstIndex;
    while(i<commandArgs.length)
    {
      String s = commandArgs[i];
      // Each array entry is one script line; null entries are skipped.
      if(s == null)
      {
        i++;
        continue;
      }

      if(!textInput)
      {
        char c = (char)0;

        if(i==firstIndex)
        {
          sPos = pos;
        }
        else
        {
          sPos = 0;
        }

        while(sPos<s.length())
      {
        // advance pos past any separators and white space
        while(sPos<s.length())
        {
          c = s.charAt(sPos);
          if(c==';' || c == ' ')
          {
            sPos++;
          } else {
            break;
          }

        }

        if(sPos==s.length())
        {
          break;
        }

        // check for end of a command list
        if(s.charAt(sPos)==RIGHT_BRACE)
        {
          // A closing brace ends this nested list. The caller reads scriptLineNumber and sPos to
          // resume.
          sPos++;
          scriptLineNumber = i;
          return;
        }

        // create a command node
        ecn = new EditorCommand();

        int nAddr = createAddresses(s,ecn);

        // advance pos to past any initial white space
        while(sPos<s.length())
        {
        if(s.charAt(sPos) == ' ')
        {
          sPos++;
        } else {
          break;
        }
        }

        // create the command
        c = createCommand(depth,s,ecn);

        if((nAddr>0) && ((c == (char)0) || (c=='#')))
        // no command follows the addresses
        {
          throw new IllegalArgumentException("No addresses allowed: " + s);
        }

        if((nAddr > 1) && (c=='a' || c=='i' || c=='q' || c=='='))
        {
        throw new IllegalArgumentException("Only one address allowed" + s);
        }

        // skip over comment lines
        if(c=='#')
        {
          continue;
        }

        if(ecnLast != null)
        {
          ecnLast.setNext(ecn);
        }
        ecnLast = ecn;

        vnodes.add(ecn);

        if(c=='{')
        {
          // a backslash right after the brace ends this line
          if(sPos<s.length() && s.charAt(sPos)=='\\')
          {
            break;
          }
          // begin a list of commands
          // execute a recursive call to process these
          EditorCommandList eC = new EditorCommandList(i,sPos,depth+1,commandArgs,suppressOutArg);

          // assign the newly returned EditorCommandList to the block '{' command
          ecn.setCommandList(eC);

          // continue at the line of the closing brace
          i = eC.scriptLineNumber;

          // and at the position after it
          sPos = eC.sPos;

          // go on with the rest of that line
          s = commandArgs[i];
          continue;
        }

        // check to see if the following lines are text input
        if(c=='a' || c=='c' || c=='i')
        {
          // The following script lines are text for this command, up to and including the first
          // one without a backslash.
          textInput = true;
        }
        } /* end while position < length */
      } else { // text input
        // test if end of text

        int j = s.lastIndexOf('\\');
        // A text line with no backslash ends the text; otherwise only the part before its last
        // backslash is kept, so "one\" adds "one".
        if(j==-1)
        {
          // last text line
          textInput = false;
          vtext.add(s);
          String[] textArray = new String[vtext.size()];
          vtext.copyInto(textArray);
          // establish the list of text lines
          ecn.setText(textArray);
          // and reset the temporary text buffer on next loop
          vtext = new Vector();
        } else {
          // continued text line
          vtext.add(s.substring(0,j));
        }
      } // end else between text input/not text input
      i++;
    } // end while for each script line

    if(depth == 0)
    {
      // Labels are checked and branches resolved once, from the outermost list, so a branch can
      // reach a label inside any block.
      if(duplicateLabel(this))
      {
        throw new IllegalArgumentException("Duplicate label");
      }
      resolveBranches(this);
    }

  } // end main constructor method

  /**
  * @param StringBuffer si
  * <br><b>throws 
  * IOException </b><br>
  */
  private void listPatternSpace(StringBuffer si) throws IOException
  {
  StringBuffer so = new StringBuffer();

  // octal strings
  String oHi = null;
  String oHiPad = null;

  for(int i=0;i<si.length();i++)
  {
  char c = si.charAt(i);

  switch(c)
  {
  case('\\'):
  lCommandAdd(so,"\\\\");
  break;

  // control characters with C style escapes
  case((char)(7)):
  lCommandAdd(so,"\\a");
  break;

  case((char)(8)):
  lCommandAdd(so,"\\b");
  break;

  case((char)(12)):
  lCommandAdd(so,"\\f");
  break;

  case((char)(13)):
  lCommandAdd(so,"\\r");
  break;

  case((char)(9)):
  lCommandAdd(so,"\\t");
  break;

  case((char)(11)):
  lCommandAdd(so,"\\v");
  break;

  default:
  // Other control characters are written as a backslash and three octal digits: code 1 as "\001",
  // 127 as "\177".
  if(Character.isISOControl(c))
  {
  int ii = (int)c;

  if(ii > 256)
  {
  // pad to three octal digits
  oHi = Integer.toOctalString(ii/256);
  if(oHi.length() == 3)
  {
  oHiPad = oHi;
  }
  else if(oHi.length() == 2)
  {
  oHiPad = "0" + oHi;
  }
  else if(oHi.length() == 1)
  {
  oHiPad = "00" + oHi;
  }

  lCommandAdd(so,"\\" + oHiPad);

  ii /= 256;

  }

  // pad to three octal digits
  oHi = Integer.toOctalString(ii);
  if(oHi.length() == 3)
  {
  oHiPad = oHi;
  }
  else if(oHi.length() == 2)
  {
  oHiPad = "0" + oHi;
  }
  else if(oHi.length() == 1)
  {
  oHiPad = "00" + oHi;
  }

  lCommandAdd(so,"\\" + oHiPad);

  }
  else
  {
  lCommandAdd(so,c);
  }
  break;

  }
  }

  // The final partial line is printed; an empty pattern space prints nothing.
  if(so.length()>0)
  {
  toOut(so.toString());
  }


}

  private void lCommandAdd(StringBuffer so, String s) throws IOException
  {
	// The line wraps before an escape would pass 71 characters and ends with a backslash, so an
	// escape sequence is never split.
	if((so.length() + s.length()) > LLENGTH)
	{
		so.append("\\");
		toOut(so.toString());
		so.setLength(0);
	}

	so.append(s);
  }

  private void lCommandAdd(StringBuffer so,char c) throws IOException
  {
	if(((so.length() + 1) > LLENGTH))
	{
		so.append("\\");
		toOut(so.toString());
		so.setLength(0);
	}

	so.append(c);
  }

  /**
  * <b>helpers to create constructor</b>
  * <br>
  * @param EditorCommandList root
  */
  private void resolveBranches(EditorCommandList root)
  {
    Enumeration enumr = vnodes.elements();
    while(enumr.hasMoreElements())
    {
      EditorCommand ecn = (EditorCommand)enumr.nextElement();

      if(ecn.isCommandList())
      {
        ecn.getCommandList().resolveBranches(root);
      } else {
        char c = ecn.getCommand();
        if(c == 'b' || c=='t')
        {
          String l = ecn.getLabel();
          ecn.setBranch(l == null ? null : root.findLabel(l));
        }
      }
    }
  }

  /**
  * <b>check unique label requirement</b>
  * <br>
  * @param EditorCommandList root
  */
  private boolean duplicateLabel(EditorCommandList root)
  {
    boolean ret = false;

    Enumeration enumr = vnodes.elements();
    while(enumr.hasMoreElements())
    {
      EditorCommand ecn = (EditorCommand)enumr.nextElement();
      if(ecn.isCommandList())
      {
        ret = ecn.getCommandList().duplicateLabel(root);
      }
      if(ret) continue;
      char c = ecn.getCommand();
      if(c == ':')
      {
        String l = ecn.getLabel();
        if(l!= null)
        {
          // Counting from the root catches the same label declared in two different blocks.
          if(root.countLabel(l)>1)
          {
            ret = true;
            break;
          }
        }
      }
    }
    return ret;
  }

  /**
  * @param String s
  */
  private EditorCommand findLabel(String s)
  {
    Enumeration enumr = vnodes.elements();
    EditorCommand ret = null;
    while(enumr.hasMoreElements())
    {
      EditorCommand ecn = (EditorCommand)enumr.nextElement();
      if(ecn.isCommandList())
      {
        ret = ecn.getCommandList().findLabel(s);
      }
      if(ret != null) break;
      char c = ecn.getCommand();
      if(c == ':')
      {
        String s1 = s;
        String s2 = ecn.getLabel();
        // Labels are compared on their first 8 characters only, so "abcdefgh1" and "abcdefgh2"
        // name the same label.
        if(s1.length() > 8)
        {
          s1 = s1.substring(0,8);
        }

        if(s2.length() > 8)
        {
          s2 = s2.substring(0,8);
        }

        if(s1.equals(s2))
        {
          ret = ecn;
          break;
        }
      }
    }
    return ret;
  }

  /**
  * @param String s
  */
  private int countLabel(String s)
  {
    Enumeration enumr = vnodes.elements();
    int ret = 0;
    while(enumr.hasMoreElements())
    {
      EditorCommand ecn = (EditorCommand)enumr.nextElement();
      if(ecn.isCommandList())
      {
        ret += ecn.getCommandList().countLabel(s);
      }
      char c = ecn.getCommand();
      if(c == ':')
      {
        String s1 = s;
        String s2 = ecn.getLabel();
        if(s1.length() > 8)
        {
          s1 = s1.substring(0,8);
        }

        if(s2.length() > 0)
        {
          if(s2.length() > 8)
          {
            s2 = s2.substring(0,8);
          }

          if(s1.equals(s2))
          {
              ret++;
          }
        }
      }
    }
    return ret;
  }

  /**
  * @param String s
  * @param EditorCommand ecn
  */
  private int createAddresses(String s, EditorCommand ecn)
    throws IllegalArgumentException, NumberFormatException
  {
    // number of addresses
    int ret = 0;

    char c = s.charAt(sPos);

    boolean setAddr = false;

   if(Character.isDigit(c))
    {
      ecn.setAddressLo(createNumericAddress(s));
      setAddr = true;
      ret++;
    }
    else if(c=='$')
    {
      ecn.setAddressLo(createDollarAddress(s));
      setAddr = true;
      ret++;
    } else if(c=='/')
    {
      ecn.setAddressLo(createREAddress(s));
      setAddr = true;
      ret++;
    } else if(c=='\\')
    {
      // skip the backslash before a custom delimiter
      sPos++;
      // After the backslash, the next character is the delimiter of the regular expression.
      ecn.setAddressLo(createREAddress(s));
      setAddr = true;
      ret++;
    }

    // Two addresses may be separated by a comma or a semicolon.
    if(setAddr && sPos<s.length() && (s.charAt(sPos)==',' || s.charAt(sPos)==';'))
    {
      sPos++;
      if(sPos>=s.length())
      {
        throw new IllegalArgumentException("command garbled: " + s);
      }
      c = s.charAt(sPos);
      if(Character.isDigit(c))
      {
        ecn.setAddressHi(createNumericAddress(s));
        ret++;
      }
      else if(c=='$')
      {
        ecn.setAddressHi(createDollarAddress(s));
        ret++;
      } else if(c=='/')
      {
        ecn.setAddressHi(createREAddress(s));
        ret++;
      } else if(c=='\\')
      {
        sPos++;
        ecn.setAddressHi(createREAddress(s));
        ret++;
      }
    }
    return ret;
  }

  /** Addresses and addresses ranges<br>
  * @param String s <br>
  * @return the line number address<br>
  */
  private EditorAddress createNumericAddress(String s) throws NumberFormatException
  {
    int i = sPos;
    sPos++;
    while(sPos<s.length() && Character.isDigit(s.charAt(sPos)))
    {
      sPos++;
    }
    return new EditorAddress(s.substring(i,sPos));
  }

  /** Addresses and addresses ranges<br>
  * @param String s <br>
  * @return the last line address<br>
  */
  private EditorAddress createDollarAddress(String s) throws NumberFormatException
  {
    // advance to next character;
    sPos++;
    return new EditorAddress("$");
  }

  /** Regular expression as address<br>
  * @param String s  <br>
  * @return the regular expression address<br>
  */
  private EditorAddress createREAddress(String s) throws IllegalArgumentException
  {
    // start of the expression
    int i = sPos;
    char delim = s.charAt(sPos);

    int j = sPos + 1;

    // A backslash skips the character after it, so an escaped delimiter does not end the
    // expression. For "/a\/b/p" the address is "/a\/b/", and sPos is left on 'p'.
    while(j<s.length() && s.charAt(j)!= delim)
    {
      // skip escaped characters
      if(s.charAt(j)=='\\')
      {
        j++;
      }
      j++;
    }

    if(j<s.length() && s.charAt(j)==delim)
    {
      // step past the closing delimiter
      j++;
    } else {
      throw new IllegalArgumentException("command garbled: " + s);
    }

    sPos = j;

    // The stored text keeps both delimiters.
    return new EditorAddress(delim,s.substring(i,j));
  }

  /**
  * @param String s
  * @param EditorCommand ecn
  */

  private char createCommand(int depth,String s, EditorCommand ecn)
    throws IllegalArgumentException,NumberFormatException, NullPointerException, IOException
  {
    char command;

    int i = 0;

    if(sPos>=s.length())
    {
      return 0;
    }

    // '!' negates the addresses and must be followed by a command.
    if(s.charAt(sPos)=='!')
    {
      sPos++;
      if(sPos>=s.length())
      {
        throw new IllegalArgumentException("command garbled: " + s);
      }
      ecn.setNegative();
    }

    command = s.charAt(sPos);

    switch(command)
    {
      case('#'):
      // a comment takes the rest of the line
      sPos = s.length();
      break;

      case(':'):
      case('b'):
      case('t'):
      sPos++;
      ecn.setCommand(command);
      // advance past optional spaces
      while(sPos<s.length() && s.charAt(sPos)==' ')
      {
        sPos++;
      }
      // check end of data or end of command
      if(sPos < s.length() && s.charAt(sPos)!=';')
      {
        i = sPos + 1;
        while(i<s.length())
        {
          char ch = s.charAt(i);
          // A label ends at the first space or semicolon.
          if(ch == ' ' || ch == ';')
          {
            break;
          }
          // character not blank
          i++;
        }
        ecn.setLabel(s.substring(sPos,i));
        sPos = i;
      } else {
        // end of data or end command - no label
        if(sPos < s.length())
        {
          // advance to next command
          sPos++;
        }
      }
      break;


      case('D'):
      case('G'):
      case('H'):
      case('N'):
      case('P'):
      case('d'):
      case('g'):
      case('h'):
      case('n'):
      case('p'):
      case('='):
      case('l'):
      case('x'):
      case('q'):
      sPos++;
      ecn.setCommand(command);
      break;

      case('a'):
      case('c'):
      case('i'):
      sPos++;
      // a, c and i must be followed by a backslash; their text comes from the following script
      // lines.
      if(!(sPos<s.length() && s.charAt(sPos)=='\\'))
      {
        throw new IllegalArgumentException("command garbled: " + s);
      }
      sPos++;
      ecn.setCommand(command);
      break;

      case('r'):
      case('w'):
      {
        // require a single space before the file name
        int j = sPos + 1;
        // Exactly one space must separate r or w from the file name; a second space is rejected.
        if(j < s.length() && s.charAt(j)!=' ')
        {
          throw new IllegalArgumentException("command garbled: " + s);
        }
        // advance past it
        j++;
        if(j < s.length() && s.charAt(j)==' ')
        {
          throw new IllegalArgumentException("command garbled: " + s);
        }

        // the file name takes the rest of the line
        sPos = s.length();

        ecn.setCommand(command);
        String wfile = "";

        if(j<s.length())
        {
          wfile = s.substring(j);
        }

        ecn.setFile(wfile);

        if(command == 'w' && wfile.length()>0)
        {
          // create the write file once
          PrintWriter bw = null;
          // Each w file is truncated once at compile time and shared by every command that names
          // it.
          if(!wStore.containsKey(wfile))
          {
            File f = new File(wfile);

            if(f.exists())
            {
              f.delete();
            }

            bw = new PrintWriter(new BufferedWriter(new FileWriter(f)));
            wStore.put(wfile,bw);
          }
        }
      }
      break;

      case('s'):
      createSCommand(s,ecn);
      break;

      case('y'):
      createYCommand(s,ecn);
      break;

      case(EditorCommandList.LEFT_BRACE):
      sPos++;
      ecn.setCommand(EditorCommandList.LEFT_BRACE);
      break;
      
      case(EditorCommandList.RIGHT_BRACE):
      sPos++;
      ecn.setCommand(EditorCommandList.RIGHT_BRACE);
      break;

      default:
      throw new IllegalArgumentException("Unrecognized command: " + s);
    }

    if(depth>0)
    {
      // Inside a block, only braces may be followed by more text on the same line.
      if(command!=EditorCommandList.LEFT_BRACE && command!=EditorCommandList.RIGHT_BRACE && sPos<s.length())
      {
        // could be a syntax error
        throw new IllegalArgumentException("command garbled: " + s);
      }

      if(command==EditorCommandList.LEFT_BRACE || command==EditorCommandList.RIGHT_BRACE)
      {
        // advance past possible white space
        for(i=sPos;i<s.length();i++)
        {
          if(s.charAt(i)!=' ')
          {
            break;
          }
        }
        sPos = i;
      }
    } else if(depth==0) {
      // advance past possible white space
      for(i=sPos;i<s.length();i++)
      {
        if(s.charAt(i)!=' ')
        {
          break;
        }
      }
      sPos = i;
    }

    return command;
  }

  /** The substitute command<br>
  * @param String s overall input<br>
  * @param EditorCommand ecn<br>
  */
  private void createSCommand(String s, EditorCommand ecn) throws IllegalArgumentException, NumberFormatException, IOException
  {
    char delim=0;
    char command = 's';
    String wfile = null;
    int i = 0;

    sPos++;
    if(sPos>=s.length())
    {
      throw new IllegalArgumentException("command garbled: " + s);
    }
    delim = s.charAt(sPos);

    for(i=sPos+1;i<s.length();i++)
    {
        if(s.charAt(i)=='\\')
        {
          i++;
        } else if(s.charAt(i)==delim)
        {
          // sPos points to the RE & i to the end delim
          break;
        }
    }

    if(i>=s.length())
    {
      throw new IllegalArgumentException("command garbled: " + s);
    }

    // The expression text passed on includes both delimiters.
    ecn.setRE(new SimpleRegularExpression(s.substring(sPos,i+1),delim,true));

    sPos = i + 1;

    for(i=sPos;i<s.length();i++)
    {
      if(s.charAt(i)=='\\')
      {
        i++;
      } else if(s.charAt(i)==delim)
      {
        break;
      }
    }

    if(i>=s.length())
    {
      throw new IllegalArgumentException("command garbled: " + s);
    }

    StringBuffer rstr = new StringBuffer();
    // A backslash in the replacement is dropped and the next character is taken literally, so
    // "a\/b" becomes "a/b".
    for(int o=sPos;o<i;o++)
    {
        if(s.charAt(o)=='\\')
        {
          o++;
          rstr.append(s.charAt(o));
        } else {
          rstr.append(s.charAt(o));
        }
    }

    ecn.setReplacement(rstr.toString());

    sPos = i + 1;

    // parse the flags
    char c = ' ';
    for(i=sPos;i<s.length();i++)
    {
        c = s.charAt(i);

        if(c==';')
        {
          break;
        } else if(Character.isDigit(c))
        {
          StringBuffer sb = new StringBuffer();
          sb.append(c);
          i++;
          while(i<s.length() && Character.isDigit(s.charAt(i)))
          {
            sb.append(s.charAt(i));
            i++;
          }
          // A number flag selects the n-th match. i steps back one so the loop's increment lands
          // on the next unread flag.
          ecn.setOccurrence(Integer.parseInt(sb.toString()));
          i--;
        } else if(c=='g')
        {
          ecn.setGlobal();
        } else if(c=='p')
        {
          ecn.setPrint();
        } else if(c=='P')
        {
          ecn.setCopyInitial();
        } else if(c=='w')
      {
        i++;

        if(i<s.length() && s.charAt(i)!=' ')
        {
          throw new IllegalArgumentException("command garbled: " + s);
        }
        // advance past it
        i++;

        wfile = "";

        if(i<s.length())
        {
          wfile = s.substring(i);
        }

        ecn.setFile(wfile);

        if(wfile.length()>0)
        {
          // create the write file once
          PrintWriter bw = null;
          if(!wStore.containsKey(wfile))
          {
            File f = new File(wfile);

            if(f.exists())
            {
              f.delete();
            }

            bw = new PrintWriter(new BufferedWriter(new FileWriter(f)));
            wStore.put(wfile,bw);
          }
        }
        // the file name takes the rest of the line
        i=s.length()-1;
        } else {
          break;
      }
    }

    // continue after the flags
    sPos = i;

    ecn.setCommand(command);
  }

  /** The y command<br>
  * @param String s overall input<br>
  * @param EditorCommand ecn<br>
  */
  private void createYCommand(String s, EditorCommand ecn) throws IllegalArgumentException, NumberFormatException
  {
    char delim=0;
    char command = 'y';

    int i = 0;

    StringBuffer b1 = new StringBuffer();
    StringBuffer b2 = new StringBuffer();

    sPos++;
    // Only '/' is accepted as the y delimiter.
    if(sPos<s.length() && s.charAt(sPos)=='/')
    {
      delim = s.charAt(sPos);

      // collect source characters up to the next unescaped delimiter
      for(i=sPos+1;i<s.length();i++)
      {
        char c1 = s.charAt(i);

        // Only an escaped delimiter is unescaped; any other backslash is kept as a literal
        // character.
        if(c1=='\\' && i+1<s.length() && s.charAt(i+1)==delim)
        {
          b1.append(delim);
          i++;
        } else if(c1==delim)
        {
          break;
        } else {
          b1.append(c1);
        }
      }

      if(i<s.length() && s.charAt(i)==delim)
      {
        i++;
      } else {
        throw new IllegalArgumentException("command garbled: " + s);
      }

      for(;i<s.length();i++)
      {
        char c1 = s.charAt(i);
        if(c1=='\\' && i+1<s.length() && s.charAt(i+1)==delim)
        {
          b2.append(delim);
          i++;
        } else if(c1==delim)
        {
          break;
        } else {
          b2.append(c1);
        }
      }

      // Both sides must have the same length, so transform can index out by the position found in
      // in.
      if(i<s.length() && s.charAt(i)==delim && b1.length() == b2.length())
      {
        i++;
      } else {
        throw new IllegalArgumentException("command garbled: " + s);
      }
    } else {
      throw new IllegalArgumentException("command garbled: " + s);
    }

    char[] sourceArray = new char[b1.length()];

    int ii;
    for(ii=0;ii<b1.length();ii++)
    {
      sourceArray[ii] = b1.charAt(ii);
    }

    ecn.setSourceArray(sourceArray);

    char[] targetArray = new char[b2.length()];
    for(ii=0;ii<b2.length();ii++)
    {
      targetArray[ii] = b2.charAt(ii);
    }

    ecn.setTargetArray(targetArray);

    sPos = i;

    ecn.setCommand(command);
  }

} // end EditorCommandList
