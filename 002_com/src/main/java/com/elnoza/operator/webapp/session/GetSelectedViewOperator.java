/*
 * Reads the id of the view currently selected in a chosen view container from the web app session
 * and stores it in a process macro, passing any connected data through unchanged. doWork turns the
 * container id into its backing variable name using MultiViewOperator, looks that variable up in
 * the session, and writes the value to the macro named by a parameter. getParameterTypes shares
 * one suggestion provider between an internal web app location parameter and the container
 * dropdown, and fills in its app location as the dependency conditions are checked. Execution goes
 * through the superclass, so in development mode the development session is read.
 */
package com.elnoza.operator.webapp.session;

import com.elnoza.operator.webapp.action.SetViewActionOperator;
import com.elnoza.operator.webapp.component.layout.MultiViewOperator;
import com.elnoza.parameter.ComponentIdSuggestionProvider;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppSession;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.util.List;

/**
 * An operator that injects the current value of a specific variable, saved in the provided id
 * macro.
 *
 */
public class GetSelectedViewOperator extends AbstractSessionOperator {

	/**
	 * The name of the parameter in which the macro id that will hold the id of the selected view
	 * should be provided.
	 */
	public static final String PARAMETER_VIEW_ID_MACRO = "view_id_macro";

	/**
	 * The parameter used to show a dropdown menu for all components in the repository.
	 */
	public static final String PARAMETER_MULTIVIEW = "multiview_id";

	/**
	 * The (internal) param used keep a reference to original webapp location for suggeste.
	 */
	private static final String PARAMETER_WEB_APP_LOCATION = "webapp_process_location";

	/**
	 * Field initializers run after super() but before the constructor body, so the started
	 * extender already exists when the constructor registers its pass-through rule.
	 */
	public OneToOneExtender throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();

	public GetSelectedViewOperator(OperatorDescription description) {
		super(description);
		getTransformer().addRule(throughExtender.makePassThroughRule());
	}

	@Override
	protected void doWork(WebAppSession session) throws OperatorException {
		// Both values come straight from parameters; an unset macro name or container id is not
		// checked here.
		String macroName = getParameterAsString(PARAMETER_VIEW_ID_MACRO);
		String multiviewId = getParameterAsString(PARAMETER_MULTIVIEW);

		String variableName = MultiViewOperator.generateBackingVariableName(multiviewId);
		String variableValue = session.getVariable(new Variable(variableName));
		// A null value means this session holds no selection for that container, so the run fails
		// with an error naming the container id.
		if (variableValue == null) {
			throw new UserError(this, "rmx_webapp_builder.component_finder.missing", multiviewId);
		}
		// The macro is set before data is passed on, so downstream operators that reference the
		// macro name see the view id.
		this.getProcess().getMacroHandler().addMacro(macroName, variableValue);
		throughExtender.passDataThrough();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// One provider instance is captured by both anonymous conditions below, so the location
		// either of them sets feeds the dropdown's suggestions.
		final ComponentIdSuggestionProvider idSuggestionProvider = new ComponentIdSuggestionProvider(MultiViewOperator.class);
		ParameterTypeRepositoryLocation repositoryLocation = new ParameterTypeRepositoryLocation(PARAMETER_WEB_APP_LOCATION,
				"WebApp absolute repository location.", true, false, false);
		// The condition always reports fulfilled; its check is used only for its side effect on
		// the suggestion provider.
		repositoryLocation.registerDependencyCondition(new ParameterCondition(this, true) {

			@Override
			public boolean isConditionFullfilled() {
				if (DevelopmentSession.isSessionAvailable()) {
					try {
						// Only an unset location falls back to the development app, so an explicit
						// value applied by the condition below is not overwritten; failures leave
						// the provider's previous location in place.
						if (!parameterHandler.isParameterSet(PARAMETER_WEB_APP_LOCATION)) {
							// if development mode is available assume default config for development
							// use of this location
							RepositoryLocation appRepositoryLocation = DevelopmentSession.getSession()
									.getWebApp()
									.getAppRepositoryLocation();
							idSuggestionProvider.setWebappProcessLocation(appRepositoryLocation);
						}
					} catch (OperatorException | RepositoryException e) {
						// ignore
					}
				}
				return true;
			}

		});
		types.add(repositoryLocation);

		ParameterType multiViewSelector = new ParameterTypeSuggestion(PARAMETER_MULTIVIEW,
				"The view container to bind the component value with. Suitable containers are (but not limited to): "
						+ "Multiview and Tabview",
				idSuggestionProvider, false);
		// This condition also always returns true, and when the location parameter is set it
		// copies that location into the shared provider.
		multiViewSelector.registerDependencyCondition(new ParameterCondition(getParameterHandler(), PARAMETER_WEB_APP_LOCATION, true) {

			@Override
			public boolean isConditionFullfilled() {
				try {
					if (parameterHandler.isParameterSet(PARAMETER_WEB_APP_LOCATION)) {
						idSuggestionProvider.setWebappProcessLocation(getParameterAsRepositoryLocation(PARAMETER_WEB_APP_LOCATION));
					}
				} catch (UserError | RepositoryException userError) {
					userError.printStackTrace();
				}
				return true;
			}
		});
		// Also attaches SetViewActionOperator's condition for PARAMETER_MULTIVIEW, the same
		// condition class that operator uses for its container id.
		multiViewSelector.registerDependencyCondition(new SetViewActionOperator.MultiviewIdentifierChangedParameterCondition(this, PARAMETER_MULTIVIEW, false));
		types.add(multiViewSelector);

		types.add(new ParameterTypeString(PARAMETER_VIEW_ID_MACRO,
				"The name of the macro that will be set to the id of the currently selected view.", false, false));
		return types;
	}

}
