/*
 * Output sink that, when closed, stores the collected data in a reference variable of the
 * environment table it was created for.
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
    private byte[] byteBuffer = new byte[256];
    private int bytesInArr = 0;
    
    public EnvOutputCollectorThread(EnvTable env, String refEnv)
    {
        this.refEnv = refEnv;
        this.env = env;
    }
    
    /**
     * Takes nothing from the data array and reports zero bytes written.
     */
    public int writeBytesFromBuffer(DataArray dataArray)
    {
        return 0;
    }
    
    /**
     * Converts byteVector with convertToEnvValue and stores the result through setEnvRefVar under
     * refEnv. A conversion that cannot be resolved is only logged, and the variable is then left
     * unset.
     */
    public void close()
    {
        try
        {
            env.setEnvRefVar(refEnv, env.convertToEnvValue(byteVector));
        }
        catch (EnvTableUnresolvedException unresolvedEx)
        {
            Logger.reportException(unresolvedEx);
        }
    }
}
