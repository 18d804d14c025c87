package tonga.ctl.lvl.tlc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;

/**
 * Reads the first description comment of a jtreg test file (HTML, Java or shell) and collects its
 * directives in vRun, in the order they appear in the file.
 */
public class JtregTestDescription {

    // The raw configuration file
    protected String confFileName = null;

    // The configuration after parsing
    protected Hashtable testParams = null;

    protected Vector vRun = new Vector();
    /**
     * Constructs a JtregTestDescription for the test specified by testName.
     * The string testName is expected to be a fully-expanded filename.
     *
     * @param String testName
     * @throws Exception
     */
    public JtregTestDescription(String testName) throws Exception {
        int pos = -1;
        confFileName = testName;
    }

    /**
     * Obtains a test description parameter value.  If there are no
     * parameters or the parameter does not exist, null is returned.
     *
     * @param String desc
     * @return Object
     * @throws Exception
     */
    public Object getDescription(String desc) throws Exception {
        if (testParams == null) return null;
        return testParams.get(desc);
    }

    /**
     * Parses the JTREG configuration file specified in the constructor.
     *
     * <p> This method determines the type of file being parsed (HTML, java,
     * sh) from its extension, and selects the appropriate parser.
     * The actual parsing strategy is encapsulated in the different parser
     * methods.
     *
     * @throws Exception If a fatal exception occurs during configuration.
     */
    public void parseConfig() throws Exception {

        // The extension match is a case-sensitive suffix test; any other name leaves vRun empty
        // and raises no error.
        if (confFileName.endsWith(".html")) {
            parseJtregHTML(confFileName);
        } else if (confFileName.endsWith(".java")) {
            parseJtregJava(confFileName);
        } else if (confFileName.endsWith(".sh")) {
            parseJtregSh(confFileName);
        }
    }

    /**
     * Provides an iterator over the run directives collected by the parser.
     *
     */
    public Iterator iterator(){
	return vRun.iterator();
    }

    /**
     * Parses a description of type Java.
     *
     * @param String javaFile
     */
    private void parseJtregJava(String javaFile) {
        String stRead = null;
        BufferedReader rd = null;
        try {
            rd = getReader(javaFile);
        } catch (Exception e) {
            Logger.reportException(e);
            return;
        }
        boolean commentStart = false;
        boolean commentDone = false;
        String keyWord = null;
        String paramVal = "";

        try {
            // Only the first comment block is read: commentDone ends the loop, so later comments
            // never add directives.
            while (!commentDone && (stRead = rd.readLine()) != null) {
                String st = stRead.trim();

                // See if this is the start of a comment
                int iStart = 0;
                if (st.length() >= 3 && st.substring(0, 3).equals("/**")) {
                    iStart = 3;
                    commentStart = true;
                } else if (st.length() >= 2 && st.substring(0, 2).equals("/*")) {
                    iStart = 2;
                    commentStart = true;
                } else if (commentStart) {
                    // See if this is the end of the comment
                    if (st.length() >= 2 && st.substring(0, 2).equals("*/")){
                        commentStart = false;
                        commentDone = true;
                    }
                    // See if the line is begins with a comment
                    else if (st.length() >= 1 && st.charAt(0) == '*')
                        iStart = 1;
                }

                // Process the line only while in the comment
                if (commentStart && st.length() > iStart) {
                    // Gets everything before the closing "*/"
                    int iEnd = st.indexOf("*/");
                    if (iEnd == -1)
                        iEnd = st.length();
                    String stTrim = st.substring(iStart, iEnd).trim();
                    if (stTrim.length() == 0)
                        continue;
                    // See if this is a keyword line
                    if (stTrim.charAt(0) == '@') {
                        // Save the current keyword/value pair
                        if (keyWord != null)
                            saveKeyVal(keyWord, paramVal, vRun);

                        // Extract the keyword and value from the line
                        int kLen, kVal;
                        // The keyword stops at the first whitespace or '/', so "@run/othervm Foo"
                        // gives keyword "run" and value "/othervm Foo", which is stored bare as a
                        // run entry.
                        for (kLen = 0; kLen < stTrim.length() &&
                                       !Character.isWhitespace(stTrim.charAt(kLen)) &&
                                       stTrim.charAt(kLen) != '/';
                                       kLen++)
                            ;
                        for (kVal = kLen; kVal < stTrim.length() &&
                                           Character.isWhitespace(stTrim.charAt(kVal));
                                           kVal++)
                            ;
                        keyWord = stTrim.substring(1, kLen).trim();
                        if (kVal < stTrim.length()) {
                            paramVal = stTrim.substring(kVal).trim();
                        }
                        else
                            paramVal = "";
                    } else {
                        if (keyWord != null) {
                            // Continuation lines are joined to the current value with a newline;
                            // text before the first keyword is dropped.
                            paramVal += "\n" + stTrim;
                        }
                    }
                    if (iEnd < st.length())
                        commentDone = true;
                }
            }
            // Pairs are otherwise saved only when the next keyword appears, so the last one is
            // saved here.
            if (keyWord != null)
                saveKeyVal(keyWord, paramVal, vRun);
        } catch (IOException e) {
            Logger.reportException(e);
        } finally {
            close(rd);
        }

    }

