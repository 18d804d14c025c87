// Stand-in for an outside result-logging API (not served anywhere): called members only.
package com.sun.jsd.jpr.ccr.reslog;

public interface MetaLogger
{
    public Object getLoggerProperty(String key);
    public Object[] getPropertes();
}
