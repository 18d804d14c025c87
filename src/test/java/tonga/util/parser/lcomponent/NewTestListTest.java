package tonga.util.parser.lcomponent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class NewTestListTest {

    @Test
    void keywordsAddedThenRemoved() {
        // lines as the test list level collects them; a test.case.name case lands after the tab
        Vector lines = new Vector();
        lines.add("s/p/T1\t   execute_script   kwA");
        lines.add("s/p/T2\t#c1   execute_script");
        lines.add("s/p/T3\t   jck   k1   arg");
        HashMap add = new HashMap();
        add.put("s/p/T1", "kwB,kwC");
        add.put("s/p/T2", "kwX");
        HashMap rem = new HashMap();
        rem.put("s/p/T1", "kwA kwC");
        rem.put("s/p/T3", "k1");

        new NewTestList(add, lines, false);
        assertEquals("s/p/T1 execute_script kwA,kwB,kwC", NewTestList.getNewVector().get(0));
        assertEquals("s/p/T2#c1 execute_script kwX", NewTestList.getNewVector().get(1));
        assertEquals("s/p/T3 jck k1 arg", NewTestList.getNewVector().get(2));

        // -remKeyWords works on what -addKeyWords left
        new NewTestList(rem, lines, true);
        assertEquals("s/p/T1 execute_script kwB", NewTestList.getNewVector().get(0));
        assertEquals("s/p/T2#c1 execute_script kwX", NewTestList.getNewVector().get(1));
        // an emptied keyword field stays in place when arguments follow it
        assertEquals("s/p/T3 jck , arg", NewTestList.getNewVector().get(2));
    }
}
