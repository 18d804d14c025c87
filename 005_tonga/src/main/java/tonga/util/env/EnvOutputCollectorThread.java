/*
 * Holds an environment table and a reference variable name. When closed, it converts its byte
 * vector through the table and stores the result as that reference variable. An unresolved-name
 * failure is logged rather than thrown.
 */
package tonga.util.env;

import java.util.Vector;

import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;

 class EnvOutputCollectorThread implements OutputDataBufferDumper
 {
     private String refEnv = null;
   private EnvTable env = null;
   private Vector byteVector = new Vector();
   private byte[] bArr = new byte[256];
   private int bytesInArr = 0;

   public EnvOutputCollectorThread( EnvTable _env, String _refEnv )
   {
     refEnv = _refEnv;
     env = _env;
   }

   public int writeBytesFromBuffer( DataArray da )
   {
     return 0;
   }

   public void close()
   {
     try{
       env.setEnvRefVar( refEnv, env.convertToEnvValue( byteVector ) );
     }catch( EnvTableUnresolvedException etue ){
       Logger.reportException( etue );
     }
   }
 }
