/*
 * Checked exception for an excluded test, carrying one optional object that addObj sets and getObj
 * returns, null until set.
 */
package tonga.util.testlist;

public class TestExcludedException extends Exception {
    private Object excObj = null;
    public TestExcludedException(String message) {
        super(message);
    }
    public void addObj(Object obj) {
        this.excObj = obj;
    }
    public Object getObj() {
        return excObj;
    }
}
