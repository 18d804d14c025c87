package tonga.util.logger;

import com.sun.jsd.jpr.ccr.reslog.MetaLogger;
import com.sun.jsd.jpr.ccr.reslog.ResultData;
import com.sun.jsd.jpr.ccr.reslog.ResultLogger;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.logger.xml.XmlLogger;
import tonga.util.misc.ArrayOps;
import tonga.util.output.RecoverableOutputStream;
import tonga.util.output.UnbreakableFileOutputStream;

/** 
 * Message logging and dispatching of result data to the installed loggers. 
 */
public class Logger implements MetaLogger {
    /**
     * Single instance through which the static entry points reach the instance methods; it is also
     * the MetaLogger handed to each ResultLogger.
     */
    private static Logger logger = new Logger(); //for access non-static methods
    
    /**
     * Every message method locks this object, so a message line and its stack trace are written as
     * one block and are not interleaved with other threads.
     */
    public static final Boolean sync = true; //Object to synchronize;
    public static final int LOW_LEVEL_ERROR = 1;
    
    // Initialized logs streams to default :
    private static PrintStream outStream = System.out;
    private static PrintStream errStream = System.err;
    
    /**
     * Set only by loadLoggers; until then getLoggerProperty and getPropertes return null.
     */
    private static EnvTable initEnv = null;  // Logger properties.
    
    public static final Object log_calendarLock = new Object();
    /**
     * Calendar for ResultLogger timestamps; it starts in the JVM default time zone and is replaced
     * by setTimeZone.
     */
    private static Calendar log_calendar = Calendar.getInstance();
    
    /**
     * UTC calendar used only by getUTCTime and getUTCDateTime.
     */
    protected static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"),Locale.US);
    protected static boolean isDebugOn = false; // Edit this to enable or disable :

    private static final Object resultLoggersLock = new Object();
    private static Vector<ResultLogger> resultLoggers = new Vector<ResultLogger>();
    
    public static PrintStream getOutStream() {  return outStream; }
    public static PrintStream getErrorStream() { return errStream; }
    
    public static boolean debugOn(){ return isDebugOn; }
    
    // A non-null argument selects the default time zone, null selects UTC.
    public static void setTimeZone(String timezone){
        synchronized (log_calendarLock) {
            // Only whether the argument is null matters; any non-null name, such as "GMT+2", still
            // selects the JVM default zone, not the named one.
            if(timezone!=null)
                log_calendar = Calendar.getInstance();
            else
                log_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"),Locale.US);                            
        }            
    }
    
    /** Static Method to initialize all loggers */
    public static void loadLoggers(EnvTable env) {
        initEnv = env;
        logger.initLoggers();
    }
     /**
     * Loads all loggers installed by user.
     */
    public void initLoggers(){
        
        // Requires loadLoggers to have set initEnv first. Each entry is a class name passed to
        // addLogger.
        String[] loggers = ArrayOps.objArrToStrArr((Object[])initEnv.getEnv("INSTALL_LOGGERS"));
        String _logger;
        for(int i = 0; i < loggers.length; i++) {
            _logger = loggers[i];
            
            // Failures are caught per name, so a bad entry is reported and the remaining loggers
            // still load.
            try{
                System.out.println("loading " + _logger);
                logger.addLogger(_logger);
            } catch (Exception e){
                reportError("Can not load logger: " + _logger); 
                reportException(e);
            }
            
        }
    }
      /** Static method that close all loggers */
    public static void shutdownLoggers() { logger.closeLoggers();}
    /**
     * Closes all installed loggers.
     */
    public void closeLoggers(){
      if(resultLoggers == null) return;
      Iterator iter = resultLoggers.iterator(); 
      ResultLogger logger;
      while(iter.hasNext()){
          logger = (ResultLogger)iter.next();
          logger.closeLogger();
      }
    }
    
    /**
     * Method which enables to initialize output stream. Client of this method 
     * should care about opening/closing of the stream.
     */
    public static void initOutStream(OutputStream out) { 
        // The caller keeps ownership of the given stream and must close it.
        outStream = new PrintStream(out);
    }
    
    /**
     * Method which enables to initialize out stream using file name as access
     * to the log file. Logger is smart enough to control opening/closing of 
     * the stream, so client of this method does not care about these issues.
     */
    public static void initOutStream(String fileName) throws Exception {  
        // The file is opened in append mode, so earlier log content is kept.
        outStream = new PrintStream( 
                    new RecoverableOutputStream(
                    new UnbreakableFileOutputStream(fileName, true) ) );
    }
    
