/*
 * Local environment table layered over an optional parent table. Writes go only to the local user
 * and reference tables. A lookup that misses locally falls through to the parent. It handles no
 * channel messages, so checkObject passes every object on.
 */
package tonga.util.env;

import java.util.Enumeration;
import java.util.Hashtable;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputDataBufferDumper;

public class EnvTableTLP extends EnvTable
{
    private Hashtable userEnv = new Hashtable();
    private Hashtable prsEnv = new Hashtable();
    /**
     * Can be null for lookups, but both getExportedEnv methods call it without a check, so they
     * need a parent.
     */
    private EnvTable env = null;
    
    /**
     * Keeps a reference to the parent rather than a copy. Sets "?" locally, so exit-status lookups
     * never fall through to the parent.
     */
    public EnvTableTLP(EnvTable env, ChannelOperator ctl)
    {
        super(ctl);
        if (env != null)
        {
            this.env = env;
        }
        setEnv("?", new Integer(0));
    }
    
    /**
     * Used by cloneEnv. It copies the given table's user and reference entries, has no channel,
     * and sets neither "?" nor the parent.
     */
    protected EnvTableTLP(EnvTable env)
    {
        super(null);
        if (env != null)
        {
            copyEnvTable(env.getUserTable(), userEnv);
            copyEnvTable(env.getPrsTable(), prsEnv);
        }
    }
    
    public void mergeTables(EnvTable env){}
    
    public void setEnvWithAccessCheck(String name, Object value, byte access) throws EnvChangeAccessDenideException
    {
        Logger.debugMessage("Setting variable: " + name);
        // Same rules as the server table: NO_ACCESS and R_ACCESS refuse the change, other flags
        // are replaced with the given one, and a new name is created with it.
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
        Logger.debugMessage(this + "Setting variable: " + name);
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
    
    public EnvObject getEnvObject(String name)
    {
        // Always returns null; no wrapper lookup is done here.
        return null;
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
        if (obj != null)
        {
            return obj.envObject;
        }
        else
        {
            // For example, a name set only in a server parent returns the server's value, or its
            // placeholder for an unset late-binding name.
            return env != null ? env.getEnv(name) : null;
        }
    }
    
    public void setEnvRefVar(String name, Object value)
    {
        prsEnv.put(name, value);
    }
    
    public Object getEnvRefVar(String name)
    {
        // Lookup order is the local reference table, then the local user value, then the parent's
        // getEnvRefVar. A name found in neither local table and with no parent gives null.
        Object value = prsEnv.get(name);
        if (value == null)
        {
            EnvObject eObj = (EnvObject)userEnv.get(name);
            if (eObj != null)
            {
                return eObj.envObject;
            }
            else
            {
                return env != null ? env.getEnvRefVar(name) : null;
            }
        }
        return value;
    }
    
    public void setExitStat(Object value)
    {
        // The value must be an Integer, because of the cast in the log line.
        Logger.debugMessage("Setting status: " + ((Integer)value).intValue());
        userEnv.put("?", new EnvObject(value, R_ACCESS));
    }
    
    public void setExitStat(int stat)
    {
        Logger.debugMessage("Setting status: " + stat);
        userEnv.put("?", new EnvObject(new Integer(stat), R_ACCESS));
    }
    
    public void setInitParam(Hashtable ht){}
    
    public OutputDataBufferDumper getOutputCollector(String refVar)
    {
        return new EnvOutputCollectorThread(this, refVar);
    }
    
    public void setExported(String name)
    {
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
        // Adds to the table the parent returns, so a parent that returns its own stored table
        // would be changed. Local exported entries are put in as EnvObject wrappers, and they
        // override parent entries with the same name.
        Hashtable ht = env.getExportedEnv();
        String varName = null;
        
        Enumeration e = userEnv.keys();
        while (e.hasMoreElements())
        {
            varName = (String) e.nextElement();
            EnvObject eObj = (EnvObject)userEnv.get(varName);
            if (eObj.exported)
            {
                ht.put(varName, eObj);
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
        // Expects every entry in the parent's table to be an EnvObject and copies only those
        // marked exported. Local exported entries are added afterwards, so they win on duplicate
        // names.
        Hashtable htEnv = env.getExportedEnv();
        String varName = null;
        EnvObject eObj = null;
        Enumeration e = htEnv.keys();
        
        while (e.hasMoreElements())
        {
            varName = (String) e.nextElement();
            eObj = (EnvObject)htEnv.get(varName);
            if (eObj.exported)
            {
                ht.put(varName, eObj);
            }
        }
        
        Enumeration e1 = userEnv.keys();
        while (e1.hasMoreElements())
        {
            varName = (String) e1.nextElement();
            eObj = (EnvObject)userEnv.get(varName);
            if (eObj.exported)
            {
                ht.put(varName, eObj);
            }
        }
        
        return ht;
    }
    
    /**
     * No channel messages are handled; returning true passes every object to other receivers.
     */
    public boolean checkObject(Object obj){return true;}
    public void checkNetCtlOperation(int code){};
    
    public Hashtable getUserTable()
    {
        return userEnv;
    }
    
    public Hashtable getPrsTable()
    {
        return prsEnv;
    }
    
    public EnvObject getClientEnv(String name)
    {
        return null;
    }
    
    public EnvTable cloneEnv()
    {
        // The copy gets its own copies of the local tables but shares the same parent reference.
        EnvTableTLP clone = new EnvTableTLP(this);
        clone.env = env;
        return clone;
    }
}
