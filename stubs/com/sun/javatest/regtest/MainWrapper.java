// Stand-in for jtreg's main wrapper (outside code not served anywhere): what `@run main` starts.
package com.sun.javatest.regtest;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the class named in the .marg file (class NUL args NUL) and exits 95 when main returns, 97
 * when it throws.
 */
public class MainWrapper {

    public static void main(String[] args) throws Exception {
        String[] marg = new String(Files.readAllBytes(Paths.get(args[0]))).split("\0", -1);
        String[] classArgs = marg[1].trim().isEmpty() ? new String[0] : marg[1].trim().split("\\s+");
        try {
            Class.forName(marg[0]).getMethod("main", String[].class).invoke(null, (Object) classArgs);
        } catch (InvocationTargetException e) {
            System.err.println("STATUS:Failed.main threw exception: " + e.getCause());
            System.exit(97);
        }
        System.err.println("STATUS:Passed.");
        System.exit(95);
    }
}
