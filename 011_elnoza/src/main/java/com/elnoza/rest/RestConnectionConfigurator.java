/*
 * Describes the REST connection type to the connection framework: its type id, its message key
 * base and the editable parameters whose keys RestConnectionConfigurable reads back.
 * getParameterTypes builds the list in display order, sets numeric ranges and defaults, and ties
 * the credential fields to the chosen authentication method. One shared INSTANCE is exposed, and
 * the protected constructor limits further construction to subclasses and this package.
 */
package com.elnoza.rest;

import com.elnoza.io.http.AbstractHTTPConnectionConfigurable;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.EqualTypeCondition;

import java.util.LinkedList;
import java.util.List;

public class RestConnectionConfigurator extends ConnectionAdapterHandler<RestConnectionConfigurable> {

	public static final RestConnectionConfigurator INSTANCE = new RestConnectionConfigurator();

	/**
	 * These keys are the ones RestConnectionConfigurable's getters look up, so both classes always
	 * use the same parameter names.
	 */
	public final static String PARAMETER_CONNECTION_BASE_URL = "connection_base_url";
	public final static String PARAMETER_CONNECTION_USERNAME = "username";
	public final static String PARAMETER_CONNECTION_PASSWORD = "password";
	public final static String PARAMETER_CONNECT_TIMEOUT = "connection_timeout";
	public final static String PARAMETER_RESPONSE_TIMEOUT = "response_timeout";
	public final static String PARAMETER_ENABLE_CACHE = "enable_cache";
	public final static String PARAMETER_AUTHENTICATION_METHOD = "authentication_method";
	public final static String PARAMETER_TOKEN = "token";
	public final static String PARAMETER_RATE_LIMIT = "rate_limit";

	protected RestConnectionConfigurator() {
		super("rmx_webautomation");
	}

	public Class<RestConnectionConfigurable> getConfigurableClass() {
		return RestConnectionConfigurable.class;
	}

	public String getTypeId() {
		return RestConnectionConfigurable.TYPE_ID;
	}

	public String getI18NBaseKey() {
		return "rest.connection";
	}

	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> types = new LinkedList<ParameterType>();
		types.add(new ParameterTypeString(PARAMETER_CONNECTION_BASE_URL, "The url to the hosting server instance."));
		String[] methods = AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS;
		// Category default 0 selects the first entry of AUTHENTICATION_METHODS, which
		// getAuthenticationMethod also returns for unknown values.
		types.add(new ParameterTypeCategory(PARAMETER_AUTHENTICATION_METHOD,
				"Here you can select an authentication method for your convenience. Please not that you can implement any scheme with iterated calls on operator level.",
				methods, 0));
		ParameterType type;
		types.add(type = new ParameterTypeString(PARAMETER_CONNECTION_USERNAME, "The username for the connection."));
		// Username and password carry a condition on the authentication method with option index
		// 1, and the token one with index 2, so each credential field is tied to one method. These
		// indices follow the order of AUTHENTICATION_METHODS.
		type.registerDependencyCondition(new EqualTypeCondition(handler, PARAMETER_AUTHENTICATION_METHOD, methods, true, 1));
		types.add(type = new ParameterTypePassword(PARAMETER_CONNECTION_PASSWORD, "The password for this user."));
		type.registerDependencyCondition(new EqualTypeCondition(handler, PARAMETER_AUTHENTICATION_METHOD, methods, true, 1));
		types.add(type = new ParameterTypePassword(PARAMETER_TOKEN, "This is the OAuth token used to connect to the webservice, if configured."));
		type.registerDependencyCondition(new EqualTypeCondition(handler, PARAMETER_AUTHENTICATION_METHOD, methods, true, 2));
		// Timeouts accept 1 to Integer.MAX_VALUE seconds with 60 as default. The rate limit also
		// allows 0, meaning no wait between calls.
		types.add(new ParameterTypeInt(PARAMETER_CONNECT_TIMEOUT, "The timeout in seconds for establishing connections.", 1, Integer.MAX_VALUE, 60));
		types.add(new ParameterTypeInt(PARAMETER_RESPONSE_TIMEOUT, "The timeout in seconds waiting for a response.", 1, Integer.MAX_VALUE, 60));
		types.add(new ParameterTypeInt(PARAMETER_RATE_LIMIT, "The number of milliseconds between each single call. 0 disables any waiting.", 0, Integer.MAX_VALUE, 0));
		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_CACHE, "Enable built in caching.", true));

		// Marks each parameter in the list as non-expert, the cache switch included.
		for (ParameterType param : types) {
			param.setExpert(false);
		}

		return types;
	}
}
