package tonga.util.testlist.interfaces;

import tonga.util.env.EnvTable;
import tonga.util.parser.lcomponent.LangComponent;

/**
 * Takes the entries of a test list as the test list script runs.
 */
public interface TestListAnalyzer
{
    public void checkComponent(LangComponent component, EnvTable env) throws Exception;
    public void markTests();
}
