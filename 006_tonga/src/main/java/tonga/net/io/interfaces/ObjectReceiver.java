package tonga.net.io.interfaces;

public interface ObjectReceiver {
    /**
     * check the received object asynchroniously 
     * if the object is matched the receiver<br>
     * @param object
     * @return true/false
     */
    public boolean checkObject(Object object);

    /**
     * checkNetCtlOperation is called if the syncobject 
     * is marked as valid by the connection<br>
     * checkNetCtlOperation is called by the connection
     * @param operationCode
     */
    public void checkNetCtlOperation(int operationCode);
}