    /**
     * Method which enables to initialize error stream. Client of this method 
     * should care about opening/closing of the stream.
     */
    public static void initErrStream(OutputStream out) { 
        errStream = new PrintStream(out);
    }
    /**
     * Method which enables to initialize error stream using file name as
     * access to the log file. Logger is smart enough to control opening/
     * closing of the stream, so client of this method does not care about 
     * these issues.
     */
    public static void initErrStream(String fileName) throws Exception {  
            errStream = new PrintStream( 
                    new RecoverableOutputStream( 
                    new UnbreakableFileOutputStream(fileName, true) ) ); 
    }

    public static void switchToStandardStreams() {
        outStream = System.out;
        errStream = System.err;
    }

    /**
     * Writes to System.out directly, not to the stream chosen by initOutStream.
     */
    public static void printToOut(String str) { System.out.print(str); }

    public static void printlnToOut(String str) { System.out.println(str); }
    
    // ===================MESSAGE LOGGER METHODS=============================
    public static void debugMessage(String str) {
        // Debug output is off unless isDebugOn is set, and then these calls cost only this flag
        // check.
        if(!isDebugOn) return;
        synchronized(sync) {
            outStream.println("DEBUG: "+Thread.currentThread()+" : "+str);
        }
    }

    public static void debugMessageOut(String str) {
        if(!isDebugOn) return;
        synchronized(sync) {
            outStream.println("DEBUG: "+Thread.currentThread()+" : "+str);
        }
    }

    public static void reportWarning(String str) {
        synchronized(sync) {
            errStream.println("WARNING: "+Thread.currentThread()+" : "+str);
        }
    }
    
    public static void reportWarning(String str, Throwable t) {
        synchronized(sync) {
            errStream.println("WARNING: "+Thread.currentThread()+" : "+str);
            t.printStackTrace(errStream);
        }
    }
    
    public static void 
    reportError(String str, int code) {
        synchronized(sync) {
            errStream.println(
                "ERROR: "+Thread.currentThread()+" : "+str+
                "; Error code: "+code);
        }
    }
    
    public static void reportError(String str) {
        synchronized(sync) {
            errStream.println("ERROR: "+Thread.currentThread()+" : "+str);
        }
    }
    
    public static void reportError(Error e) {
        synchronized(sync) {
            errStream.println("Error: "+Thread.currentThread()+" : "+e.toString());
            e.printStackTrace(errStream);
        }
    }
    
    public static void reportError(String str, Error e) {
        synchronized(sync) {
            errStream.println("Error: "+Thread.currentThread()+" : "+e.toString()+" : "+str);
            e.printStackTrace(errStream);
        }
    }

    public static void reportException(Exception e) {
        synchronized(sync) {
            errStream.println("EXCEPTION: "+Thread.currentThread()+" : "+e.toString());
            e.printStackTrace(errStream);
        }
    }
    
    public static void reportException(String str, Exception e) {
        synchronized(sync) {
            errStream.println("EXCEPTION: "+Thread.currentThread()+" : "+e.toString()+" : "+str);
            e.printStackTrace(errStream);
        }
    }
   
    public Object getLoggerProperty(String key){
        return (initEnv != null ) ? initEnv.getEnv(key) : null;   
    }
    
    /**
     * This method is used for retrieving all properties associated with 
     * this logger.
     * @return The array of strings. Each string in this array represents 
     * information about one property of the logger, in the<br> 
     * PROPERTY_NAME=PROPERTY_VALUE<br>
     * form.
     * 
     */
    public Object[] getPropertes(){
        //1. check the env
        if(initEnv == null)  return null;
        //2. return properties or not
        Hashtable ht = initEnv.getUserTable();
        if(ht == null)  return null;
        else{
            // One "key=value" string per table entry, in the table's enumeration order, which is
            // unspecified.
            Object[] obj = new Object[ht.size()];
            int i = 0;
            Object key;
            for(Enumeration e = ht.keys(); e.hasMoreElements(); ){
                key = e.nextElement();
                obj[i] = (key + "=" + ht.get(key));                
                i++;
            } 
            return obj;
        }
    }
     /**
     * Add a logger to the loggers manager;
     * @param logger the new logger.
     */
     public void addLogger(ResultLogger logger){
        if(logger == null) return;
        if(resultLoggers == null) resultLoggers = new Vector<ResultLogger>();  
        // initLogger runs before the logger is registered, so a logger whose initialization throws
        // is never added and its exception is reported.
        try{  
            logger.initLogger(this); //let ResultLogger init itself
            synchronized(resultLoggersLock) {
                resultLoggers.add(logger);
            }
        } catch (Exception e){
            reportException("Can not initialize logger: " + logger.getClass().getName(), e);
        }
       
    }
    
