/*
 * Collects jtreg-style tests by recursively scanning a directory, skipping SCCS directories, and
 * keeping each file whose first 1024 characters contain "@test". Each kept file becomes a clone of
 * the default item, with its paths reset to the path relative to the test base. main shows the
 * needed order of calls: a TestListStatment with command storage and work directory is set as the
 * default item before the list is generated; without a default item the result is empty.
 */
package tonga.util.testlist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.TestListStatment;
import tonga.util.parser.ltree.LangComponentList;
import tonga.util.testlist.interfaces.TestListItem;

public class TLIVerifier_jtreg implements TestLoader {
    public static final int BUFFER_SIZE = 1024;
    public static final String TEST_IDENT = "@test";
    
    private int testBaseOffset = 0;
    private TestListItem defaultItem = null;
        
    public Vector generateTestList(File dir, String testBase) {
        if (defaultItem == null)
            return new Vector();
        
        // Base "/t" (2 chars) gives offset 3 and "/t/" gives 3 as well, so "/t/x/T.java" becomes
        // "x/T.java"; found files must lie under testBase for the cut to line up.
        char ch = testBase.charAt(testBase.length()-1);
        
        testBaseOffset = (ch == '/' || ch == '\\') ? testBase.length() : testBase.length()+1;

        return generateTestList(dir);
    }

    /**
     * Returns null for a null directory or one that cannot be listed; nested null results are
     * ignored, so only the top-level call can return null.
     */
    private Vector generateTestList(File dir) {
        if (dir == null)
            return null;
        
        Vector retVec = new Vector();
        File[] flArr = dir.listFiles();
        
        if (flArr == null) {
            return null;
        }
        
        for (int flNum = 0; flArr != null && flNum < flArr.length; flNum++) {
            if (!flArr[flNum].exists())
                continue;
            
            if (flArr[flNum].isDirectory()) {
                if (!flArr[flNum].getName().equals("SCCS")) {
                    Vector vec = generateTestList(flArr[flNum]);
                    
                    if (vec != null) {
                        for (int i=0;i<vec.size();i++)
                            retVec.add(vec.get(i));
                    }
                }
            } else {
                //confirm that test
                if (confirmTest(flArr[flNum])) {
                    // Backslashes become forward slashes, so the relative path looks the same on
                    // every platform.
                    String test = flArr[flNum].getAbsolutePath().substring(testBaseOffset).replace('\\','/');
                    TestListItem item = defaultItem.cloneItem();
                    try {
                        // If resetTestPaths throws, the error is printed and the file is dropped
                        // from the list.
                        item.resetTestPaths(test);

                        retVec.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return retVec;
    }

    private boolean confirmTest(String file) {
        return confirmTest(new File(file));
    }
    
    /**
     * Any failure to open or read the file makes it count as not a test.
     */
    private boolean confirmTest(File file) {
        BufferedReader br = null;
        
        try {
            br = new BufferedReader(new FileReader(file));
            
            char[] buff = new char[BUFFER_SIZE];
            int rsize = 0;
            int bytesIn = 0;
            
            // bytesIn moves past each partial read, so the buffer fills in place without
            // overwriting, and the loop ends once 1024 characters are in or the file ends.
            while ((rsize = br.read(buff,bytesIn,BUFFER_SIZE-bytesIn)) != -1) {
                if ((bytesIn += rsize) >= BUFFER_SIZE)
                    break;
            }
            
            String firstLines = new String(buff,0,bytesIn);
            
            //check for TEST_IDENT
            if (firstLines.indexOf(TEST_IDENT) == -1)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception ee) {
            }
        }

        return true;
    }

    
    public void setDefaultTestItem(TestListItem testListItem) {
        defaultItem = testListItem;
    }
    
    public static void main(String[] argv) {
        TLIVerifier_jtreg gs = new TLIVerifier_jtreg();
        
        try {
            // Built and set up before setDefaultTestItem, because generateTestList needs an item
            // to clone for each match.
            TestListStatment tls = new TestListStatment(new ExecStatment("JDK1_3_regression/test/java/awt/Component","type"));

            tls.setTestCommandStorage(new LangComponentList());
            tls.setTestWorkDir("/tmp");
            
            gs.setDefaultTestItem(tls);

            // argv[0] is the directory to scan and argv[1] the base stripped from each found path.
            Vector vec = gs.generateTestList(new File(argv[0]), argv[1]);
            
            if (vec == null || vec.size() == 0) {
                System.out.println("Empty test list...");
                return;
            }
            
            for (int i=0;i<vec.size();i++)
                System.out.println("Selected test: "+vec.get(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
