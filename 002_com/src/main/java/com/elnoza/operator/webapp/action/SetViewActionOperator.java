/*
 * Builds a set-view action for a multiview container in two ways. configureAction emits a
 * setVariable setting whose variable name is derived from the chosen multiview id and whose value
 * is the target view id. executeAction returns a SetVariableAction on that same derived variable
 * at run time. getParameterTypes chains suggestion providers through dependency conditions: the
 * location condition primes the multiview suggestions with a web app process, and the chosen
 * multiview id then gives the view suggestions their source operator. The nested condition keeps
 * the multiview parameter in step when the observed multiview's id changes.
 */
package com.elnoza.operator.webapp.action;

import com.elnoza.objects.webapp.ActionComponentObject;
import com.elnoza.operator.webapp.CreateWebAppOperator;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.elnoza.operator.webapp.component.layout.MultiViewOperator;
import com.elnoza.parameter.ComponentIdSuggestionProvider;
import com.elnoza.parameter.InnerComponentIdSuggestionProvider;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.actions.SetVariableAction;
import com.elnoza.webapp.actions.WebAppAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An action operator that instructs the {@link MultiViewOperator} component to change its view to
 * the specified target view ID.
 * 
 * @see MultiViewOperator
 */
public class SetViewActionOperator extends AbstractActionOperator {

    public static final String PARAMETER_MULTIVIEW = "multiview_id";
    public static final String PARAMETER_SELECTED_VIEW = "target_view_id";
    /**
     * Private key, unlike the two public ones; in the shown code it is read only by the dependency
     * conditions below, which use it to point the multiview suggestions at a web app process.
     */
    private static final String PARAMETER_WEB_APP_LOCATION = "webapp_process_location";