     /**
     * Loads and registers a new logger.
     * @param className the name of the logger.
     */
    public void addLogger(String className)throws Exception{
        if(className == null) return;
        ClassLoader cLoader = logger.getClass().getClassLoader();
        // Loaded through Logger's own class loader. The class needs a public no-argument
        // constructor and must implement ResultLogger, or the cast throws to the caller.
        Class cl = cLoader.loadClass( className );
        addLogger((ResultLogger)cl.newInstance()); // Callback for initialization
    }
    
    /**
     * Remove a logger from the manager.
     * @param logger the logger.
     */
    public void removeLogger(ResultLogger logger){
       if(logger == null || resultLoggers == null) return;
       synchronized(resultLoggersLock) {
           resultLoggers.remove(logger);
       }
       // The logger is closed after removal, even if it was never registered.
       logger.closeLogger(); // Callback for closing
    }
    
    /** Handle an incoming data from all loggers */
    public static void logData(Object data){
       // Null and objects that are not ResultData are ignored.
       if(ResultData.class.isInstance(data))
            logger.processData((ResultData)data);
    
    }
     /**
     * Handle incoming ResultData for all loggers.
     * 
     */
    public void processData(ResultData data){
       if(data == null) return;
       if(resultLoggers == null) return;
       // Every registered logger receives the same data object, in registration order.
       synchronized(resultLoggersLock) {
           Iterator iter = resultLoggers.iterator(); 
           ResultLogger logger;
           while(iter.hasNext()){
              logger = (ResultLogger)iter.next();
              logger.processData(data);
           }
       }
    }
    
    /** Get the UTC date representation 
     * Cheat: increase precision:There is a casual rounding if necessary 
     */
    public static String getUTCTime() {
        Date run_date = new Date();
        synchronized (log_calendarLock) {
            // The shared UTC calendar is set and formatted inside one lock, so a concurrent call
            // cannot change it between the two steps.
            calendar.setTime(run_date);
            return getUTCDateTime();
        }    
    }
   
    /**
     * Gets the current time of the log calendar in XML date-time format.
     */
    public static String getLogTimeStamp() {
        // Setting and reading the log calendar happen in one block, so concurrent callers do not
        // see each other's time.
        synchronized (log_calendarLock) {
            log_calendar.setTimeInMillis(System.currentTimeMillis());//the way of getting system time            
            return  XmlLogger.getXMLDateTime(log_calendar);
        }
    }
    
    /**
     * Returns a copy of the  internal user configurable calendar used for 
     * ResultLogger timestamps.
     */
    public static Calendar getCopyOfLogCalendar(){
        synchronized (log_calendarLock) {
            // A clone, so callers can change their copy without affecting the shared calendar.
            return (Calendar)log_calendar.clone();    
        }
    }
   
    // UTCDateTime format : separator of hour - minute - second is ':'
    /** Cheat: increase precision 
     * There is a casual rounding if necessary eg: 889->890 etc..*/
    protected static String getUTCDateTime() {
        //Reset the precision of the millisecond
        int millisecond = calendar.get(Calendar.MILLISECOND);
        // Rounds up only when the last millisecond digit is 6 to 9: 889 becomes 890, while 885
        // stays. 996 becomes 1000, which carries into the next second.
        if(millisecond%10>5)calendar.add(Calendar.MILLISECOND, 10-(millisecond%10) );//
        //End of reset
        
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January is 0 and prints as 01.
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        millisecond = calendar.get(Calendar.MILLISECOND);
        String datetime = Integer.toString(year) 
                            + "-"
                            + ((month<10)?"0":"")
                            +Integer.toString(month) 
                            + "-"
                            +((day<10)?"0":"")
                            +Integer.toString(day) 
                            + "T"
                            +((hour<10)?"0":"")
                            +Integer.toString(hour)
                            +":"
                            +((minute<10)?"0":"")
                            +Integer.toString(minute)
                            +":"
                            +((second<10)?"0":"")
                            +Integer.toString(second)
                            +".";
        // The fraction keeps two digits, hundredths, truncated: 890 prints .89, 45 prints .04, 7
        // prints .00. With the rounding above, 12:00:00.996 prints as 12:00:01.00.
        if(millisecond<10) datetime+="00";// ms: 0 -9
        else if(millisecond<100) datetime+="0"+Integer.toString(millisecond).substring(0, 1);// ms: 10 -99
        else datetime+= Integer.toString(millisecond).substring(0, 2);// ms: 100-999
        return datetime;
    }    
}
