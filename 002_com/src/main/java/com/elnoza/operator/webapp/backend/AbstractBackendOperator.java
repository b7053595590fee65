/*
 * Works out a session id and an authenticated user for the caller, then passes both to the
 * subclass's doWork(sessionId, authenticationObject). In app-server mode it prefers the
 * ServerProcessContext. Otherwise it reads the Spring Security context, and if that fails for any
 * reason it falls back to the _ra_user macro, used as both user name and session id, with the
 * single role server_user. Outside the app server it uses a fixed development user and the
 * DevelopmentSession id. Subclasses also inherit the web_app location parameter and fixed product
 * information.
 */
package com.elnoza.operator.webapp.backend;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.singularity.server.ServerProcessContext;
import com.elnoza.webapp.DevelopmentSession;
import com.solrevex.MacroHandler;
import com.solrevex.SolreVex;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.tools.LogService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Contains generic boilerplate code used in most operators that detects the session of the caller
 * and its user and its role (depending on server or development mode).
 * 
 */
public abstract class AbstractBackendOperator extends LicensedOperator {

    /**
     * Subclasses resolve this location and combine it with the session id to find the matching web
     * app session.
     */
    public static final String PARAMETER_WEB_APP_LOCATION = "web_app";

    public AbstractBackendOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        WebAuthenticationObject authenticationObject = null;
        String sessionId = null;
        if (SolreVex.getExecutionMode() == SolreVex.ExecutionMode.APPSERVER) {
            if (getProcess().getContext() instanceof ServerProcessContext) {
                ServerProcessContext context = (ServerProcessContext) getProcess().getContext();
                authenticationObject = context.getAuthenticationObject();
                sessionId = context.getSessionId();
            } else {
                try {
                    // Every exception in this block ends in the fallback below: the explicit
                    // throws, a ClassCastException when the details are not
                    // WebAuthenticationDetails, and a NullPointerException when no authentication
                    // is present.
                    if(SecurityContextHolder.getContext() == null) {
                        throw new RuntimeException("Spring security context is not present.");
                    }
                    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                    WebAuthenticationDetails details = (WebAuthenticationDetails)authentication.getDetails();
                    // If we cannot even parse the session from the details, we should not handle the session.
                    sessionId = details.getSessionId();
                    if(sessionId == null){
                        throw new OperatorException("No session id was present.");
                    }
                    // The roles are the authority strings collected into a set, so duplicate
                    // authorities collapse into one role.
                    authenticationObject = new WebAuthenticationObject(authentication.getName(), authentication.getAuthorities().stream().map((GrantedAuthority g) -> g.getAuthority()).collect(Collectors.toSet()), authentication.isAuthenticated());
                } catch(Exception e) {
                    log("Session Identification failed. Falling back to one session per user!",LogService.WARNING);
                    MacroHandler macroHandler = getProcess().getMacroHandler();
                    // In the fallback the session id equals the user name macro, so all requests
                    // of the same user share one session.
                    authenticationObject = new WebAuthenticationObject(macroHandler.getMacro("_ra_user"), Collections.singleton("server_user"), true);
                    sessionId = macroHandler.getMacro("_ra_user");
                }
            }
        } else {
            // outside the app server a single development session is used
            log("Switching session detection to development mode.",LogService.WARNING);
            // Every non-server run acts as the same user with the single role development, and
            // shares the single development session id.
            authenticationObject = new WebAuthenticationObject("development", Collections.singleton("development"), true);
            sessionId = DevelopmentSession.SESSION_ID;
        }

        // Every branch above assigns both values before this call.
        doWork(sessionId, authenticationObject);
    }

    /**
     * Receives the session id and user resolved above.
     */
    protected abstract void doWork(String sessionId, WebAuthenticationObject authenticationObject) throws OperatorException;

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(
                new ParameterTypeRepositoryLocation(PARAMETER_WEB_APP_LOCATION, "The location of the web app.", false));
        return types;
    }

    @Override
    public final ProductInformation getProductInformation() {
        return PluginInitWebAppBuilderExtension.PRODUCT_INFORMATION;
    }

}
