/*
 * Serves environment variable operations on the client side by sending each request as an
 * EnvTransferObj over a channel and, for reads, fetching the matching reply. Each request goes
 * through the inherited transfer, which returns an id. Replies arrive through checkObject, which
 * stores them in receivedObjects under the reply's object id, and the requesting thread then
 * fetches them with the inherited getObject or getEnvObject. Transfer failures are logged and
 * swallowed, so setters return normally and getters return null. Several methods are empty or
 * return null here.
 */
package tonga.util.env;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.logger.Logger;
import tonga.util.tsync.ThreadsSync;

public class EnvTableCln extends EnvTable implements ObjectReceiver {

      public EnvTableCln(ChannelOperator ctl, long cId){
           super(ctl, cId);
           // Registering for cId is what lets replies on this channel reach checkObject.
           ctl.addObjectReceiver(this,cId);
      }

      public void mergeTables(EnvTable env){
      }

      /**
       * Reads the variable's current EnvObject first and refuses with
       * EnvChangeAccessDenideException when its accessFlag is 0 or 2. A missing variable, or a
       * failed lookup that leaves envObj null, lets the write go ahead, and the write passes
       * access along with the value.
       */
      public void setEnvWithAccessCheck(String str, Object obj,byte access) throws EnvChangeAccessDenideException{
             EnvObject envObj = null;
             try{
                    Logger.debugMessage("Requesting env value of "+str);
                    long tID = transfer(new EnvTransferObj(str,null, 2, 2,channelId));
                    envObj = getEnvObject(tID);
             }catch(IOException ioe){
                   Logger.reportException(ioe);
             }
             if(envObj!=null){
                 switch(envObj.accessFlag){
                        case 0 :
                        case 2 :
                             throw new EnvChangeAccessDenideException("Attempt to change variable: "+str+". Access denied");
                 }
             }
             try{
                 transfer(new EnvTransferObj(str, obj, access, 1, 2,channelId));
             }catch(IOException ioe){
                   Logger.reportException(ioe);
             }
      }

      /**
       * Sends command 1 and does not wait for a reply.
       */
      public void setEnv(String str, Object obj){
            try{
                 transfer(new EnvTransferObj(str, obj, 1, 2,channelId));
            }catch(IOException ioe){
                   Logger.reportException(ioe);
             }

      }

      public EnvObject getEnvObject(String str){
              return null;
      }

      /**
       * Sends command 2, the command whose replies checkObject stores, and fetches the reply under
       * the id transfer returned.
       */
      public Object getEnv(String str){
             try{
                   Logger.debugMessage("Requesting env value of "+str);
                   long tID = transfer(new EnvTransferObj(str,null, 2, 2,channelId));
                   return getObject(tID);
             }catch(IOException ioe){
                  Logger.reportException(ioe);
                  return null;
             }
      }

      /**
       * Uses the same commands as setEnv and getEnv, with 1 instead of 2 as the fourth argument.
       */
      public void setEnvRefVar(String str, Object obj){
            try{
                   transfer(new EnvTransferObj(str,obj,1, 1,channelId));
            }catch(IOException ioe){
                  Logger.reportException(ioe);
            }
      }

      public Object getEnvRefVar(String str){
          try{
              long oID = transfer(new EnvTransferObj(str, null, 2, 1,channelId));
              return getObject(oID);
          }catch(IOException ioe){
              Logger.reportException(ioe);
              return null;
          }
      }

     /**
      * The exit status travels under the name "?" with command 4; the int is boxed into an
      * Integer.
      */
     public void setExitStat(int stat ){
              try{
                   transfer(new EnvTransferObj("?",new Integer(stat), 4, 2,channelId));
              }catch(IOException ioe){
                    Logger.reportException(ioe);
               }
     }


     public void setExitStat(Object obj ){
              try{
                   transfer(new EnvTransferObj("?", obj, 4, 2,channelId));
              }catch(IOException ioe){
                    Logger.reportException(ioe);
              }
     }

     public void setInitParam(Hashtable ht){
     }

