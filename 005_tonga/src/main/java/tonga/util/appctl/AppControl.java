package tonga.util.appctl;

import java.io.IOException;
import java.util.Hashtable;

import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.tsync.ThreadsSync;
import tonga.util.tsync.TimeOutReachedException;

public class AppControl {
    public static int STATUS_WAIT_TIMEOUT = 300000; // M seconds == 5 min
    protected static Hashtable registeredApps = new Hashtable();
    private static AppControl appControl = null;

    protected AppControl() {
    }

    public static AppControl getControl() {
        if (appControl == null) {
            appControl = new AppControl();
        }
        return appControl;
    }

    public static void setGlobalTimeout(int seconds) {
        STATUS_WAIT_TIMEOUT = seconds * 1000;
    }

    public static void setGlobalTimeout(String seconds) throws NumberFormatException {
        setGlobalTimeout(Integer.parseInt(seconds));
    }

    public static void registerApplication(String appName, AppEventPoster poster) {
        synchronized (registeredApps) {
            SyncData sd = (SyncData) registeredApps.get(appName);
            Logger.debugMessage("registerApplication if: " + appName + "; poster: " + poster + "; SyncData: " + sd);
            Logger.debugMessage("registerApplication registeredApps: " + registeredApps);
            if (sd != null) {
                sd.accessPoster(poster);
                Logger.debugMessage("registerApplication: " + appName + "; poster: " + poster + "; SyncData: " + sd);
                ThreadsSync.threadWaitInterrupt(registeredApps);
            } else {
                Logger.debugMessage("registerApplication: " + appName + "; poster: " + poster);
                registeredApps.put(appName, new SyncData(appName, poster));
            }
        }
    }

    public static void setRegExpectant(String appName, int timeout) throws AppWaitStatTimeOutException{
        synchronized (registeredApps) {
            SyncData sd = (SyncData) registeredApps.get(appName);
            if (sd != null) {
                return;
            }
            sd = new SyncData(appName);
            registeredApps.put(appName, sd);
            try{
                sd.startWaiting(registeredApps, timeout);
            }catch(AppWaitStatTimeOutException awe){
                registeredApps.remove(appName);
                throw awe;
            }
        }
    }

    public static void unregisterApplication(String appName) {
        if (registeredApps == null) {
            return;
        }
        SyncData appData = null;
        synchronized (registeredApps) {
            appData = (SyncData) registeredApps.remove(appName);
        }
        if (appData == null) {
            return;
        }
        ThreadsSync.threadWaitInterrupt(appData);
    }

    public static String checkForStatusOrWait(String appName, String stat) throws NoSuchAppException, AppEndedException, AppWaitStatTimeOutException {
        return checkForStatusOrWait(appName, stat, -1);
    }

    public static String checkForStatusOrWait(String appName, String stat, int timeout) throws NoSuchAppException, AppEndedException, AppWaitStatTimeOutException {
        SyncData appData = null;
        synchronized (registeredApps) {
            appData = (SyncData) registeredApps.get(appName);
        }
        if ((stat != null) && stat.equals("registration")) {
            if (appData == null) {
                setRegExpectant(appName, timeout);
            }
            return "Application \"" + appName + "\" is registred.\n";
        }
        if (appData == null) {
            throw new NoSuchAppException("Wait ERROR: Application \"" + appName + "\" was not registred for sync; waiting for event: " + stat);
        }
        if (stat.equals("finish_session")) {
            appData.finishSession();
            unregisterApplication(appName);
            return "";
        }
        String context;
        try {
            synchronized (appData) {
                String resp = null;
                if ((resp = appData.setExpectedEvent(stat)) != null) {
                    return resp;
                }
                Logger.debugMessageOut("Start wating on: " + appData);
                ThreadsSync.startWaiting(appData, (timeout!=-1)?(timeout*1000):STATUS_WAIT_TIMEOUT);
                context = appData.getContext();
            }
        }
        catch(TimeOutReachedException tore){
            throw new AppWaitStatTimeOutException("Did not receive the status '"+stat+"' from app: "+appName);
        }
        finally{
            ThreadsSync.deleteThreadInfo(appData);
        }
        return context;
    }

    public static void postEventToApplication(String appName, String event) throws NoSuchAppException, IOException {
        postEventToApplication(appName, event, false);
    }
    
    public static void postEventToApplication(String appName, String event, boolean withInterpolation) throws NoSuchAppException, IOException {
        Logger.debugMessageOut("Posting event "+event+" to "+appName);
        if (registeredApps == null) {
            throw new NoSuchAppException("Post ERROR: Application \"" + appName + "\" was not registredfor sync");
        }
        SyncData appData = null;
        synchronized (registeredApps) {
            appData = (SyncData) registeredApps.get(appName);
        }
        if (appData == null) {
            throw new NoSuchAppException("Post ERROR: Application \"" + appName + "\" was not registred for sync");
        }
        appData.postEventToApplication((withInterpolation)?parseString(event):event, withInterpolation);
    }

    public static void postApplicationEvent(String appName, AppControlObj ctlObj) throws NoSuchAppException {
        Logger.debugMessageOut("Received event from " + appName + "; found in context: " + ctlObj);
        SyncData appData = null;
        synchronized (registeredApps) {
            appData = (SyncData) registeredApps.get(appName);
        }
        Logger.debugMessageOut("Received event from " + appName + "; SyncData: " + appData);
        if (appData == null) {
            if (ctlObj.getStatus() != AppControlObj.FINISH_SESSION) {
                throw new NoSuchAppException("postApplicationEvent ERROR: Application \"" + appName + "\" was not registred for sync");
            } else {
                return;
            }
        }
        synchronized (appData) {
            appData.setContext(ctlObj.getContext());
            if (ctlObj.getStatus() == AppControlObj.FINISH_SESSION) {
                unregisterApplication(appName);
            }
            Logger.debugMessageOut("Received event from " + appName + "; context: " + ctlObj.getContext());
            ThreadsSync.threadWaitInterrupt(appData);
        }
        Logger.debugMessageOut("Received event from " + appName + " done.");
    }

    public static String parseString(String str){
        if(str==null || str.length()==0) return "";
        StringBuffer buffer = new StringBuffer(str);
        StringBuffer newStr = new StringBuffer();
        int len = buffer.length();
        int chPos=0;
        char ch = 'p';
        while(chPos<len-1){
            ch = buffer.charAt(chPos++);
            if(ch == '\\'){
                switch(buffer.charAt(chPos)){
                    case '\\' : {ch = '\\'; break;}
                    case 'a' : {ch = '\u0007'; break;}
                    case 'b' : {ch = '\b'; break;}
                    case 'f' : {ch = '\f'; break;}
                    case 'n' : {ch = '\n'; break;}
                    case 'r' : {ch = '\r'; break;}
                    case 't' : {ch = '\t'; break;}
                    case 'v' : {ch = '\u000b'; break;}
                    default : { newStr.append(buffer.charAt(chPos++)); continue;}
                }
                newStr.append(ch);
                chPos++;
                continue;
            }
            newStr.append(ch);
        }
        if(chPos<len)
            newStr.append(buffer.charAt(chPos));
        return newStr.toString();
    }
}
