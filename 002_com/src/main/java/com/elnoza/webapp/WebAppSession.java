/*
 * Holds one user's state for one web app and exposes it through the Session interface. Variables,
 * app objects and session objects are not kept in fields. They live in the static AppStateManager
 * store, keyed by app location, name, user and session id. Besides its fixed references, the
 * instance keeps only the last access time and three delta collections naming what changed since
 * the last resetDelta call. The constructor fills in undefined variables with their defaults.
 * Static helpers reach the session behind a running process by reflection.
 */
package com.elnoza.webapp;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.singularity.server.ServerProcessContext;
import com.elnoza.tools.ReflectionTools;
import com.elnoza.webapp.actions.clientside.ClientAction;
import com.elnoza.webapp.backend.AppEntryKey;
import com.elnoza.webapp.backend.AppStateManager;
import com.elnoza.webapp.backend.ObjectEntry;
import com.elnoza.webapp.backend.ObjectEntryKey;
import com.elnoza.webapp.backend.ObjectEntryMetaData;
import com.elnoza.webapp.backend.VariableEntry;
import com.elnoza.webapp.backend.VariableEntryKey;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.Entry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

public class WebAppSession implements Session {

	/**
	 * Refreshed by setVariable, setAppObject and by variable or app-object reads that find an
	 * entry; session-object calls, listings and resets leave it unchanged.
	 */
	private Instant lastAccess = Instant.now();

	/**
	 * The app this session belongs to.
	 */
	private final WebApp webApp;

	/**
	 * The user who created this session.
	 */
	private final String user;

	/**
	 * Passed into the context of each process opened by getProcess.
	 */
	private final WebAuthenticationObject authenticationObject;

	/**
	 * These hold the variable names whose stored value changed and the app-object names written
	 * since the last resetDelta; the getters return these live collections, not copies.
	 */
	private final HashSet<Variable> deltaVariables = new HashSet<>();
	private final HashSet<String> deltaObjects = new HashSet<>();
	/**
	 * Keeps scheduling order and allows duplicates, unlike the two sets.
	 */
	private final LinkedList<ClientAction> deltaClientActions = new LinkedList<>();

	/**
	 * The session id of the solrevex session opening this app.
	 */
	private final String sessionId;

	/**
	 * Each defined variable is read first, so a value already stored for this user and session
	 * survives; only a missing entry is filled, and filling it through setVariable adds the name
	 * to the delta variables.
	 */
	public WebAppSession(WebApp webApp, WebAuthenticationObject authenticationObject, String sessionId) throws WebAppException {
		this.webApp = webApp;
		this.user = authenticationObject.getUserName();
		this.authenticationObject = authenticationObject;
		this.sessionId = sessionId;
		// fill variables if they are undefined with default:
		for (Variable name : webApp.getDefinedVariableNames()) {
			String value = getVariable(name);
			if (value == null) {
				setVariable(name, webApp.getVariableDefault(name));
			}
		}
	}

	@Override
	public WebAppProcess getProcess(String processPathId) throws RepositoryException, IOException, XMLException, MalformedRepositoryLocationException {
		// The process path is passed through webApp.discloseSecret and resolved against the parent
		// of the app's repository location.
		RepositoryLocation processLocation = new RepositoryLocation(webApp.getAppRepositoryLocation().parent(), webApp.discloseSecret(processPathId));
		Entry entry = processLocation.locateEntry();
		if (entry instanceof ProcessEntry) {
			ProcessEntry processEntry = (ProcessEntry) entry;
			WebAppProcess process = new WebAppProcess(processEntry, this, webApp);
			// The process's own context is wrapped so the run carries this session's
			// authentication object and session id.
			process.setContext(new ServerProcessContext(process.getContext(), authenticationObject, sessionId, null));

			// return process
			return process;
		} else {
			// Any other entry kind ends here, and a null entry also fails the instanceof check and
			// lands here.
			throw new IOException("Repository entry is not a process.");
		}

	}

	public VariableEntry getVariableEntry(Variable variable) {
		// Uses the same four-part key as setVariable; a miss returns null without touching
		// lastAccess.
		VariableEntry variableEntry = AppStateManager.retrieve(new VariableEntryKey(webApp.getAppLocation(), variable, user, sessionId));
		if (variableEntry == null) {
			return null;
		} else {
			lastAccess = Instant.now();
			return variableEntry;
		}
	}

	@Override
	public String getVariable(Variable variable) {
		VariableEntry variableEntry = getVariableEntry(variable);
		if (variableEntry == null) {
			return null;
		} else {
			return variableEntry.value;
		}
	}

	@Override
	public void setVariable(Variable name, String value) {
		VariableEntryKey key = new VariableEntryKey(webApp.getAppLocation(), name, user, sessionId);
		VariableEntry entry = AppStateManager.retrieve(key);
		// A store happens only when no entry exists or the value differs, so setting the same
		// value again adds nothing to the delta; lastAccess is refreshed either way.
		if (entry == null || !value.equals(entry.value)) {
			AppStateManager.store(key, value);
			deltaVariables.add(name);
		}
		lastAccess = Instant.now();
	}

	@Override
	public Collection<Variable> getVariables() {
		// The listing key holds app location and user only, without the session id.
		return AppStateManager.getVariables(new AppEntryKey(webApp.getAppLocation(), user));
	}

	@Override
	public void resetVariable(Variable variable) {
		// Removes the entry outright without touching the delta variables.
		AppStateManager.remove(new VariableEntryKey(webApp.getAppLocation(), variable, user, sessionId));
	}

