/*
 * Abstract settings source for an HTTP connection: credentials, base URL, authentication method,
 * token, timeouts, caching and rate limit, read by the HTTP connection manager for each call.
 */
package com.elnoza.io.http;

import com.solrevex.tools.config.AbstractConfigurable;

public abstract class AbstractHTTPConnectionConfigurable extends AbstractConfigurable {

    public static int AUTHENTICATION_NONE = 0;
    public static int AUTHENTICATION_BASIC = 1;

    /**
     * Indexed by the AUTHENTICATION_* values, so index 0 is "none" and index 1 is "basic".
     */
    public static String[] AUTHENTICATION_METHODS = new String[] { "none", "basic" };

    public abstract String getUser();

    public abstract String getBaseURL();

    public abstract String getPassword();

    public abstract int getAuthenticationMethod();

    public abstract String getToken();

    public abstract long getConnectTimeout();

    public abstract long getResponseTimeout();

    public abstract boolean isCacheEnabled();

    public abstract int getRateLimit();

}
