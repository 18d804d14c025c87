package tonga.select;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tonga.util.misc.KeywordFilter;

/** The -filter rule: a keyword expression over a test's keywords. */
class KeywordFilterTest {

    static boolean check(String expression, String... keywords) throws Exception {
        return new KeywordFilter(expression, keywords).check();
    }

    @Test
    void notBindsTighterThanAndThanOr() throws Exception {
        assertTrue(check("a|b&c", "a"));           // a|(b&c)
        assertFalse(check("c|b&!a", "a", "b"));    // c|(b&(!a))
        assertFalse(check("!a&b", "a", "b"));      // (!a)&b
        assertTrue(check("!a|b", "a", "b"));       // (!a)|b
        assertFalse(check("(a|c)&!b", "a", "b"));
        assertTrue(check("!(a&c)&b", "a", "b"));
        assertTrue(check("a&&b||c", "a", "b"));    // doubled operators are the same operators
        assertTrue(check("a&!!b", "a", "b"));
        assertTrue(check("!!a", "a"));
        // a keyword matches a whole keyword of the test; a test without keywords has none
        assertFalse(check("a", "ab"));
        assertFalse(check("a", (String[]) null));
    }

    @Test
    void malformedExpressionsThrow() {
        for (String e : new String[] { "(a", "a)", "a|", "!" }) {
            assertThrows(Exception.class, () -> check(e, "a"), e);
        }
    }

    @Test
    void operandsWithoutOperatorBetweenThrow() {
        // two operands that no operator joins are malformed, not the value of the last one
        for (String e : new String[] { "a!b", "a(b)", "(a)b" }) {
            assertThrows(Exception.class, () -> check(e, "a"), e);
        }
    }
}
