/*
 * Builds a sidebar navigation menu that switches the view of a chosen multiview. Each menu item is
 * given an id that is either a view id inside that multiview or, for entries that parse as a URL,
 * a link with a generated "$_external" id. The select_variable setting references the multiview's
 * backing variable, and an AfterSelect action sets that variable to the event value, so choosing
 * an item changes the shown view. In the parameter editor the multiview parameter suggests ids of
 * enabled multiviews that have an id. A dependency condition on the menu items points their view
 * suggestions at the selected multiview.
 */
package com.elnoza.operator.webapp.component.layout;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.operator.webapp.component.AbstractComponentOperator;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.elnoza.operator.webapp.component.WebixResources;
import com.elnoza.operator.webapp.component.control.AbstractControlComponentOperator;
import com.elnoza.parameter.InnerComponentIdSuggestionProvider;
import com.elnoza.parameter.ParameterTypeIcon;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppExpression;
import com.elnoza.webapp.actions.SetVariableAction;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.ProgressListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SidebarOperator extends AbstractComponentOperator {

	public static final String PARAMETER_ITEMS = "menu_items";
	public static final String PARAMETER_POSITION = "position";
	public static final String PARAMETER_MULTIVIEW = "multiview_id";
	public static final String WEBIX_SELECT_VARIABLE = "select_variable";

	public SidebarOperator(OperatorDescription description) {
		super(description);
		// Declares that the component output port produces a WebAppComponentObject.
		getTransformer().addGenerationRule(componentOutputPort, WebAppComponentObject.class);
	}

	@Override
	public WebAppComponentObject generateComponent() throws OperatorException {
		WebAppComponentObject component = super.generateComponent();
		String multiviewId = getParameterAsComponentID(PARAMETER_MULTIVIEW);
		// Uses the same naming rule as MultiViewOperator, so this sidebar writes into the variable
		// the multiview reads.
		String multiviewVariableId = MultiViewOperator.generateBackingVariableName(multiviewId);
		// Any position other than exactly "left" is written as "right".
		component.getComponentSettings().set("view", "sidebar").set("navigation", true)
				// menu item id as value
				.set(WEBIX_SELECT_VARIABLE, WebAppExpression.toWebAppVariableReference(multiviewVariableId, true))
				.set(PARAMETER_POSITION, "left".equals(getParameterAsString(PARAMETER_POSITION)) ? "left" : "right");

		ListSettingValue items = new ListSettingValue();
		// Each row holds the item title and a tupel string that decodes to the view (or URL) and
		// an optional icon.
		List<String[]> itemsList = getParameterList(PARAMETER_ITEMS);
		for (String[] titleAndTupel : itemsList) {
			ComplexSettingValue item = new ComplexSettingValue();
			item.set("value", getTranslatedString(titleAndTupel[0]));
			// For example, a tupel holding view "reports" and an icon gives id "reports" plus that
			// icon; a tupel with only a view yields a one-element array and no icon.
			String[] tupelPair = ParameterTypeTupel.transformString2Tupel(titleAndTupel[1]);
			String viewComponentId = tupelPair[0];
			// checking for URL.
			try {
				// trying to see if value is a valid url
				new URL(viewComponentId);
				// The original URL is kept as the link before the id is replaced below.
				item.set("link", viewComponentId);
				// external links get a generated unique id
				viewComponentId = "$_external" + ComponentOperator.generateID();
			} catch (MalformedURLException e) {
				// it is not a url, so we keep the value
			}
			// External items carry a generated id, so selecting them can't match any view of the
			// multiview.
			item.set("id", viewComponentId);
			// The icon is optional; it is set only when the tupel has a second part.
			if (tupelPair.length > 1) {
				item.set("icon", tupelPair[1]);
			}

			items.add(item);
		}
		// The action sets the multiview's backing variable to "{0}", the first value the event
		// passes, which for webix AfterSelect is the selected item id.
		SetVariableAction setVariableAction = new SetVariableAction(new Variable(multiviewVariableId), "{0}");
		setVariableAction.setSync(false);
		ComplexSettingValue action = setVariableAction.asSettingValue().set("direct", true);

		// Attaches the variable action to the sidebar's AfterSelect event, replacing nothing else
		// in the settings.
		AbstractControlComponentOperator.setEventActions(component.getComponentSettings(), WebixResources.WebixEvents.AfterSelect.toString(),
				new ListSettingValue(action));
		// Items are added after the loop as one list, in parameter order.
		component.getComponentSettings().set("data", items);

		return component;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		ParameterType multiviewSelector = new ParameterTypeSuggestion(PARAMETER_MULTIVIEW, "The MultiView to bind the " + "component value with.",
				new SuggestionProvider<String>() {

					@Override
					public List<String> getSuggestions(Operator op, ProgressListener pl) {
						// Only enabled multiviews with an id set are offered; any whose id lookup
						// throws UserError are left out of the list.
						List<MultiViewOperator> operators = MultiViewOperator.findMultiViewOperators(SidebarOperator.this.getProcess(),
								multiViewOperator -> multiViewOperator.isEnabled() && multiViewOperator.isParameterSet("id"));
						List<String> list = new ArrayList<>();
						for (MultiViewOperator operator : operators) {
							try {
								list.add(operator.getComponentID());
							} catch (UserError e) {

							}
						}
						return list;
					}

					@Override
					public ResourceAction getAction() {
						return null;
					}
				}, false);
		types.add(multiviewSelector);
		types.add(
				new ParameterTypeStringCategory(PARAMETER_POSITION, "Sets the position of sidebar.", new String[]{"left", "right"}, "left"));
		InnerComponentIdSuggestionProvider provider = new InnerComponentIdSuggestionProvider(false, true);
		// Each row is a title followed by a tupel of a view suggestion and an icon.
		ParameterType menuItems = new ParameterTypeList(PARAMETER_ITEMS, "Defines Menu items : starting with the title of the menu item, " + "followed by the " + "view to navigate to at last, " + "a corresponding icon.",
				new ParameterTypeString("title", "menu item title will be displayed text to user"), new ParameterTypeTupel("corresponding view and icon", "which view to navigate to, icon", new ParameterType[]{new ParameterTypeSuggestion("view", "which view to navigate to.", provider), new ParameterTypeIcon("icon", "")}), false);
		menuItems.setOptional(false);
		// points the view suggestions at the selected multiview
		menuItems.registerDependencyCondition(new ParameterCondition(getParameterHandler(), true) {
			@Override
			public boolean isConditionFullfilled() {
				try {
					if (parameterHandler.isParameterSet(PARAMETER_MULTIVIEW)) {
						String multiviewId = parameterHandler.getParameterAsString(PARAMETER_MULTIVIEW);
						// get the operator
						MultiViewOperator multiView = MultiViewOperator.getMultiViewOperator(SidebarOperator.this.getProcess(), multiviewId);
						if (multiView == null) {
							throw new UserError((Operator) parameterHandler, "rmx_webapp_builder.validation.compatible_operator",
									MultiViewOperator.class.getName());
						}

						provider.setSourceOperator(multiView);
						return true;
					} else {
						return false;
					}
				} catch (UserError userError) {
					userError.printStackTrace();
				}
				return false;
			}
		});

		types.add(menuItems);
		types.addAll(super.getParameterTypes());
		// Every parameter, including those from the superclass, is shown outside expert mode.
		for (ParameterType typeI : types) {
			typeI.setExpert(false);
		}

		return types;
	}
}
