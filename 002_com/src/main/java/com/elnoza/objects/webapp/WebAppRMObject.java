/*
 * Carries a web app's title, page, init process location, variables, secrets and debug flag as a
 * result object, and builds a WebApp from them once a repository location is given.
 */
package com.elnoza.objects.webapp;

import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.actions.CombinedAction;
import com.elnoza.webapp.actions.ExecuteProcessAction;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.RepositoryLocation;

import java.util.Collections;
import java.util.Map;

public class WebAppRMObject extends ResultObjectAdapter {

	private static final long serialVersionUID = -3657646624170182216L;
	private String page;
	private String initProcessLocation;
	private Map<Variable, String> variablesMap;
	private Map<String, String> secretsMap;
	private String title;
	private boolean debugMode;

	public WebAppRMObject(String title, String page, String initProcessLocation, Map<Variable, String> variablesMap, Map<String, String> secretsMap,
			boolean debugMode) {
		this.title = title;
		this.page = page;
		this.initProcessLocation = initProcessLocation;
		// The maps are kept as passed, so later changes the caller makes to them reach any WebApp
		// derived afterwards.
		this.variablesMap = variablesMap;
		this.secretsMap = secretsMap;
		this.debugMode = debugMode;
	}

	@Override
	public String toString() {
		// Shows only the page, not the title or other settings.
		return this.page;
	}

	public String getPage() {
		return page;
	}

	public String getTitle() {
		return title;
	}

	public WebApp deriveWebApp(RepositoryLocation appLocation) {
		// Without an init process location, an empty CombinedAction is used as the init action, so
		// WebApp never receives null for it.
		return new WebApp(title, page,
				initProcessLocation != null ? new ExecuteProcessAction(initProcessLocation) : new CombinedAction(Collections.emptyList()),
				variablesMap, appLocation, secretsMap, debugMode);
	}
}
