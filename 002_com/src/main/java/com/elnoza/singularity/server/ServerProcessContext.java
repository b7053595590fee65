/*
 * Process context for runs on the app server that carries the user, the web session id and a
 * private copy of the request parameters. The main constructor builds on a plain ProcessContext,
 * and the second one derives a context for another process from an existing server context. User
 * and session id cannot change after construction.
 */
package com.elnoza.singularity.server;

import com.elnoza.objects.server.WebAuthenticationObject;
import com.solrevex.ProcessContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of a process run by the app server: the process's own context, together with the
 * user it runs for and the id of the web session it serves.
 */
public class ServerProcessContext extends ProcessContext {

    private static final long serialVersionUID = 2861430954873208357L;

    private final WebAuthenticationObject authenticationObject;
    private final String sessionId;
    private final Map<String, String> requestParameters;

    /**
     * @param processContext
     *            the context of the process, whose macros and locations this one takes
     * @param authenticationObject
     *            the user the process runs for
     * @param sessionId
     *            the id of the web session
     * @param requestParameters
     *            the parameters of the request that started the process, or null
     */
    public ServerProcessContext(ProcessContext processContext, WebAuthenticationObject authenticationObject, String sessionId,
            Map<String, String> requestParameters) {
        // A null context is skipped, leaving this context as constructed.
        if (processContext != null) {
            superimpose(processContext);
        }
        this.authenticationObject = authenticationObject;
        this.sessionId = sessionId;
        // The parameters go into a new HashMap, so later changes to the caller's map don't reach
        // this context; null becomes an empty map, so getRequestParameters never returns null.
        this.requestParameters = requestParameters == null ? new HashMap<>() : new HashMap<>(requestParameters);
    }

    /** A context for another process run for the same user and session. */
    public ServerProcessContext(ServerProcessContext serverContext, ProcessContext processContext) {
        // Hands over the other context's own map, which the main constructor copies again, so the
        // two contexts never share it.
        this(processContext, serverContext.getAuthenticationObject(), serverContext.getSessionId(), serverContext.requestParameters);
    }

    public WebAuthenticationObject getAuthenticationObject() {
        return authenticationObject;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the internal map itself, so changes made through it alter this context's parameters.
     */
    public Map<String, String> getRequestParameters() {
        return requestParameters;
    }
}
