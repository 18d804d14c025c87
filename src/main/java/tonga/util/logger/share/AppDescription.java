package tonga.util.logger.share;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Container class for the description of one application:
 * its environment and its software entity.
 *
 */
public class AppDescription implements Serializable {

    private Hashtable env = new Hashtable();     // machine, os.name, os.version, os.arch, ...
    private Hashtable swComp = new Hashtable();  // name, type, version, description

    /**
     * Adds a property of the application.
     * @param name Name of the property
     * @param value Value of the property
     * @param isEnv true for an environment property, false for a software entity property
     */
    public void addItem(String name, String value, boolean isEnv) {
        if(name == null) {
            return;
        }

        if(value == null) {
            value = "";
        }

        if(isEnv) {
            env.put(name, value);
        } else {
            swComp.put(name, value);
        }
    }

    /**
     * Get a Hashtable with the environment properties
     * @return  Hashtable with the environment properties
     */
    public Hashtable getEnv() {
        return env;
    }

    /**
     * Get a Hashtable with the software entity properties
     * @return  Hashtable with the software entity properties
     */
    public Hashtable getSWComp() {
        return swComp;
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof AppDescription)) {
            return false;
        }

        AppDescription ad = (AppDescription)obj;
        return env.equals(ad.env) && swComp.equals(ad.swComp);
    }

    public int hashCode() {
        return env.hashCode() * 31 + swComp.hashCode();
    }
}
