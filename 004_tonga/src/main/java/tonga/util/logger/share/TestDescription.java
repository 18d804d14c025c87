package tonga.util.logger.share;

import com.sun.jsd.jpr.ccr.reslog.ResultData;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Container class for result data.
 * This class mainly stores data about test environment and data about applications that were used.
 *
 */
public class TestDescription implements ResultData {
    /**
     * These prefixes are exposed only as constants; the methods of this class do not apply them to
     * any key.
     */
    public final static String INTO_ENV = "LOG_ENV_";
    public final static String INTO_SW = "LOG_SW_";
    public final static String INTO_TEST = "LOG_TEST_";
    public final static String INTO_TESTCASE = "LOG_TESTCASE_";
    
    private Hashtable testEnv = null;
    private Vector applications = null;
    private Vector testcases = null;
    
    /**
     * Adds a non-application test property. Generally this would be some environment
     * property or some custom information.
     * @param name Name of the property
     * @param value Value of the property
     */
    public void addItem(String name, String value) {
        // A null name is dropped silently. A null value is stored as an empty string, because
        // Hashtable rejects null keys and values.
        if(name == null) {
            return;
        }

        if(value == null) {
            value = "";
        }
        
        // The table is created on first use, so getEnv, getItem, getProperty and getPropertyKeys
        // return null until something is added.
        if(testEnv == null) {
            testEnv = new Hashtable();
        }

        testEnv.put(name, value);
    }

    /**
     * Gets the value of specified property of non-application type
     * @param item  property
     * @return property value
     */
    public String getItem(String item) {
        if (testEnv == null || item == null) {
            return null;
        } else {
            return (String)testEnv.get(item);
        }
    }

    /**
     * Get a Hashtable with test environment
     * @return  Hashtable with test environment
     */
    public Hashtable getEnv() {
        return testEnv;
    }

    /**
     * Adds an AppDescription object to the current object
     * @param descr AppDescription object
     */
    public void addAppDescr(AppDescription  descr) {
        if(applications == null) {
            applications = new Vector();
        }

        // Null entries are stored as given. Nothing is de-duplicated.
        applications.add(descr);
    }

    /**
     * Adds a Vector of AppDescription objects to the current object
     * @param descrVec Vector of AppDescription objects
     */
    public void addAppDescr(Vector descrVec) {
        if(descrVec == null) {
            return;
        }

        if(applications == null) {
            applications = new Vector();
        }

        for (Object aDescrVec : descrVec) {
            applications.add(aDescrVec);
        }
    }

    /**
     * Gets the Vector with AppDescription objects.
     * Usually used in logger implementation. ResultLogger developer
     * may call this method instead of using getPropertes()
     * @return Vector with AppDescription objects, or null if none were added
     */
    public Vector getAppDescrVector() {
        return applications;
    }

    /**
     * Gets a property object and removes it from the test environment
     * @param key   The key of the property.
     * @return the removed value.
     */ 
    public Object getProperty(String key) {
        // Unlike getItem, this removes the entry, so a second call for the same key returns null.
        // XmlLogger relies on this: every field it reads is gone before the leftover keys are
        // written out as attributes.
        if (key == null) {
            return null;
        }

        if (testEnv == null) {
            return null;
        }

        return testEnv.remove(key);
    }
    
    /**
     * Gets property key objects
     * @return array with key objects
     */ 
    public Object [] getPropertyKeys() {
        // Returns null, not an empty array, when nothing was ever added.
        if(testEnv == null) {
            return null;
        }

        return testEnv.keySet().toArray();
    }

    /**
     * Gets all the application descriptions of this object. This method is supplementing
     * the methods for getting data, because this class may be either extended
     * or used 'as is'.
     */ 
    public Object [] getPropertes() {
        // Returns the application descriptions, not the environment properties.
        if(applications == null) {
            return null;
        }

        return applications.toArray();
    }

    public void addToTestCaseVector(Hashtable tcDesc) {
        if(testcases == null) {
            testcases = new Vector();
        }
        testcases.add(tcDesc);
    }

    public Hashtable getLastTestCase() {
        // Returns the most recently added test case, or null when none exists.
        if ((testcases == null) || (testcases.size() == 0))
                return null;
        else {
            return (Hashtable)testcases.get(testcases.size() - 1);
        }
    }

    public Vector getTestCaseVector() {
        return testcases;
    }
}