    public SetViewActionOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public ActionComponentObject configureAction() throws OperatorException {

        // Starts from the base settings built by AbstractActionOperator and adds the set-variable
        // fields on top of them.
        ActionComponentObject result = super.configureAction();

        String multiViewId = ComponentOperator.getParameterAsComponentID(this, PARAMETER_MULTIVIEW);
        // configureAction and executeAction both derive the variable name through
        // generateBackingVariableName, so both paths address the same backing variable of the
        // multiview.
        String multiViewVariable = MultiViewOperator.generateBackingVariableName(multiViewId);

        String viewComponentId = ComponentOperator.getParameterAsComponentID(this, PARAMETER_SELECTED_VIEW);
        // The three settings together describe an assignment of viewComponentId to the multiview's
        // backing variable.
        result.getComponentSettings().set("type", "setVariable").set("name", multiViewVariable).set("value", viewComponentId);

        return result;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        final ComponentIdSuggestionProvider multiviewIdSuggestionProvider = new ComponentIdSuggestionProvider(MultiViewOperator.class);

        ParameterTypeRepositoryLocation repositoryLocation =
                new ParameterTypeRepositoryLocation(PARAMETER_WEB_APP_LOCATION, "WebApp absolute repository location.", true, false, false);
        types.add(repositoryLocation);
        // The result of this condition decides whether the location parameter applies, and
        // evaluating it also primes the shared multiview suggestion provider with a process.
        repositoryLocation.registerDependencyCondition(new ParameterCondition(this, true) {

            @Override
            public boolean isConditionFullfilled() {

                // in case this operator is being used inside the Web App Creator, use the webapp
                // process from the creator.
                CreateWebAppOperator webAppCreator = ComponentOperator.getWebAppCreator((Operator) parameterHandler);
                // Inside a creator the creator's process is handed to the provider directly, and
                // the location parameter is reported as not applicable by returning false.
                if (webAppCreator != null) {
                    multiviewIdSuggestionProvider.setWebAppProcess(webAppCreator.getProcess());
                    return false;
                }

                // otherwise try using the running web app location (if any).
                if (multiviewIdSuggestionProvider.getWebAppProcess() == null && DevelopmentSession.isSessionAvailable()) {

                    try {
                        RepositoryLocation appRepositoryLocation = DevelopmentSession.getSession().getWebApp().getAppRepositoryLocation();
                        multiviewIdSuggestionProvider.setWebappProcessLocation(appRepositoryLocation);
                    } catch (OperatorException | RuntimeException | RepositoryException e) {
                        // optional.
                    }
                }
                return true;
            }
        });

        // multiview selection.
        ParameterType multiViewSelector = new ParameterTypeSuggestion(PARAMETER_MULTIVIEW,
                "The view container to bind the component value with."
                        + " Suitable containers are (but not limited to): Multiview and Tabview",
                multiviewIdSuggestionProvider, false);

        // Each evaluation re-reads the location parameter and pushes it into the shared provider,
        // so the suggestions follow edits to the location; if resolving it fails, the provider is
        // left unchanged.
        multiViewSelector.registerDependencyCondition(new ParameterCondition(this, true) {
            @Override
            public boolean isConditionFullfilled() {
                try {
                    if (parameterHandler.isParameterSet(PARAMETER_WEB_APP_LOCATION)) {
                        multiviewIdSuggestionProvider.setWebappProcessLocation(getParameterAsRepositoryLocation(PARAMETER_WEB_APP_LOCATION));
                    }
                } catch (RepositoryException | UserError e) {
                    // ignored, the location stays unset.
                }
                return true;
            }
        });
        // Registers the rename tracker so that the stored multiview id follows renames of the
        // chosen multiview component.
        multiViewSelector.registerDependencyCondition(new MultiviewIdentifierChangedParameterCondition(this, PARAMETER_MULTIVIEW, false));
        types.add(multiViewSelector);

        final InnerComponentIdSuggestionProvider viewsProvider = new InnerComponentIdSuggestionProvider(false, true);
        ParameterTypeSuggestion selectedViewParam = new ParameterTypeSuggestion(PARAMETER_SELECTED_VIEW,
                "To which view should the multiview be set.", viewsProvider, false);
        // take the source operator by the selected multiview id in the used web app process.
        selectedViewParam.registerDependencyCondition(new ParameterCondition(this, true) {

            @Override
            public boolean isConditionFullfilled() {
                try {
                    // Without a multiview id no view can be suggested, so the target view
                    // parameter is reported unfulfilled.
                    if (!parameterHandler.isParameterSet(PARAMETER_MULTIVIEW)) {
                        return false;
                    }
                    String multiviewId = parameterHandler.getParameterAsString(PARAMETER_MULTIVIEW);
                    // Reads the process that the earlier conditions placed on the shared provider;
                    // if none is set yet, the views provider keeps its previous source and the
                    // condition still passes.
                    com.solrevex.Process webappProcess = multiviewIdSuggestionProvider.getWebAppProcess();
                    if (webappProcess != null) {
                        MultiViewOperator multiView = MultiViewOperator.getMultiViewOperator(webappProcess, multiviewId);
                        if (multiView == null) {
                            // An id that names no multiview operator in the process raises a
                            // UserError, which the catch below prints and turns into false.
                            throw new UserError((Operator) parameterHandler, "rmx_webapp_builder.validation.compatible_operator",
                                    new Object[] { MultiViewOperator.class.getName() });
                        }
                        viewsProvider.setSourceOperator(multiView);
                    }

                    return true;
                } catch (UserError userError) {
                    userError.printStackTrace();
                    return false;
                }
            }
        });
        types.add(selectedViewParam);

        types.addAll(super.getParameterTypes());
        return types;
    }

    @Override
    public WebAppAction executeAction(Session session, WebApp webApp) throws OperatorException {
        // Unlike configureAction, this reads the raw string parameters rather than going through
        // getParameterAsComponentID.
        String multiviewId = getParameterAsString(PARAMETER_MULTIVIEW);
        String multiViewVariable = MultiViewOperator.generateBackingVariableName(multiviewId);
        String variableValue = session.getVariable(new Variable(multiViewVariable));

        // A null value means the session holds nothing for the multiview's backing variable, and
        // this is reported as a missing component naming the multiview id.
        if (variableValue == null) {
            throw new UserError(this, "rmx_webapp_builder.component_finder.missing", new Object[] { multiviewId });
        }

        String viewComponentId = getParameterAsString(PARAMETER_SELECTED_VIEW);
        return new SetVariableAction(new Variable(multiViewVariable), viewComponentId);
    }

