/*
 * Builds the settings for a multiview, a container that shows one child view at a time.
 * generateComponent extends the container settings from the superclass with multiview options and
 * a backing variable named "$<id>_selected_view". It then registers that variable with the
 * enclosing web app creator, starting at the default view id. Each child gets a "batch" copied
 * from its id, so the default view id used as initialBatch can match a child. Static helpers let
 * other operators find a multiview by id and derive the same variable name, which is how a sidebar
 * or tab bar switches the visible view.
 */
package com.elnoza.operator.webapp.component.layout;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.BooleanSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.operator.webapp.CreateWebAppOperator;
import com.elnoza.operator.webapp.component.AbstractContainerComponentOperator;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.elnoza.parameter.InnerComponentIdSuggestionProvider;
import com.elnoza.parameters.ParameterTools;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppExpression;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeSuggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class MultiViewOperator extends AbstractContainerComponentOperator implements ViewContainerComponent {

	public static final String PARAMETER_ANIMATE = "animate";
	public static final String PARAMETER_FIT_BIGGEST = "fit_biggest";
	public static final String PARAMETER_KEEP_ALIVE = "keep_view_alive";
	private static final String PARAMETER_DEFAULT_VIEW = "default_view";

	public static final String WEBIX_FIT_BIGGEST = "fitBiggest";
	public static final String WEBIX_KEEP_VIEWS = "keepViews";
	public static final String WEBIX_INITIAL_BATCH = "initialBatch";

	@Override
	public WebAppComponentObject generateComponent() throws OperatorException {
		// Starts from the superclass settings and adds to them, so anything the container base
		// writes, such as the children under "cells", is kept.
		WebAppComponentObject component = super.generateComponent();
		String backingVariableName = getComponentBackingVariableName();

		// The default view parameter is made non-optional in getParameterTypes. Its value is used
		// both as initialBatch and as the starting value of the backing variable, so the view
		// shown first and the variable agree.
		String defaultViewId = getParameterAsString(PARAMETER_DEFAULT_VIEW);

		// animate is written only when the parameter is false, so the default of true leaves the
		// key absent, while fitBiggest and keepViews are always written with their boolean values.
		component.getComponentSettings().set("view", "multiview").set("backing_variable", backingVariableName)
				.set("dynamic_view_container", true).setIf(!getParameterAsBoolean(PARAMETER_ANIMATE), "animate", new BooleanSettingValue(false))
				.setIfNotEmpty("value", WebAppExpression.toWebAppVariableReference(backingVariableName, false))
				.set(WEBIX_INITIAL_BATCH, defaultViewId).set(WEBIX_FIT_BIGGEST, getParameterAsBoolean(PARAMETER_FIT_BIGGEST))
				.set(WEBIX_KEEP_VIEWS, getParameterAsBoolean(PARAMETER_KEEP_ALIVE));
		CreateWebAppOperator webAppCreator = getWebAppCreator();
		// The backing variable has to be declared on a CreateWebAppOperator. Without one the
		// component can't be bound, so generation stops here before any variable is defined.
		if (webAppCreator == null) {
			throw new OperatorException("No CreateWebAppOperator was found, please ensure that this operator is part of a WebApp Process");
		}
		webAppCreator.defineVariable(new Variable(backingVariableName), defaultViewId);
		return component;
	}

	/**
	 * @return the name of the variable that will be holding the value of this component
	 */
	public String getComponentBackingVariableName() throws UserError {
		return generateBackingVariableName(getComponentID());
	}

	/**
	 * Returns the default behavior for generating a webix variable of a multi view with a given id
	 *
	 * @param componentId
	 *            the name of the multiview instance
	 * @return the name of the corresponding webix variable
	 */
	public static String generateBackingVariableName(String componentId) {
		// For example, component id "main" gives "$main_selected_view". SidebarOperator calls this
		// same method, so both sides always agree on the name.
		return "$" + componentId + "_selected_view";
	}

	public static List<MultiViewOperator> findMultiViewOperators(com.solrevex.Process webappProcess, Predicate<MultiViewOperator> predict) {
		// The predicate decides which multiviews in the process are returned.
		return ComponentOperator.findComponents(webappProcess, MultiViewOperator.class, predict);
	}

	public static MultiViewOperator getMultiViewOperator(com.solrevex.Process webappProcess, String multiviewId) {
		List<MultiViewOperator> operators = findMultiViewOperators(webappProcess, multiViewOperator -> {
			// Compares against getComponentIDOrNull, so operators with no id set compare as null
			// instead of throwing.
			return Objects.equals(multiViewOperator.getComponentIDOrNull(), multiviewId);
		});
		// Returns null when nothing matches; if several share the id, the first one in the order
		// findComponents returns wins.
		return operators.isEmpty() ? null : operators.get(0);
	}

	@Override
	protected void alterSettingsForEachChild(AbstractSettingValue child, int index) {
		super.alterSettingsForEachChild(child, index);
		// Only complex children get a batch, copied from their id; setIfNotEmpty leaves batch out
		// when the id is empty. For example, a child with id "details" gets batch "details".
		if (child instanceof ComplexSettingValue) {
			((ComplexSettingValue) child).setIfNotEmpty("batch", ((ComplexSettingValue) child).get("id"));
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		ParameterTypeSuggestion innerViews = new ParameterTypeSuggestion(PARAMETER_DEFAULT_VIEW, "The view that will be displayed by default " + "before any user interactions.", new InnerComponentIdSuggestionProvider(false, true));
		innerViews.setOptional(false);
		types.add(innerViews);
		types.add(new ParameterTypeBoolean(PARAMETER_ANIMATE, "enable view change animation or disables it", true, true));
		types.add(new ParameterTypeBoolean(PARAMETER_FIT_BIGGEST, "enable view change animation or disables it", false, true));
		types.add(new ParameterTypeBoolean(PARAMETER_KEEP_ALIVE, "specifies the mode in which multiview doesn't remove inactive views when they " + "become hidden", false, true));

		// The superclass parameters are appended after this operator's own, then the id parameter
		// is pulled out and reinserted at index 0.
		types.addAll(super.getParameterTypes());
		// move the id parameter to the top
		ParameterType idParameter = ParameterTools.getParameterByKey(types, "id");
		types.remove(idParameter);
		types.add(0, idParameter);

		return types;
	}

	@Override
	public boolean isSupportingTooltip() {
		return false;
	}

	@Override
	public boolean isSettingIdRequired() {
		// An id is required because the backing variable name and lookups by other operators are
		// built from it.
		return true;
	}

	@Override
	protected boolean isSupportingMultipleContainers() {
		return false;
	}

	@Override
	protected String getContainerKey() {
		return "cells";
	}

	@Override
	protected String getContainerSubprocessName() {
		return "View";
	}

	@Override
	protected String getChildPortName() {
		return "view";
	}

	@Override
	protected int getMinNumberOfChildren() {
		// A multiview must have at least one child view.
		return 1;
	}

	@Override
	protected String getChildKey() {
		return "cells";
	}

	public MultiViewOperator(OperatorDescription description) {
		super(description);
	}
}
