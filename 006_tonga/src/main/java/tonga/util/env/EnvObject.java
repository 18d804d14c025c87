/*
 * Holds one environment value together with its access flag and export mark, as stored in the user
 * tables of the environment table classes. A new object starts read-write and not exported unless
 * the constructor is given other values. clone copies the value through EnvTable.clone and keeps
 * the flag and the mark. Custom serialization writes the flag, the value and the mark in that
 * order.
 */
package tonga.util.env;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EnvObject implements Serializable
{
    public byte accessFlag = EnvTable.RW_ACCESS;
    public Object envObject = null;
    public boolean exported = false;
    
    public EnvObject(Object envObj)
    {
        envObject = envObj;
    }
    
    
    public EnvObject(Object envObj, byte access)
    {
        envObject = envObj;
        accessFlag = access;
    }
    
    public EnvObject(Object envObj, byte access, boolean isExported)
    {
        envObject = envObj;
        accessFlag = access;
        exported = isExported;
    }
    
    public String toString()
    {
        if (envObject != null)
        {
            return envObject.toString() + " " + accessFlag;
        }
        else
        {
            return "null " + accessFlag;
        }
    }
    
    public Object clone()
    {
        return new EnvObject(EnvTable.clone(envObject), accessFlag, exported);
    }
    
    /**
     * readObject reads the fields back in this same order, so the two methods must change
     * together.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeByte(accessFlag);
        oos.writeObject(envObject);
        oos.writeBoolean(exported);
    }
    
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        accessFlag = ois.readByte();
        envObject = ois.readObject();
        exported = ois.readBoolean();
    }
}
