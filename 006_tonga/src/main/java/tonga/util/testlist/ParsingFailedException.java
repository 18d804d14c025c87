/*
 * Checked exception that SuiteMap.parse throws; its package-private constructor limits creation to
 * this package.
 */
package tonga.util.testlist;

public class ParsingFailedException extends Exception {
    ParsingFailedException(String message) {
        super(message);
    }
}
