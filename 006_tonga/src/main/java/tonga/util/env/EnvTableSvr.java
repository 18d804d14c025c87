/*
 * Server-side environment table that holds the actual variables. userEnv maps names to EnvObject
 * wrappers that carry the access flag and export mark, and prsEnv maps reference-variable names to
 * plain values. checkObject answers a client table's requests by mapping each command onto the
 * local methods. GET requests send back the same transfer object with its answer filled in, so the
 * client can match the reply by id. Lookups of unset names listed in lateBindingVariables return a
 * placeholder reference instead of null.
 */
package tonga.util.env;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputDataBufferDumper;

public class EnvTableSvr extends EnvTable implements ObjectReceiver
{
    private Hashtable userEnv = new Hashtable();
    private Hashtable prsEnv = new Hashtable();
    /**
     * Only stored here and passed on by cloneEnv.
     */
    private boolean localEnv = true;
    private String[] lateBindingVariables = {"test.work.dir"};
    
    /**
     * Merges the given env first and then sets "PS" and "?". Because setEnv keeps an existing
     * flag, a merged "?" marked R_ACCESS with value 3 ends up with value 0 and still R_ACCESS.
     * "PS" is a one-element String array holding the channel's path.separator property.
     */
    public EnvTableSvr(EnvTable env, ChannelOperator ctl, long channelId, boolean local)
    {
        super(ctl, channelId);
        mergeTables(env);
        localEnv = local;
        setEnv("PS", new String[]{(String)ctl.getChannelProperty("path.separator")});
        setEnv("?", new Integer(0));
    }
    
    /**
     * Requires env to be null or an EnvTableSvr, because of the casts. This constructor passes no
     * channel id to super.
     */
    public EnvTableSvr(EnvTable env, ChannelOperator ctl)
    {
        super(ctl);
        if (env != null)
        {
            copyEnvTable(((EnvTableSvr)env).getUserTable(), userEnv);
            copyEnvTable(((EnvTableSvr)env).getPrsTable(), prsEnv, true);
        }
        setEnv("?", new Integer(0));
    }
    
    /**
     * A null env leaves both tables as they are.
     */
    public void mergeTables(EnvTable env)
    {
        Logger.debugMessage("Test env: " + env);
        if (env != null)
        {
            copyEnvTable(env.getUserTable(), userEnv);
            copyEnvTable(env.getPrsTable(), prsEnv, true);
        }
    }
    
    /**
     * An existing variable marked NO_ACCESS or R_ACCESS is refused. Any other existing variable
     * gets both its value and its flag replaced. A new name is created with the given flag and is
     * not exported.
     */
    public void setEnvWithAccessCheck(String name, Object value, byte access) throws EnvChangeAccessDenideException
    {
        Logger.debugMessage("Setting variable: " + name  + " to " + value);
        EnvObject eObj = (EnvObject)userEnv.get(name);
        if (eObj != null)
        {
            switch (eObj.accessFlag)
            {
                case NO_ACCESS:
                case R_ACCESS:
                    throw new EnvChangeAccessDenideException("Attempt to change variable: " + name + ". Access denied");
                default:
                    eObj.envObject = value;
                    eObj.accessFlag = access;
                    return;
            }
        }
        else
        {
            userEnv.put(name, new EnvObject(value, access));
        }
    }
    
    /** Sets the environment object for this environment table
     * @param name the name of the variable.
     * @param value the value to be set.
     * @see #getEnv(String)
     */
    public void setEnv(String name, Object value)
    {
        Logger.debugMessage("Setting variable: " + name  + " to " + value);
        // Bypasses the access flag entirely and keeps the existing flag and export mark, so
        // read-only variables can still be changed here.
        EnvObject eObj = (EnvObject)userEnv.get(name);
        if (eObj == null)
        {
            userEnv.put(name, new EnvObject(value));
        }
        else
        {
            eObj.envObject = value;
        }
    }
    
