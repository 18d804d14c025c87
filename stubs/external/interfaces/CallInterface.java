// Stand-in for the host program's interface (outside code, not served anywhere): a host that
// embeds the harness calls runService on Tonga or DTonga through it.
package external.interfaces;

import java.io.PrintStream;
import java.util.Hashtable;

public interface CallInterface
{
    public Object runService(Object callBackLink, Hashtable params, PrintStream out, PrintStream err) throws Exception;
    public Object runService(Object callBackLink, Hashtable params) throws Exception;
}
