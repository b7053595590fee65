/*
 * Lets a process carry session objects stored under a type name. The static helpers test whether a
 * process is a provider, read one session from it, or copy all of its sessions into another
 * provider.
 */
package com.elnoza.webapp;

import com.solrevex.Process;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * A process that holds sessions (e.g. the web app session), keyed by the session type name.
 */
public interface SessionProvider {

	void setSession(String sessionType, Object session);

	Object getSession(String sessionType);

	Map<String, Object> getSessionsMap();

	static boolean isSessionProvider(Process process) {
		return process instanceof SessionProvider;
	}

	/**
	 * @return the session of that type the process holds, or null where it is no session provider
	 * @throws ClassNotFoundException
	 *             etc. where a provider reached by reflection (another class loader) fails
	 */
	static Object getSession(Process process, String sessionType)
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// A process that is not a provider yields null rather than an error.
		return isSessionProvider(process) ? ((SessionProvider) process).getSession(sessionType) : null;
	}

	/** Copies every session of the process into the other provider. */
	static void copySessions(Process from, SessionProvider to) {
		// Nothing is copied from a process that is no provider; each entry otherwise goes through
		// the target's setSession under its own type name.
		if (isSessionProvider(from)) {
			for (Map.Entry<String, Object> entry : ((SessionProvider) from).getSessionsMap().entrySet()) {
				to.setSession(entry.getKey(), entry.getValue());
			}
		}
	}
}
