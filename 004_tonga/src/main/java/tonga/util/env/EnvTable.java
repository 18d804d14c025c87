/*
 * Provides the shared machinery of an environment-variable table; subclasses supply the storage
 * and access rules through the abstract get, set, export and unset operations. Argument strings
 * may contain references of the form (GET_ENV:xy:name), where x and y are two flag characters.
 * extractArgument expands these against getEnv or getEnvRefVar. The results are then either
 * matched to method parameter types (adjustParamClass, verifyParamClass) or flattened to strings
 * for native commands (adjustParamNativ), where an (ASTERISK_SUBST) marker is further expanded
 * into matching file paths by findFiles. transfer writes objects through the ChannelOperator,
 * getObject and getEnvObject block until an object with a given id appears in receivedObjects, and
 * the static clone helper lets the copy methods duplicate values where it can.
 */
package tonga.util.env;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.tsync.ThreadsSync;

/**
 * Base for environment tables bound to a data-transfer channel; concrete subclasses hold the
 * actual user and process variable tables.
 */
public abstract class EnvTable implements ChannelDepended {
    // Environment table access patterns
    public abstract void mergeTables(EnvTable tbl);

    public abstract void setEnv(String varName, Object varValue);

    public abstract void setEnvWithAccessCheck(String varName, Object varValue,
            byte accRequest) throws EnvChangeAccessDenideException;

    /**
     * Looked up by extractArgument when a reference's second flag character is 'u'.
     */
    public abstract Object getEnv(String varName);

    public abstract void setEnvRefVar(String varName, Object varValue);

    /**
     * Looked up by extractArgument when a reference's second flag character is anything other than
     * 'u'.
     */
    public abstract Object getEnvRefVar(String varName);

    public abstract void setExitStat(Object varValue);

    public abstract void setExitStat(int varValue);

    public abstract void setInitParam(Hashtable table);

    public abstract void setExported(String varName);

    public abstract void unsetExported(String varName);

    public abstract void unset(String varName);

    public abstract Hashtable getExportedEnv();

    public abstract Hashtable getExportedEnv(Hashtable table);

    public abstract EnvObject getEnvObject(String varName);

    public abstract Hashtable getUserTable();

    public abstract Hashtable getPrsTable();

    public abstract EnvTable cloneEnv();

    public OutputDataBufferDumper getOutputCollector(String fd) {
        // Each call builds a new collector bound to this table and the given descriptor name.
        return new EnvOutputCollectorThread(this, fd);
    }

    public Object[] convertToEnvValue(Vector strVec)
            throws EnvTableUnresolvedException {
        // Delegates to the Java-typed expansion, so the result may contain non-string objects
        // taken directly from variables.
        return convertToEnvValueJava(strVec);
    }

    public Object[] convertToEnvValueJava(Vector strVec)
            throws EnvTableUnresolvedException {
        return adjustParamClass(strVec);
    }

    public String[] convertToEnvValueNative(Vector strVec)
            throws EnvTableUnresolvedException {
        return adjustParamNativ(strVec);
    }

    public String[] convertToEnvValueNative(String str)
            throws EnvTableUnresolvedException {
        // Wrapping the single string in a vector routes it through the full native path, including
        // one nested level of GET_ENV expansion and asterisk expansion, unlike
        // adjustParamNativ(String).
        Vector vec = new Vector();
        vec.add(str);
        return adjustParamNativ(vec);
    }

    public EnvTable(ChannelOperator ctl, long cId) {
        channelId = cId;
        chOperator = ctl;
    }

    public EnvTable(ChannelOperator ctl) {
        // channelId keeps its default of 0 with this constructor.
        chOperator = ctl;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long id) {
        channelId = id;
    }

    /**
     * Values in ht must be EnvObject instances; their envObject field is printed. A null value
     * prints "key=", and an Object[] value prints one "key=element" line per element.
     */
    public void printOutEnv(Hashtable ht, PrintStream stream) {
        if ((ht == null) || (stream == null)) {
            return;
        }

        Enumeration e = ht.keys();

        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Object obj = ((EnvObject) ht.get(key)).envObject;

            if (obj == null) {
                stream.println(key + "=");

                continue;
            }

            if ((obj.getClass()).isArray() && Object[].class.isInstance(obj)) {
                for (int i = 0; i < ((Object[]) obj).length; i++) {
                    stream.println(key + "=" +
                        ((Object[]) obj)[i].toString());
                }
            }
        }

