// Stand-in for an outside result-logging API (not served anywhere): called members only.
package com.sun.jsd.jpr.ccr.reslog;

public interface ResultData extends java.io.Serializable
{
    public Object getProperty(String key);
    public Object[] getPropertyKeys();
    public Object[] getPropertes();
}
