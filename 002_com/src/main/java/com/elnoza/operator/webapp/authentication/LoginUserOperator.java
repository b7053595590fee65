/*
 * Finds the authenticated user of the current execution and publishes it as the user object, as a
 * table of user name and role rows, and optionally as a macro holding the user name. doWork takes
 * the authentication object from the first source that applies, in a fixed order: the development
 * session, the server process context, then a WebAppSession reached through SessionProvider. It
 * hands that object to processAuthentication, which rejects a missing or unauthenticated user
 * before anything is set or delivered. Any further inputs pass through to matching outputs
 * unchanged.
 */
package com.elnoza.operator.webapp.authentication;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.webapp.session.UndefinedSessionException;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.singularity.server.ServerProcessContext;
import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.SessionProvider;
import com.elnoza.webapp.WebAppSession;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Acquires the currently logged in authenticated user or fails if there is none.
 * 
 */
public class LoginUserOperator extends LicensedOperator {

    private static final String ROLE = "Role";
    private static final String USERNAME = "Username";

    public static final String PARAMETER_USER_NAME_MACRO = "user_name_macro";

    private OutputPort userObjectOutputPort = getOutputPorts().createPort("user object");
    private OutputPort userRolesOutputPort = getOutputPorts().createPort("roles");

    /**
     * Pairs each connected input with an output of the same index; its pass-through rule is
     * registered in the constructor.
     */
    private OneToOneExtender throughPort = new OneToOneExtender("throught", getInputPorts(), getOutputPorts()).startAndReturn();

    /**
     * Shared by all instances of the operator: its meta data is announced for the roles port at
     * design time, while processAuthentication fills an instance obtained through getInstance
     * rather than this template.
     */
    private static final ExampleSetCreator ROLE_SET_CREATOR = new ExampleSetCreator(new String[] { USERNAME, ROLE }, new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL });

    public LoginUserOperator(OperatorDescription description) {
        super(description);

        // These rules let downstream operators see port types before execution: the user object
        // port announces a WebAuthenticationObject, and the roles port a fixed two-column example
        // set.
        getTransformer().addGenerationRule(userObjectOutputPort, WebAuthenticationObject.class);
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(userRolesOutputPort, ROLE_SET_CREATOR.getMetaData()));
        getTransformer().addRule(throughPort.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // if the webapp is started in development mode, we need to use the development session
        if (DevelopmentSession.isSessionAvailable()) {
            DevelopmentSession session = DevelopmentSession.getSession();
            processAuthentication(session.getAuthenticationObject());
        } else if (getProcess().getContext() instanceof ServerProcessContext) {
            ServerProcessContext serverContext = (ServerProcessContext) getProcess().getContext();
            processAuthentication(serverContext.getAuthenticationObject());
        } else if (SessionProvider.isSessionProvider(getProcess())) {
            // if executed not in the server but within a session, we have to use the provider to
            // get to the session
            try {
                // The session is looked up by class name, which is why the reflection exceptions
                // below can occur.
                WebAppSession session = (WebAppSession) SessionProvider.getSession(getProcess(), WebAppSession.class.getName());
                if (session != null) {
                    processAuthentication(session.getAuthenticationObject());
                } else {
                    // A provider that offers no WebAppSession counts as an undefined session
                    // rather than as a missing login.
                    throw new UndefinedSessionException(getName());
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new OperatorException("Could not acquire a valid session.", e);
            }
        } else {
            // Reached only when none of the three session sources applies.
            throw new UserError(this, "rmx_webapp_builder.not_executed_in_server_or_development");
        }

    }

    public void processAuthentication(WebAuthenticationObject authenticationObject) throws UndefinedParameterError, OperatorException {
        // check authentication
        if (authenticationObject == null || !authenticationObject.isAuthenticated()) {
            throw new OperatorException("No user logged in");
        }
        // The macro name comes from the parameter value; when the parameter is unset no macro is
        // written.
        if (isParameterSet(PARAMETER_USER_NAME_MACRO)) {
            getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_USER_NAME_MACRO), authenticationObject.getUserName());
        }
        // deliver roles table if connected
        if (userRolesOutputPort.isConnected()) {
            ExampleSetCreator creator = ROLE_SET_CREATOR.getInstance();
            for (String role : authenticationObject.getRoles()) {
                creator.setValue(USERNAME, authenticationObject.getUserName());
                creator.setValue(ROLE, role);
                creator.commit();
            }
            userRolesOutputPort.deliver(creator.finish());
        }
        // deliver user object if connected
        if (userObjectOutputPort.isConnected()) {
            userObjectOutputPort.deliver(authenticationObject);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // processAuthentication checks this parameter with isParameterSet, so leaving it unset
        // only skips the macro.
        types.add(new ParameterTypeString(PARAMETER_USER_NAME_MACRO, "The name of the macro that will be set to the name of the currently logged in user.",
                true, false));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAppBuilderExtension.PRODUCT_INFORMATION;
    }

}
