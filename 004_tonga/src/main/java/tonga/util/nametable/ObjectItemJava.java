/*
 * Holds one Java method binding: an alias, a class name, a module name, a static flag fixed at
 * construction, and a Vector of parameter type names. getParamArr turns those names into Class
 * objects, for example for a reflective method lookup. The custom writeObject and readObject write
 * and read the five fields in one fixed order, so a change to one needs the same change to the
 * other.
 */
package tonga.util.nametable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class ObjectItemJava implements Serializable {
    private String virtualName = null;
    private String className  = null;
    private String moduleName = null;
    private boolean staticFlag = false;
    private Vector  parameters = null;

    ObjectItemJava(boolean sFlag) {
        staticFlag = sFlag;
    }

    public void setAlias(String name) {
        virtualName = name;
    }

    public void setPath(String path) {
        className = path;
    }

    public void setModuleName(String mName) {
        moduleName = mName;
    }

    public void setParam(Vector param) {
        parameters = param;
    }

    public String getAlias() {
        return virtualName;
    }

    public String getClassName() {
        return className;
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean isStatic() {
        return staticFlag;
    }

    /**
     * Each name is resolved with Class.forName. A name containing "[]" becomes an array descriptor
     * built from the text before the brackets, so "java.lang.String[]" becomes
     * "[Ljava.lang.String;". A name that cannot be resolved throws ClassNotFoundException, and no
     * array is returned.
     */
    public Class[] getParamArr() throws ClassNotFoundException {
        if(parameters == null || parameters.size() == 0) {
            return new Class[0];
        }

        Class cl[] = new Class[parameters.size()];
        for(int i = 0; i < parameters.size(); i++) {
            String param = (String)parameters.get(i);
            int arrayIdentOffset = param.indexOf("[]");
            String clName = (arrayIdentOffset == -1) ? param : "[L" + param.substring(0, arrayIdentOffset) + ";";
            cl[i] = Class.forName(clName);
        }
        return cl;
    }

    public String toString() {
        String ret = "Java method: " + virtualName + " : " + staticFlag + " : "
                     + className + " : " + moduleName;
        if(parameters != null) {
            for(int i = 0; i < parameters.size(); i++) {
                ret += " : " + (String) parameters.get(i);
            }
        }

        return ret;
    }

    /**
     * The write order here must match the read order in readObject exactly.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(virtualName);
        out.writeObject(className);
        out.writeObject(moduleName);
        out.writeBoolean(staticFlag);
        out.writeObject(parameters);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        virtualName = (String)in.readObject();
        className = (String)in.readObject();
        moduleName = (String)in.readObject();
        staticFlag = in.readBoolean();
        parameters = (Vector)in.readObject();
    }
}
