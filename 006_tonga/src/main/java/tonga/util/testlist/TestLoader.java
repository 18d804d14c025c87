/*
 * Contract for test list builders: setDefaultTestItem supplies the prototype item, then
 * generateTestList scans a directory relative to a test base.
 */
package tonga.util.testlist;

import java.io.File;
import java.util.Vector;

import tonga.util.testlist.interfaces.TestListItem;

public interface TestLoader {
    public void setDefaultTestItem(TestListItem testListItem);
    public Vector generateTestList(File dir, String testBase);
}
