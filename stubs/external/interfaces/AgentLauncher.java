// Stand-in for the host program's interface (outside code, not served anywhere): the host hands
// the server a launcher that starts client agents on request.
package external.interfaces;

import java.util.Hashtable;

public interface AgentLauncher
{
    /**
     * Returns 0 when an agent was launched, 1 when nothing was launched, -1 when refused.
     */
    public int launchTheAgent(Hashtable requestData, Hashtable clientStartUpArgs) throws Exception;
}
