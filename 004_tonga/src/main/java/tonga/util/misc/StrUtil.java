package tonga.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * String utils. Contain misc methods for working with String-s.
 */
public class StrUtil
{
    static final Logger logger = Logger.getLogger("com.sun.qare.util.StrUtil");

    /**
     * Checks if tested String is undefined, null or empty.
     * @param s tested String
     * @return true of s is empty, false - otherwise.
     */
    public static boolean isEmpty(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Checks if array of Strings is null or array of empty strings.
     * @param s array o given Strings.
     * @return true if array is null or empty or contains only empty Strings.
     */
    public static boolean isEmpty(String[]    s)
    {
        if(s == null || s.length == 0)
          return true;

        for(int i=0; i < s.length; i++)
          if(!StrUtil.isEmpty(s[i]))
            return false;

        return true;
    }

    /**
     * Creates line of the given char.
     * @param c char to be included in the line.
     * @param len the produced line has len + 1 chars.
     * @return created line.
     */
    public static String stringOf(char c, int len)
    {
        StringBuffer b = new StringBuffer();
        for(len++;len-->0;)
            b.append(c);
        return b.toString();
    }

    /**
     * Checks if String contains digit values.
     * @param s String to be checked for digits.
     * @return true if String contains any digit value, false - otherwise.
     * @see java.lang.Character#isDigit(char)
     */
    public static boolean containsDigits(String s)
    {
        if(isEmpty(s))
          return false;
        char[] arr = s.toCharArray();
        for(char c:arr)
            if(Character.isDigit(c))
              return true;
        return false;
    }

    /**
     * Trims one leading and one trailing occurrence of pattern in str.
     * Leads to the same effect as str.trim(), when pattern is empty.
     * @param str String from which we need pattern occurrencies to be deleted.
     * @param pattern (if string) occurrencies which need to be deleted.
     * @return newly created String, or null if str is empty.
     */
    public static String trim(String str, String pattern)
    {
        if(isEmpty(str))
          return null;

        if(isEmpty(pattern))
          return str.trim();
          
        String res = str;
        int pattLen = pattern.length();

        if(str.startsWith(pattern))
            res = res.substring(pattLen);
        if(res.length() - pattLen < 0)
          return res;

        if(str.endsWith(pattern))
            res = res.substring(0,res.length()-pattLen);

        return res;
    }

    /**
     * Returns first statement from the given String.
     * @param str String to get a statement from. If empty, null is returned.
     * @return first statement in the given String.
     */
    public static String firstStatement(String str)
    {
        if(isEmpty(str))
          return null;

        if(str.indexOf("\n") > 0)
          return str.substring(0, str.indexOf("\n"));

        if(str.indexOf(".") > 0)
          return str.substring(0, str.indexOf("."));

        return str;
    }


    /**
     * Returns one-string representation of given collection.
     * Each element is enclosed in quoteChar.
     * Each separatorChar separates values.
     *
     * @param c collection to be represented as String.
     * @param quoteChar char which will enclose each string value.
     * @param separatorChar string placed between values.
     * @return String representation of collection in format - 'first','next'
     * @see #arrayToString(Object[], String, String)
     */
    public static String collectionToString(Collection c, String quoteChar, String separatorChar)
    {
        if(CollectionUtil.isEmpty(c))
          return "";

        StringBuffer b = new StringBuffer();
        Iterator it = c.iterator();
        int i = 0;
        while(it.hasNext())
        {
            Object o = it.next();
            b.append(quoteChar).append(String.valueOf(o)).append(quoteChar);
            if(i++ < c.size()-1)
              b.append(separatorChar);
        }

        return b.toString();
    }
    
    /**
     * Returns one-string representation of given collection.
     * Each element is enclosed in quoteChar.
     * Each comma ',' separates values.
     *
     * @param c collection to be represented as String.
     * @param quoteChar char which will enclose each string value.
     * @return String representation of collection in format
     * 'first','next'
     */
    public static String collectionToString(Collection c, String quoteChar)    
    {
      return collectionToString(c, quoteChar, ",");
    }

    /**
     * Returns string representation of collection.
     * @param c collection to get String reperesentation of.
     * @return String representation of collection in format first,next.
     */
    public static String collectionToString(Collection c)
    {
      return collectionToString(c, "");
    }

    /**
     * Prints representation of Collection<Collection<String>> data structure.
     *
     * @param table Collection<Collection<String>> data structure that should be converted to string representaion.
     * @return string representaion of Collection<Collection<String>> data structure.
     */
    public static String tableToString(Collection<Collection<String>> table)
    {
      StringBuffer sb = new StringBuffer();

      for(Collection<String> aTable: table)
      {
        Collection row = aTable;

        for(Object aRow: row)
        {
          String cell = (String)aRow;
          sb.append(cell).append( " " );
        }
        sb.append("\n");
      }
      return(sb.toString());
    }

    /**
     * Returns string representation of given array content.
     * Each value is separated with space.
     * @param objArr array to be converted to String.
     * @return String representation of given array content - first next token
     * @see #arrayToString(Object[], String, String)
     */
    public static String arrayToString(Object[] objArr)
    {
        return collectionToString(Arrays.asList(objArr), "", " ");
    }

    /**
     * Returns string representation of given array content.
     * @param objArr array to be converted to String.
     * @param quoteChar Each value of String is enclosed in quoteChar.
     * @param separatorChar string placed between values.
     * @return String representation of given array content - first next token
     */
    public static String arrayToString(Object[] objArr,String quoteChar,String separatorChar)
    {
        return collectionToString(Arrays.asList(objArr), quoteChar, separatorChar);
    }

    /**
     * Returns SQL statement (in String form) to be used for selecting f field
     * from DB.
     * If f is not set " is null " phrase is used. If it is set " = 'f' " format
     * is used. f value is enclosed in safety apostrophes, apostrophes inside
     * f are doubled.
     *
     * @param f field to be retrieved from DB.
     * @return SQL statement to retrieve(select) f from DB.
     */
    public static String sqlSel(String f)
    {
        if(isEmpty(f))
          return " is null ";
        return " = '"+f.replace("'", "''")+"'";
    }

    /**
     * Returns SQL statement (in String form) to be used for inserting/updating
     * <i>f</i> field in the DB.
     * If <i>f</i> is not set <i>null</i> string is used. If it is set
     * "'<i>f</i>'" format is used. <i>f</i> value is enclosed in safety apostrophes,
     * apostrophes inside <i>f</i> are doubled.
     * @param f field to be inserted/updated in the DB.
     * @return SQL statement to insert/update f in DB.
     * @see #sqlInsUpd(String, String)
     */
    public static String sqlInsUpd(String f)
    {
        if(isEmpty(f))
          return "null";
        return "'"+f.replace("'", "''")+"'";
    }

    /**
     * Returns SQL statement (in String form) to be used for inserting/updating
     * <i>f</i> field in the DB.
     * If <i>f</i> is not set <i>null</i> string is used. If it is set
     * "'<i>f</i>'<i>trailingChar</i>" format is used.
     * <i>f</i> value is enclosed in safety apostrophes, apostrophes inside
     * <i>f</i> are doubled.
     * @param f field to be inserted/updated in the DB.
     * @param trailingChar char string to be appended after <i>f</i> (and apostrophes)
     * in the SQL statement.
     * @return SQL statement to insert/update f in DB.
     */
    public static String sqlInsUpd(String f, String trailingChar)
    {
        String res;
        if(isEmpty(f))
          res = "null";
        else
          res = "'"+f.replace("'", "''")+"'";

        if(!isEmpty(trailingChar))
          res += trailingChar;

        return res;
    }

    /**
     * Ternary comparation of 2 Strings.
     * if both a and b are null result is true.
     * if one of a or b is null, it means they don't equal.
     * In all other cases a.equals(b) is used to check for equalence.
     * @param a first String to be compared
     * @param b second String to be compared
     * @return true if equals (using Ternary approach), false otherwise
     */
    public static boolean equalsTernary(String a, String b)
    {
        if(a == null && b == null)
          return true;
        if(a == null || b == null)
          return false;
          return a.equals(b);
    }

    /**
     * Cuts delimited string value from the one.
     * Delimiters could be different chars.
     * If there is no <i>start</i> char, or the last <i>end</i> char precedes
     * it, null is returned.
     * If there is no <i>end</i> char, the tail of <i>from</i> starting with
     * <i>start</i> is returned.
     *
     * @param from string from which we're going to cut delimited string.
     * @param start char which starts pattern (first occurence of that char will be used)
     * @param end char which ends pattern (last occurence of that char will be used)
     * @return String which is part from <i>from</i> string starting with
     * <i>start</i> delimiter and ending with <i>end</i> delimiter (including).
     */
    public static String delimitedString(String from, char start, char end)
    {
        int startPos = from.indexOf(start);
        int endPos = from.lastIndexOf(end);

        if((startPos == -1))
          return null;

        if(endPos == -1)
          return from.substring(startPos);

        if(startPos > endPos)
          return null;

        return from.substring(startPos, endPos+1);
    }


    /**
     * Squeezes out toss char from the from string.
     * @param from string from which we should squeeze all occurences of toss
     * char.
     * @param toss char we will squeeze out of from string.
     * @return String from which we squeezed out all occurences of toss char.
     */
    public static String squeezeOut(String from, char toss)
    {
        char[] chars = from.toCharArray();
        int len = chars.length;
        int put = 0;
        for(int i=0; i<len; i++)
        {
            if(chars[i] != toss)
              chars[put++] = chars[i];
        }
        return new String(chars, 0, put);
    }

    /**
     * Returns string that represents given Throwable's stack trace.
     * @param exception Throwable which stack trace we're returning
     * @return given Throwable's stack trace
     */
    public static String getStackTrace(Throwable exception)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Returns string that represents given Throwable and all its causes.
     * Each stack trace follows previous one.
     * @param exception Throwable which stack trace we're returning
     * @return given Throwable's full stack trace
     */
    public static String getFullStackTrace(Throwable exception)
    {
        StringBuffer res = new StringBuffer(getStackTrace(exception));
        Throwable currEx = exception;
        while(currEx.getCause() != null)
        {
            currEx = currEx.getCause();
            res.append("\n").append(getStackTrace(currEx));
        }
        return res.toString();
    }

    /**
     * Returns string that represents given Throwable and its causes'
     * message (not full stack trace).
     * @param throwable Throwable which messages we're returning
     * @return given Throwable & its causes' list of messages
     */
    public static String getFullErrorMessageList(Throwable throwable)
    {
        String m = throwable.getMessage();

        if(isEmpty(m))
          m = throwable.getClass().getName();

        StringBuffer res = new StringBuffer(m);
        Throwable currThrowable = throwable;

        while(currThrowable.getCause() != null)
        {
            currThrowable = currThrowable.getCause();
            res.append("\n");
            if(!isEmpty(currThrowable.getMessage()))
              res.append(currThrowable.getMessage());
            else
              res.append(currThrowable.getClass().getName());
        }
        return res.toString();
    }


}
