/*
 * Checked exception for a rejected test list entry; addObj attaches one object of any type,
 * replacing any earlier one, and getObj returns it or null.
 */
package tonga.util.testlist;

public class BadTestListEntryException extends Exception {
    private Object excObj = null;

    public BadTestListEntryException(String message) {
        super(message);
    }

    public void addObj(Object obj) {
        this.excObj = obj;
    }

    public Object getObj() {
        return excObj;
    }
}