    /**
     * Parses a description of type shell script.
     *
     * @param String shFile
     */
    private void parseJtregSh(String shFile) {

        boolean commentStart = false;
        boolean commentDone = false;

        BufferedReader rd = null;
        try {
            String st;
            rd = getReader(shFile);
            String keyWord = null;
            String paramVal = "";

            // The block is the first run of lines starting with '#'; the first line after it
            // without '#', even a blank one, ends parsing.
            while (!commentDone && (st = rd.readLine()) != null) {

                // See if this is the start of a comment
                if (st.length() >= 1 && st.charAt(0) == '#')
                    commentStart = true;
                // See if this is the end of the comment
                else if (commentStart) {
                    commentStart = false;
                    commentDone = true;
                }
                // Process the line only while in the comment
                if (commentStart && st.length() > 1) {
                    // Gets everything after the leading '#'
                    String stTrim = st.substring(1).trim();
                    if (stTrim.length() == 0)
                        continue;

                    // See if this is a keyword line
                    if (stTrim.charAt(0) == '@') {

                        // Save the current keyword/value pair
                        if (keyWord != null)
                            saveKeyVal(keyWord, paramVal, vRun);

                        // Extract the keyword and value from the line
                        int kLen, kVal;
                        for (kLen = 0; kLen < stTrim.length() &&
                                       !Character.isWhitespace(stTrim.charAt(kLen)) &&
                                       stTrim.charAt(kLen) != '/';
                                       kLen++)
                            ;
                        for (kVal = kLen; kVal < stTrim.length() &&
                                           Character.isWhitespace(stTrim.charAt(kVal));
                                           kVal++)
                            ;
                        keyWord = stTrim.substring(1, kLen);
                        if (kVal < stTrim.length())
                            paramVal = stTrim.substring(kVal);
                        else
                            paramVal = "";
                    } else {
                        if (keyWord != null) {
                            paramVal += "\n" + stTrim;
                        }
                    }
                }
            }
            if (keyWord != null)
                saveKeyVal(keyWord, paramVal, vRun);
        } catch (IOException e) {
            Logger.reportException(e);
        } finally {
            close(rd);
        }
    }
    /**
     * Parses a description of type html.
     *
     * @param String htmlFile
     */
    private void parseJtregHTML(String htmlFile) {

        boolean commentStart = false;
        boolean commentDone = false;

        BufferedReader rd = null;
        try {
            String stRead = null;
            rd = getReader(htmlFile);
            String keyWord = null;
            String paramVal = "";
            while (!commentDone && (stRead = rd.readLine()) != null) {

                /*
                 * Search for the starting HTML comment tag.  If we see one,
                 * set the start flag.
                 */

                String st = stRead.trim();

                // See if this is the start of a comment
                int iStart = 0;
                // Only a line that begins with "<!--" once trimmed opens the block; later "<!--"
                // lines inside it are not treated as new openings.
                if (!commentStart && st.length() >= 4 &&
                    st.substring(0, 4).equals("<!--"))
                    commentStart = true;
                // See if this is the end of the comment
                else if (commentStart) {
                    // A line that is exactly "-->" ends the block here; "-->" after other text
                    // ends it through iEnd below.
                    if (st.equals("-->")) {
                        commentStart = false;
                        commentDone = true;
                    }
                    else if (st.length() >= 1 && st.charAt(0) == '*')
                        iStart = 1;
                }

                // Process the line only while in the comment
                if (commentStart) {
                    // Gets everything before the closing "-->"
                    String stTrim = st.substring(iStart).trim();
                    // iEnd is found in the text after any leading '*' is removed, so values are
                    // cut just before "-->".
                    int iEnd = stTrim.indexOf("-->");
                    if (iEnd == -1)
                        iEnd = stTrim.length();

                    // See if this is a keyword line
                    if (stTrim.length() > 1 && stTrim.charAt(0) == '@') {

                        // Save the current keyword/value pair
                        if (keyWord != null)
                            saveKeyVal(keyWord, paramVal, vRun);

                        // Extract the keyword and value from the line
                        int kLen, kVal;
                        for (kLen = 0; kLen < stTrim.length() &&
                                       !Character.isWhitespace(stTrim.charAt(kLen)) &&
                                       stTrim.charAt(kLen) != '/';
                                       kLen++)
                            ;
                        for (kVal = kLen; kVal < stTrim.length() &&
                                           Character.isWhitespace(stTrim.charAt(kVal));
                                           kVal++)
                            ;
                        keyWord = stTrim.substring(1, kLen);
                        if (kVal < stTrim.length()) {
                            paramVal = stTrim.substring(kVal, iEnd);
                        }
                        else
                            paramVal = "";
                    } else {
                        if (keyWord != null) {
                            paramVal += "\n" + stTrim.substring(0, iEnd);
                        }
                    }
                    if (iEnd < stTrim.length())
                        commentDone = true;
                }
            }
            if (keyWord != null)
                saveKeyVal(keyWord, paramVal, vRun);
        } catch (IOException e) {
            Logger.reportException(e);
        } finally {
            close(rd);
        }
    }


