/*
 * Client-side environment table that keeps no variables itself. It sends every change or query
 * over a channel as an EnvTransferObj tagged with this table's channel id. Queries use command 2
 * (or 9 for the exported set) and then read the inherited lookup keyed by the id that transfer
 * returns. checkObject, called for incoming messages, files each reply under its request id and
 * signals waiting threads. Env type 2 addresses the remote user table and type 1 the reference
 * variables, matching how EnvTableSvr routes them.
 */
package tonga.util.env;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.logger.Logger;
import tonga.util.tsync.ThreadsSync;

public class EnvTableCln extends EnvTable implements ObjectReceiver
{

  public EnvTableCln( ChannelOperator ctl, long cId )
  {
    super( ctl, cId );
    // Registers this table for objects on cId so that replies can reach checkObject.
    ctl.addObjectReceiver( this, cId );
  }

  public void mergeTables( EnvTable env )
  {
  }

  public void setEnvWithAccessCheck( String name, Object obj, byte access ) throws EnvChangeAccessDenideException
  {
      // Reads the remote entry first and refuses the write when its access flag is 0 or 2, the
      // same flags EnvTableSvr rejects locally. If the lookup fails with an IOException, envObj
      // stays null and the write is sent without the check.
      EnvObject envObj = null;
      try{
	      Logger.debugMessage( "Requesting env value of " + name );

    	      long tID = transfer( new EnvTransferObj( name, null, 2,
			    2, channelId ) );

    	      envObj = getEnvObject( tID );
      }catch( IOException ioe ){
         Logger.reportException( ioe );
      }
      if( envObj != null ){
         switch( envObj.accessFlag ){
            case 0:
            case 2:
               throw new EnvChangeAccessDenideException( "Attempt to change variable: " + name + ". Access denied" );
            default:
         }
      }
      try{
    	      transfer( new EnvTransferObj( name, obj, access, 1,
			    2, channelId ) );
      }catch( IOException ioe ){
	Logger.reportException( ioe );
      }
  }

  public void setEnv( String name, Object obj )
  {
      try{
	  transfer( new EnvTransferObj( name, obj, 1,
		  2, channelId ) );
      }catch( IOException ioe){
	  Logger.reportException( ioe );
      }

  }

  public EnvObject getEnvObject( String name )
  {
    return null;
  }

  public Object getEnv( String name )
  {
    try{
	  Logger.debugMessage( "Requesting env value of " + name );

    	  long tID = transfer( new EnvTransferObj( name, null, 2,
			  2, channelId ) );

    	  // Returns what the inherited lookup yields for tID, which checkObject fills in when the
    	  // matching reply arrives.
    	  return getObject( tID );
    }catch( IOException ioe ){
	  Logger.reportException( ioe );
    }
    return null;

  }

  public void setEnvRefVar( String name, Object obj )
  {
    try{
      transfer( new EnvTransferObj( name, obj, 1,
		1, channelId ) );
     }catch( IOException ioe ){
	Logger.reportException( ioe );
     }
  }

  public Object getEnvRefVar( String name )
  {
    try{
	long oID = transfer( new EnvTransferObj( name, null, 2,
		1, channelId ) );

	return getObject( oID );
    }catch( IOException ioe ){
	Logger.reportException( ioe );
    }
    return null;
  }

  public void setExitStat( int stat )
  {
    try{
    	// The exit status travels as variable "?" with command 4, and EnvTableSvr stores it with
    	// access flag 2.
    	transfer( new EnvTransferObj( "?", new Integer( stat ), 4,
		     2, channelId ) );
    }catch( IOException ioe ){
	Logger.reportException( ioe );
    }
  }

  public void setExitStat( Object obj )
  {
      try{
    	transfer( new EnvTransferObj( "?", obj, 4, 2,
		  channelId ) );
      }catch( IOException ioe ){
	Logger.reportException( ioe );
      }

  }

  public void setInitParam( Hashtable ht )
  {

  }

  public void setExported( String name )
  {
   try{
      Logger.debugMessage( "Export client env value " + name );

      transfer( new EnvTransferObj( name, null, 6, 2,
	      channelId ) );
    }catch( IOException ioe ){
	  Logger.reportException( ioe );
    }
  }
  public void unsetExported( String name )
  {
   try{
      Logger.debugMessage( "UNExport client env value " + name );

      transfer( new EnvTransferObj( name, null, 7, 2,
	channelId ) );
    }catch( IOException ioe ){
	  Logger.reportException( ioe );
    }

  }

  public void unset( String name )
  {
   try{
      Logger.debugMessage( "UNSet client env value " + name );

      transfer( new EnvTransferObj( name, null, 8, 2,
	channelId ) );
    }catch( IOException ioe ){
          Logger.reportException( ioe );
    }
  }

  public Hashtable getExportedEnv()
  {
    try{
        Logger.debugMessage( "Requesting exported env." );
        // The reply to command 9 is filed as its bare payload rather than the whole transfer
        // object, which is what makes this cast to Hashtable valid.
        long tID = transfer( new EnvTransferObj( null, null, 9,
	              2, channelId ) );

        return (Hashtable)getObject( tID );
    }catch( IOException ioe ){
        Logger.reportException( ioe );
    }
    return null;
  }

  public Hashtable getExportedEnv( Hashtable ht )
  {
     // Remote exported entries are copied over ht, replacing any key both share; e.g. ht {A=1}
     // with remote {A=2,B=3} becomes {A=2,B=3}. If the request fails, ht comes back unchanged.
     Hashtable htLoc = getExportedEnv();
     if( htLoc == null ) return ht;
     for( Enumeration e = htLoc.keys(); e.hasMoreElements(); ){
       String varName = (String)e.nextElement();
       ht.put( varName, htLoc.get( varName ) );
     }
     return ht;
  }

  /**
   * Returns false for the replies this table consumes (commands 2 and 9) and true for anything
   * else.
   */
  public boolean checkObject( Object obj )
  {
      if( EnvTransferObj.class.isInstance( obj ) ){
	  if( ( (EnvTransferObj)obj ).getCommand() == 2 ){
		  Logger.debugMessage( "Got responds for var name: " +
			  ( (EnvTransferObj)obj ).getVarName() );
		  // The table is created lazily on the first reply. Both reply kinds lock this table and
		  // then receivedObjects, so the insert and the signal to threads waiting on this object
		  // happen while its monitor is held.
		  if( receivedObjects == null ) receivedObjects = new Hashtable();
		  synchronized( this ){
			  synchronized( receivedObjects ){
		        	receivedObjects.put(
				new Long( ( (EnvTransferObj)obj ).getObjectId() ), obj );
			  }
			  ThreadsSync.threadWaitInterrupt( this );
		  }
		  return false;
	  }else if(( (EnvTransferObj)obj ).getCommand() == 9 ){
		  Logger.debugMessage( "Got respond with exported env: " );
		  if( receivedObjects == null ) receivedObjects = new Hashtable();
		  synchronized( this ){
			  synchronized( receivedObjects ){
		        	receivedObjects.put(
				new Long( ( (EnvTransferObj)obj ).getObjectId() ),
				( (EnvTransferObj)obj ).getObject() );
			  }
			  ThreadsSync.threadWaitInterrupt( this );
		  }
		  return false;
          }
      }

      return true;
  }

  public Hashtable getUserTable()
  {
    return null;
  }

  public Hashtable getPrsTable()
  {
    return null;
  }

  public EnvTable cloneEnv()
  {
      // The clone shares the channel and id and registers itself as another receiver for them.
      return new EnvTableCln( chOperator, channelId );
  }

 public void checkNetCtlOperation( int code )
 {
 }

}
