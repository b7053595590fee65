/*
 * Carries a development session's web app location, variable values, session and app objects,
 * authentication and storage location as a serializable value. Jackson builds it through the
 * annotated constructor, and each JSON property constant ties one constructor argument to one key
 * in the JSON text. All fields are final and have getters only.
 */
package com.elnoza.webapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnoza.objects.server.WebAuthenticationObject;
import com.solrevex.operator.IOObject;

import java.io.Serializable;
import java.util.Map;

public class DevelopmentSessionPayload implements Serializable {

	private static final long serialVersionUID = -8888759345907284882L;

	private static final String JSON_PROPERTY_WEBAPP_LOCATION = "webAppLocation";
	private static final String JSON_PROPERTY_VARIABLES = "variables";
	private static final String JSON_PROPERTY_SESSION_OBJECTS = "sessionObjects";
	private static final String JSON_PROPERTY_APP_OBJECTS = "appObjects";
	private static final String JSON_PROPERTY_AUTHENTICATION = "authentication";
	private static final String JSON_PROPERTY_STORAGE_LOCATION = "storageLocation";

	/**
	 * The locations are kept as plain strings, not as repository locations.
	 */
	private final String webAppLocation;
	private final Map<Variable, String> variables;
	private final Map<String, IOObject> sessionObjects;
	private final Map<String, IOObject> appObjects;
	private final WebAuthenticationObject authentication;
	private final String storageLocation;


	public String getWebAppLocation() {
		return webAppLocation;
	}


	/**
	 * The getters return the stored maps themselves, so a change made through one is seen by every
	 * holder of this payload.
	 */
	public Map<Variable, String> getVariables() {
		return variables;
	}


	public Map<String, IOObject> getSessionObjects() {
		return sessionObjects;
	}


	public Map<String, IOObject> getAppObjects() {
		return appObjects;
	}


	public WebAuthenticationObject getAuthentication() {
		return authentication;
	}


	public String getStorageLocation() {
		return storageLocation;
	}


	/**
	 * Each argument is stored as passed, and the maps are not copied. Under Jackson's default
	 * settings, a property missing from the JSON arrives as null.
	 */
	@JsonCreator
	public DevelopmentSessionPayload(@JsonProperty(value = JSON_PROPERTY_WEBAPP_LOCATION) String webAppLocation,
			@JsonProperty(value = JSON_PROPERTY_VARIABLES) Map<Variable, String> variables,
			@JsonProperty(value = JSON_PROPERTY_SESSION_OBJECTS) Map<String, IOObject> sessionObjects,
			@JsonProperty(value = JSON_PROPERTY_APP_OBJECTS) Map<String, IOObject> appObjects,
			@JsonProperty(value = JSON_PROPERTY_AUTHENTICATION) WebAuthenticationObject authentication,
			@JsonProperty(value = JSON_PROPERTY_STORAGE_LOCATION) String storageLocation) {
		this.webAppLocation = webAppLocation;
		this.variables = variables;
		this.sessionObjects = sessionObjects;
		this.appObjects = appObjects;
		this.authentication = authentication;
		this.storageLocation = storageLocation;
	}

}
