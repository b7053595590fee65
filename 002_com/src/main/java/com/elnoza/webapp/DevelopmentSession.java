/*
 * Keeps one process-wide development session that Studio operators reach through getSession, and
 * notifies registered listeners when that session or its contents change. createSession builds a
 * WebApp from a repository location and installs a new session through setSession. initSession
 * also runs a reset action on it, and loadSession installs a session read back from a stored JSON
 * result. setSession, registerListener and unregisterListener share sessionLock, so the current
 * session and the listener list change together. Each overridden mutator calls the base class
 * first and then notifies every listener with the matching event.
 */
package com.elnoza.webapp;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.objects.webapp.DevelopmentSessionObject;
import com.elnoza.objects.webapp.JsonResultObject;
import com.elnoza.repository.RepositoryAccessSynchronizationService;
import com.elnoza.webapp.backend.AppSessionManager;
import com.elnoza.webapp.actions.ResetAppAction;
import com.solrevex.SolreVex;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.util.LinkedList;
import java.util.List;

/**
 * Passing an object based context that holds all information shared between the full user session.
 * This session is available to all operators in development mode in SolreVex Studio using the
 * getSession() method.
 * 
 *
 */
public class DevelopmentSession extends WebAppSession {

	public static final String DEFAULT_USERNAME = "development";

	/**
	 * Only sessionChanged must be implemented; the three content events default to doing nothing,
	 * so a listener overrides just the ones it cares about.
	 */
	public static interface SessionListener {
		void sessionChanged(Session session);

		default void variablesChanged() {
		};

		default void appObjectsChanged() {
		};

		default void sessionObjectsChanged() {
		};

	}

	/**
	 * Static and shared by all instances, so a listener registered once hears events from
	 * whichever session is current.
	 */
	private static final List<SessionListener> listeners = new LinkedList<>();
	/**
	 * Null until createSession, initSession, loadSession or setSession installs a session.
	 */
	private static DevelopmentSession developmentSession = null;
	private static final Object sessionLock = new Object();
	public static final String SESSION_ID = "Development";

	public DevelopmentSession(WebApp webApp, WebAuthenticationObject authenticationObject) throws WebAppException {
		super(webApp, authenticationObject, SESSION_ID);
	}

	/**
	 * Checks whether a development session is available.
	 * 
	 * @return true if there is a Development Session
	 */
	public static boolean isSessionAvailable() {
		return developmentSession != null;
	}

	/**
	 * Returns the instance if it is available in development mode. Throws an OperatorException if
	 * there is no session.
	 * 
	 * @throws OperatorException
	 * @return
	 */
	public static DevelopmentSession getSession() throws OperatorException {
		if (developmentSession != null) {
			return developmentSession;
		} else {
			throw new OperatorException(
					"No Development Session was found. Please initialize the right session using the Development Session Panel.");
		}
	}

	public static void initSession(RepositoryLocation webAppProcessLocation, WebAuthenticationObject authenticationObject)
			throws OperatorException, WebAppException {
		createSession(webAppProcessLocation, authenticationObject);
		// getSession here returns the session createSession has just set, so the reset runs on the
		// new session and not on an older one.
		new ResetAppAction().performAction(getSession());
	}

	public static void createSession(RepositoryLocation webAppProcessLocation, WebAuthenticationObject authenticationObject)
			throws OperatorException, WebAppException {

		// Building the WebApp may run the app's configuration process, and that process gets a
		// server context built from the given authentication.
		WebApp webApp = WebApp.from(webAppProcessLocation, authenticationObject);
		DevelopmentSession session = new DevelopmentSession(webApp, authenticationObject);
		setSession(session);
	}

	public static void storeSession(RepositoryLocation storageLocation) throws RepositoryException, OperatorException {
		if (developmentSession != null) {
			RepositoryAccessSynchronizationService.store(new JsonResultObject(new DevelopmentSessionObject(storageLocation, developmentSession)),
					storageLocation, null, null);
		} else {
			throw new OperatorException("Development Context for Web Apps needs to be initialized first.");
		}
	}

	public static void loadSession(RepositoryLocation storageLocation) throws WebAppException, OperatorException, RepositoryException {
		Entry entry = storageLocation.locateEntry();
		// Anything other than an IOObjectEntry is rejected. An IOObjectEntry whose data is not a
		// JsonResultObject leaves the current session unchanged and throws nothing.
		if (entry instanceof IOObjectEntry) {
			IOObjectEntry objectEntry = (IOObjectEntry) entry;
			IOObject ioObject = objectEntry.retrieveData(null);
			if (ioObject instanceof JsonResultObject) {
				DevelopmentSessionObject storedSessionObject = (DevelopmentSessionObject) ((JsonResultObject) ioObject).getData();
				setSession(storedSessionObject.getSession());
			}
		} else {
			throw new OperatorException("Referenced entry is not a saved session.");
		}
	}

	public static void setSession(DevelopmentSession session) {
		// The listeners run inside the lock on the calling thread, so a listener sees the new
		// session before any other register or unregister call can proceed.
		synchronized (sessionLock) {
			developmentSession = session;
			AppSessionManager.registerDevelopmentSession(session);
			listeners.forEach(l -> l.sessionChanged(session));
		}
	}

	/**
	 * True only when SolreVex runs with its Studio main frame.
	 */
	public static boolean isDevelopmentMode() {
		return SolreVex.getExecutionMode().hasMainFrame();
	}

	/**
	 * Unregisters the listener and returns the currently available development session, if any.
	 * 
	 * @param listener
	 * @return
	 */
	public static DevelopmentSession unregisterListener(SessionListener listener) {
		// Returning the current session under the same lock lets the caller sync up without
		// missing a change made in between.
		synchronized (sessionLock) {
			listeners.remove(listener);
			return developmentSession;
		}
	}

	/**
	 * Registers the listener and returns the currently available development session, if any.
	 * 
	 * @param listener
	 * @return
	 */
	public static DevelopmentSession registerListener(SessionListener listener) {
		synchronized (sessionLock) {
			listeners.add(listener);
			return developmentSession;
		}
	}

	@Override
	public void resetAppObject(String objectName) {
		// The base class runs first, so listeners that read the session find the new state.
		super.resetAppObject(objectName);
		listeners.forEach(SessionListener::appObjectsChanged);
	}

	@Override
	public void resetSessionObject(String objectName) {
		super.resetSessionObject(objectName);
		listeners.forEach(SessionListener::sessionObjectsChanged);
	}

	@Override
	public void resetVariable(Variable variable) {
		super.resetVariable(variable);
		listeners.forEach(SessionListener::variablesChanged);
	}

	@Override
	public void setAppObject(String name, IOObject object) {
		super.setAppObject(name, object);
		listeners.forEach(SessionListener::appObjectsChanged);
	}

	@Override
	public void setSessionObject(String name, IOObject object) {
		super.setSessionObject(name, object);
		listeners.forEach(SessionListener::sessionObjectsChanged);
	}

	@Override
	public void setVariable(Variable name, String value) {
		super.setVariable(name, value);
		listeners.forEach(SessionListener::variablesChanged);
	}

	/**
	 * Sends the variables event without changing a variable through this class.
	 */
	public void fireVariablesChangedEvent() {
		listeners.forEach(SessionListener::variablesChanged);
	}
}
