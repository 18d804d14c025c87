// Stand-in for an outside result-logging API (not served anywhere): called members only.
package com.sun.jsd.jpr.ccr.reslog;

public interface ResultLogger
{
    public void initLogger(MetaLogger metaLogger) throws Exception;
    public void processData(ResultData data);
    public void closeLogger();
}
