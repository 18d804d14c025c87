/*
 * Redirects everything printed through a standard PrintStream to a given PrintWriter, so code that
 * writes to System.out can be captured once this stream is installed; each print, println and
 * write overload passes its argument on to that writer unchanged.
 */
package tonga.util.svm;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Class SVMPrintStream overrides java.io.PrintStream 
 * to provide System.out streams in application
 * under Same VM.
 */
public class SVMPrintStream extends PrintStream {
    PrintWriter pw = null;

    /* 
	 * Constructor to generate SVMPrintStream that
	 * forwards its output to the given writer.
	 */
    public SVMPrintStream(PrintWriter pw) {
        // The parent stream is only a placeholder target; inherited methods not overridden here,
        // such as flush and close, still act on the stream System.out held when this object was
        // built.
        super(System.out);
        this.pw = pw;
    }
    
    public void print(boolean b) {
        pw.print(b);
    }

    public void print(char c) {
        pw.print(c);
    }

    public void print(char[] s) {
        pw.print(s);
    }

    public void print(double d) {
        pw.print(d);
    }

    public void print(float f) {
        pw.print(f);
    }

    public void print(int i) {
        pw.print(i);
    }

    public void print(long l) {
        pw.print(l);
    }

    public void print(Object obj) {
        pw.print(obj);
    }

    public void print(String s) {
        pw.print(s);
    }

    public void println() {
        pw.println();
    }

    public void println(boolean b) {
        pw.println(b);
    }

    public void println(char c) {
        pw.println(c);
    }

    public void println(char[] s) {
        pw.println(s);
    }

    public void println(double d) {
        pw.println(d);
    }

    public void println(float f) {
        pw.println(f);
    }

    public void println(int i) {
        pw.println(i);
    }

    public void println(long l) {
        pw.println(l);
    }

    public void println(Object obj) {
        pw.println(obj);
    }

    public void println(String s) {
        pw.println(s);
    }

    public void write(int b) {
        pw.write(b);
    }

    public void write(byte[] buf, int off, int len) {
        // Bytes are decoded with the platform default charset and passed on as text.
        pw.write(new String(buf, off, len));
    }
}
