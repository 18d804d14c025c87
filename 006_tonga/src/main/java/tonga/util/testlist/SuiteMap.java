/*
 * Holds a component name, a directory offset and a suite name parsed from one map file line, and
 * registers itself with TestList under the suite name.
 */
package tonga.util.testlist;

import java.io.File;

public class SuiteMap implements java.io.Serializable {
    String component = null;
    String offset = null;
    String suite = null;

    SuiteMap(String component, String offset, String suite) {
        this.component = component;
        this.offset = offset;
        this.suite = suite;
    }

    public String getOffset() {
        return offset;
    }

    public String getComponent() {
        return component;
    }

    /**
     * Splits a line of the form component=offset/suite. For base path /p and line
     * awt=tests/gui/basic, the component is awt, the offset is tests/gui (up to the last slash)
     * and the suite is basic, and /p/tests/gui must be an existing directory. A missing '='
     * throws, and so does having no slash after it, including no slash at all, since -1 is below
     * any index.
     */
    static void parse(String path, String line) throws ParsingFailedException {

        if (line == null) throw new ParsingFailedException("Parsing failed. Map file line is null");

        int equalsIndex = line.indexOf('=');
        if (equalsIndex == -1) throw new ParsingFailedException("Parsing failed for line: " + line + ". Could not find '=' character.");

        String compName = line.substring(0, equalsIndex);

        int slashIndex = line.lastIndexOf('/');
        if (slashIndex < equalsIndex) throw new ParsingFailedException("Parsing failed for line: " + line + ". Could not find '/' character after '='.");

        String suite = line.substring(slashIndex + 1);
        String offset = line.substring(equalsIndex + 1, slashIndex);

        File file = new File(path + "/" + offset);
        if (!file.exists() || !file.isDirectory()) throw new ParsingFailedException("Parsing failed for line: " + line + ". Path " + file + " does not exists or is not a directory.");

        SuiteMap suiteMap = new SuiteMap(compName, offset, suite);
        suiteMap.registry();
    }

    void registry() {
        TestList.setSuiteMap(this.suite, this);
    }
}