    public Object getEnvWithAccessCheck(String name) throws EnvChangeAccessDenideException
    {
        // Refuses reads of variables marked NO_ACCESS or W_ACCESS and returns null for names that
        // are not set.
        Logger.debugMessage("In Env with " + name);
        EnvObject found = null;
        EnvObject eObj = (EnvObject)userEnv.get(name);
        if (eObj != null)
        {
            switch (eObj.accessFlag)
            {
                case NO_ACCESS:
                case W_ACCESS:
                    throw new EnvChangeAccessDenideException("Attempt to change variable: " + name + ". Access denied");
                default:
                    return eObj.envObject;
            }
        }
        else
        {
            return null;
        }
    }
    
    /** Returns environment variable value by the supplied name.
     * @param name name of variable to be resolved.
     * @return environment variable value.
     * @see #setEnv(String, Object)
     */
    public Object getEnv(String name)
    {
        Logger.debugMessage("In Env with " + name);
        EnvObject obj = (EnvObject)userEnv.get(name);
        if (obj == null)
        {
            // unset late-binding variables resolve to a placeholder reference
            for (int i = 0; i < lateBindingVariables.length; i++)
            {
                if (name.equals(lateBindingVariables[i]))
                {
                    return "(GET_ENV:iu:" + name + ")";
                }
            }
        }
        // For example, an unset "test.work.dir" gives "(GET_ENV:iu:test.work.dir)", while any
        // other unset name gives null. A set late-binding name returns its real value.
        return (obj == null) ? null : obj.envObject;
    }
    
    public EnvObject getEnvObject(String name)
    {
        return (EnvObject) userEnv.get(name);
    }
    
    public void setEnvRefVar(String name, Object value)
    {
        // Hashtable rejects null names and values with a NullPointerException, so a null value
        // cannot be stored here.
        prsEnv.put(name, value);
    }
    
    public Object getEnvRefVar(String name)
    {
        // The reference table wins. If "x" exists only in userEnv, its plain value is returned. If
        // it is in neither table, null is returned.
        Object value = prsEnv.get(name);
        if (value == null)
        {
            EnvObject eObj = (EnvObject)userEnv.get(name);
            if (eObj != null)
            {
                return eObj.envObject;
            }
        }
        return value;
    }
    
    public void setExitStat(Object value)
    {
        // The value must be an Integer, or the cast in the log line throws. The old entry is
        // replaced, so "?" loses any export mark and becomes R_ACCESS.
        Logger.debugMessage("Setting status obj: " + ((Integer)value).intValue());
        userEnv.put("?", new EnvObject(value, R_ACCESS));
    }
    
    public void setExitStat(int stat)
    {
        Logger.debugMessage("Setting status int: " + stat);
        userEnv.put("?", new EnvObject(new Integer(stat), R_ACCESS));
    }
    
    public void setInitParam(Hashtable ht)
    {
        convertFromEnvToEnvTable(ht, userEnv);
    }
    
    public OutputDataBufferDumper getOutputCollector(String refVar)
    {
        // The collector writes into prsEnv through setEnvRefVar when it is closed.
        return new EnvOutputCollectorThread(this, refVar);
    }
    
    public void setExported(String name)
    {
        // Unknown names are ignored, both here and in unsetExported.
        EnvObject eObj = (EnvObject)userEnv.get(name);
        if (eObj == null)
        {
            return;
        }
        eObj.exported = true;
    }
    
    public void unsetExported(String name)
    {
        EnvObject eObj = (EnvObject)userEnv.get(name);
        if (eObj == null)
        {
            return;
        }
        eObj.exported = false;
    }
    
    public void unset(String name)
    {
        userEnv.remove(name);
    }
    
    public Hashtable getExportedEnv()
    {
        // Returns a new table of plain values, without the EnvObject wrappers, holding only
        // entries marked exported.
        Hashtable ht = new Hashtable();
        String varName = null;
        
        Enumeration e = userEnv.keys();
        while (e.hasMoreElements())
        {
            varName = (String) e.nextElement();
            EnvObject eObj = (EnvObject)userEnv.get(varName);
            if (eObj.exported)
            {
                ht.put(varName, eObj.envObject);
            }
        }
        
        return ht;
    }
    
