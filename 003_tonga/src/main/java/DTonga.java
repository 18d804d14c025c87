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

/**
 * The DTonga-class that is the org.tonga to start with!!!
 */
public class DTonga implements CallInterface {

       public static final String identStr="DTonga(Distributed Tonga). Version: 4.0.0";

       /**
        * The main-method that is the org.tonga's starting point.
        * @param argv, The organisation specification ( the parameters )
        */
       public static void main(String[] argv) {

           Hashtable ht=traverseParam(argv);

           try {
           FlowControl fc;
           // Any "-client" entry selects client mode, even one given with no value.
           if( ht != null && ht.get("-client") != null) {
               fc=ClientFlowControl.getClientFlowControl();
           } else {
               fc=ServerFlowControl.getServerFlowControl();
           }
           fc.startRun(ht, identStr);
           } catch( Exception e) {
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
               // Only server mode registers the caller's launcher, so here the link must be an
               // AgentLauncher or null.
               fc.addAgentLauncher( (AgentLauncher)CallBackLink);
           }
           fc.startRun(params, identStr);
           return null;
       }

       /**
        * Parses arguments into a table. An argument followed by one not starting with "-" becomes
        * a key with that value. Any other argument, including the last, maps to an HtNullObject.
        * Values after an argument starting with "-env" are gathered in order. Example: "-port 80
        * -client -env A=1" gives -port="80", -client=HtNullObject, -env=["A=1"].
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
           // Stored last, so "-env" is always present and replaces any HtNullObject put under it
           // above.
           ht.put("-env", envVec);
           return ht;
       }
}   // DTonga
