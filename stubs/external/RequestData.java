// Stand-in for the host program's class (outside code, not served anywhere): the provider request
// that the server hands to an AgentLauncher.
package external;

import java.util.Hashtable;

public class RequestData extends Hashtable
{
    public RequestData(Hashtable request)
    {
        super(request);
    }
}
