/*
 * Holds a REST connection's settings as string parameters keyed by the RestConnectionConfigurator
 * constants and turns each into a typed value when its getter runs. Numbers are parsed on every
 * call, so malformed text only fails when that getter is used. getDefaultConfigurable builds an
 * instance by passing a filled map to configure.
 */
package com.elnoza.rest;

import com.elnoza.io.http.AbstractHTTPConnectionConfigurable;

import java.util.HashMap;
import java.util.Map;

public class RestConnectionConfigurable extends AbstractHTTPConnectionConfigurable {

	public final static String TYPE_ID = "RESTConnection";

	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getUser() {
		return getParameter(RestConnectionConfigurator.PARAMETER_CONNECTION_USERNAME);
	}

	@Override
	public String getBaseURL() {
		return getParameter(RestConnectionConfigurator.PARAMETER_CONNECTION_BASE_URL);
	}

	@Override
	public String getPassword() {
		return getParameter(RestConnectionConfigurator.PARAMETER_CONNECTION_PASSWORD);
	}

	@Override
	public int getAuthenticationMethod() {
		// Maps the stored method name back to its position in AUTHENTICATION_METHODS by exact,
		// case-sensitive comparison. An unknown or missing name falls back to index 0, the same
		// entry the default configuration stores.
		String param = getParameter(RestConnectionConfigurator.PARAMETER_AUTHENTICATION_METHOD);
		for (int i = 0; i < AUTHENTICATION_METHODS.length; i++) {
			if (AUTHENTICATION_METHODS[i].equals(param)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public String getToken() {
		return getParameter(RestConnectionConfigurator.PARAMETER_TOKEN);
	}

	@Override
	public long getConnectTimeout() {
		// Integer.valueOf throws NumberFormatException for non-numeric or null text. The int
		// widens to long, so values stay within int range, which matches the configurator's upper
		// bound.
		return Integer.valueOf(getParameter(RestConnectionConfigurator.PARAMETER_CONNECT_TIMEOUT));
	}

	@Override
	public long getResponseTimeout() {
		return Integer.valueOf(getParameter(RestConnectionConfigurator.PARAMETER_RESPONSE_TIMEOUT));
	}

	@Override
	public int getRateLimit() {
		return Integer.valueOf(getParameter(RestConnectionConfigurator.PARAMETER_RATE_LIMIT));
	}

	@Override
	public boolean isCacheEnabled() {
		// Boolean.valueOf yields true only for "true" in any letter case; any other text, null
		// included, gives false.
		return Boolean.valueOf(getParameter(RestConnectionConfigurator.PARAMETER_ENABLE_CACHE));
	}

	public final static RestConnectionConfigurable getDefaultConfigurable() {
		// Each key read by the numeric getters gets parseable text here, so those getters do not
		// throw on a fresh default instance.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(RestConnectionConfigurator.PARAMETER_RATE_LIMIT, "0"); // default is 0
		parameters.put(RestConnectionConfigurator.PARAMETER_RESPONSE_TIMEOUT, "10"); // default is 60
		parameters.put(RestConnectionConfigurator.PARAMETER_CONNECT_TIMEOUT, "10"); // default is 60
		parameters.put(RestConnectionConfigurator.PARAMETER_TOKEN, "");
		parameters.put(RestConnectionConfigurator.PARAMETER_AUTHENTICATION_METHOD, AUTHENTICATION_METHODS[0]);
		parameters.put(RestConnectionConfigurator.PARAMETER_CONNECTION_BASE_URL, "");
		parameters.put(RestConnectionConfigurator.PARAMETER_CONNECTION_PASSWORD, "");
		parameters.put(RestConnectionConfigurator.PARAMETER_CONNECTION_USERNAME, "");
		RestConnectionConfigurable conf = new RestConnectionConfigurable();
		conf.configure(parameters);
		return conf;
	}

}
