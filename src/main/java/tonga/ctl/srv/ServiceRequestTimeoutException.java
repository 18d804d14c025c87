package tonga.ctl.srv;

public class ServiceRequestTimeoutException extends Exception
{
    public ServiceRequestTimeoutException(String msg)
    {
        super(msg);
    }
}
