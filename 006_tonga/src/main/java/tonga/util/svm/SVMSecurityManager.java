package tonga.util.svm;

/**
 * Class SVMSecurityManager implements Security Manager in same VM
 */
public class SVMSecurityManager extends SecurityManager {
    
    public SVMSecurityManager() {
    }

    public void checkExit(int status) throws SecurityException {
        throw new SVMSecurityException(status);
    }
}
