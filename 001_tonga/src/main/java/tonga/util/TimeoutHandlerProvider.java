/*
 * Chooses the timeout handler. If setClass loaded a class with a (PrintWriter, File, File)
 * constructor, createHandler instantiates it and wraps it in JtregTimeoutHandler. Otherwise, or if
 * that fails, it returns a DefaultTimeoutHandler using the configured core-dump flag. Loading
 * errors are logged rather than thrown.
 */
package tonga.util;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import tonga.util.logger.Logger;

public class TimeoutHandlerProvider {

	private boolean defaultCoreDump = false;
	private Constructor constructor;

	public void setDefaultCoreDump(boolean b) {
		defaultCoreDump = b;
	}

	public void setClass(String classPath, String className)
			throws MalformedURLException {
		URL[] urls = null;
		if (classPath != null) {
			// Each class path entry becomes a file URL; for example, "a.jar:lib" with ':' as the
			// separator gives two URLs.
			String[] path = classPath.split(File.pathSeparator);
			urls = new URL[path.length];
			for (int i = 0; i < path.length; i++) {
				urls[i] = new File(path[i]).toURI().toURL();
			}
		}
		setClass(urls, className);
	}

	/**
	 * Set custom class
	 *
	 * @param classPath
	 *            class path URLs, or null to use the default class loader
	 * @param className
	 *            fully qualified name of the handler class
	 */
	public void setClass(URL[] classPath, String className) {
		try {
			Class<?> cls = loadClass(classPath, className);

			// Only this exact public signature is accepted. Any failure leaves the previously set
			// constructor in place.
			constructor = cls.getConstructor(PrintWriter.class, File.class,
					File.class);
		} catch (Exception e) {
			Logger.reportException(e);
		} catch (Error err){
			Logger.reportError(err);
		}
	}

	public TimeoutHandler createHandler(File dir, File testJDK) {
		if (constructor != null) {
			try {
				// Passes an autoflushing writer on the logger's error stream, the working
				// directory and the test JDK.
				Object obj = constructor.newInstance(new PrintWriter(
						Logger.getErrorStream(), true), dir, testJDK);
				return new JtregTimeoutHandler(obj);
			} catch (Exception e) {
				Logger.reportException(e);
			}
		}
		return new DefaultTimeoutHandler(dir, testJDK, defaultCoreDump);
	}

	private static Class<?> loadClass(URL[] classPath, String className)
			throws MalformedURLException, ClassNotFoundException {
		if (classPath == null) {
			// A null path loads the class through Class.forName with this class's own loader.
			return Class.forName(className);
		} else {
			URLClassLoader loader = new URLClassLoader(classPath);
			return Class.forName(className, true, loader);
		}
	}

}
