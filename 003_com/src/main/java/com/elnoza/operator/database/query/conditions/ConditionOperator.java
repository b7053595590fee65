/*
 * Builds a single-column filter condition against the current table of an incoming query object.
 * The condition type parameter, an index into SQLOntology.comparingSigns, picks the XML tag of the
 * condition. That tag carries the condition value plus a table and column child. Is-in and
 * is-not-in conditions instead take a list of values from an enumeration parameter and write them
 * as child elements. At design time, a rule warns when the chosen column is not among the query's
 * attributes. Parameter dependency conditions show either the single value or the value list,
 * depending on the chosen type.
 */
package com.elnoza.operator.database.query.conditions;

import com.elnoza.objects.database.ConditionObject;
import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.parameter.DatabaseTableColumnSuggestionProvider;
import com.elnoza.tools.database.SQLOntology;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.List;

import org.w3c.dom.Element;

public class ConditionOperator extends AbstractConditionOperator {
	public static final String PARAMETER_COLUMN_NAME = "column_name";
	public static final String PARAMETER_CONDITION_TYPE_ALL = "condition_type_all";
	public static final String PARAMETER_CONDITION_VALUE = "condition_value";
	public static final String PARAMETER_FILTER = "filters";

	public static final String PARAMETER_CONDITION_VALUES = "condition_values";
	public OutputPort conditionOutput = getOutputPorts().createPort("condition");
	public InputPort queryInput = getInputPorts().createPort("query");

