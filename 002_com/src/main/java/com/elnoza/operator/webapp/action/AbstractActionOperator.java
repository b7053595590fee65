package com.elnoza.operator.webapp.action;

import com.elnoza.objects.webapp.ActionComponentObject;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.elnoza.operator.webapp.session.UndefinedSessionException;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.SessionProvider;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.WebAppException;
import com.elnoza.webapp.WebAppSession;
import com.elnoza.webapp.actions.WebAppAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * This is an abstract operator, that does the basics regarding an action for an operator that is
 * attached to a {@link WebApp} component.
 * 
 * A subclass of this operator should implement the methods
 * <ul>
 * <li>{@link #configureAction()} (which defaults to {@link AbstractActionOperator#configureAction()})
 * configures the operator itself, i.e. the fields which parameters or settings related to the operator.
 * The default method only adds a <i>direct-flag</i>, indicating whether the changes of the action
 * should be reflected directly.
 * </li>
 * 
 * 
 * <li>{@link #executeAction(Session, WebApp)} should implement the execution of the operator. WebApp and Session are
 * given for access purposes.
 * </li>
 * <li>{@link #getParameterTypes()} (which defaults to {@link AbstractActionOperator#getParameterTypes()})
 * should returns latter of the subclass extended by a super call</li>
 * </ul>
 * 
 * Alternatively, overriding {@link #doWork()} should NEVER be needed.
 * 
 * 
 */
public abstract class AbstractActionOperator extends Operator {

    /**
     * Key of the parameter deciding whether the changes of this action are reflected directly.
     */
    public static final String                PARAMETER_REFLECT_CHANGES_DIRECTLY = "reflect_changes_directly";


    /**
     * The "action" port gets a component only at configuration time; execution runs deliver
     * nothing to it.
     */
    protected final OutputPort                componentOutputPort                = getOutputPorts().createPort("action");

    /**
     * Extendable "through" port pairs. doWork forwards each connected input unchanged to its
     * matching output before either branch runs.
     */
    private OneToOneExtender                  throughPorts                       = new OneToOneExtender("through",
            getInputPorts(), getOutputPorts()).startAndReturn();

    public AbstractActionOperator(OperatorDescription description) {
        super(description);

        // Declares an ActionComponentObject on the action port for meta-data, though only
        // configuration runs deliver one.
        this.getTransformer().addGenerationRule(componentOutputPort, ActionComponentObject.class);

        // we add a complete pass-through rule since we do not need to change anything regarding the
        // meta-data
        this.getTransformer().addRule(throughPorts.makePassThroughRule());
    }

    /**
     * This method defines the properties of this Action of a subclass. To have an agreed
     * configuration scheme for all actions, we encapsulate the configurations building in this
     * method with the following attributes held at the {@link ActionComponentObject}:
     * <ul>
     * <li>The type of this action</li>
     * <li>If the action should be reflected directly</li>
     * </ul>
     * 
     * @throws OperatorException
     */
    public ActionComponentObject configureAction() throws OperatorException {
        ActionComponentObject component = new ActionComponentObject();
        // Server-only actions are always direct. Short-circuiting means the flag is read only when
        // getParameterTypes has registered it, which happens only for operators that are not
        // server-only.
        component.getComponentSettings().set("direct", isServerOnly() || getParameterAsBoolean(PARAMETER_REFLECT_CHANGES_DIRECTLY));
        return component;
    }

    /**
     * Implement the actual execution of the action here. For further configuration you can use
     * {@link #configureAction()}.
     */
    public abstract WebAppAction executeAction(Session session, WebApp webApp) throws OperatorException;

    /**
     * @return true if the action can be run at runtime, false otherwise
     */
    public boolean isExecutable() {
        return true;
    }

    /**
     * @return true if the action can be configured without actually running the process, i.e. at
     *         build time
     */
    public boolean isConfigurable() {
        return true;
    }

    /**
     * @return true if the operator runs only server side
     */
    // used to provide "direct" setting
    public boolean isServerOnly() {
        // The default true hides the reflect-changes parameter and forces "direct" to true.
        // Subclasses return false to offer the parameter.
        return true;
    }


    /**
     * Returns a list of controllable parameters for this operator.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        // Subclasses build their own list first and append this one, so their parameters come
        // before the inherited ones.
        List<ParameterType> types = super.getParameterTypes();
        // add the direct setting
        if (!isServerOnly()) {
            types.add(new ParameterTypeBoolean(PARAMETER_REFLECT_CHANGES_DIRECTLY,
                    "If this action affected objects or variables should been directly reflected to the Server.", true));
        }
        return types;
    }


    /**
     * It distinguishes between the configuration and the execution time of the process. At
     * configurationTime, a {@link ActionComponentObject} containing all necessary information is
     * delivered. At other time, the given {@link Session} from the environment is used to execute
     * the action. For actual implementation of the action the operator itself, this superclass'
     * default methods are used.
     * 
     */
    @Override
    public void doWork() throws OperatorException {

        // at this position, the operator passes all incoming objects (that can be passed) through;
        // for the child operator, it is not necessary to extend the IO behavior
        throughPorts.passDataThrough();

        // Configuration and execution are told apart only by whether a web app creator is
        // reachable from this operator.
        if (atConfigurationTime()) {

            // actions that cannot be configured at build time are rejected here
            if (!isConfigurable()) {
                throw new UserError(this, "rmx_webapp_builder.backend.action_only_for_execution");
            }

            ActionComponentObject component = configureAction();
            componentOutputPort.deliver(component);

        } else {

            // at execution time the DevelopmentSession is preferred; otherwise the WebAppSession
            // of the session provider is used

            if (!isExecutable()) {
                throw new UserError(this, "rmx_webapp_builder.backend.action_only_for_configuration");
            }

            // A development session takes precedence over the process's session provider. If
            // neither is present, the action is not run.
            if (DevelopmentSession.isSessionAvailable()) {

                processSession(DevelopmentSession.getSession());
            } else if (SessionProvider.isSessionProvider(getProcess())) {

                WebAppSession session;
                try {
                    // The provider is queried by class name. A null result is reported as an
                    // undefined session, but a reflection failure during the lookup ends the call
                    // without running the action.
                    session = (WebAppSession) SessionProvider.getSession(getProcess(), WebAppSession.class.getName());
                    if (session == null) {
                        throw new UndefinedSessionException(getName());
                    }
                    processSession(session);
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    // nothing to do here
                }
            }
        }
    }

    /*
     * Implements the main functionality that is called if at time of execution a session is
     * available
     */
    private void processSession(WebAppSession session) throws OperatorException {
        // A WebAppException from the subclass or from the returned action is wrapped, so the
        // process fails with an OperatorException.
        try {
            WebAppAction action = executeAction(session, session.getWebApp());
            // action could be null if the action was already executed via side-effects
            if (action != null) {
                action.performAction(session);
            }
        } catch (WebAppException e) {
            throw new OperatorException("Execution of process caused error.", e);
        }
    }


    protected boolean atConfigurationTime() {

        // Any non-null creator counts as configuration time; everything else is treated as
        // execution.
        return ComponentOperator.getWebAppCreator(this) != null;
    }

}
