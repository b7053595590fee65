/*
 * Declares a user session's contract: processes looked up by name, and string variables. It also
 * holds two separate named stores of IOObjects, one app-level and one session-level, each with
 * get, set, list and reset. It gives the username, last access time and authentication object, and
 * names and client actions reported as deltas, with resetDelta and scheduleClientAction.
 */
package com.elnoza.webapp;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.solrevex.Process;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.time.Instant;
import java.util.Collection;

public interface Session {

	/**
	 * Loading a process by name can fail with repository, IO, XML or malformed-location
	 * exceptions, so callers must handle each of these.
	 */
	Process getProcess(String name) throws RepositoryException, IOException, XMLException, MalformedRepositoryLocationException;

	void setVariable(String name, String value);

	String getVariable(String name);

	void resetVariable(String name);

	Collection<String> getVariables();

	IOObject getAppObject(String name);

	void setAppObject(String name, IOObject object);

	Collection<String> getAppObjects();

	void resetAppObject(String name);

	IOObject getSessionObject(String name);

	void setSessionObject(String name, IOObject object);

	Collection<String> getSessionObjects();

	void resetSessionObject(String name);

	String getUsername();

	Instant getLastAccess();

	WebAuthenticationObject getAuthenticationObject();

	void resetDelta();

	Collection<String> getDeltaVariableNames();

	Collection<String> getDeltaObjectNames();

	Collection<ClientAction> getDeltaClientActions();

	void scheduleClientAction(ClientAction action);

}
