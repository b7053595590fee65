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

	/** @return whether the process is a session provider, also one whose interface another class loader loaded */
	static boolean isSessionProvider(Process process) {
		for (Class<?> type = process == null ? null : process.getClass(); type != null; type = type.getSuperclass()) {
			for (Class<?> implemented : type.getInterfaces()) {
				if (implemented.getName().equals(SessionProvider.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the session of that type the process holds, or null where it is no session provider
	 * @throws ClassNotFoundException
	 *             etc. where a provider reached by reflection (another class loader) fails
	 */
	static Object getSession(Process process, String sessionType)
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (process instanceof SessionProvider) {
			return ((SessionProvider) process).getSession(sessionType);
		}
		return isSessionProvider(process) ? process.getClass().getMethod("getSession", String.class).invoke(process, sessionType) : null;
	}

	/** Copies every session of the process into the other provider. */
	static void copySessions(Process from, SessionProvider to) {
		if (isSessionProvider(from)) {
			Map<?, ?> sessions;
			try {
				sessions = from instanceof SessionProvider ? ((SessionProvider) from).getSessionsMap()
						: (Map<?, ?>) from.getClass().getMethod("getSessionsMap").invoke(from);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot read the sessions of " + from.getClass().getName(), e);
			}
			for (Map.Entry<?, ?> entry : sessions.entrySet()) {
				to.setSession((String) entry.getKey(), entry.getValue());
			}
		}
	}
}
