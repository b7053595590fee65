package com.elnoza.webapp.backend;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.WebAppException;
import com.elnoza.webapp.WebAppSession;

import java.util.HashMap;

/**
 * A class that keeps track of all sessions within the server instance.
 */
public class AppSessionManager {

    /**
     * Sessions are keyed by app location and session id.
     */
    private final static HashMap<AppEntryKey, WebAppSession> userStates = new HashMap<>();
    private final static HashMap<SessionEntryKey, WebAppSession> sessions = new HashMap<>();

    public static synchronized WebAppSession getSession(final String appLocation, final String sessionId) {
	return AppSessionManager.sessions.get(new SessionEntryKey(appLocation, sessionId));
    }

    public static synchronized WebAppSession getSession(final SessionEntryKey key) {
	return AppSessionManager.sessions.get(key);
    }

    /**
     * Registering an existing app location and session id pair replaces the earlier session.
     */
    public static synchronized WebAppSession registerSession(final WebApp app, final String sessionId,
            final WebAuthenticationObject authenticationObject) throws WebAppException {

	WebAppSession session = new WebAppSession(app, authenticationObject, sessionId);
	AppSessionManager.sessions.put(new SessionEntryKey(app.getAppLocation(), sessionId), session);
	return session;
    }

    /**
     * Registers the development session under its app location and id, in place of the one
     * registered before; null only takes that one away.
     */
    public static synchronized void registerDevelopmentSession(final DevelopmentSession session) {
	AppSessionManager.sessions.values().removeIf(registered -> registered instanceof DevelopmentSession);
	if (session != null) {
	    AppSessionManager.sessions.put(new SessionEntryKey(session.getWebApp().getAppLocation(), DevelopmentSession.SESSION_ID), session);
	}
    }

    public static synchronized void clearAll() {
	AppSessionManager.sessions.clear();
    }
}
