package tonga.svm;

import java.io.PrintWriter;

/** Methods that the svm lines of src/test/resources/svm/TongaSetup.ini call in the external JVM. */
public class SvmTarget {

    static int calls = 0;

    public static int greet(PrintWriter out, PrintWriter err, String a, String b) {
        out.println("out " + a + " in " + System.getProperty("sun.java.command") + " opt=" + System.getProperty("svm.opt"));
        err.println("err " + b);
        return 7;
    }

    public int count(PrintWriter out, PrintWriter err) {
        return ++calls;
    }
}
