package tonga.util.svm;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import tonga.util.misc.ArrayOps;

/**
 * Class that execute Java test using a security manager.
 *
 */
public class SVMWrapper {

    private static boolean isStaticMethod = true;
    private static Object execObject = null;

    /** As the method below, with no class path beyond twd. */
    public static void executeSVMTest(PrintWriter out, PrintWriter err, String twd, String clsName, Vector testParams) throws Exception {
        executeSVMTest(out, err, twd, "", clsName, testParams);
    }

    /**
     * Execute a java test using a security manager
     * @param out Where the standard output messages will be redirected
     * @param err Where the error messages will be redirected
     * @param twd Test working directory
     * @param clpath Class path
     * @param clsName Test class name
     * @param testParams Test parameters
     * @throws Exception
     */
    public static void executeSVMTest(PrintWriter out, PrintWriter err, String twd, String clpath, String clsName, Vector testParams) throws Exception {

        // The working directory is searched first, so its classes win over same-named ones on
        // clpath.
        SVMCustomClassLoader svmCuCl = new SVMCustomClassLoader(twd+File.pathSeparator+clpath);
        Class execCls = svmCuCl.loadClass(clsName);

        String[] paramObj = ArrayOps.vectorToStrArr(testParams);

        Class[] clsParam = {String[].class};

        Method method = execCls.getMethod("main", clsParam);

        /*
         * main is a static method, so no instance of the test class
         * is needed unless isStaticMethod is false
         */
         execObject = isStaticMethod? null : execCls.newInstance();

        SVMPrintStream pOut = new SVMPrintStream(out);
        SVMPrintStream pErr = new SVMPrintStream(err);
        PrintStream origOut = System.out;
        PrintStream origErr = System.err;
        // Until restored below, output from every thread in the JVM goes to out and err, not just
        // the test's.
        System.setOut(pOut);
        System.setErr(pErr);

        SVMSecurityManager svmSecMgr = new SVMSecurityManager();

        System.setSecurityManager(svmSecMgr);

        try {
            // Wrapping paramObj in Object[] passes the whole array as main's single String[]
            // argument rather than spreading its elements as separate arguments.
            method.invoke(execObject, new Object[]{paramObj});
        } catch (InvocationTargetException ite) {
            Throwable ath = null;

            /*
             * get the innermost cause of the thrown exception
             */
            for (ath = ite.getCause(); ath.getCause() != null; ath = ath.getCause());
            /*
             * anything other than a security exception is rethrown
             */
            if (!(ath instanceof SVMSecurityException)) {
                throw new InvocationTargetException(ite);
            }
            SVMSecurityException svmSecEx = (SVMSecurityException)ath;
            // Codes 0 and 95 count as a normal end of the test, so the method continues as if main
            // had returned.
            if ((svmSecEx.getCode() != 0) && (svmSecEx.getCode() != 95)) {
                /*
                 * security exceptions with codes other than 0 and 95 are failures
                 */
                throw new InvocationTargetException(ite);
            }


        } finally {
            System.setOut(origOut);
            System.setErr(origErr);
            // This also closes the caller's out and err writers.
            pOut.close();
            pErr.close();
            out.close();
            err.close();
        }

    }

}
