/*
 * Holds one name-table entry: an alias, a class path, a module name, a static flag and an optional
 * list of parameter type names. The parser fills it through the setters, and callers read it back
 * through the getters. getParamArr turns the stored parameter names into Class objects. The custom
 * writeObject and readObject fix the serialized field order.
 */
package tonga.util.nametable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class ObjectItemJava implements Serializable
{
    private String virtualName = null;
    private String className = null;
    private String moduleName = null;
    private boolean staticFlag = false;
    private Vector parameters = null;

    /**
     * The static flag is fixed at creation and has no setter, so only code in this package can
     * choose it.
     */
    ObjectItemJava(boolean sFlag)
    {
        staticFlag = sFlag;
    }
    public void setAlias(String name)
    {
        virtualName = name;
    }
    public void setPath(String path)
    {
        className = path;
    }
    public void setModuleName(String mName)
    {
        moduleName = mName;
    }
    public void setParam(Vector param)
    {
        parameters = param;
    }
    
    public String getAlias()
    {
        return virtualName;
    }
    public String getClassName()
    {
        return className;
    }
    public String getModuleName()
    {
        return moduleName;
    }
    public boolean isStatic()
    {
        return staticFlag;
    }
    /**
     * Resolves each name with Class.forName, so names must be fully qualified. A name containing
     * "[]" becomes an object-array descriptor, e.g. "java.lang.String[]" gives
     * "[Ljava.lang.String;". Text after the first "[]" is dropped, so "java.lang.String[][]" also
     * gives a one-dimensional array. No parameters gives an empty array, and an unknown class
     * throws ClassNotFoundException.
     */
    public Class[] getParamArr() throws ClassNotFoundException
    {
        if (parameters == null || parameters.size() == 0)
            return new Class[0];
        
        Class[] cl = new Class[parameters.size()];
        
        String param;
        String className;
        int arrayIdentOffset;
        
        for (int i = 0; i < parameters.size(); i++)
        {
            param = (String)parameters.get(i);
                
            arrayIdentOffset = param.indexOf("[]");
            
            className = arrayIdentOffset == -1 ? param : "[L" + param.substring(0, arrayIdentOffset) + ";";
            
            cl[i] = Class.forName(className);
        }
        
        return cl;
    }
    public String toString()
    {
        // Parameter names are appended in stored order after the fixed fields, each preceded by "
        // : ".
        String ret = "Java method: " + virtualName + " : " + staticFlag + " : " + className + " : " + moduleName;
        if (parameters != null)
        {
            for (int i=0; i<parameters.size(); i++)
                ret = ret + " : " + (String)parameters.get(i);
        }
        return ret;
    }
    /**
     * The field order here, with the boolean written as a primitive between the objects, must
     * match readObject exactly.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(virtualName);
        out.writeObject(className);
        out.writeObject(moduleName);
        out.writeBoolean(staticFlag);
        out.writeObject(parameters);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        virtualName = (String) in.readObject();
        className = (String) in.readObject();
        moduleName = (String) in.readObject();
        staticFlag = in.readBoolean();
        parameters = (Vector) in.readObject();
    }
}
