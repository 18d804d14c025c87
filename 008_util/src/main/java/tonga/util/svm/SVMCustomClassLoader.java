/*
 * Builds a class loader whose search path is a path-separator-delimited string, adding each entry
 * in order as a file URL that resolves against the current working directory.
 */
package tonga.util.svm;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

public class SVMCustomClassLoader extends URLClassLoader{

    SVMCustomClassLoader(String dirs) throws MalformedURLException {
        super(new URL[] {});

        StringTokenizer st = new StringTokenizer(dirs, new String(File.pathSeparator));
        while (st.hasMoreTokens()) {
            String dirName = st.nextToken();
            File dir = new File(dirName);
            if (!dir.isAbsolute()) {
                dir = new File(dirName);
            }

            String name = dir.getAbsolutePath().replace('\\','/');
            if (dir.isDirectory()) {
                // URLClassLoader treats only URLs ending in "/" as directories; without it a
                // directory would be opened as a jar.
                name += "/";
            }
            addURL(new URL("file", "", name));
        }
    }
}