	public ConditionOperator(OperatorDescription description) {
		super(description);
		// Declares that the condition port produces a ConditionObject, so downstream operators see
		// output meta data before execution.
		getTransformer().addGenerationRule(conditionOutput, ConditionObject.class);

		getTransformer().addRule(new MDTransformationRule() {
			/**
			 * this method is called during meta data transformation, we can use input meta data to generate output meta data
			 */
			@Override
			public void transformMD() {

				MetaData metaData = queryInput.getMetaData();
				String selectedColumn;
				try {
					// An undefined column parameter is treated as null, which skips the column
					// check below rather than failing.
					selectedColumn = getParameterAsString(PARAMETER_COLUMN_NAME);
				} catch (UndefinedParameterError e) {
					selectedColumn = null;
				}

				if (!(metaData instanceof QueryMetaData) || selectedColumn == null) {
					return;
				}

				QueryMetaData currentMetaData = (QueryMetaData) metaData;

				// An unknown column only yields a warning, so the process can still run.
				AttributeMetaData amd = currentMetaData.getAttribute(selectedColumn);
				if (amd == null) {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "database_extension.selected_column.not_found",
							new Object[] { selectedColumn }));
				}
			}
		});
	}

	@Override
	public void doWorkAbstractConditionOperator() throws OperatorException {
		QueryObject queryObject = queryInput.getData(QueryObject.class);
		// A missing query object or one without query meta data is reported as the same invalid
		// query object error.
		if (queryObject == null) {
			throw new UserError(this, "database_extension.invalid_query_object");
		}

		// get attributes and types for condition element
		String columnName = getParameterAsString(PARAMETER_COLUMN_NAME);
		MetaData mData = queryObject.getQueryMetaData();
		if (!(mData instanceof QueryMetaData)) {
			throw new UserError(this, "database_extension.invalid_query_object");
		}

		// The condition type is stored as a category index, which the chain below compares against
		// the SQLOntology index constants.
		int selectedIndex = getParameterAsInt(PARAMETER_CONDITION_TYPE_ALL);

		QueryMetaData metaData = (QueryMetaData) mData;
		metaData = metaData.clone();

		String conditionValue = getParameterAsString(PARAMETER_CONDITION_VALUE);
		String conditionValues[] = null;

		ConditionObject conditionObject = new ConditionObject("condition");
		Element root = conditionObject.getRoot();
		Element conditionValueElement = null;

		// Each supported index maps to exactly one tag; the numeric tags cover comparison
		// operators, and the nominal tags cover string equality, membership, substring, prefix,
		// suffix and pattern tests.
		if (selectedIndex == SQLOntology.CONDITION_TYPE_EQUAL_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "numeric_equal");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_NOT_EQUAL_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "numeric_not_equal");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_LESS_THAN_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "numeric_lesser");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_LESS_OR_EQUAL_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "numeric_less_or_equal");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_GREATER_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "numeric_greater");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_GREATER_OR_EQUAL_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "numeric_greater_or_equal");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_EQUALS_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "nominal_equal");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_NOT_EQUALS_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "nominal_not_equal");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_IS_IN_INDEX) {
			// For is-in, the single value is blanked so the condition_value attribute is empty,
			// and a missing or empty value list fails with user error 205 naming the list
			// parameter.
			conditionValue = "";
			String conditionValuesAsString = getParameter(PARAMETER_CONDITION_VALUES);
			if (conditionValuesAsString == null || conditionValuesAsString.isEmpty()) {
				throw new UserError(this, 205, new Object[] { PARAMETER_CONDITION_VALUES });
			}
			// The stored enumeration string is split into its individual entries, one per value to
			// test.
			conditionValues = ParameterTypeEnumeration.transformString2Enumeration(conditionValuesAsString);
			conditionValueElement = XMLTools.addTag(root, "nominal_is_in");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_IS_NOT_IN_INDEX) {
			conditionValue = "";
			String conditionValuesAsString = getParameter(PARAMETER_CONDITION_VALUES);
			if (conditionValuesAsString == null || conditionValuesAsString.isEmpty()) {
				throw new UserError(this, 205, new Object[] { PARAMETER_CONDITION_VALUES });
			}
			conditionValues = ParameterTypeEnumeration.transformString2Enumeration(conditionValuesAsString);
			conditionValueElement = XMLTools.addTag(root, "nominal_is_not_in");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_CONTAINS_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "nominal_contains");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_DOES_NOT_CONTAIN_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "nominal_does_not_contain");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_STARTS_WITH_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "nominal_starts_with");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_ENDS_WITH_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "nominal_ends_with");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_MATCHES_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "nominal_matches");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_MISSING_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "missing");
		} else if (selectedIndex == SQLOntology.CONDITION_TYPE_NOT_MISSING_INDEX) {
			conditionValueElement = XMLTools.addTag(root, "not_missing");
		} else {
			// Any other index is rejected, so conditionValueElement is non-null in every path that
			// reaches the attribute setting below.
			throw new UserError(this, "database_extension.condition.unknown_condition_type");
		}

		conditionValueElement.setAttribute("condition_value", conditionValue);
		Element tableElement = XMLTools.addTag(conditionValueElement, "table");
		// The condition refers to the table the incoming query currently exposes, with the column
		// given by the column parameter.
		tableElement.setAttribute("name", queryObject.getCurrentTableName());
		Element columnElement = XMLTools.addTag(tableElement, "column");
		columnElement.setAttribute("name", columnName);

		// Only the is-in and is-not-in branches set conditionValues; entries a and b produce a
		// condition_values element with two condition_expert children whose value attributes are a
		// and b.
		if (conditionValues != null) {
			Element conditionValuesElement = XMLTools.addTag(conditionValueElement, "condition_values");
			for (String currentValue : conditionValues) {
				Element currentElement = XMLTools.addTag(conditionValuesElement, "condition_expert");
				currentElement.setAttribute("value", currentValue);
			}
		}

		conditionOutput.deliver(conditionObject);

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Column suggestions are drawn from the nesting connection provider together with the meta
		// data arriving at the query port.
		ParameterType type = new ParameterTypeSuggestion(PARAMETER_COLUMN_NAME, "Column that should be used for the filter", new DatabaseTableColumnSuggestionProvider(
				(Operator) ConnectionProvider.getNestingConnectionProvider(this), queryInput), false);
		types.add(type);

		type = new ParameterTypeStringCategory(PARAMETER_CONDITION_TYPE_ALL, "Type of the condition", SQLOntology.comparingSigns, "contains", false);
		// This category definition is the one added to the list; its default index 0 selects the
		// first entry of SQLOntology.comparingSigns.
		type = new ParameterTypeCategory(PARAMETER_CONDITION_TYPE_ALL, "Type of the condition", SQLOntology.comparingSigns, 0, false);
		types.add(type);

		// condition value
		type = new ParameterTypeString(PARAMETER_CONDITION_VALUE, "Condition that this column should fulfill", true);
		// The single value is shown for every type except missing, not missing, is-in and
		// is-not-in, and it is hidden while the type is undefined.
		type.registerDependencyCondition(new ParameterCondition(this, true) {

			@Override
			public boolean isConditionFullfilled() {
				int currentType;
				try {
					currentType = getParameterAsInt(PARAMETER_CONDITION_TYPE_ALL);
					if (currentType == SQLOntology.CONDITION_TYPE_MISSING_INDEX || currentType == SQLOntology.CONDITION_TYPE_NOT_MISSING_INDEX || currentType == SQLOntology.CONDITION_TYPE_IS_IN_INDEX || currentType == SQLOntology.CONDITION_TYPE_IS_NOT_IN_INDEX) {
						return false;
					}
					return true;
				} catch (UndefinedParameterError ex) {

				}

				return false;
			}
		});
		types.add(type);

		// Each entry of this list is one value to test; the list is shown only for is-in and
		// is-not-in, so exactly one of the two value parameters is visible at a time.
		type = new ParameterTypeEnumeration(PARAMETER_CONDITION_VALUES, "The condition will be checked for each entry.", new ParameterTypeString(
				PARAMETER_CONDITION_VALUE, "Condition that this column should fulfill", false), false);
		type.registerDependencyCondition(new ParameterCondition(this, true) {

			@Override
			public boolean isConditionFullfilled() {
				int currentType;
				try {
					currentType = getParameterAsInt(PARAMETER_CONDITION_TYPE_ALL);
					if (currentType == SQLOntology.CONDITION_TYPE_IS_IN_INDEX || currentType == SQLOntology.CONDITION_TYPE_IS_NOT_IN_INDEX) {
						return true;
					}
				} catch (UndefinedParameterError ex) {

				}
				return false;
			}

		});
		types.add(type);

		return types;
	}
}
