package tonga.util.parser.ltree;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.ParserException;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.SetStatment;

/**
   <p>
   <b>AppCommandTreeStorage</b> class delivers data Storage Tree for the Application
   by extending main functionality of <b>CommandTreeStorage</b> class.</p>
  
 **/

public class AppCommandTreeStorage extends CommandTreeStorage {

  public static final int INI_CONFIG = 1;
  public static final int APP_APPLEVEL_CONFIG = 4;

  public static final String APP_PARAM_IDENT = "app_properties_";

  /**
     <p>
     Constructs empty <b>AppCommandTreeStorage</b> object
     w/ a parent set to null. 
     </p>
  **/
  public AppCommandTreeStorage(  ) {

    super( APP_APPLEVEL_CONFIG);
  }

  /**
     <p>
     Constructs empty <b>AppCommandTreeStorage</b> object
     w/ a <b>parent</b> store set to the input param. 
     </p>
     
     @param parent  a <b>CommandTreeStorage</b> for 'parent-store' 
  **/
  public AppCommandTreeStorage( CommandTreeStorage parent ) {

    super( parent, APP_APPLEVEL_CONFIG);
  }

  protected Hashtable appArguments = null;


 /**
     <p>
     <b>executeTree</b> Executes Tree w/ Object Executor. It returns if CODEs signal
     to do that. 
     </p>
  **/  
  public long executeTree(ObjectExecutor objExec) throws Exception {

    Logger.debugMessage( "executeTree" );
    long execCode;
    LangComponent runPointer=head;

    while( runPointer != null ) {

      Logger.debugMessage(
			  "Have LangComponent for exec: "
			  +runPointer );

      hadExec = true;
	  execCode=objExec.prepareObjExecution( runPointer );

      if( ( execCode == 1L ) ) return execCode;

	  // 5: component needs no execution, proceed with the next one
	  if( execCode == LangComponent.HAVE_NEXT_COMPONENT ){

		saveExitStatus( runPointer, objExec.getEnv().getEnv("?") );
		runPointer=runPointer.getNext();
		continue;

	  }

	  // 21, 22: control goes back to the enclosing loop statement
	  if( execCode == 21L ||
		  execCode == 22L ) {
		
		Logger.debugMessage(
		  "Return to LoopStatment: "
		  +  execCode );
		
		
		return execCode;
	  }

	  printComponentToTlog(objExec, runPointer );

      execCode=objExec.executeComponent(execCode);
      
      saveExitStatus(runPointer, objExec.getEnv().getEnv(  "?") );
   
	  if( execCode!=LangComponent.HAVE_NEXT_COMPONENT ) return execCode;

      runPointer=runPointer.getNext();
  
	
    }
	//
	// there was no code to exec and code had no condition:
	//
	return 0;
  }
  

  /**
     <p>
     <b>getAppParametrs </b> moves the leading application parameter
     set statements of the tree into the application arguments storage.
     </p>
  **/
  public void getAppParametrs()
    throws ParserException {

    if( appArguments == null )
      appArguments = new Hashtable();

    LangComponent runPointer = head;

    while(  runPointer != null
	    && SetStatment.class.isInstance( runPointer ) ) {
      
      String name =
	((SetStatment)runPointer).getSetVariable();

      Vector vec =
	((SetStatment)runPointer).getSetValueVector();

      if( name.indexOf( AppCommandTreeStorage.APP_PARAM_IDENT )
	  == 0
	  &&
	  vec != null ) {

	appArguments.put(
                          name.
	                    substring(
				      AppCommandTreeStorage.APP_PARAM_IDENT.length(),
				      name.length() ),
			  vec );
      }
      else break;
      
      runPointer = runPointer.getNext();
    }

    head = runPointer;

    return;
  }

  /**
     <p>
     <b>getApplicationArguments</b> retrieves the 'application parameters'
     storage (a <b>Hashtable</b>) containing  string :: value pairs
     of the 'shell-like' parameters. Input parameter is an actual <b>EnvTable</b>
     in which  data from the store <b>Vector's</b> - holding valued env statements - 
     shall be resolved and stored.
     </p>
  **/
  public Hashtable getApplicationArguments(  EnvTable env ) {
    
    if( appArguments == null || appArguments.size()==0)
      return new Hashtable(0);

    Hashtable retHt = new Hashtable();

    Enumeration e = appArguments.keys();
    String varName = null;
    Vector argVec = null;
    while( e.hasMoreElements() ) {
      varName = (String)e.nextElement();
      argVec = (Vector)appArguments.get( varName );
      if( argVec == null ) continue;
      try{
        retHt.put( varName,
	           env.convertToEnvValueNative( argVec ) );
      }
      catch( EnvTableUnresolvedException etue ){
        //
	// /value/ for the /variable/ have no value
	//
      };
    }

    return retHt;
  }


}
