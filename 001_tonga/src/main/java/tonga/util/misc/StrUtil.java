package tonga.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Class of typed utils that are operating on strings.
 */
public class StrUtil {
    
	static final Logger logger =  Logger.getLogger("com.sun.qare.util.StrUtil");

    /**
     * Method is used to check whether the string is empty or null
     *
     * @param  s  <tt>String</tt> to check
     * @return <tt>boolean</tt> value which is true if the string is
     * empty (null and whitespace-only are empty too) and false if the string is not empty.
     */
    public static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty.
        return s == null || s.trim().length() == 0;
    }

    /**
     * Method is used to check whether the array of strings consists
     * of empty/null strings only
     *
     * @param  values  <tt>String[]</tt> to check
     * @return <tt>boolean</tt> value which is true if all the strings
     * in the array are empty (either null or whitespace only)
     */
    public static boolean isEmpty(String[] values) {
        // A null or zero-length array counts as empty.
        if (values == null || values.length == 0) {
            return true;
        }
        for (int index = 0; index < values.length; index++) {
            if (!isEmpty(values[index])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a java <tt>String</tt> where the given char is repeated
     * <tt>len</tt> + 1 times.
     *
     * @param  c  <tt>char</tt> value to repeat
     * @param  len amount of <tt>char</tt> value to repeat, minus one
     * @return <tt>String</tt> that is composed of <tt>len</tt> + 1 <tt>c</tt>
     * characters.
     */
    public static String stringOf(char c, int len) {
        StringBuffer b = new StringBuffer();
        // Produces len + 1 characters: stringOf('-', 2) gives "---"; a len of -1 or less gives "".
        len++;
        while (len-- > 0) {
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Checks whether the string contains digits
     *
     * @param  s  <tt>String</tt> to check
     * @return <tt>boolean</tt> value
     */
    public static boolean containsDigits(String s) {
        if (isEmpty(s)) {
            return false;
        }
        char[] cs = s.toCharArray();
        for (char c : cs) {
            // Character.isDigit also accepts non-ASCII Unicode digits.
            if (Character.isDigit(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method strips <tt>pattern</tt> from the beginning and the end of <tt>str</tt>.
     * If pattern is empty or null, method returns the trimmed string.
     * If str is empty or null, method returns null.
     *
     * @param str source string
     * @param pattern pattern string which should be trimmed. The string can be null or empty, in this case - the substrings consisting of whitespaces only are trimmed 
     * @return returns a substring of the <tt>str</tt> which doesn't include <tt>pattern</tt> (if any) from both of it's sides
     */
    public static String trim(String str, String pattern) {
        if (isEmpty(str)) {
            return null;
        }
        if (isEmpty(pattern)) {
            return str.trim();
        }
        // At most one occurrence is removed from each side: trim("--a--", "-") gives "-a-".
        String res = str;
        int pattLen = pattern.length();
        if (str.startsWith(pattern)) {
            res = res.substring(pattLen);
        }
        // Guards the second substring: trim("ab", "ab") leaves "" after the leading strip, and
        // substring(0, -2) would throw.
        if (res.length() - pattLen < 0) {
            return res;
        }
        if (str.endsWith(pattern)) {
            res = res.substring(0, res.length() - pattLen);
        }
        return res;
    }

    /**
     * Method returns the first statement (lexical substring delimited with "\n" or ".")
     * of the string
     *
     * @param str source string
     * @return the first statement of <tt>str</tt>
     */
    public static String firstStatement(String str) {
        if (isEmpty(str)) {
            return null;
        }
        // A newline wins over an earlier period: "a.b\nc" gives "a.b".
        if (str.indexOf("\n") > 0) {
            return str.substring(0, str.indexOf("\n"));
        } else if (str.indexOf(".") > 0) {
            return str.substring(0, str.indexOf("."));
        } else {
            return str;
        }
    }

    /**
     *
     * @param c
     * @return returns the elements of the collection joined into a string
     */
    public static String collectionToString(Collection c, String quoteChar, String separatorChar) {

        if (CollectionUtil.isEmpty(c)) {
            return "";
        }
        StringBuffer b = new StringBuffer();

        int i = 0;
        for (Object o : c) {
            b.append(quoteChar).append(String.valueOf(o)).append(quoteChar);
              // Adds the separator after every element but the last: [1, 2] with "'" and ";" gives
              // "'1';'2'".
              if (i++ < c.size() - 1)
                 b.append(separatorChar);
        }

        return b.toString();
    }

    /**
     *
     * @param c
     * @return returns the elements of the collection joined into a string
     */
    public static String collectionToString(Collection c, String quoteChar) {
        return collectionToString(c, quoteChar, ",");
    }

    /**
     *
     * @param c
     * @return returns the elements of the collection joined into a string
     */
    public static String collectionToString(Collection c) {
        return collectionToString(c, "");
    }

    /**
     *
     * @param table
     * @return returns the table as a string, one row per line
     */
    public static String tableToString(Collection<Collection<String>> table) {
        StringBuffer sb = new StringBuffer();

        for (Collection<String> aTable : table) {
            // Each row is a collection of Strings; every cell is followed by a space and every row
            // by a newline, so [["a","b"]] gives "a b \n".
            Collection row = aTable;
            for (Object aRow : row) {
                String cell = (String) aRow;
                sb.append(cell).append(" ");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     *
     * @param objArr
     * @return returns the elements of the array joined into a string
     */
    public static String arrayToString(Object[] objArr) {
        return collectionToString(Arrays.asList(objArr), "", " ");
    }

    public static String arrayToString(Object[] objArr, String quoteChar, String separatorChar) {
        return collectionToString(Arrays.asList(objArr), quoteChar, separatorChar);
    }

    public static String sqlSel(String f) {
        if (isEmpty(f)) {
            return " is null ";
        } else {
            // Single quotes are doubled as SQL string literals require: "O'Neil" gives " =
            // 'O''Neil'". Both results start with a space so they can follow a column name
            // directly.
            return " = '" + f.replace("'", "''") + "'";
        }
    }

    public static String sqlInsUpd(String f) {
        if (isEmpty(f)) {
            // Empty or whitespace-only input is written as SQL null rather than an empty literal.
            return "null";
        } else {
            return "'" + f.replace("'", "''") + "'";
        }
    }

    public static String sqlInsUpd(String f, String trailingChar) {
        String res;

        if (isEmpty(f)) {
            res = "null";
        } else {
            res = "'" + f.replace("'", "''") + "'";
        }

        // The suffix is added to both the null and the quoted form, e.g. ("x", ",") gives "'x',".
        if (!isEmpty(trailingChar)) {
            res += trailingChar;
        }
        return res;
    }
    
    
    /**
    * Ternary equals of two strings
    *
    * @param a first String
    * @param b second String
    * @return <tt>true</tt> if strings are equal and <tt>false</tt> otherwise
    */
    public static boolean equalsTernary(String a, String b) {
        if ( a == null && b== null) return true;
        else if (a != null && b != null) {
            return a.equals(b);
         }
        else return false;
    }


   public static String delimitedString ( String from, char start, char end ) {
      int startPos = from.indexOf(start);
      // The start is the first occurrence and the end the last one, both included: "x(a)b)" with
      // '(' and ')' gives "(a)b)". With no end character the rest of the string is returned.
      int endPos = from.lastIndexOf(end);
      if (startPos == -1) return null;
      if (endPos == -1) return from.substring(startPos);
      if (startPos > endPos ) return null;
      else return from.substring(startPos,endPos+1);
   }

   public static String squeezeOut(String from, char toss) {
         char from1[] = from.toCharArray(); 
         int len = from1.length;
         int put = 0;
         // put never passes i, so the compaction never overwrites a character that has not been
         // read yet: ("a-b-c", '-') gives "abc".
         for ( int i = 0; i < len ; i++)
            if ( from1[i] != toss)       from1[put++] = from1[i];
         return new String(from1, 0, put);
   }
   
   public static String getStackTrace(Throwable exception) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    exception.printStackTrace(pw);
    return sw.toString();	
   }


	public static String getFullStackTrace(Throwable exception) {
		StringBuffer res = new StringBuffer(getStackTrace(exception));
		Throwable currEx = exception;
		// Appends one trace block per throwable in the cause chain, outermost first.
		while (currEx.getCause() != null) {
			currEx = currEx.getCause();
			res.append("\n").append(getStackTrace(currEx));
		}

		return res.toString();
	}
   
	
	public static String getFullErrorMessageList(Throwable throwable) {
		String m = throwable.getMessage();
		// The class name stands in for an empty or whitespace-only message, so every throwable in
		// the chain yields one line.
		if (isEmpty(m)) m = throwable.getClass().getName();
		StringBuffer res = new StringBuffer(m);
		Throwable currThrowable = throwable;
		while(currThrowable.getCause() != null) {
			currThrowable = currThrowable.getCause();
			res.append("\n");
			if (!isEmpty(currThrowable.getMessage())) res.append(currThrowable.getMessage());
				else res.append(currThrowable.getClass().getName());
		}
		return res.toString();
	}

 }
