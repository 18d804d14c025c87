/*
 * Carries the status passed to System.exit so the exit can surface as an exception; toString
 * reports it and getCode returns it.
 */
package tonga.util.svm;

/**
 * Class Implements Security Exception in same VM
 */
class SVMSecurityException extends SecurityException {
    
    private int code = 0;
    
    public SVMSecurityException(int code) {
        this.code = code;
    }

    public String toString() {
        return "Exited due to System.exit(" + code + ") in the test source file";
    }
    
    public int getCode() {
        return code;
    }
}
