/*
 * Starts a Tonga run either from the command line or as a service called through CallInterface.
 * main turns the arguments into a flag table with traverseParam, fills in defaults for harness
 * type, work directory, ini file, port and backup flag, then hands the table to the client flow
 * control when -client is present and to the server flow control otherwise. runService makes the
 * same choice on a table it is given, adds no defaults, and in server mode registers the caller as
 * an agent launcher.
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
import tonga.util.parser.lcomponent.ExecStatment;

/**
 * The Tonga-class that is the org.tonga to start with!!!
 */
public class Tonga implements CallInterface {
        public static final String identStr="DTonga(Distributed Tonga). Version: 4.0.0";

       /**
        * The main-method that is the org.tonga's starting point.
        * @param argv, The organisation specification ( the parameters )
        */
       public static void main(String[] argv) {
           Hashtable ht=traverseParam(argv);
           Object tmpVal;
           // Each default is written only when the flag is absent, so a value from the command
           // line wins; a flag given without a value holds an HtNullObject and counts as present.
           if( ( tmpVal=ht.get( "-harnesstype"))==null) {
               tmpVal="tonga";
               ht.put( "-harnesstype", tmpVal);
           }
           if( ( tmpVal=ht.get( "-workdir"))==null) {
               tmpVal=System.getProperty( "user.dir");
               ht.put( "-workdir", tmpVal);
           }
           if( ( tmpVal=ht.get( "-inifile"))==null) {
               tmpVal="TongaSetup.ini";
               ht.put( "-inifile", tmpVal);
           }
           if( ( tmpVal=ht.get( "-port"))==null) {
               tmpVal="0";
               ht.put( "-port", tmpVal);
           }
	   // Accept the deprecated -iniFile spelling.
	   if ( ( tmpVal=ht.get( "-iniFile" )) != null ) {
	       // Runs after the -inifile default is set, so the deprecated spelling replaces both that
	       // default and an explicit -inifile.
	       ht.put( "-inifile", ht.get( "-iniFile" ) );
	   }
	   if( ( tmpVal=ht.get( "-dobackup"))==null) {
               ht.put( "-dobackup", "true");
           }

           try {
           FlowControl fc;
           if( ht != null && ht.get("-client") != null) {
               fc=ClientFlowControl.getClientFlowControl();
           } else {
               fc=ServerFlowControl.getServerFlowControl();
           }
               // Cleared before startRun so the run is treated as a plain Tonga run rather than a
               // DTonga one.
               ExecStatment.isDTongaExecution = false;
           fc.startRun(ht, identStr);
           } catch( Exception e) {
               // Any failure while starting is logged, printed and ends the JVM with exit status
               // 1.
               Logger.reportException( e);
               e.printStackTrace( );
               System.exit( 1);
           }
       }

       public Object runService( Object CallBackLink, Hashtable params,
                                 PrintStream out, PrintStream err)throws Exception
       {
           return runService( CallBackLink, params);
       }

       public Object runService( Object CallBackLink, Hashtable params)throws Exception
       {
           FlowControl fc;
           if( params != null && params.get("-client") != null) {
               fc=ClientFlowControl.getClientFlowControl();
           } else {
               fc=ServerFlowControl.getServerFlowControl();
               // In server mode the callback must be an AgentLauncher; any other type makes this
               // cast throw ClassCastException.
               fc.addAgentLauncher( (AgentLauncher)CallBackLink);
           }
           fc.startRun(params, identStr);
           return null;
       }

       /**
        * Example: -port 80 -env A=1 -env B=2 -v gives -port mapped to 80, -v to an HtNullObject
        * and -env to the vector [A=1, B=2]; a flag followed by another flag, or last in the list,
        * maps to an HtNullObject.
        */
       protected static Hashtable traverseParam(String[] argv) {
           Hashtable ht=new Hashtable();
           Vector envVec=new Vector();
           //Run through arguments
           for(int i = 0; i < argv.length; i++) {
               //First check if we are in the end
               if( i+1 >= argv.length ) {
                   ht.put( argv[ i], new HtNullObject( ));
                   break;
               }
               //Check if next is a -
               if( argv[ i+1].indexOf('-') != 0)	{
                   if( argv[ i].indexOf("-env") != 0) {		//Add the value as a pair
                       ht.put(argv[i], argv[i+1]);
                       i++;
                   }else {
                       //Special case: it is an environment variable, just add it
                       envVec.add(argv[i+1]);
                       i++;
                   }
               } else {
                   ht.put(argv[i], new HtNullObject( ));
               }
           }// for
           // Written last, so it replaces any HtNullObject that a trailing -env put in the table;
           // with no -env pairs the vector is empty.
           ht.put("-env", envVec);
           return ht;
       }
}   // Tonga
