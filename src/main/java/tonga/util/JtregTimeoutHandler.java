package tonga.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;

import jrockit.qa.tools.processhandler.HandledProcess;

/**
 * Passes a timed-out process to a custom handler loaded by TimeoutHandlerProvider. The handler is
 * reached by reflection only: its runActions(Process, long pid), found anywhere in its class
 * hierarchy, or else its public handleTimeout(Process).
 */
class JtregTimeoutHandler extends TimeoutHandler {
	private final Object handler;

	JtregTimeoutHandler(Object handler) {
		this.handler = handler;
	}

	@Override
	public void handleTimeout(HandledProcess process) throws Exception {
		Process proc = new ProcessAdapter(process);
		for (Class<?> cls = handler.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Method runActions = cls.getDeclaredMethod("runActions", Process.class, long.class);
				runActions.setAccessible(true);
				runActions.invoke(handler, proc, (long) process.getProcessID());
				return;
			} catch (NoSuchMethodException e) {
				// Not declared here, try the superclass.
			}
		}
		handler.getClass().getMethod("handleTimeout", Process.class).invoke(handler, proc);
	}

	/**
	 * A java.lang.Process view of a HandledProcess.
	 */
	private static class ProcessAdapter extends Process {
		private final HandledProcess process;

		ProcessAdapter(HandledProcess process) {
			this.process = process;
		}

		@Override
		public OutputStream getOutputStream() {
			return process.getOutputStream();
		}

		@Override
		public InputStream getInputStream() {
			return process.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return process.getErrorStream();
		}

		@Override
		public int waitFor() throws InterruptedException {
			try {
				return process.waitFor();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public int exitValue() {
			try {
				return process.exitValue();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void destroy() {
			try {
				process.kill();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public long pid() {
			return process.getProcessID();
		}
	}
}