     /**
      * Export, unexport and unset send commands 6, 7 and 8 with no value and do not wait for a
      * reply.
      */
     public void setExported(String str){
            try{
                    Logger.debugMessage("Export client env value "+str);
                    transfer(new EnvTransferObj(str,null,6, 2,channelId));
            }catch(IOException ioe){
                  Logger.reportException(ioe);
            }
     }

     public void unsetExported(String str){
            try{
                    Logger.debugMessage("UNExport client env value "+str);
                    transfer(new EnvTransferObj(str,null,7, 2,channelId));
            }catch(IOException ioe){
                  Logger.reportException(ioe);
            }
     }

     public void unset(String str){
             try{
                    Logger.debugMessage("UNSet client env value "+str);
                    transfer(new EnvTransferObj(str,null,8, 2,channelId));
             }catch(IOException ioe){
                    Logger.reportException(ioe);
             }
     }

     /**
      * Command 9 carries no variable name; its reply, stored by checkObject as the carried object
      * alone, is cast to a Hashtable.
      */
     public Hashtable  getExportedEnv(){
            try{
                   Logger.debugMessage("Requesting exported env.");
                   long tID = transfer(new EnvTransferObj(null, null, 9,2,channelId));
                   return (Hashtable)getObject(tID);
            }catch(IOException ioe){
                   Logger.reportException(ioe);
                   return null;
            }
     }

     /**
      * Copies every exported entry into ht, replacing values for names already there, and returns
      * ht.
      */
     public Hashtable getExportedEnv(Hashtable ht){
            Hashtable htLoc = getExportedEnv();
            Enumeration e = htLoc.keys();
            while(e.hasMoreElements()){
                  String varName = (String)e.nextElement();
                  ht.put(varName,htLoc.get(varName));
            }
            return ht;
     }


     // returns false if the object was processed here, true otherwise
     public boolean checkObject(Object obj){
            // Only replies with command 2 or 9 are taken; any other command, and any object that
            // is not an EnvTransferObj, returns true.
            if(EnvTransferObj.class.isInstance(obj)){
                  if(((EnvTransferObj)obj).getCommand()==2){
                         Logger.debugMessage("Got responds for var name: "+((EnvTransferObj)obj).getVarName());
                         // receivedObjects is created before any lock is taken; the store then
                         // happens under this and receivedObjects, and threadWaitInterrupt(this)
                         // is called while this is still held, with an interruption ignored.
                         if(receivedObjects == null)
                            receivedObjects = new Hashtable();
                         synchronized(this){ // wait for other thread be finished. Main recieve thread can not be blocked
                                 synchronized(receivedObjects){ // add object
                                         // A command 2 reply is stored whole, keyed by its object
                                         // id, so it can be found by the id that transfer
                                         // returned.
                                         receivedObjects.put(new Long(((EnvTransferObj)obj).getObjectId()), obj);
                                 }
                                 try{
                                        ThreadsSync.threadWaitInterrupt(this);
                                 }catch(InterruptedException ie){}
                         }
                         return false;
                  }else if(((EnvTransferObj)obj).getCommand()==9){
                         Logger.debugMessage("Got respond with exported env: ");
                         if(receivedObjects == null)
                            receivedObjects = new Hashtable();
                         synchronized(this){ // wait for other thread be finished. Main recieve thread can not be blocked
                                 synchronized(receivedObjects){ // add object
                                         // A command 9 reply stores only its payload, unlike
                                         // command 2.
                                         receivedObjects.put(new Long(((EnvTransferObj)obj).getObjectId()), ((EnvTransferObj)obj).getObject());
                                 }
                                 try{
                                        ThreadsSync.threadWaitInterrupt(this);
                                 }catch(InterruptedException ie){}
                         }
                         return false;
                  }
            }
            return true;
      }

      /**
       * getUserTable and getPrsTable return null on this side.
       */
      public Hashtable getUserTable(){
             return null;
      }


      public Hashtable  getPrsTable(){
             return null;
      }


      public void checkNetCtlOperation(int code){
      }

      /**
       * The copy gets the same chOperator and channelId, so it registers a second receiver on the
       * same channel.
       */
      public EnvTable cloneEnv(){
           return (EnvTable)(new EnvTableCln(chOperator, channelId));
      }

}
