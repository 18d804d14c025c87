/*
 * Client-side environment table that keeps no variables of its own and sends every operation as an
 * EnvTransferObj over its channel. Requests that need an answer (GET_ENV, GET_EXPORTED_ENV) get a
 * transfer id from transfer. The caller then reads the reply with getObject or getEnvObject using
 * that id. checkObject is the receiving end: it files each reply in receivedObjects under its
 * object id and then calls ThreadsSync on this table. Channel IOExceptions are logged and never
 * rethrown, so getters return null on failure.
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
    /**
     * Registering as a receiver for channelId is what routes the server's replies into
     * checkObject. It happens after super, so channelId is already set.
     */
    public EnvTableCln(ChannelOperator ctl, long channelId)
    {
        super(ctl, channelId);
        ctl.addObjectReceiver(this,channelId);
    }
    
    public void mergeTables(EnvTable env){}
    
    /**
     * Needs two round trips: one to read the current EnvObject and one to send the new value with
     * its access flag. If the read fails or the variable does not exist, envObj stays null and the
     * set is still sent. Only NO_ACCESS and R_ACCESS block it.
     */
    public void setEnvWithAccessCheck(String name, Object value, byte access) throws EnvChangeAccessDenideException
    {
        // Fetch the variable from the remote side first and refuse the
        // change when its access flag forbids writing.
        
        EnvObject envObj = null;
        try
        {
            Logger.debugMessage("Requesting env value of " + name);
            long tID = transfer(new EnvTransferObj(name, null, GET_ENV, USER_ENV, channelId));
            // The reply for GET_ENV carries the whole EnvObject, so the access flag is available
            // here and not just the value.
            envObj = getEnvObject(tID);
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
        }
        if (envObj != null)
        {
            switch (envObj.accessFlag)
            {
                case NO_ACCESS:
                case R_ACCESS:
                    throw new EnvChangeAccessDenideException("Attempt to change variable: " + name + ". Access denied");
                default:
            }
        }
        try
        {
            transfer(new EnvTransferObj(name, value, access, SET_ENV, USER_ENV, channelId));
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
        }
    }
    
    /** Sets the environment object for this environment table
     * @param name the name of the variable.
     * @param value the value to be set.
     * @see #getEnv(String)
     */
    public void setEnv(String name, Object value)
    {
        try
        {
            // Sent without waiting for a reply. The server writes the value into its user table
            // and keeps the variable's existing access flag.
            transfer(new EnvTransferObj(name, value, SET_ENV, USER_ENV, channelId));
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
        }
    }
    
    /**
     * Always returns null. Remote EnvObject lookups go through the transfer-id overload, as in
     * setEnvWithAccessCheck.
     */
    public EnvObject getEnvObject(String name)
    {
        return null;
    }
    
    /** Returns environment variable value by the supplied name.
     * @param name name of variable to be resolved.
     * @return environment variable value.
     * @see #setEnv(String, Object)
     */
    public Object getEnv(String name)
    {
        try
        {
            Logger.debugMessage("Requesting env value of " + name);
            // Blocks in getObject until checkObject has stored the reply under tID. A failed send
            // returns null, which looks the same as an unset variable.
            long tID = transfer(new EnvTransferObj(name, null, GET_ENV, USER_ENV, channelId));
            return getObject(tID);
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
            return null;
        }
    }
    
    public void setEnvRefVar(String name, Object value)
    {
        try
        {
            // PRS_ENV makes the server use its reference table instead of the user table.
            transfer(new EnvTransferObj(name, value, SET_ENV, PRS_ENV, channelId));
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
        }
    }
    
    public Object getEnvRefVar(String name)
    {
        try
        {
            // The server looks in its reference table first and falls back to the user-table value
            // for the same name.
            long objId = transfer(new EnvTransferObj(name, null, GET_ENV, PRS_ENV, channelId));
            return getObject(objId);
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
            return null;
        }
    }
    
    public void setExitStat(int stat)
    {
        try
        {
            // The server stores "?" as read-only (R_ACCESS). After that, access-checked sets of
            // "?" are refused, but further exit-status messages still replace it.
            transfer(new EnvTransferObj("?", new Integer(stat), SET_EXIT_STAT, USER_ENV, channelId));
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
        }
    }
    
    public void setExitStat(Object value)
    {
        try
        {
            transfer(new EnvTransferObj("?", value, SET_EXIT_STAT, USER_ENV, channelId));
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
        }
    }
    
    /**
     * No-op on the client; initial parameters are applied on the server side.
     */
    public void setInitParam(Hashtable ht){}
    
    public void setExported(String name)
    {
        try
        {
            Logger.debugMessage("Export client env value " + name);
            // Export, unexport and unset are sent without waiting for a reply. On the server, an
            // unknown name is simply ignored.
            transfer(new EnvTransferObj(name, null, EXPORT_ENV, USER_ENV, channelId));
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
        }
    }
    
    public void unsetExported(String name)
    {
        try
        {
            Logger.debugMessage("UNExport client env value " + name);
            transfer(new EnvTransferObj(name, null, UNEXPORT_ENV, USER_ENV, channelId));
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
        }
    }
    
    public void unset(String name)
    {
        try
        {
            Logger.debugMessage("UNSet client env value " + name);
            transfer(new EnvTransferObj(name, null, UNSET_ENV, USER_ENV, channelId));
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
        }
    }
    
    public Hashtable getExportedEnv()
    {
        try
        {
            Logger.debugMessage("Requesting exported env.");
            // Sends a null name. The server puts its exported table in the object slot, and
            // checkObject files only that payload, so the cast to Hashtable holds.
            long tID = transfer(new EnvTransferObj(null, null, GET_EXPORTED_ENV, USER_ENV, channelId));
            return (Hashtable) getObject(tID);
        }
        catch (IOException ioe)
        {
            Logger.reportException(ioe);
            return null;
        }
    }
    
    /** Gets all exported variables
     * @param ht exist hashtable to attach exported variables to
     * @return hashtable with all exported variable in it.
     */
    public Hashtable getExportedEnv(Hashtable ht)
    {
        // do the merge here...
        Hashtable htLoc = getExportedEnv();
        // If the remote fetch failed, the caller's table comes back unchanged. Otherwise remote
        // values overwrite entries with the same name in ht, and ht itself is returned.
        if (htLoc == null)
        {
            return ht;
        }
        String varName = null;
        
        Enumeration e = htLoc.keys();
        while (e.hasMoreElements())
        {
            varName = (String) e.nextElement();
            ht.put(varName, htLoc.get(varName));
        }
        
        return ht;
    }
    
    /**
     * Returns false when it consumes a reply and true to pass the object on to other receivers.
     * Only GET_ENV and GET_EXPORTED_ENV replies are consumed here.
     */
    public boolean checkObject(Object obj)
    {
        if (EnvTransferObj.class.isInstance(obj))
        {
            if (((EnvTransferObj)obj).getCommand() == GET_ENV)
            {
                Logger.debugMessage("Got responds for var name: " +  (((EnvTransferObj)obj)).getVarName());
                // The reply table is created on first use, because the constructor never sets it.
                if (receivedObjects == null)
                {
                    receivedObjects = new Hashtable();
                }
                // The entry is stored under the receivedObjects lock before ThreadsSync is called
                // while holding this table's monitor. The requester therefore finds its reply when
                // it resumes. An InterruptedException here is ignored.
                synchronized (this)
                {
                    synchronized (receivedObjects)
                    {
                        // The whole transfer object is stored, not just its payload, so the
                        // requester can extract either the EnvObject or the plain value.
                        receivedObjects.put(new Long(((EnvTransferObj)obj).getObjectId()), obj);
                    }
                    try
                    {
                        ThreadsSync.threadWaitInterrupt(this);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
                return false;
            }
            else if (((EnvTransferObj)obj).getCommand() == GET_EXPORTED_ENV)
            {
                Logger.debugMessage("Got respond with exported env: ");
                if (receivedObjects == null)
                {
                    receivedObjects = new Hashtable();
                }
                synchronized (this)
                {
                    synchronized (receivedObjects)
                    {
                        receivedObjects.put(new Long(((EnvTransferObj)obj).getObjectId()), ((EnvTransferObj)obj).getObject());
                    }
                    try
                    {
                        ThreadsSync.threadWaitInterrupt(this);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * The client holds no local tables, so both table getters return null.
     */
    public Hashtable getUserTable()
    {
        return null;
    }
    
    public Hashtable getPrsTable()
    {
        return null;
    }
    
    public void checkNetCtlOperation(int code){};
    
    public EnvTable cloneEnv()
    {        
        // The copy shares the same channel and id and, through the constructor, registers one more
        // receiver on that channel.
        return new EnvTableCln(chOperator, channelId);
    }
}
