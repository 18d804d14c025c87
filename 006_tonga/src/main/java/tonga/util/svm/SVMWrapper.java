package tonga.util.svm;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import tonga.util.misc.ArrayOps;

/**
 * The class is a thin wrapper in replica that executes java test. <br>
 * It  creates helper objects from Vector containing all necessary data
 * and executes main method of the class  test.
 */
public class SVMWrapper  {

	private static boolean                isStaticMethod  = true;	
	private static Object				  execObject       = null;
		

	public static void executeSVMTest(PrintWriter out, PrintWriter err, String twd,
	String clsName, Vector testParams) 
	throws Exception {
		SVMCustomClassLoader svmCuCl = new SVMCustomClassLoader(twd);
		Class execCls = svmCuCl.loadClass(clsName);
		
		String[] paramObj = ArrayOps.vectorToStrArr(testParams);
		Class[] clsParam = {String[].class};
       	Method method = execCls.getMethod("main",clsParam);
		
		execObject      = (isStaticMethod) ? null : execCls.newInstance();

       	SVMPrintStream pOut = new SVMPrintStream(out);
       	SVMPrintStream pErr = new SVMPrintStream(err);
       	
		PrintStream origOut = System.out;
		PrintStream origErr = System.err;
		SecurityManager origSecMgr = System.getSecurityManager();
		System.setOut(pOut);
		System.setErr(pErr);

        SVMSecurityManager svmSecMgr = new SVMSecurityManager();
        System.setSecurityManager(svmSecMgr);

        try {
	        method.invoke(execObject,new Object[] {paramObj});
         } catch (InvocationTargetException ite) {
        	Throwable ath = null;
        	
        	// find the root cause
        	for (ath = ite.getCause(); ath.getCause() != null; 	ath = ath.getCause());
        	if (!(ath instanceof SVMSecurityException))
        		throw new InvocationTargetException(ite);
    	
        	// System.exit with code 0 or 95 is not treated as a failure
        	SVMSecurityException svmSecEx = (SVMSecurityException) ath;
	        if ((svmSecEx.getCode() != 0) && 
		    	(svmSecEx.getCode() != 95))
		    	
	        	throw new InvocationTargetException(ite);
        } finally {
        	System.setSecurityManager(origSecMgr);
        	System.setOut(origOut);
        	System.setErr(origErr);
        }
        
        pOut.close();
        pErr.close();
        out.close();
        err.close();
	        
	}

}
