package tonga.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * A String utility class
 * Usage: boolean b;
 * b = StrUtil.isEmpty("      "); // returns true;
 * b = StrUtil.isEmpty("   field2 "); // returns false
 */

public class StrUtil
{
  final static Logger logger = Logger.getLogger("com.sun.qare.util.StrUtil");

  public static boolean isEmpty(String s)
  {
    return (s == null || s.trim ().isEmpty ());
  }

  /**
   * True for null, for zero length, or when every element is null or whitespace-only.
   */
  public static boolean isEmpty(String s[])
  {
    if (s == null || s.length == 0)
      return true;
    for (int index = 0; index < s.length; index++)
    {
      if (!isEmpty (s[index]))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Return a string of len char c's
   */
  public static String stringOf (char c, int len)
  {
    StringBuffer b = new StringBuffer ();
    // A zero or negative len gives "".
    while (len-- > 0)
    {
      b.append (c);
    }
    return b.toString ();
  }

  // Check if a string contains digits.
  public static boolean containsDigits(String s)
  {
     if(isEmpty(s)) return false;
     
     for (char c: s.toCharArray())
     {
        if (Character.isDigit(c))
           return true;        
     }

     return false;
  }

  /*
      trim a given pattern from the string if the string starts or ends
      with the pattern. If end sub string is found it is cut only for once.
      The same behaviorus the start substring if found.
    */
  public static String trim(String str, String pattern)
  {
    // A blank input gives null, not "". A blank pattern falls back to plain whitespace trimming.
    if (isEmpty(str))
      return null;
    if (isEmpty(pattern))
      return str.trim();
    String res = str;
    int pattLen = pattern.length();
    if (str.startsWith(pattern))
      res = res.substring(pattLen);
    // After the prefix is cut, the rest may be shorter than the pattern, as with ("aaa", "aa")
    // giving "a". Without this return, the suffix cut below would get a negative end index.
    if (res.length() - pattLen < 0)
      return res;
    // The suffix test uses the original string but cuts from the prefix-stripped one, so ("abXab",
    // "ab") gives "X".
    if (str.endsWith(pattern))
      res = (res.substring(0, res.length() - pattLen));
    return res;
  }

  /*
       Return first statement of the string. If string contains multiple lines -- the
       the first line is returned. if multiple statements separated by "." -- first
       statemnt is returned ( without ".")
   */
  public static String firstStatement(String str)
  {
    if (isEmpty(str))
      return null;

    // A newline wins over a period, so "a.b\nc" gives "a.b". A separator at position 0 is ignored
    // because the index must be > 0, so "\nx.y" gives "\nx".
    if (str.indexOf("\n") > 0 )
      return str.substring(0, str.indexOf("\n"));
    if (str.indexOf(".") > 0)
      return str.substring(0, str.indexOf("."));
    return str;
  }


  /**
   * Convert a Collection to a String. Each element is quoted with quoteChar
   * and separated by separatorChar.
   */
  public static String collectionToString (Collection c, String quoteChar, String separatorChar)
  {
    if (CollectionUtil.isEmpty (c))
      return "";
    StringBuffer b = new StringBuffer ();
    int i = 0;
    for (Object o : c)
    {
      b.append (quoteChar).append (String.valueOf (o)).append (quoteChar);
      // The separator follows every element but the last. For example, [a, b] with "'" and ","
      // gives 'a','b'. Null elements print as "null".
      if (i++ < c.size () - 1)
        b.append (separatorChar);
    }
    return b.toString ();
  }

  public static String collectionToString(Collection c, String quoteChar)
  {
      return collectionToString(c, quoteChar, ",");
  }

  public static String collectionToString(Collection c)
  {
      return collectionToString(c, "");
  }

  public static String tableToString(Collection<Collection<String>> table)
  {
    StringBuffer sb = new StringBuffer();
    for(Collection<String> aTable : table)
    {
      // Each row is a collection of Strings. Every cell is followed by a space and each row by
      // "\n".
      Collection row = aTable;
      for(Object aRow : row)
      {
        String cell = (String) aRow;
        sb.append(cell).append(" ");
      }
      sb.append("\n");
    }
    return sb.toString();
  }

  public static String arrayToString(Object[] objArr)
  {
      // Elements are unquoted and separated by spaces.
      return collectionToString(Arrays.asList(objArr), "", " ");
  }

  public static String arrayToString(Object[] objArr, String quoteChar, String separatorChar)
  {
      return collectionToString(Arrays.asList(objArr), quoteChar, separatorChar);
  }

  /**
   * Make it easier to format SQL strings.
   */
  public static String sqlSel (String f)
  {
    // A blank value maps to SQL NULL. "= NULL" is never true in SQL, so selection uses "is null".
    // Single quotes are doubled as SQL literals require, so it's becomes 'it''s'.
    if (isEmpty (f))
    {
      return " is null ";
    }
    return (" = '" + f.replace("'", "''") + "'");
  }

  public static String sqlInsUpd (String f)
  {
    if (isEmpty (f))
    {
      return "null";
    }
    return "'" + f.replace("'", "''") + "'";
  }


  public static String sqlInsUpd (String f, String trailingChar)
  {
    String res;
    if (isEmpty (f))
    {
      res =  "null";
    }
    else
      res = "'" + f.replace("'", "''") + "'";

    // A whitespace-only trailingChar is not appended.
    if(!isEmpty(trailingChar))
       res += trailingChar;
      
    return res;
  }


  /**
   * Compare two strings, with the added caveat that nulls are OK.  Returns
   * true if both strings are null, or if both are not null and s1.equals(s2).
   * Otherwise returns false.
   */
  public static boolean equalsTernary (String a, String b)
  {
    if (a == null && b == null)
    {
      return true;
    }

    if (a == null || b == null)
    {
      return false;
    }

    return a.equals(b);
  }

  /**
   * Find the first instance of a start delimiter and extract all
   * characters following that position.  Find the last instances of
   * en end delimiter and extract all characters up to that position.
   *
   * If start > end then return null.
   */
   public static String delimitedString(String from,
                                        char start,
                                        char end)
   {
      // Takes the first start and the last end, and the result includes both delimiters:
      // ("f(a(b))x", '(', ')') gives "(a(b))". With no end, the rest from start is returned, start
      // included.
      int startPos = from.indexOf(start);
      int endPos = from.lastIndexOf(end);

      if(startPos == -1) // no start --> return null
         return null;

      if(endPos == -1)  // no end --> return everything after start
         return from.substring(startPos);

      if (startPos > endPos)
         return null;

      return from.substring(startPos, endPos + 1);
   }

   public static String squeezeOut(String from,
                                   char toss)
   {
      char[] chars = from.toCharArray();
      int len = chars.length;
      int put = 0;
      // Compacts the copy in place. put never passes i, so no unread char is overwritten.
      // ("a-b-c", '-') gives "abc".
      for (int i = 0; i < len; i++)
      {
         if (chars[i] != toss)
            chars[put++] = chars[i];
      }
      return new String(chars, 0, put);
   }

  /**
   * Get stack trace of a thrown exception as a string
   */
  public static String getStackTrace (Throwable exception)
  {
     final StringWriter sw = new StringWriter ();
     final PrintWriter pw =   new PrintWriter (sw);
     exception.printStackTrace (pw);
     return sw.toString ();
  }
  /**
   * Get full stack trace ( starting from top level exception and down to cause of it)
   */
   public static String getFullStackTrace(final Throwable exception)
   {
       final StringBuffer res = new StringBuffer(getStackTrace(exception));
       Throwable currEx = exception;
      // Each cause's trace is appended in turn after the top one, separated by newlines.
      while(currEx.getCause() != null)
      {
           currEx = currEx.getCause();
           res.append("\n").append(getStackTrace(currEx));
     }
       return res.toString();
   }

  /**
   * Get full exception message list (starting from top level exception and down to cause of it)
   */
  public static String getFullErrorMessageList(final Throwable throwable)
  {
    // Produces one line per throwable, top first. The class name stands in where a message is
    // blank.
    String m = throwable.getMessage();
    if (StrUtil.isEmpty(m))
      m = throwable.getClass().getName();
    final StringBuffer res = new StringBuffer(m);
     Throwable currThrowable = throwable;

    while(currThrowable.getCause() != null)
    {
      currThrowable = currThrowable.getCause();
      res.append("\n");
      if( ! StrUtil.isEmpty(currThrowable.getMessage()) )
        res.append(currThrowable.getMessage());
      else
        res.append(currThrowable.getClass().getName());
    }
    return res.toString();
  }
}
