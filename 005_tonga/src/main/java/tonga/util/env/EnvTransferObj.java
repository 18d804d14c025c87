/*
 * Message exchanged between client and server environment tables, carrying a request id, channel
 * id, command code, env type, variable name, access mode and payload. writeObject and readObject
 * must use the same field order, since the stream holds no field names. A server answers a query
 * by filling in this same object and sending it back, which keeps the request id the client
 * matches on.
 */
package tonga.util.env;

import java.io.IOException;
import java.lang.reflect.Array;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.misc.IDGenerator;

public class EnvTransferObj implements Serializable, ChannelDepended
{
  /**
   * Each new instance draws a fresh id, and readObject replaces it with the sender's id.
   */
  private long requestId = IDGenerator.generateID();
  private long channelId = 0;
  private int cmdCode = 0;
  private byte accessMode = EnvTable.RW_ACCESS;
  private int envType = EnvTable.USER_ENV;
  private String varName = null;
  private Object tObj = null;

  public EnvTransferObj()
  {

  }


  /**
   * This form leaves accessMode at RW_ACCESS.
   */
  public EnvTransferObj( String name, Object obj, int cmd, int type, long cId )
  {
    channelId = cId;
    varName = name;
    tObj = obj;
    cmdCode = cmd;
    envType = type;

  }

  public EnvTransferObj( String name, Object obj, byte access, int cmd, int type, long cId )
  {
    channelId = cId;
    varName = name;
    accessMode = access;
    tObj = obj;
    cmdCode = cmd;
    envType = type;

  }

  public void writeObject( ObjectOutputStream oos ) throws IOException
  {
    oos.writeObjLong( requestId );
    oos.writeObjLong( channelId );
    oos.writeObjInt( cmdCode );
    oos.writeObjInt( envType );
    oos.writeObjString( varName );
    oos.writeObjByte( accessMode );
    oos.getObjectTransferControl().writeObject( tObj );
  }  

  public void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException
  {
    requestId = ois.readObjLong();
    channelId = ois.readObjLong();
    cmdCode = ois.readObjInt();
    envType = ois.readObjInt();
    varName = ois.readObjString();
    accessMode = ois.readObjByte();
    tObj = ois.getObjectTransferControl().readObject();
  }

  public long getChannelId(){
      return channelId;
  }

  public void setChannelId( long id ){
      channelId = id;
  }

  public long getObjectId()
  {
    return requestId;
  }

  public void setObjectId( long id )
  {
    requestId = id;
  }

  /**
   * Builds a new EnvObject on each call from the payload and access mode.
   */
  public EnvObject getEnvObject()
  {
      return new EnvObject( tObj, accessMode ); 
  }

  public Object getObject()
  {
    return tObj;
  }

  public void setObject( Object obj )
  {
    tObj = obj;
  }

  public void setEnvObject( EnvObject obj )
  {
    // A null entry leaves both the payload and the access mode unchanged.
    if( obj == null ) return;
    tObj = obj.envObject;
    accessMode = obj.accessFlag;
  }

  public String getVarName()
  {
    return varName;
  }

  public int getCommand()
  {
    return cmdCode;
  }

  public int getEnvType()
  {
    return envType;
  }

  public byte getAccessMode(){ return accessMode; }


  public String toString()
  {
    String retStr = varName + "=";
    // Array payloads are listed element by element with a trailing space; e.g. name "L" with
    // {"a","b"} gives "L=a b ". A null payload prints "L=null".
    if( tObj != null && tObj.getClass().isArray() ){
      for( int i = 0; i < Array.getLength( tObj ); i++ ){
        retStr += Array.get( tObj, i ) + " ";
      }
    }else retStr += tObj;

    return retStr;
  }

}
