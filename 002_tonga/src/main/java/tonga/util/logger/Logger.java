/*
 * Central logging utility: static methods write tagged debug, warning, error and exception lines
 * to replaceable output and error streams, serialized on one shared lock. A singleton instance
 * fans ResultData records out to pluggable ResultLogger implementations. loadLoggers stores the
 * environment table and instantiates each class named under INSTALL_LOGGERS; each is initialized
 * with this instance as its MetaLogger before joining the shared list. logData then delivers
 * records to every registered logger until shutdownLoggers closes them. getUTCTime formats the
 * current instant as a UTC timestamp with two fractional-second digits.
 */
package tonga.util.logger;

import com.sun.jsd.jpr.ccr.reslog.MetaLogger;
import com.sun.jsd.jpr.ccr.reslog.ResultData;
import com.sun.jsd.jpr.ccr.reslog.ResultLogger;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.misc.ArrayOps;

public class Logger implements MetaLogger {
    /**
     * Singleton through which the static entry points reach the instance methods that manage
     * result loggers.
     */
    private static Logger logger = new Logger();
    public static final Boolean sync = true;
    public static final int LOW_LEVEL_ERROR = 1;

    private static PrintStream outStream = System.out;
    private static PrintStream errStream = System.err;

    private static EnvTable initEnv = null;

    public static Calendar log_calendar = null;

