/*
 * Holds a web app's configuration: title, page markup, initialization action, variable defaults,
 * secrets, debug flag and repository location. The static from methods build it from a repository
 * entry. A process entry is run, and the WebAppRMObject it outputs is used. An IOObject entry must
 * already hold a WebAppRMObject. Either object then derives the WebApp. Repository, XML and user
 * errors raised on the way all come back as an OperatorException.
 */
package com.elnoza.webapp;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.objects.webapp.WebAppRMObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.singularity.server.ServerProcessContext;
import com.elnoza.webapp.actions.WebAppAction;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.XMLException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebApp {

	private RepositoryLocation appLocation;
	/**
	 * Stored by reference: setVariableDefault writes into the map passed to the constructor.
	 */
	private Map<Variable, String> variableDefaults;
	@SuppressWarnings("unused")
	private Map<String, WebAppAction> actions = new HashMap<>();
	/**
	 * keepSecret writes into this map, so the map passed in must be mutable.
	 */
	private Map<String, String> secrets;
	private WebAppAction initializationAction;
	private String page;
	private String title;
	private boolean debugMode;

	public WebApp(final String title, final String page, final WebAppAction initAction, final Map<Variable, String> variablesMap,
			final RepositoryLocation appLocation, final Map<String, String> secrets, boolean debugMode) {
		this.title = title;
		this.page = page;
		this.initializationAction = initAction;
		this.variableDefaults = variablesMap;
		this.appLocation = appLocation;
		this.secrets = secrets;
		this.debugMode = debugMode;
	}

	public RepositoryLocation getAppRepositoryLocation() {
		return appLocation;
	}

	public String getAppLocation() {
		return appLocation.getAbsoluteLocation();
	}

	public String getVariableDefault(final Variable variable) {
		return variableDefaults.get(variable);
	}

	/**
	 * Returns the earlier default for that variable, or null if it had none.
	 */
	public String setVariableDefault(final Variable variable, final String value) {
		return variableDefaults.put(variable, value);
	}

	public List<Variable> getDefinedVariableNames() {
		// A new list each call, so callers may change it without touching the defaults. Its order
		// follows the map's key set.
		ArrayList<Variable> list = new ArrayList<>(variableDefaults.size());
		list.addAll(variableDefaults.keySet());
		return list;
	}

	public String generatePage() {
		return page;
	}

	public WebAppAction getInitializationAction() {
		return initializationAction;
	}

	public String discloseSecret(final String secretId) {
		return secrets.get(secretId);
	}

	/**
	 * Keeps the content under a new secret id, as the settings of the page keep theirs, so that
	 * {@link #discloseSecret(String)} finds it.
	 *
	 * @return the secret id
	 */
	public String keepSecret(final String content) {
		// Ids come from the counter the settings use, so they cannot clash with ids held in
		// settings. If the counter stands at 41, the secret is kept under "41" and the counter
		// moves to 42.
		String secretId = AbstractSettingValue.secretIDCounter.getAndIncrement() + "";
		secrets.put(secretId, content);
		return secretId;
	}

	public boolean isDebugMode() {
		return debugMode;
	}


	/**
	 * Without an operator or authentication, the configuration process keeps the context it built
	 * for itself.
	 */
	public static WebApp from(RepositoryLocation webAppProcessLocation) throws OperatorException {
		return from(null, webAppProcessLocation, null);
	}

	public static WebApp from(RepositoryLocation webAppProcessLocation, WebAuthenticationObject authentication) throws OperatorException {
		return from(null, webAppProcessLocation, authentication);
	}

	/**
	 * Returns a web app configuration for the given process.
	 * 
	 * @param webAppProcessLocation
	 *            Location of the process configuring a web app
	 * @param authentication
	 * @return
	 * @throws OperatorException
	 */

	public static WebApp from(Operator operator, RepositoryLocation webAppProcessLocation, WebAuthenticationObject authentication) throws OperatorException {

		try {
			Entry entry = webAppProcessLocation.locateEntry();
			WebAppRMObject webAppObject = null;
			if (entry instanceof ProcessEntry) {
				ProcessEntry processEntry = (ProcessEntry) entry;
				com.solrevex.Process process = new com.solrevex.Process(processEntry.retrieveXML());
				// Setting the location and accessor lets the configuration process resolve
				// repository paths relative to itself.
				process.setProcessLocation(new RepositoryProcessLocation(webAppProcessLocation));
				process.setRepositoryAccessor(webAppProcessLocation.getAccessor());

				// A calling operator that runs in a server context passes that context on.
				// Authentication alone is used only when there is no such operator.
				if (operator != null && operator.getProcess().getContext() instanceof ServerProcessContext) {
					ServerProcessContext serverContext = (ServerProcessContext) operator.getProcess().getContext();
					process.setContext(new ServerProcessContext(serverContext, process.getContext()));
				} else if (authentication != null) {
					process.setContext(new ServerProcessContext(process.getContext(), authentication, "developmentSession",
							null));
				}
				IOContainer ioContainer = process.run();
				// An empty output is reported as a missing web app.
				if (ioContainer.size() < 1) {
					throw new UserError(operator, "rmx_webapp_builder.process.missing_webapp_output");
				}
				webAppObject = ioContainer.get(WebAppRMObject.class);

			} else if (entry instanceof IOObjectEntry) {
				IOObjectEntry ioObjectEntry = (IOObjectEntry) entry;
				IOObject data = ioObjectEntry.retrieveData(null);
				if (data instanceof WebAppRMObject) {
					webAppObject = (WebAppRMObject) data;
				} else {
					throw new UserError(operator, "rmx_webapp_builder.backend.illegal_webapp");
				}
			} else {
				throw new UserError(operator, "rmx_webapp_builder.backend.illegal_webapp");
			}
			// A process entry, an IOObject entry holding a WebAppRMObject, or an error are the
			// only cases that reach this line.
			return webAppObject.deriveWebApp(webAppProcessLocation);

		} catch (RepositoryException e) {
			throw new OperatorException("Error when reading from repository.", e);
		} catch (XMLException e) {
			throw new OperatorException("Error when reading process from repository.", e);
		} catch (UserError e) {
			// A UserError tied to an operator names that operator and its process location in the
			// message, so the faulty setting can be found. Without an operator it gets the generic
			// text.
			if (e.getOperator() != null)
				throw new OperatorException("Wrong parameter setting in web app configuration process at operator "
						+ e.getOperator().getName() + " in process " + e.getOperator().getProcess().getProcessLocation().toString() + ":  "
						+ e.getMessage(), e);
			else
				throw new OperatorException("Error when executing web app configuration process:  " + e.getMessage(), e);
		} catch (OperatorException e) {
			throw new OperatorException("Error when executing web app configuration process:  " + e.getMessage(), e);
		}
	}
}
