package tonga.local;

import java.io.PrintWriter;

/** A Java method that the test base's Names.nt publishes to scripts as "greet". */
public class Greeter {

    public static Integer greet(PrintWriter out, PrintWriter err, String[] args) {
        out.println("hello " + String.join(" ", args));
        return args.length;
    }
}
