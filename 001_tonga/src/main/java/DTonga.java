/*
 * Starts a run from the command line or as a service. Arguments become a Hashtable of options; a
 * "-client" key selects the client flow control, otherwise the server one is used. startRun then
 * receives the options together with identStr.
 */
import external.interfaces.AgentLauncher;
import external.interfaces.CallInterface;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.flow.ClientFlowControl;
import tonga.ctl.flow.FlowControl;
import tonga.ctl.flow.ServerFlowControl;
import tonga.util.logger.Logger;
import tonga.util.misc.HtNullObject;

public class DTonga implements CallInterface {
    public static final String identStr = "DTonga(Distributed Tonga). Version: 4.0.2";

	public static void main(String argv[]) {
		Hashtable ht = traverseParam(argv);
		try {
			FlowControl fc = null;
			if (ht == null || ht.get("-client") == null) {
				fc = ServerFlowControl.getServerFlowControl();
			} else {
				fc = ClientFlowControl.getClientFlowControl();
			}
			fc.startRun(ht, identStr);
		} catch (Exception e) {
			Logger.reportException(e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	public Object runService(Object CallBackLink, Hashtable params, PrintStream out, PrintStream err) throws Exception {
		return runService(CallBackLink, params);
	}

	public Object runService(Object CallBackLink, Hashtable params) throws Exception {
		FlowControl fc = null;
		if (params == null || params.get("-client") == null) {
			fc = ServerFlowControl.getServerFlowControl();
			// A non-null CallBackLink that is not an AgentLauncher makes this cast throw
			// ClassCastException.
			fc.addAgentLauncher((AgentLauncher) CallBackLink);
		} else {
			fc = ClientFlowControl.getClientFlowControl();
		}
		fc.startRun(params, identStr);
		return null;
	}

	/**
	 * Each argument is a key. A following argument that does not start with '-' becomes its value,
	 * or, for keys starting with "-env", is appended to one vector stored under "-env" at the end.
	 * Example: "-client -port 5 -env A=1" gives "-client" HtNullObject, "-port" "5" and "-env"
	 * [A=1].
	 */
	protected static Hashtable traverseParam(String argv[]) {
		Hashtable ht = new Hashtable();
		Vector envVec = new Vector();
		for (int i = 0; i < argv.length; i++) {
			if (i + 1 >= argv.length) {
				ht.put(argv[i], new HtNullObject());
				break;
			}
			if (argv[i + 1].indexOf('-') != 0) {
				if (argv[i].indexOf("-env") != 0)
					ht.put(argv[i], argv[++i]);
				else
					envVec.add(argv[++i]);
			} else {
				ht.put(argv[i], new HtNullObject());
			}
		}
		ht.put("-env", envVec);
		return ht;
	}
}