    /** Gets all exported variables
     * @param ht exist hashtable to attach exported variables to
     * @return hashtable with all exported variable in it.
     */
    public Hashtable getExportedEnv(Hashtable ht)
    {
        // do the merge here...
        String varName = null;
        
        // Fills the caller's table in place, overwriting entries with the same name, and returns
        // that same table.
        Enumeration e = userEnv.keys();
        while (e.hasMoreElements())
        {
            varName = (String) e.nextElement();
            EnvObject eObj = (EnvObject)userEnv.get(varName);
            if (eObj.exported)
            {
                ht.put(varName, eObj.envObject);
            }
        }

        return ht;
    }
    
    public boolean checkObject(Object obj)
    {
        // Every EnvTransferObj is consumed, even one with an unrecognised command. Any other
        // object returns true so the next receiver can handle it.
        if (EnvTransferObj.class.isInstance(obj))
        {
            if (((EnvTransferObj)obj).getCommand() == EXPORT_ENV)
            {
                setExported(((EnvTransferObj)obj).getVarName());
                return false;
            }
            else if (((EnvTransferObj)obj).getCommand() == UNEXPORT_ENV)
            {
                unsetExported(((EnvTransferObj)obj).getVarName());
                return false;
            }
            else if (((EnvTransferObj)obj).getCommand() == UNSET_ENV)
            {
                unset(((EnvTransferObj)obj).getVarName());
                return false;
            }
            else if (((EnvTransferObj)obj).getCommand() == SET_ENV)
            {
                // Any type other than USER_ENV goes to the reference table.
                if (((EnvTransferObj)obj).getEnvType() == USER_ENV)
                {
                    setEnv(((EnvTransferObj)obj).getVarName(), ((EnvTransferObj)obj).getObject());
                }
                else
                {
                    setEnvRefVar(((EnvTransferObj)obj).getVarName(), ((EnvTransferObj)obj).getObject());
                }
                return false;
            }
            else if (((EnvTransferObj)obj).getCommand() == GET_ENV)
            {
                // USER_ENV replies carry the stored EnvObject with its flag, which the client's
                // access check reads. Other types carry only the plain value.
                if (((EnvTransferObj)obj).getEnvType() == USER_ENV)
                {
                    ((EnvTransferObj)obj).setEnvObject((EnvObject)userEnv.get(((EnvTransferObj)obj).getVarName()));
                }
                else
                {
                    ((EnvTransferObj)obj).setObject(getEnvRefVar(((EnvTransferObj)obj).getVarName()));
                }
                try
                {
                    // The reply reuses the request object, so its object id still matches the one
                    // the client is waiting on.
                    transfer(((EnvTransferObj)obj));
                }
                catch (IOException ioe)
                {
                    Logger.reportException("While providing response to the client", ioe);
                }
                return false;
            }
            else if (((EnvTransferObj)obj).getCommand() == GET_EXPORTED_ENV)
            {
                ((EnvTransferObj)obj).setObject(getExportedEnv());
                try
                {
                    transfer(((EnvTransferObj)obj));
                }
                catch (IOException ioe)
                {
                    Logger.reportException("While providing response to the client", ioe);
                }
                return false;
            }
            else if (((EnvTransferObj)obj).getCommand() == SET_EXIT_STAT)
            {
                // Falls through to the shared return below; there is no reply for this command.
                setExitStat(((EnvTransferObj)obj).getObject());
            }
            return false;
        }
        
        return true;
    }
    
    public void checkNetCtlOperation(int code){}

    public Hashtable getUserTable()
    {
        return userEnv;
    }
    
    /**
     * Flat copy of all user variables as plain values, whether exported or not.
     */
    public Hashtable getUserTableNoPermObj()
    {
        Hashtable ht = new Hashtable();
        String varName = null;
        
        Enumeration e = userEnv.keys();
        while (e.hasMoreElements())
        {
            varName = (String) e.nextElement();
            EnvObject eObj = (EnvObject)userEnv.get(varName);
            ht.put(varName, eObj.envObject);
        }
        
        return ht;
    }
    
    public Hashtable getPrsTable()
    {
        return prsEnv;
    }
    
    public EnvTable cloneEnv()
    {
        // Builds the copy through the merging constructor on the same channel and id, so "PS" and
        // "?" are set again on the copy.
        return new EnvTableSvr(this, chOperator, channelId, localEnv);
    }
}
