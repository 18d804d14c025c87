/*
 * Listener that processes one object and returns an int, with OBJECT_ACCEPTED and
 * OBJECT_NOT_ACCEPTED as the defined codes.
 */
package tonga.util.svm.interfaces;

public interface SVMRespondListener {
    public final static int OBJECT_ACCEPTED = 1;
    public final static int OBJECT_NOT_ACCEPTED = 2;

    public int processObject(Object object);
}
