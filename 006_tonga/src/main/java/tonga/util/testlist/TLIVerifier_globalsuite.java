/*
 * Builds a test list by walking a directory tree, skipping directories named SCCS and picking each
 * file whose first 1024 characters contain @test. Each pick is a clone of the default item, named
 * with the file's path relative to the test base and written with forward slashes.
 * generateTestList(dir, testBase) sets the prefix length that the recursive overload cuts from
 * each absolute path. Without a default item the result is an empty Vector.
 */
package tonga.util.testlist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import tonga.util.testlist.interfaces.TestListItem;

public class TLIVerifier_globalsuite implements TestLoader {
    public final static int BUFFER_SIZE = 1024;
    public final static String TEST_IDENT = "@test";

    private int testBaseOffset = 0;
    private TestListItem defaultItem = null;

    /**
     * Offset example: testBase /t/base (7 characters) gives 8, as does /t/base/, so
     * /t/base/x/A.java becomes x/A.java. For the cut to land correctly, scanned files must have
     * absolute paths that start with testBase.
     */
    public Vector generateTestList(File dir, String testBase) {
        if (this.defaultItem == null) return new Vector();

        char ch = testBase.charAt(testBase.length() - 1);
        this.testBaseOffset = (ch == '/' || ch == '\\') ? testBase.length() : testBase.length() + 1;

        return generateTestList(dir);
    }

    /**
     * Returns null when dir is null or cannot be listed. A null from a subdirectory is skipped, so
     * only the top-level call can yield null. Entries are visited in listFiles order, which is not
     * sorted.
     */
    private Vector generateTestList(File dir) {
        if (dir == null) return null;

        Vector retVec = new Vector();
        File[] files = dir.listFiles();
        if (files == null) return null;

        for (int fileNum = 0; files != null && fileNum < files.length; fileNum++) {
            if (files[fileNum].exists()) {
                if (files[fileNum].isDirectory() && !files[fileNum].getName().equals("SCCS")) {
                    Vector vec = generateTestList(files[fileNum]);
                    if (vec != null) {
                        for (int i = 0; i < vec.size(); i++) {
                            retVec.add(vec.get(i));
                        }
                    }
                } else if ((files[fileNum].isDirectory() && files[fileNum].getName().equals("SCCS")) || !confirmTest(files[fileNum])) {
                    continue;
                } else {
                    String test = files[fileNum].getAbsolutePath().substring(this.testBaseOffset).replace('\\', '/');
                    TestListItem item = this.defaultItem.cloneItem();
                    item.setTestName(test);
                    retVec.add(item);
                }
            }
        }

        return retVec;
    }

    private boolean confirmTest(String file) {
        return confirmTest(new File(file));
    }

    /**
     * Fills the buffer until it holds 1024 characters or the file ends, because one read may
     * return fewer. A marker past that point or split at the boundary is not seen. Any error, such
     * as an unreadable file, counts as not a test.
     */
    private boolean confirmTest(File file) {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(file));
            char[] buffer = new char[TLIVerifier_globalsuite.BUFFER_SIZE];
            int readSize = 0;
            int bytesIn = 0;
            while ((readSize =  br.read(buffer, bytesIn, TLIVerifier_globalsuite.BUFFER_SIZE - bytesIn)) != -1) {
                bytesIn += readSize;
                if (bytesIn >= TLIVerifier_globalsuite.BUFFER_SIZE) break;
            }
            String content = new String(buffer, 0, bytesIn);

            if (content.indexOf(TLIVerifier_globalsuite.TEST_IDENT) != -1)
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (br != null) br.close();
            } catch (Exception ee) {}
        }
    }

    public void setDefaultTestItem(TestListItem testListItem) {
        this.defaultItem = testListItem;
    }

    /**
     * argv[0] is the directory to scan and argv[1] the test base used to shorten each path.
     */
    public static void main(String[] argv) {
        TLIVerifier_globalsuite gs = new TLIVerifier_globalsuite();

        Vector vec = gs.generateTestList(new File(argv[0]), argv[1]);
        if (vec == null || vec.isEmpty()) {
            System.out.println("Empty test list...");
            return;
        }
        for (int i = 0; i < vec.size(); i++) {
            System.out.println("Selected test: " + vec.get(i));
        }
    }
}
