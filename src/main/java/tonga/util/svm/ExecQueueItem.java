package tonga.util.svm;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;

/**
 * One prepared call of a same-VM request: the class loaded, the method found and the arguments
 * (out and err writers first, then the user arguments) bound. ExecThread starts it, waits for it
 * up to timeOut and reports execResCode and execRes.
 */
class ExecQueueItem extends Thread
{
    long launchTime = 0;
    /** milliseconds; 0 waits without limit */
    long timeOut = 0;
    /** -2 until the call ends: 0 when it returned, else the exit code or 1 */
    int execResCode = -2;
    /** the value returned (an Integer is the exit status), or what the call threw */
    Object execRes = null;
    long requestId = 0;

    private ClassLoader loader = null;
    private Method method = null;
    private Object execObject = null;
    private Object[] args = null;

    private ExecQueueItem(SVMExecRequest req, ClassLoader loader, Method method, Object execObject,
        Object[] args)
    {
        super("SVM exec " + method.getDeclaringClass().getName() + "." + method.getName());
        this.requestId = req.getRequestId();
        this.timeOut = req.getTimeOut() * 60000L;
        this.loader = loader;
        this.method = method;
        this.execObject = execObject;
        this.args = args;
    }

    /**
     * Loads the class (through SVMCustomClassLoader when the request has a class path) and finds
     * the method whose parameters accept the argument classes. Any failure is thrown.
     */
    static ExecQueueItem[] initAndPrepareForExec(SVMExecRequest req, int concurrency)
        throws Exception
    {
        String classPath = req.getClassPath();
        ClassLoader loader = (classPath != null && classPath.length() != 0)
            ? new SVMCustomClassLoader(classPath) : ExecQueueItem.class.getClassLoader();
        Class cls = Class.forName(req.getClassName(), true, loader);
        Method method = findMethod(cls, req.getMethodName(), req.getArgsClasses());
        Object[] args = req.getArgsObjects();

        ExecQueueItem[] items = new ExecQueueItem[concurrency];
        for (int i = 0; i < concurrency; i++)
        {
            Object execObject = req.isStatic() ? null : cls.getDeclaredConstructor().newInstance();
            items[i] = new ExecQueueItem(req, loader, method, execObject, args);
        }
        return items;
    }

    private static Method findMethod(Class cls, String name, Class[] argClasses)
        throws NoSuchMethodException
    {
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (!methods[i].getName().equals(name))
                continue;
            Class[] params = methods[i].getParameterTypes();
            if (params.length != argClasses.length)
                continue;
            int j = 0;
            while (j < params.length && params[j].isAssignableFrom(argClasses[j]))
                j++;
            if (j == params.length)
                return methods[i];
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < argClasses.length; i++)
            sb.append(i == 0 ? "" : ", ").append(argClasses[i].getName());
        throw new NoSuchMethodException(cls.getName() + "." + name + "(" + sb + ")");
    }

    public void run()
    {
        setContextClassLoader(loader);
        try
        {
            execRes = method.invoke(execObject, args);
            execResCode = 0;
        } catch (Throwable t)
        {
            Throwable cause = t;
            while (cause.getCause() != null)
                cause = cause.getCause();
            execRes = t;
            execResCode = (cause instanceof SVMSecurityException)
                ? ((SVMSecurityException)cause).getCode() : 1;
        }
    }

    /**
     * Closes the out and err writers, which flushes them and ends their streams.
     */
    void closeOutput()
    {
        for (int i = 0; i < 2 && i < args.length; i++)
        {
            if (args[i] instanceof Writer)
            {
                try
                {
                    ((Writer)args[i]).close();
                } catch (IOException ioe)
                {
                }
            }
        }
    }
}