    @Override
    public boolean isExecutable() {
        // Always executable, so the run-time path in executeAction is used.
        return true;

    }

    /**
     * A condition that observes the selected multiview operator and, when the component id of that
     * multiview changes, writes the new id into the multiview parameter of the handling operator.
     */
    public static class MultiviewIdentifierChangedParameterCondition extends ParameterCondition {
        /**
         * observer is the listener currently attached to the tracked multiview, and multiviewId is
         * the id it was attached for; multiviewId stays null until the first evaluation that finds
         * the parameter set.
         */
        Observer<Operator> observer;
        /**
         * The same object as parameterHandler, held with the Operator type so the surrounding
         * process can be reached.
         */
        final Operator self;
        String multiviewId;
        String multiviewParameterKey;

        public MultiviewIdentifierChangedParameterCondition(Operator parameterHandler, String multiviewParameterKey, boolean becomeMandatory) {
            super(parameterHandler, becomeMandatory);
            this.self = parameterHandler;
            this.multiviewParameterKey = multiviewParameterKey;
        }

        @Override
        public boolean isConditionFullfilled() {
            try {
                // An unset parameter leaves any existing observer attached and never blocks the
                // parameter.
                if (!parameterHandler.isParameterSet(multiviewParameterKey)) {
                    return true;
                }


                String multiviewIdFromParameter = parameterHandler.getParameterAsString(multiviewParameterKey);
                // if the selected stays the same - do nothing.
                if (multiviewId == null || !multiviewId.equals(multiviewIdFromParameter)) {
                    // Example: the parameter changes from "mv1" to "mv2". The observer is removed
                    // from the multiview whose id is "mv1", and a new one is added to the
                    // multiview with id "mv2". If no operator still has the id "mv1", the old
                    // observer stays attached.
                    boolean removeOldObserver = multiviewId != null;
                    String oldMultiviewId = multiviewId;
                    // remove the observer from the previous selected multiview.
                    if (removeOldObserver) {
                        Optional<Operator> oldOperator = self.getProcess().getAllOperators().stream()
                                .filter(operator -> operator instanceof MultiViewOperator
                                        && Objects.equals(((MultiViewOperator) operator).getComponentIDOrNull(), oldMultiviewId))
                                .findFirst();
                        oldOperator.ifPresent(operator -> operator.removeObserver(observer));
                    }
                    // now observe the new multiview's changes.
                    multiviewId = multiviewIdFromParameter;
                    // If no multiview has the new id, no observer is attached, but multiviewId is
                    // still updated, so the same id is not searched again until the parameter
                    // changes.
                    Optional<Operator> query = self.getProcess().getAllOperators().stream()
                            .filter(operator -> operator instanceof MultiViewOperator
                                    && Objects.equals(((MultiViewOperator) operator).getComponentIDOrNull(), multiviewId))
                            .findFirst();
                    if (query.isPresent()) {
                        MultiViewOperator multiView = (MultiViewOperator) query.get();
                        this.observer = (Observable<Operator> observable, Operator arg) -> {
                            // Compares against the currently tracked id. A rename writes
                            // the new id into the parameter and into multiviewId, so the next
                            // evaluation sees no change and leaves this observer in place.
                            if (arg instanceof MultiViewOperator && !Objects.equals(multiviewId, ((MultiViewOperator) arg).getComponentIDOrNull())) {
                                String componentID = ((MultiViewOperator) arg).getComponentIDOrNull();
                                // Writing the new id into the parameter keeps the saved multiview
                                // id valid after a rename; the lambda reads the multiviewId field
                                // at call time, not at creation.
                                parameterHandler.setParameter(multiviewParameterKey, componentID);
                                multiviewId = componentID;
                            }
                        };
                        multiView.addObserver(this.observer, false);
                    }
                }
            } catch (UndefinedParameterError undefinedParameterError) {
                // An undefined parameter is only printed, and the condition still returns true.
                undefinedParameterError.printStackTrace();
            }
            return true;
        }
    }
}
