/*
 * Callback that SameVMExternal.runSender invokes with event 2 after closing the connection.
 */
package tonga.util.svm.interfaces;

public interface SVMEventReciever {
    public void eventRecieved(int svm_event);
}
