/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Selects the attributes of an example set by the operator's parameters: all, a single one, a
 * subset of names (separated by '|') or those whose name matches a regular expression.
 */
public class AttributeSubsetSelector {

	public static final String PARAMETER_FILTER_TYPE = "attribute_filter_type";
	public static final String PARAMETER_ATTRIBUTE = "attribute";
	public static final String PARAMETER_ATTRIBUTES = "attributes";
	public static final String PARAMETER_REGULAR_EXPRESSION = "regular_expression";
	public static final String PARAMETER_INVERT_SELECTION = "invert_selection";
	public static final String PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES = "include_special_attributes";

	public static final String[] FILTER_TYPES = { "all", "single", "subset", "regular_expression" };

	private final Operator operator;
	private InputPort inputPort;

	public AttributeSubsetSelector(Operator operator, InputPort inputPort) {
		this.operator = operator;
		this.inputPort = inputPort;
	}

	/**
	 * @param valueTypes
	 *            the value types offered for selection; the stand-in selects by the parameters
	 *            alone, and the operator checks the types of what is selected
	 */
	public AttributeSubsetSelector(Operator operator, InputPort inputPort, int... valueTypes) {
		this(operator, inputPort);
	}

	/** @return the selected attributes, in the order of the example set (see {@link #getSubset}) */
	public Set<Attribute> getAttributeSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded) throws UserError {
		Set<Attribute> result = new LinkedHashSet<>();
		Iterator<Attribute> attributes = getSubset(exampleSet, keepSpecialIfNotIncluded).getAttributes().allAttributes();
		while (attributes.hasNext()) {
			result.add(attributes.next());
		}
		return result;
	}

	/** @return a precondition expecting an example set at the port */
	public Precondition makePrecondition() {
		return new ExampleSetPrecondition(inputPort);
	}

	/**
	 * @return a view of the example set holding the selected attributes; special attributes are
	 *         kept where keepSpecialIfNotIncluded is set, else only where selected and included
	 */
	public ExampleSet getSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded) throws UserError {
		ExampleSet result = (ExampleSet) exampleSet.clone();
		boolean includeSpecial = operator.getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES);
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		while (roles.hasNext()) {
			AttributeRole role = roles.next();
			boolean keep = role.isSpecial() ? keepSpecialIfNotIncluded || includeSpecial && isSelected(role.getAttribute())
					: isSelected(role.getAttribute());
			if (!keep) {
				result.getAttributes().remove(role.getAttribute());
			}
		}
		return result;
	}

	private boolean isSelected(Attribute attribute) throws UserError {
		return isSelected(attribute.getName());
	}

	private boolean isSelected(String name) throws UserError {
		boolean selected;
		switch (operator.getParameterAsInt(PARAMETER_FILTER_TYPE)) {
			case 1:
				selected = name.equals(operator.getParameterAsString(PARAMETER_ATTRIBUTE));
				break;
			case 2:
				String names = operator.getParameterAsString(PARAMETER_ATTRIBUTES);
				selected = names != null && Arrays.asList(names.split("\\|")).contains(name);
				break;
			case 3:
				try {
					selected = Pattern.matches(operator.getParameterAsString(PARAMETER_REGULAR_EXPRESSION), name);
				} catch (PatternSyntaxException e) {
					throw new UserError(operator, e, 206, operator.getParameterAsString(PARAMETER_REGULAR_EXPRESSION), e.getMessage());
				}
				break;
			default:
				selected = true;
		}
		return selected != operator.getParameterAsBoolean(PARAMETER_INVERT_SELECTION);
	}

	/**
	 * @return a copy of the meta data holding the selected attributes, by the rules of
	 *         {@link #getSubset}; where the selection cannot be evaluated, all attributes
	 */
	public com.solrevex.operator.ports.metadata.ExampleSetMetaData getMetaDataSubset(
			com.solrevex.operator.ports.metadata.ExampleSetMetaData metaData, boolean keepSpecialIfNotIncluded) {
		com.solrevex.operator.ports.metadata.ExampleSetMetaData result = metaData.clone();
		boolean includeSpecial = operator.getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES);
		for (com.solrevex.operator.ports.metadata.AttributeMetaData attribute : new ArrayList<>(metaData.getAllAttributes())) {
			boolean selected;
			try {
				selected = isSelected(attribute.getName());
			} catch (UserError e) {
				// a condition that cannot be evaluated yet keeps the attribute
				selected = true;
			}
			boolean keep = attribute.isSpecial() ? keepSpecialIfNotIncluded || includeSpecial && selected : selected;
			if (!keep) {
				result.removeAttribute(result.getAttributeByName(attribute.getName()));
			}
		}
		return result;
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeCategory(PARAMETER_FILTER_TYPE, "The condition selecting the attributes.", FILTER_TYPES, 0, false));
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE, "The attribute to select.", true));
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTES, "The attributes to select, separated by '|'.", true));
		types.add(new ParameterTypeString(PARAMETER_REGULAR_EXPRESSION, "The regular expression the names of the selected attributes match.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_INVERT_SELECTION, "Selects the attributes not matching the condition instead.", false));
		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES, "Applies the condition to special attributes too.", false));
		return types;
	}
}
