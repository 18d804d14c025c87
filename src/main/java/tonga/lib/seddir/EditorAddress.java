package tonga.lib.seddir;

import tonga.lib.regexp.SimpleRegularExpression;

/**
 * A sed address: a line number, the last line ("$") or a regular expression.
 */
class EditorAddress
{
  private int lineNumber = 0;

  private boolean lastLine = false;

  private SimpleRegularExpression re = null;

  /**
  * @param String s "$" for the last line, else a line number
  */
  EditorAddress(String s) throws NumberFormatException
  {
    if(s.equals("$"))
    {
      lastLine = true;
    }
    else
    {
      lineNumber = Integer.parseInt(s);
    }
  }

  /**
  * @param char delim
  * @param String s the expression with both delimiters
  */
  EditorAddress(char delim, String s) throws IllegalArgumentException
  {
    re = new SimpleRegularExpression(s,delim,true);
  }

  boolean isLineNumber()
  {
    return !lastLine && re == null;
  }

  boolean isLastLine()
  {
    return lastLine;
  }

  boolean isRE()
  {
    return re != null;
  }

  int getLineNumber() throws AddressTypeException
  {
    if(!isLineNumber())
    {
      throw new AddressTypeException("Not a line number address");
    }
    return lineNumber;
  }

  SimpleRegularExpression getRE() throws AddressTypeException
  {
    if(!isRE())
    {
      throw new AddressTypeException("Not a regular expression address");
    }
    return re;
  }
}