    /**
     * Adds the directive for a key/value pair to v.  Recognized keys are
     * library, run, compile, build, clean and copy; other keys, including
     * ignore, are skipped.
     *
     * @param String k
     * @param String val
     */
    private void saveKeyVal(String k, String val, Vector v) {
        // Keys are compared case-sensitively; unrecognized keys are dropped without notice.
        if (k.equals("library"))
            v.add("library " + val);
        else if (k.equals("run"))
            v.add(val);
        else if (k.equals("ignore"))
            ;
        else if (k.equals("compile"))
            v.add("compile " + val);
	else if (k.equals("build"))
            v.add("build " + val);
        else if (k.equals("clean"))
            v.add("clean " + val);
	else if (k.equals("copy"))
            v.add("copy " + val);
    }

    /**
     * Returns an array of String objects obtains from obj.
     *
     * @param Object obj
     * @return String[]
     */
    public static String[] getStringArray(Object obj) {

        // Arrays are flattened recursively and every other object is split on whitespace, e.g. "a
        // b\tc" gives {"a", "b", "c"}.
        if (obj == null)
            return null;

        String mainArr[] = null;
        // An empty array, or one whose elements are all null, yields null rather than an empty
        // array.
        if (obj.getClass().isArray()) {
            for (int i = 0; i < ((Object [])obj).length; i++) {
                String retArr[] = getStringArray(((Object [])obj)[i]);
                if (retArr != null)
                    mainArr = ArrayOps.add(mainArr, retArr);
            }
            return mainArr;
        } else {
            // A non-array whose text is empty or only whitespace yields an empty array, not null.
            StringTokenizer st = new StringTokenizer(obj.toString());
            mainArr = new String[st.countTokens()];
            for (int i = 0; i < mainArr.length && st.hasMoreTokens(); i++)
                mainArr[i] = st.nextToken();
            return mainArr;
        }
    }

    /**
     * Provides a readable description of this object.  The format of the
     * result is:
     * <p> <code>
     *     keyword = "value"\n
     * </code>
     * @return String The readable description.
     */
    public String toString() {
        if (testParams == null)
            return "No params";

        String result = "";
        Enumeration e = testParams.keys();
        while (e.hasMoreElements()) {
            String nm = (String)e.nextElement();
            Object obj = testParams.get(nm);
            String addon = "";
            // Array values are listed with a space before each element, e.g. {"a", "b"} prints as
            // a = " a b".
            if (obj.getClass().isArray()) {
                Object arr[] = (Object[])testParams.get(nm);
                for (int i = 0; i < arr.length; i++)
                    addon += " " + arr[i].toString();
            } else {
                addon = obj.toString();
            }
            result += nm + " = \"" + addon + "\"\n";
        }
        return result;
    }

    /**
     * Used to read the file, whether on local filesystem or in an HTTP resource.
     *
     * @param String uri Fully-qualified URI.
     * @return BufferedReader Reader instance for reading the file.
     * @throws IOException
     */
    private BufferedReader getReader(String uri) throws IOException {

        // Only the "http:" prefix is opened through URLConnection; any other string, including
        // other URL schemes, is opened as a local file path. Both readers use the platform default
        // charset.
        if (uri.startsWith("http:")) {
            URL url = new URL(uri);
            URLConnection conn = url.openConnection();
            return new BufferedReader(new InputStreamReader(conn.getInputStream()));
        }
        return new BufferedReader(new FileReader(uri));
    }

    private static void close(BufferedReader rd) {
        if (rd == null)
            return;
        try {
            rd.close();
        } catch (IOException e) {
            Logger.reportException(e);
        }
    }

    /**
     * Quick and dirty test routine.  Parses the test description named by
     * the first argument and prints the result.
     *
     * @param argv[] Test description file.
     */
    public static void main(String argv[]) {

        try {
            JtregTestDescription jtd =
                new JtregTestDescription(argv[0]);
            jtd.parseConfig();
            System.out.println(jtd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This line prints whether or not parsing threw.
        System.out.println("Out of main!!!");
    }

    private static String File_separator = "/";

}
