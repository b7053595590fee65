package com.elnoza.webapp;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.webapp.actions.clientside.ClientAction;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.time.Instant;
import java.util.Collection;

/**
 * Interface representing a user session in the web-app.
 * 
 *
 */
public interface Session {

	public WebApp getWebApp();

	/**
	 * Reading or parsing the process at fullLocation can fail with repository, I/O or XML errors,
	 * all of which reach the caller.
	 */
	public com.solrevex.Process getProcess(String fullLocation) throws RepositoryException, IOException, XMLException, MalformedRepositoryLocationException;

	/**
	 * Set the value of a variable for this session
	 * 
	 * @param variable
	 * @param value
	 */
	public void setVariable(Variable variable, String value);

	/**
	 * Retrieve the value of a variable for this session
	 * 
	 * @param name
	 * @return
	 */
	public String getVariable(Variable name);

	/**
	 * Reset the variable to its default value
	 * 
	 * @param name
	 */
	public void resetVariable(Variable name);

	/**
	 * Provides the list of all variables in the list.
	 * 
	 * @return
	 */
	public Collection<Variable> getVariables();

	/**
	 * Retrieve the IOObject for this name
	 * 
	 * @param name
	 * @return
	 */
	public IOObject getAppObject(String name);

	/**
	 * Set an IOOObject for the given name in the application context
	 * 
	 * @param name
	 * @param object
	 */
	public void setAppObject(String name, IOObject object);

	/**
	 * Names of the objects held in the application context. DevelopmentSession notifies
	 * appObjectsChanged listeners whenever one is set or reset.
	 */
	public Collection<String> getAppObjects();

	/**
	 * Reset the object for the given name, will set null in application context (reset objects)
	 * 
	 * @param name
	 */
	public void resetAppObject(String name);

	/**
	 * Retrieve the IOObject for this name
	 * 
	 * @param name
	 * @return
	 */
	public IOObject getSessionObject(String name);

	/**
	 * Set an IOOObject for the given name in the session context
	 * 
	 * @param name
	 * @param object
	 */
	public void setSessionObject(String name, IOObject object);

	/**
	 * Names of the objects held in the session context. DevelopmentSession notifies
	 * sessionObjectsChanged listeners whenever one is set or reset.
	 */
	public Collection<String> getSessionObjects();

	/**
	 * Reset the object for the given name, will set null in session context (reset objects)
	 * 
	 * @param name
	 */
	public void resetSessionObject(String name);

	/**
	 * DevelopmentSession.DEFAULT_USERNAME is the name defined for development use.
	 */
	public String getUsername();

	public Instant getLastAccess();

	public WebAuthenticationObject getAuthenticationObject();

	// Delta management
	void resetDelta();

	Collection<Variable> getDeltaVariableNames();

	Collection<String> getDeltaObjectNames();

	Collection<ClientAction> getDeltaClientActions();

	void scheduleClientAction(ClientAction action);

}