        stream.flush();
    }

    // Waits until the object with the given id has been received
    protected Object getObject(long oId) throws IOException {
        for (;;) {
            synchronized (this) {
                if (receivedObjects != null) {
                    synchronized (receivedObjectsLock) {
                        EnvTransferObj obj = (EnvTransferObj) receivedObjects
                                .get(new Long(oId));

                        if (obj != null) {
                            // Removing the entry keeps receivedObjects from growing and stops a
                            // second caller with the same id from receiving the same object.
                            receivedObjects.remove(new Long(oId));

                            return obj.getObject();
                        }
                    }
                }

                ThreadsSync.startWaiting(this);
            }
        }
    }

    // Waits until the object with the given id has been received
    protected EnvObject getEnvObject(long oId) throws IOException {
        for (;;) {
            synchronized (this) {
                if (receivedObjects != null) {
                    synchronized (receivedObjectsLock) {
                        EnvTransferObj obj = (EnvTransferObj) receivedObjects
                                .get(new Long(oId));

                        if (obj != null) {
                            receivedObjects.remove(new Long(oId));

                            return obj.getEnvObject();
                        }
                    }
                }

                ThreadsSync.startWaiting(this);
            }
        }
    }

    /**
     * Expands each element of vec with extractArgument. A plain string element contributes each
     * resulting piece as a separate top-level element. A nested Vector element contributes one
     * inner Vector per string it holds, built by converting that string's pieces to strings. A
     * null vec yields an empty vector.
     */
    public Vector adjustParamClassV(Vector vec) throws EnvTableUnresolvedException {
        if (vec == null) {
            return new Vector();
        }

        Vector argVector = new Vector();

        for (int vecCnt = 0; vecCnt < vec.size(); vecCnt++) {
            if (vec.get(vecCnt) instanceof Vector) {
                Vector pVec = (Vector) vec.get(vecCnt);

                for (int j = 0; j < pVec.size(); j++) {
                    // Elements of a nested vector must be Strings; any other type fails the cast
                    // here.
                    Object[] obj_p = extractArgument((String) pVec.get(j));
                    Vector v = ArrayOps.strArrToVector(ArrayOps.objArrToStrArr(
                                obj_p));

                    argVector.add(v);
                }
            } else {
                Object[] obj = extractArgument((String) vec.get(vecCnt));

                for (int i = 0; i < obj.length; i++) {
                    Logger.debugMessage("adjustParamClass " + i + ": Adding: " +
                        obj[i] + " : " + (String) vec.get(vecCnt));
                    argVector.add(obj[i]);
                }
            }
        }

        return argVector;
    }

    /**
     * Array form of adjustParamClassV, suitable as a reflective argument list.
     */
    public Object[] adjustParamClass(Vector vec)
            throws EnvTableUnresolvedException {
        return adjustParamClassV(vec).toArray();
    }

    /**
     * Vector wrapper around the array version; the order of the checked arguments is preserved.
     */
    public Vector verifyParamClass(Vector objVec, Class[] clsParam)
            throws EnvTableUnresolvedException, ClassCastException {
        Object[] arr = verifyParamClass(objVec.toArray(), clsParam);
        Vector vec = new Vector();

        for (int i = 0; i < arr.length; i++) {
            vec.add(arr[i]);
        }

        return vec;
    }

    /**
     * Fits objArr to the parameter types clsParam. Every parameter but the last must be matched
     * one-to-one by an instance of its type, or a ClassCastException is thrown. The last parameter
     * soaks up the rest: String[] collects all remaining arguments as strings, and String joins
     * them with single spaces. For example, types {Integer, String[]} with args {5, "a", "b"} give
     * {5, {"a","b"}}, and types {Integer, String} give {5, "a b"}. objArr needs at least
     * clsParam.length - 1 elements, or clsParam.length when the last type is neither String nor
     * String[].
     */
    public Object[] verifyParamClass(Object[] objArr, Class[] clsParam)
            throws EnvTableUnresolvedException, ClassCastException {
        // No parameter types means no arguments, whatever objArr holds.
        if ((clsParam == null) || (clsParam.length == 0)) {
            return new Object[0];
        }

        Vector finalVector = new Vector();

        // With no arguments, each array-typed parameter gets a zero-length array of its component
        // type and every other parameter gets null, so the result still has one slot per
        // parameter.
        if ((objArr == null) || (objArr.length == 0)) {
            for (int i = 0; i < clsParam.length; i++) {
                if (clsParam[i].isArray()) {
                    try {
                        finalVector.add(java.lang.reflect.Array.newInstance(clsParam[i].getComponentType(), 0));
                    } catch (Exception ie) {
                        finalVector.add(null);
                    }
                } else {
                    finalVector.add(null);
                }
            }

            return finalVector.toArray();
        }

        // The last parameter is left out here because it may absorb several arguments, handled
        // below.
        for (int i = 0; i < (clsParam.length - 1); i++) {
            Logger.debugMessage("For class: " + objArr[i]);

            if (clsParam[i].isInstance(objArr[i])) {
                finalVector.add(objArr[i]);
            } else {
                throw new ClassCastException("Can not cast object " +
                    objArr[i] + " to class " + clsParam[i]);
            }
        }

        if (String[].class.equals(clsParam[clsParam.length - 1])) {
            Logger.debugMessage("Trying to make an array: " +
                clsParam[clsParam.length - 1]);

            // The size is the count of arguments from index clsParam.length - 1 onward. For 3 args
            // and 2 types, that gives 2.
            String[] arr = new String[objArr.length - clsParam.length + 1];

            for (int i = 0; i < ((objArr.length - clsParam.length) + 1); i++) {
                arr[i] = objArr[(clsParam.length - 1) + i].toString();
                Logger.debugMessage("added to array: " + arr[i]);
            }

            finalVector.add(arr);
            Logger.debugMessage("FinalVector size: " + finalVector.size());
        } else {
            ArrayOps.printArr(objArr, System.out);

            if (String.class.equals(clsParam[clsParam.length - 1])) {
                String str = "";

                for (int i = 0; i < ((objArr.length - clsParam.length) + 1);
                        i++) {
                    str = str + objArr[(clsParam.length - 1) + i].toString();

                    // Adds a separator after every piece except the last, so no trailing space
                    // appears.
                    if ((i + 1) != ((objArr.length - clsParam.length) + 1)) {
                        str = str + " ";
                    }
                }

                finalVector.add(str);
            } else {
                // For any other last type, only the single argument at that position is used.
                if (clsParam[clsParam.length - 1].isInstance(objArr[clsParam.length -
                            1])) {
                    finalVector.add(objArr[clsParam.length - 1]);
                } else {
                    throw new ClassCastException("Can not cast object " +
                        objArr[clsParam.length - 1] + " to class " +
                        clsParam[clsParam.length - 1]);
                }
            }
        }

        return finalVector.toArray();
    }

    /**
     * Builds a native command line in two passes. The first pass expands each element with
     * extractArgument, treating a null element as empty text; a piece that still holds "GET_ENV"
     * after expansion is expanded once more. The second pass replaces each piece that carries the
     * asterisk marker with the matching file paths, or with the text using a literal '*' when
     * nothing matches. All results are returned as strings.
     */
    public String[] adjustParamNativ(Vector vec)
            throws EnvTableUnresolvedException {
        ArrayOps.printVec(vec);

        if (vec == null) {
            return new String[0];
        }

        Vector argVector = new Vector();

        for (int vecCnt = 0; vecCnt < vec.size(); vecCnt++) {
            Object[] obj = extractArgument((vec.get(vecCnt) != null)
                    ? (vec.get(vecCnt)).toString() : "");

            for (int i = 0; i < obj.length; i++) {
                // A variable's value may itself contain a reference; one extra level is resolved
                // here, and deeper nesting stays as text.
                if (obj[i].toString().indexOf("GET_ENV") != -1) {
                    Object[] nstdObj = extractArgument(obj[i].toString());

                    for (int j = 0; j < nstdObj.length; j++) {
                        argVector.add(nstdObj[j]);
                    }
                } else {
                    argVector.add(obj[i]);
                }
            }
        }

        Object[] arr = argVector.toArray();
        // The vector is reused as the output of the asterisk pass.
        argVector.removeAllElements();

        for (int i = 0; i < arr.length; i++) {
            Object[] fromAstRep = checkForAsterisks(arr[i].toString());

            if (fromAstRep != null) {
                for (int j = 0; j < fromAstRep.length; j++) {
                    argVector.add(fromAstRep[j].toString());
                }
            } else {
                argVector.add(arr[i]);
            }
        }

        String[] retStrArr = new String[argVector.size()];

        for (int i = 0; i < retStrArr.length; i++) {
            retStrArr[i] = argVector.get(i).toString();
        }

        ArrayOps.printArr(retStrArr);

        return retStrArr;
    }

    /**
     * Returns null to keep str unchanged when it is too short to hold the marker or contains no
     * marker. It returns a one-element array with '*' restored when the pattern matches no files,
     * and otherwise returns the matched paths.
     */
    private Object[] checkForAsterisks(String str) {
        if ((str == null) || (str.length() < AST_SUB_LEN)) {
            return null;
        }

        Vector res = new Vector();
        switch (findFiles(str, res)) {
            case -1:
                return null;
            case 0:
                String[] sarr = { replace(str, AST_SUB, "*") };
                return sarr;
            default:
                return res.toArray();
        }
    }

    /**
     * Replaces every occurrence of oldStr with newStr, for example "a(ASTERISK_SUBST)b" becomes
     * "a*b". The replaced span is AST_SUB_LEN long, so oldStr must be AST_SUB, as it is at its one
     * call. The search resumes one character past the last hit, in the rebuilt string.
     */
    private String replace(String str, String oldStr, String newStr) {
        StringBuffer sb = new StringBuffer(str);
        int res = -1;
        int from = 0;
        String sbmirror = sb.toString();

        while ((res = sbmirror.indexOf(oldStr, from)) != -1) {
            sb = sb.replace(res, res + AST_SUB_LEN, newStr);
            sbmirror = sb.toString();
            from = res + 1;
        }

        return sbmirror;
    }

    /**
     * Expands one marker-bearing path segment per call and recurses on the rest of the path, with
     * res carrying the paths matched so far. It returns -1 when str has no marker and nothing has
     * matched yet; otherwise it returns the number of paths left in res. For example,
     * "(ASTERISK_SUBST)/x.txt" first lists every entry of "." (giving "./a" and "./b"), then the
     * recursive call keeps only the paths where "./a/x.txt" or "./b/x.txt" exists.
     */
    private int findFiles(String str, Vector res) {
        int index = 0;

        // With no marker left, the remaining text is a fixed path tail; only earlier matches under
        // which it exists survive.
        if ((index = str.indexOf(AST_SUB)) == -1) {
            if (res.size() == 0) {
                return -1; // Leave existing string as is
            }

            Object[] arr = res.toArray();
            res.removeAllElements();

            for (int i = 0; i < arr.length; i++) {
                String prePathStr = (((String) arr[i]) + "/") + str;
                File fl = new File(prePathStr);

                if (fl.exists()) {
                    res.add(fl.toString());
                }
            }

            return res.size();
        }

        // preStr is the text of the marker's segment before the marker, and postStr is the text
        // after it up to the next '/'. A null value means there is no text to require on that
        // side.
        int prePathInd = str.lastIndexOf('/', index);
        String preStr = null;

        if ((prePathInd + 1) != index) {
            preStr = str.substring(prePathInd + 1, index);
        }

        String postStr = null;
        int postPathInd = -1;

        if (str.length() > (index + AST_SUB_LEN)) {
            postPathInd = str.indexOf('/', index);

            if (postPathInd == -1) {
                postStr = str.substring(index + AST_SUB_LEN);
            } else {
                postStr = str.substring(index + AST_SUB_LEN, postPathInd);
            }
        }

        if (res.size() == 0) {
            // A prePathInd of -1 (no '/' before the marker) or 0 both make the listing start from
            // ".".
            String prePathStr = (prePathInd <= 0) ? "."
                                                  : str.substring(0, prePathInd);

            File fl = new File(prePathStr);

            // Find files matched to this expression
            FNFilter fnf = new FNFilter(preStr, postStr);
            // File.list returns null for a path that is not a readable directory; the loop guard
            // then adds nothing.
            String[] flList = fl.list(fnf);

            for (int i = 0; (flList != null) && (i < flList.length); i++) {
                res.add(prePathStr + "/" + flList[i]);
            }
        } else {
            Object[] arr = res.toArray();
            res.removeAllElements();

            for (int i = 0; i < arr.length; i++) {
                // Each earlier match becomes a base directory, with this segment's leading
                // directories appended when there are any.
                String prePathStr = (prePathInd <= 0)
                    ? ((String) arr[i])
                    : (((String) arr[i]) + "/") +
                    str.substring(0, prePathInd);

                File fl = new File(prePathStr);

                // Find files matched to this expression
                FNFilter fnf = new FNFilter(preStr, postStr);
                String[] flList = fl.list(fnf);

                for (int j = 0; (flList != null) && (j < flList.length); j++) {
                    res.add(prePathStr + "/" + flList[j]);
                }
            }
        }

        // The recursion stops when the marker's segment was the last one, or when nothing matched
        // so further segments cannot match either.
        if ((postPathInd == -1) || (res.size() == 0)) {
            return res.size();
        }

        return findFiles(str.substring(postPathInd + 1), res);
    }

    /**
     * Accepts names that start with preStr and end with postStr; a null on either side skips that
     * check. An empty postStr accepts every name, because lastIndexOf("") equals the name length.
     */
    class FNFilter implements FilenameFilter {
        String preStr = null;
        String postStr = null;

        FNFilter(String prefix, String suffix) {
            preStr = prefix;
            postStr = suffix;
        }

        public boolean accept(File dir, String name) {
            if (preStr != null) {
                if (name.indexOf(preStr) != 0) {
                    return false;
                }
            }

            if (postStr != null) {
                if ((postStr.length() > name.length()) ||
                        (name.lastIndexOf(postStr) != (name.length() -
                            postStr.length()))) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Expands a single string with extractArgument only, without nested expansion or asterisk
     * handling, and converts each piece with toString.
     */
    public String[] adjustParamNativ(String arg)
            throws EnvTableUnresolvedException {
        Object[] objArr = extractArgument(arg);
        String[] retStrArr = new String[objArr.length];

        for (int i = 0; i < retStrArr.length; i++) {
            retStrArr[i] = objArr[i].toString();
        }

        return retStrArr;
    }

    /**
     * Splits arg into arguments while substituting variable references. After the "(GET_ENV:"
     * prefix come two flag characters, then ':' and the name up to ')'. The first flag 'i' inlines
     * an array value as space-joined text; the second flag 'u' selects getEnv over getEnvRefVar.
     * For example, with X = {"1","2","3"}, "a(GET_ENV:eu:X)b" gives {"a1", "2", "3b"}, while
     * "a(GET_ENV:iu:X)b" gives {"a1 2 3b"}. A reference whose value is null contributes nothing.
     */
    protected Object[] extractArgument(String arg)
            throws EnvTableUnresolvedException {
        int pastIndex = 0;
        int index = 0;
        Vector argCollection = new Vector();
        String accumStr = "";
        Object objSave = null;

        // Both bounds run to length + 1 because the closing branch sets pastIndex to index + 1 to
        // end the loop after the tail has been flushed.
        while ((index < (arg.length() + 1)) && (pastIndex < (arg.length() + 1))) {
            index = arg.indexOf("(GET_ENV:", pastIndex);
            index = (index == -1) ? arg.length() : index;

            // Nothing to parse, or it is done already
            if (index == arg.length()) {
                // Any text after the last reference is joined with the pending text, including a
                // held-back scalar, and the result is emitted. With no such text, the pending
                // string and any held scalar are emitted as separate arguments.
                if (pastIndex < index) {
                    if (objSave != null) {
                        accumStr = accumStr + objSave.toString();
                        objSave = null;
                    }

                    accumStr = accumStr + arg.substring(pastIndex, index);
                    argCollection.add(accumStr);
                } else {
                    if (accumStr.length() != 0) {
                        argCollection.add(accumStr);
                    }

                    if (objSave != null) {
                        Logger.debugMessage("Object " + objSave + " is added");
                        argCollection.add(objSave);
                    }
                }

                pastIndex = index + 1;

                continue;
            }

            // Parse it to find variable name
            if (index >= pastIndex) {
                if (objSave != null) {
                    accumStr = accumStr + objSave.toString();
                    objSave = null;
                }

                accumStr = (accumStr + arg.substring(pastIndex, index));
            }

            int toIndex;
            // index now points at the ':' that ends the prefix, so index + 1 and index + 2 are the
            // flags and index + 3 must be ':'.
            index += "GET_ENV:".length();

            boolean included = (arg.charAt(index + 1) == 'i');
            boolean fromUEnv = (arg.charAt(index + 2) == 'u');

            toIndex = arg.indexOf(')', index + 3);

            if ((arg.charAt(index + 3) != ':') || (toIndex == -1)) {
                throw new EnvTableUnresolvedException(
                    "Incomplete variable assignment: Probable parser error: " +
                    arg);
            }

            String varName = arg.substring(index + 4, toIndex);
            Logger.debugMessage("Variable: " + varName + " : " + fromUEnv +
                " : " + included);

            pastIndex = toIndex + 1;

            Object obj = (fromUEnv) ? getEnv(varName) : getEnvRefVar(varName);

            Logger.debugMessage("Variable value: " + obj);

            // An unresolved app.virt.name is kept in its literal reference form, so it survives in
            // the output as text for later resolution.
            if ((obj == null) && varName.equals("app.virt.name")) {
                obj = "(GET_ENV:eu:app.virt.name)";
            }

            if (obj == null) {
                continue;
            }

            if ((obj.getClass()).isArray() && Object[].class.isInstance(obj)) {
                Object[] objArr = (Object[]) obj;

                if (objArr.length == 0) {
                    continue;
                }

                if (included) {
                    for (int cnt = 0; cnt < objArr.length; cnt++) {
                        accumStr = accumStr +
                            ((cnt == 0) ? objArr[cnt].toString()
                                        : (" " + objArr[cnt].toString()));
                    }

                    continue;
                }

                // A non-inlined array splits the argument: its first element joins the text before
                // it, middle elements become arguments of their own, and its last element starts
                // the next argument so that text after the reference attaches to it.
                if (objArr.length > 1) {
                    argCollection.add(accumStr + objArr[0].toString());

                    for (int cnt = 1; cnt < (objArr.length - 1); cnt++) {
                        argCollection.add(objArr[cnt]);
                    }

                    accumStr = objArr[objArr.length - 1].toString();
                } else {
                    accumStr = accumStr + objArr[0].toString();
                }
            } else {
                // A scalar that starts a new argument and isn't inlined is held back as an object.
                // It is emitted with its own type if nothing follows it, or converted to text once
                // more text arrives.
                if ((accumStr.length() == 0) && !included) {
                    objSave = obj;

                    continue;
                }

                accumStr = accumStr + obj.toString();
            }
        }

        return argCollection.toArray();
    }

    /**
     * Java-typed variant of extractArgument using the same reference syntax. Here a value stays an
     * object instead of text only when it stands alone: a scalar with no text before it that ends
     * the whole string, or array elements that do not touch surrounding text. Non-inlined arrays
     * are split across arguments in the same way. A reference that closes arg sets haveMoreToGo to
     * false, so its last element is emitted as an object.
     */
    protected Object[] extractArgumentJava(String arg)
            throws EnvTableUnresolvedException {
        int pastIndex = 0;
        int index = 0;
        Vector argCollection = new Vector();
        String accumStr = "";

        while ((index < (arg.length() + 1)) && (pastIndex < (arg.length() + 1))) {
            index = arg.indexOf("(GET_ENV:", pastIndex);

            index = (index == -1) ? arg.length() : index;

            // Nothing to parse, or it is done already
            if (index == arg.length()) {
                if (pastIndex < index) {
                    accumStr = (accumStr + arg.substring(pastIndex, index));
                }

                if (accumStr.length() != 0) {
                    argCollection.add(accumStr);
                }

                pastIndex = index + 1;

                continue;
            }

            // Parse it to find variable name
            if (index > pastIndex) {
                accumStr = (accumStr + arg.substring(pastIndex, index));
            }

            // The search for ')' starts after the two flags and the ':', so the closing
            // parenthesis is looked up only inside the name.
            pastIndex = arg.indexOf(')', index + "GET_ENV:".length() + 4);

            boolean haveMoreToGo = (arg.length() - 1) != pastIndex;
            boolean included = getVariableFlag(arg.substring(index, pastIndex +
                        1));
            boolean fromUEnv = getEnvTypeFlag(arg.substring(index, pastIndex +
                        1));
            String varName = getVariableName(arg.substring(index, pastIndex + 1));
            Logger.debugMessage("Variable: " + varName);

            Object obj = (fromUEnv) ? getEnv(varName) : getEnvRefVar(varName);

            Logger.debugMessage("Variable value: " + obj);

            // Moves pastIndex past the ')' so the next search and any following text start after
            // the reference.
            pastIndex++;

            if (obj == null) {
                continue;
            }

            if ((obj.getClass()).isArray() && Object[].class.isInstance(obj)) {
                Object[] objArr = (Object[]) obj;

                if (objArr.length == 0) {
                    continue;
                }

                if (included) {
                    for (int cnt = 0; cnt < objArr.length; cnt++) {
                        accumStr = accumStr +
                            ((cnt == 0) ? objArr[cnt].toString()
                                        : (" " + objArr[cnt].toString()));
                    }

                    continue;
                }

                // With no pending text, all but the last array element become arguments as they
                // are.
                if (accumStr.length() == 0) {
                    for (int i = 0; i < (objArr.length - 1); i++) {
                        argCollection.add(objArr[i]);
                    }

                    if (haveMoreToGo) {
                        accumStr = objArr[objArr.length - 1].toString();
                    } else {
                        argCollection.add(objArr[objArr.length - 1]);
                    }
                } else if (objArr.length == 1) {
                    accumStr = accumStr + objArr[0].toString();
                } else {
                    argCollection.add(accumStr + objArr[0].toString());
                    accumStr = "";

                    for (int i = 1; i < (objArr.length - 1); i++) {
                        argCollection.add(objArr[i]);
                    }

                    if (haveMoreToGo) {
                        accumStr = objArr[objArr.length - 1].toString();
                    } else {
                        argCollection.add(objArr[objArr.length - 1]);
                    }
                }
            } else {
                if ((accumStr.length() == 0) && !included && !haveMoreToGo) {
                    Logger.debugMessage("Adding as object: " + obj);
                    argCollection.add(obj);
                } else {
                    Logger.debugMessage("Adding as astring: " + obj);
                    accumStr = (accumStr + obj.toString());
                }
            }
        }

        return argCollection.toArray();
    }

    /**
     * Requires a channel operator; otherwise it fails with an IOException before anything is
     * written. It returns the id reported by the object after it is written.
     */
    protected long transfer(EnvTransferObj obj) throws IOException {
        if (chOperator == null) {
            throw new IOException("DataTransfer was not initialized");
        }

        chOperator.writeObject(obj);

        return obj.getObjectId();
    }

    /**
     * varDesc begins at '(' so offset 9 is the first flag character; 'i' means the value is
     * inlined.
     */
    private static boolean getVariableFlag(String varDesc) {
        return (varDesc.charAt("GET_ENV:".length() + 1) == 'i');
    }

    /**
     * Offset 10 is the second flag character; 'u' selects getEnv.
     */
    private static boolean getEnvTypeFlag(String varDesc) {
        return (varDesc.charAt("GET_ENV:".length() + 2) == 'u');
    }

    private static String getVariableName(String varDesc)
            throws EnvTableUnresolvedException {
        Logger.debugMessage("varDesc: " + varDesc);

        if (varDesc.indexOf("(GET_ENV:") != 0) {
            throw new EnvTableUnresolvedException(
                "Bad veriable descriptor: " + varDesc);
        }

        // The name starts after "(GET_ENV:" plus the two flags and ':' and runs to the first ')'.
        int index = "(GET_ENV:".length() + 3;
        int pastIndex = varDesc.indexOf(')', index);

        if (pastIndex == -1) {
            throw new EnvTableUnresolvedException(
                "Bad veriable descriptor: " + varDesc);
        }

        return varDesc.substring(index, pastIndex);
    }

    protected void copyEnvTable(Hashtable tabFrom, Hashtable tabTo) {
        copyEnvTable(tabFrom, tabTo, false);
    }

    /**
     * Copies every entry through clone so both tables do not share strings or arrays where a copy
     * can be made. When cleanLog is set, names beginning with "LOG_" are skipped.
     */
    protected void copyEnvTable(Hashtable tabFrom, Hashtable tabTo,
            boolean cleanLog) {
        if (tabTo == null) {
            tabTo = new Hashtable();
        }

        if (tabFrom == null) {
            return;
        }

        Enumeration e = tabFrom.keys();
        String varName;

        while (e.hasMoreElements()) {
            varName = (String) e.nextElement();

            if (cleanLog && (varName.indexOf("LOG_") == 0)) {
                continue;
            }

            tabTo.put(varName, clone(tabFrom.get(varName)));
        }
    }

    /**
     * Wraps a clone of each plain value in an EnvObject carrying the given access byte, for
     * example RW_ACCESS.
     */
    protected void convertEnvTable(Hashtable tabFrom, Hashtable tabTo,
            byte access) {
        if (tabTo == null) {
            tabTo = new Hashtable();
        }

        if (tabFrom == null) {
            return;
        }

        Enumeration e = tabFrom.keys();
        String varName;

        while (e.hasMoreElements()) {
            varName = (String) e.nextElement();
            tabTo.put(varName,
                new EnvObject(clone(tabFrom.get(varName)), access));
        }
    }

    /**
     * Copies each entry through clone, with no name filter.
     */
    protected void convertFromEnvToEnvTable(Hashtable tabFrom, Hashtable tabTo) {
        if (tabTo == null) {
            tabTo = new Hashtable();
        }

        if (tabFrom == null) {
            return;
        }

        Enumeration e = tabFrom.keys();

        String varName;

        while (e.hasMoreElements()) {
            varName = (String) e.nextElement();

            tabTo.put(varName, clone(tabFrom.get(varName)));
        }
    }

    /**
     * obj must not be null, because the getClass calls below need it. Strings and String arrays
     * are copied element by element. An Object[] is copied per element: strings are copied, and
     * other elements use a public clone method found by reflection, keeping the same reference if
     * that fails (a null element stays null). Any other object is cloned the same way, or is
     * returned itself.
     */
    public static Object clone(Object obj) {
        if (String.class.isInstance(obj)) {
            return new String((String) obj);
        }

        if ((obj.getClass()).isArray() && String[].class.isInstance(obj)) {
            String[] strArr = new String[((String[]) obj).length];

            for (int i = 0; i < ((String[]) obj).length; i++) {
                strArr[i] = new String(((String[]) obj)[i]);
            }

            return strArr;
        }

        if ((obj.getClass()).isArray() && Object[].class.isInstance(obj)) {
            Object[] objArr = new Object[((Object[]) obj).length];

            for (int i = 0; i < ((Object[]) obj).length; i++) {
                if (String.class.isInstance(((Object[]) obj)[i])) {
                    objArr[i] = new String((String) ((Object[]) obj)[i]);

                    continue;
                }

                try {
                    Method md = (((Object[]) obj)[i].getClass()).getMethod("clone");
                    objArr[i] = md.invoke(((Object[]) obj)[i]);
                } catch (Exception e) {
                    objArr[i] = ((Object[]) obj)[i];
                }
            }

            return objArr;
        }

        if (String.class.isInstance(obj)) {
            return new String((String) obj);
        }

        try {
            Object retObj = null;
            Method md = (obj.getClass()).getMethod("clone");
            retObj = md.invoke(obj);

            return retObj;
        } catch (Exception e) {
            return obj;
        }
    }

    public void close() {
        // Releases whatever ThreadsSync keeps for this table.
        ThreadsSync.deleteThreadInfo(this);
    }

    /**
     * PRS_ENV and USER_ENV select one of the two tables; SET_ENV through GET_EXPORTED_ENV are a
     * separate numbering, so SET_ENV shares the value 1 with PRS_ENV.
     */
    public static final int PRS_ENV = 1;
    public static final int USER_ENV = 2;
    public static final int SET_ENV = 1;
    public static final int GET_ENV = 2;
    public static final int GET_CLIENT_ENV = 3;
    public static final int SET_EXIT_STAT = 4;
    public static final int GET_EXIT_STAT = 5;
    public static final int EXPORT_ENV = 6;
    public static final int UNEXPORT_ENV = 7;
    public static final int UNSET_ENV = 8;
    public static final int GET_EXPORTED_ENV = 9;
    public static final int ENV_BYTE_ARR_SIZE = 256;
    public static final int TIME_OUT_VALUE = 1600;
    /**
     * Marker that stands for '*' in arguments; adjustParamNativ turns it into matching file paths.
     */
    public static final String AST_SUB = "(ASTERISK_SUBST)";
    public static final int AST_SUB_LEN = AST_SUB.length();
    /**
     * RW_ACCESS equals R_ACCESS | W_ACCESS, so the access bytes can be combined and tested as
     * bits.
     */
    public static final byte RW_ACCESS = 3;
    public static final byte R_ACCESS = 2;
    public static final byte W_ACCESS = 1;
    public static final byte NO_ACCESS = 0;
    protected long channelId = 0L; // The data transfer channel id. By default it is 0.
    protected ChannelOperator chOperator = null; // The channel used to transfer objects
    protected final Object receivedObjectsLock = new Object();
    /**
     * Values are EnvTransferObj instances keyed by Long object id; getObject and getEnvObject
     * remove entries as they hand them out.
     */
    protected Hashtable receivedObjects = null; // Received objects keyed by object id
}