    /**
     * Shared UTC calendar mutated by getUTCTime, so every read and write happens under a lock on
     * it.
     */
    protected static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);

    protected static boolean isDebugOn = false;

    /**
     * Registered result loggers; add, remove and processData guard it by locking the vector
     * itself.
     */
    private static Vector<ResultLogger> resultLoggers = new Vector<ResultLogger>();

    public static PrintStream getOutStream() { return Logger.outStream; }
    public static PrintStream getErrorStream() { return Logger.errStream; }

    public static boolean debugOn() {
        return Logger.isDebugOn;
    }

    public static void setTimeZone(String timezone) {
        if(timezone != null)
            log_calendar = Calendar.getInstance();
        else
            log_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    }

    /**
     * Must run before initLoggers or getLoggerProperty can see the environment, since both read
     * initEnv.
     */
    public static void loadLoggers(EnvTable env) {
        initEnv = env;
        logger.initLoggers();
    }


    /**
     * Each entry under INSTALL_LOGGERS is treated as a class name. A failure to load one is
     * reported and the loop moves on, so one bad name does not stop the rest from loading.
     */
    public void initLoggers() {
        String[] loggers = ArrayOps.objArrToStrArr((Object[])initEnv.getEnv("INSTALL_LOGGERS"));
        for (String _logger: loggers)
        {
            try {
                System.out.println("loading "+ _logger);
                logger.addLogger(_logger);
            } catch (Exception e) {
                Logger.reportError("Can not load logger: " + _logger);
                Logger.reportException(e);
            }
        }
    }

    public static void shutdownLoggers() {
        logger.closeLoggers();
    }

    public void closeLoggers() {
        if (resultLoggers == null)
            return;
        for (ResultLogger resultLogger : resultLoggers)
        {
            resultLogger.closeLogger();
        }
    }

    /**
     * Later messages go to the new stream, while printToOut and printlnToOut still write straight
     * to System.out.
     */
    public static void initOutStream(OutputStream out) {
        Logger.outStream = new PrintStream(out);
    }

    /**
     * Opens the file in append mode, so existing log content is kept.
     */
    public static void initOutStream(String fileName) throws Exception {
        Logger.outStream = new PrintStream(new FileOutputStream(fileName, true));
    }

    public static void initErrStream(OutputStream out) {
        Logger.errStream = new PrintStream(out);
    }

    public static void initErrStream(String fileName) throws Exception {
        Logger.errStream = new PrintStream(new FileOutputStream(fileName, true));
    }

    public static void switchToStandardStreams() {
        Logger.outStream = System.out;
        Logger.errStream = System.err;
    }

    public static void printToOut(String message) {
        System.out.print(message);
    }

    public static void printlnToOut(String message) {
        System.out.println(message);
    }

    public static void debugMessage(String message) {
        if (!Logger.isDebugOn) return;
        synchronized (sync)
        {
            Logger.outStream.println("DEBUG: " + Thread.currentThread() + " : " + message);
        }
    }

    public static void debugMessageOut(String message) {
        if (!Logger.isDebugOn) return;
        synchronized (sync)
        {
            Logger.outStream.println("DEBUG: " + Thread.currentThread() + " : " + message);
        }
    }

    public static void reportWarning(String message) {
        synchronized (sync)
        {
            Logger.errStream.println("WARNING: " + Thread.currentThread() + " : " + message);
        }
    }

    public static void reportError(String message, int code) {
        synchronized (sync)
        {
            Logger.errStream.println("ERROR: " + Thread.currentThread() + " : " + message + "; Error code: " + code);
        }
    }

    public static void reportError(String message) {
        synchronized (sync)
        {
            Logger.errStream.println("ERROR: " + Thread.currentThread() + " : " + message);
        }
    }

    /**
     * The message goes to both streams, but the stack trace is printed only to the output stream.
     */
    public static void reportError(Error e) {
        synchronized (sync)
        {
            Logger.outStream.println("Error: " + Thread.currentThread() + " : " + e.toString());
            Logger.errStream.println("Error: " + Thread.currentThread() + " : " + e.toString());
            e.printStackTrace(Logger.outStream);
        }
    }

    public static void reportError(String message, Error e) {
        synchronized (sync)
        {
            Logger.outStream.println("Error: " + Thread.currentThread() + " : "  + e.toString() + " : " + message);
            Logger.errStream.println("Error: " + Thread.currentThread() + " : " + e.toString() + " : " + message);
            e.printStackTrace(Logger.outStream);
        }
    }

    public static void reportException(Exception e) {
        synchronized (sync)
        {
            Logger.outStream.println("EXCEPTION: " + Thread.currentThread() + " : " + e.toString());
            Logger.errStream.println("EXCEPTION: " + Thread.currentThread() + " : " + e.toString());
            e.printStackTrace(Logger.outStream);
        }
    }

    public static void reportException(String message, Exception e) {
        synchronized (sync)
        {
            Logger.outStream.println("EXCEPTION: " + Thread.currentThread() + " : " + e.toString() + " : " + message);
            Logger.errStream.println("EXCEPTION: " + Thread.currentThread() + " : " + e.toString() + " : " + message);
            e.printStackTrace(Logger.outStream);
        }
    }

    public Object getLoggerProperty(String key) {
        return ((initEnv != null) ?  initEnv.getEnv(key) : null);
    }


    /**
     * Returns one "key=value" string per user-table entry, in the Hashtable's enumeration order.
     * It returns null when either the environment or its user table is absent.
     */
    public Object[] getPropertes() {
        if (initEnv == null) return null;
        Hashtable ht = initEnv.getUserTable();
        if (ht == null) return null;
        Object[] obj = new Object[ht.size()];
        int i = 0;
        Enumeration e = ht.keys();
        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            obj[i] = key + "=" + ht.get(key);
            i++;
        }
        return obj;
    }

    /**
     * Calls initLogger with this instance before registering. A logger whose init throws is
     * reported and left out, so processData never reaches it.
     */
    public void addLogger(ResultLogger logger) {
        if (logger == null) return;
        if(resultLoggers == null) {
            resultLoggers = new Vector<ResultLogger> ();
        }
        try {
            // The logger is added only once its init succeeds. Init failures are reported and the
            // logger is not added.
            logger.initLogger(this);
            synchronized (resultLoggers)
            {
                resultLoggers.add(logger);
            }
        } catch (Exception e) {
            Logger.reportException("Can not initialize logger: " + logger.getClass().getName(), e);
        }
    }

    /**
     * Loads the class through the Logger's own class loader and needs a no-argument constructor.
     * Load, instantiation or cast failures propagate to the caller, which initLoggers catches per
     * entry.
     */
    public void addLogger(String className) throws Exception {
        if (className == null) return;
        ClassLoader cLoader = logger.getClass().getClassLoader();
        Class cl = cLoader.loadClass(className);
        addLogger((ResultLogger)cl.newInstance());

    }
    /**
     * The logger is removed from the list before closeLogger runs, so it receives no further data
     * while closing.
     */
    public void removeLogger(ResultLogger logger) {
        if (logger == null || resultLoggers == null) return;
        synchronized (resultLoggers)
        {
            resultLoggers.remove(logger);
        }
        logger.closeLogger();
    }


    /**
     * Anything that is not a ResultData, including null, is silently ignored.
     */
    public static void logData(Object data) {
        if (ResultData.class.isInstance(data))
            logger.processData((ResultData)data);
    }

    public void processData(ResultData data) {
        if (data == null) return;
        if(resultLoggers == null) return;
        // The lock is held while each logger processes the record, so adding or removing loggers
        // waits until delivery finishes.
        synchronized (resultLoggers)
        {
            for(ResultLogger resultLogger: resultLoggers)
                resultLogger.processData(data);
        }
    }

    public static String getUTCTime() {
        Date run_date =  new Date();
        // The set-then-read sequence must be atomic, because getUTCDateTime also adds to the
        // shared calendar while rounding.
        synchronized (Logger.calendar)
        {
            Logger.calendar.setTime(run_date);
            return Logger.getUTCDateTime();
        }
    }

    protected static String getUTCDateTime() {
        // Example: 09:05:03.476 UTC gives 476 % 10 = 6, so 4 ms are added to reach 480, and the
        // result ends in "09:05:03.48".
        int millisecond, second, minute, hour,
                day, month, year;
        String datetime;

        millisecond = Logger.calendar.get(Calendar.MILLISECOND);

        // round up before the milliseconds are cut to two digits
        if (millisecond % 10 > 5)
        {
            // Adding milliseconds can carry into the second, minute or later fields, so all fields
            // are read only after this step.
            Logger.calendar.add(Calendar.MILLISECOND,
                    10 - (millisecond % 10));
        }

        year = Logger.calendar.get(Calendar.YEAR);
        month = Logger.calendar.get(Calendar.MONTH) + 1; // 1-12
        day = Logger.calendar.get(Calendar.DAY_OF_MONTH);
        hour = Logger.calendar.get(Calendar.HOUR_OF_DAY);
        minute = Logger.calendar.get(Calendar.MINUTE);
        second = Logger.calendar.get(Calendar.SECOND);
        millisecond = Logger.calendar.get(Calendar.MILLISECOND);

        datetime = Integer.toString(year) + "-" + (month < 10 ? "0" : "") + Integer.toString(month) +
                "-" + (day < 10 ? "0" : "") + Integer.toString(day) + "T" + (hour < 10 ? "0" : "") +
                Integer.toString(hour) + ":" + (minute < 10 ? "0" : "") +
                Integer.toString(minute) + ":" + (second < 10 ? "0" : "") +
                Integer.toString(second) + ".";

        // The milliseconds are cut to two digits by taking leading characters. For example, 7
        // gives "00", 47 gives "04" and 480 gives "48".
        if (millisecond < 10) datetime += "00";
        else if (millisecond < 100) datetime += "0" + Integer.toString(millisecond).substring(0, 1);
        else datetime += Integer.toString(millisecond).substring(0, 2);

        return datetime;
    }
}
