package tonga.ctl.flow;

import external.interfaces.AgentLauncher;

import java.util.Hashtable;

import tonga.ctl.lvl.InitLevelControl;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.parser.lcomponent.Killer;

/** This class provides support for interpretation of init file.
 *
 */

abstract public class FlowControl
{
    /**
     * Static and shared by every subclass; it stays null until startRun builds it.
     */
    protected static InitLevelControl initControl = null;
    protected static boolean tongaHarnessType = false;
    /**
     *  Starts the process from the server or from the client site.
     * The parameters are:
     * <UL>
     * <LI> -workdir work_directory where <code>tonga.output/</code> will be stored.
     * <LI> -inifile ini_file to be interperted.
     * </UL>
     */
    abstract public void startRun(Hashtable params, String identStr)
    	throws Exception;

    /**
     * Adds an AgentLauncher to be used by the ServiceProvider.
     * @param al AgentLauncher which will be used by the ServiceProvider.
     */
    abstract public void addAgentLauncher(AgentLauncher al);

    /**
     * Returns the initial set of enviroment parameters set in the 'INIT' section of
     * the ini file
     * @return the hash table of initial environment parameters specified in the init file under 'INIT' section.
     */
    public static Hashtable getInitEnvParam()
    {
	// Returns null before an init file has been processed.
	if (initControl == null || initControl.getLevelEnv() == null)
	    return(null);
	return(initControl.getLevelEnv().getUserTable());
    }

    /**
     * Returns the type of tonga that is running.
     * @return the harness type flag
     */
    public static boolean getHarnessType()
    {
	return(tongaHarnessType);
    }

    /**
     * Process user parameter -lineseparator or -env LINE_SEPARATOR
     * and sets system.property("line.separator") appropriately.
     * @param params command line parameters
     * @param env environment from initfile
     */
    protected void processLineSeparator(Hashtable params, EnvTable env)
    {
    	Object paramValue = params.get("-lineseparator");
    	String lineseparator;
    	// The -lineseparator option overrides LINE_SEPARATOR from the environment. Values are
    	// upper-cased, so "lf" also matches. Only the first environment element counts, and an
    	// empty array means unset.
    	if (paramValue != null)
    	{
    		lineseparator = paramValue!=null?paramValue.toString().toUpperCase():null;
    	} else
    	{
    		Object[] envValue = (Object[]) env.getEnv("LINE_SEPARATOR");
    		lineseparator = envValue!=null && envValue.length!=0?
    				envValue[0].toString().toUpperCase():null;
    	}

    	if ("LF".equals(lineseparator))
		{
			// The property is JVM-wide.
			System.setProperty("line.separator", "\n");
			Logger.printlnToOut("Line separator is forcibly changed to LF");
		}
		else if ("CRLF".equals(lineseparator))
		{
			System.setProperty("line.separator", "\r\n");
			Logger.printlnToOut("Line separator is forcibly changed to CRLF");
		}
		else
		{
			// Any other value, or none, leaves the property unchanged unless the OS name contains
			// "cygwin" in any case.
			String uname = Killer.getOsName();
			if (uname!=null && uname.toLowerCase().indexOf("cygwin")!=-1)
			{
				System.setProperty("line.separator", "\n");
				Logger.printlnToOut("Cygwin is detected. " +
						"Line separator is set to LF");
			}
		}
    }

}