	public ObjectEntry getAppObjectEntry(String name) {
		ObjectEntry objectEntry = AppStateManager.retrieveAppObject(new ObjectEntryKey(webApp.getAppLocation(), name, user, sessionId));

		if (objectEntry == null) {
			return null;
		} else {
			lastAccess = Instant.now();
			return objectEntry;
		}
	}

	public ObjectEntryMetaData getAppObjectEntryMetaData(String name) {
		ObjectEntryMetaData entryMetaData = AppStateManager.retrieveAppObjectMetaData(new ObjectEntryKey(webApp.getAppLocation(), name, user, sessionId));
		if (entryMetaData == null) {
			return null;
		} else {
			lastAccess = Instant.now();
			return entryMetaData;
		}
	}

	@Override
	public IOObject getAppObject(String name) {
		ObjectEntry objectEntry = getAppObjectEntry(name);
		if (objectEntry == null) {
			return null;
		} else {
			return objectEntry.payload;
		}
	}

	@Override
	public void setAppObject(String name, IOObject object) {
		// Unlike setVariable, every call stores and records the name in the delta, even when the
		// same object is set again.
		AppStateManager.storeAppObject(new ObjectEntryKey(webApp.getAppLocation(), name, user, sessionId), new ObjectEntry(object));
		deltaObjects.add(name);

		lastAccess = Instant.now();
	}

	@Override
	public Collection<String> getAppObjects() {
		return AppStateManager.getAppObjects(new AppEntryKey(webApp.getAppLocation(), user));
	}

	@Override
	public void resetAppObject(String objectName) {
		AppStateManager.removeAppObject(new ObjectEntryKey(webApp.getAppLocation(), objectName, user, sessionId));
	}

	@Override
	public IOObject getSessionObject(String name) {
		// Session objects use the same key shape through AppStateManager's session-object methods;
		// they neither refresh lastAccess nor enter a delta.
		ObjectEntry objectEntry = AppStateManager.retrieveSessionObject(new ObjectEntryKey(webApp.getAppLocation(), name, user, sessionId));

		if (objectEntry == null) {
			return null;
		} else {
			return objectEntry.payload;
		}
	}

	@Override
	public void setSessionObject(String name, IOObject object) {
		AppStateManager.storeSessionObject(new ObjectEntryKey(webApp.getAppLocation(), name, user, sessionId), new ObjectEntry(object));
	}

	@Override
	public Collection<String> getSessionObjects() {
		return AppStateManager.getSessionObjects(new AppEntryKey(webApp.getAppLocation(), user));
	}

	@Override
	public void resetSessionObject(String objectName) {
		AppStateManager.removeSessionObject(new ObjectEntryKey(webApp.getAppLocation(), objectName, user, sessionId));
	}

	@Override
	public Instant getLastAccess() {
		return lastAccess;
	}

	@Override
	public WebApp getWebApp() {
		return webApp;
	}

	@Override
	public String getUsername() {
		return user;
	}

	@Override
	public WebAuthenticationObject getAuthenticationObject() {
		return authenticationObject;
	}

	@Override
	public void resetDelta() {
		// Clears the three change records only; stored app state stays as it is.
		deltaClientActions.clear();
		deltaObjects.clear();
		deltaVariables.clear();
	}

	@Override
	public Collection<Variable> getDeltaVariableNames() {
		// The live set changes with later setVariable and resetDelta calls.
		return deltaVariables;
	}

	@Override
	public Collection<String> getDeltaObjectNames() {
		return deltaObjects;
	}

	@Override
	public Collection<ClientAction> getDeltaClientActions() {
		return deltaClientActions;
	}

	@Override
	public void scheduleClientAction(ClientAction action) {
		deltaClientActions.add(action);
	}

	/* This are "extension" methods for the session. They are implemented via reflection. */

	public static IOObject getSessionObject(com.solrevex.Process process,String name){
		try {
			// The process's session is fetched by this class's name, and its instance method of
			// the same name is called by reflection. A missing session yields null. Any exception,
			// including a failed IOObject cast, is rethrown as a RuntimeException.
			Object sessionObject = SessionProvider.getSession(process, WebAppSession.class.getName());
			if (sessionObject == null) {
				return null;
			} else {
				return (IOObject) ReflectionTools.executeMethod(sessionObject, "getSessionObject", name);
			}
		} catch (Exception e) {
			throw new RuntimeException("Access not possible.", e);
		}
	}
	public static void setSessionObject(com.solrevex.Process process,String name, IOObject object){
		try {
			Object sessionObject = SessionProvider.getSession(process, WebAppSession.class.getName());
			// Without a session the write is skipped.
			if (sessionObject != null) {
				ReflectionTools.executeMethod(sessionObject, "setSessionObject",name,object);
			}
		} catch (Exception e) {
			throw new RuntimeException("Access not possible.", e);
		}
	}
	public static IOObject getAppObject(com.solrevex.Process process,String name){
		try {
			// Same pattern as the session-object helpers but through the app-object methods, so a
			// set here also lands in the delta object names.
			Object sessionObject = SessionProvider.getSession(process, WebAppSession.class.getName());
			if (sessionObject == null) {
				return null;
			} else {
				return (IOObject) ReflectionTools.executeMethod(sessionObject, "getAppObject", name);
			}
		} catch (Exception e) {
			throw new RuntimeException("Access not possible.", e);
		}
	}
	public static void setAppObject(com.solrevex.Process process,String name, IOObject object){
		try {
			Object sessionObject = SessionProvider.getSession(process, WebAppSession.class.getName());
			if (sessionObject != null) {
				ReflectionTools.executeMethod(sessionObject, "setAppObject",name,object);
			}
		} catch (Exception e) {
			throw new RuntimeException("Access not possible.", e);
		}
	}
}
