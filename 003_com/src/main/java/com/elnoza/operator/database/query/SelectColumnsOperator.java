package com.elnoza.operator.database.query;

import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.parameter.DatabaseTableColumnSuggestionProvider;
import com.elnoza.tools.XMLToolsAdvanced;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeParameterPrecondition;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.XMLException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Sets the selected columns of a query. Names come either from the select_columns list or from the
 * values of one attribute of an example set at the extra input port.
 */
public class SelectColumnsOperator extends AbstractQueryBuildingOperator {

	public InputPort exampleSetInput = getInputPorts().createPort("example set");

	private static final String PARAMETER_COLUMNS_COLLECTION = "select_columns";

	private static final String PARAMETER_COLUMN_NAME = "selected_column";

	private static final String PARAMETER_USE_EXAMPLE_SET_INPUTPORT = "select_by_example_set";

	private static final String PARAMETER_COLUMN_ATTRIBUTE_NAME = "column_attribute";

	public SelectColumnsOperator(OperatorDescription description) {
		super(description);
		// Lets the setup check verify the chosen column_attribute against the example set
		// metadata.
		exampleSetInput.addPrecondition(new AttributeParameterPrecondition(exampleSetInput, this, PARAMETER_COLUMN_ATTRIBUTE_NAME));
	}

	@Override
	public QueryObject doWork(QueryObject queryObject) throws OperatorException {
		boolean useExampleSet = getParameterAsBoolean(PARAMETER_USE_EXAMPLE_SET_INPUTPORT);
		LinkedHashSet<String> selectedColumns = new LinkedHashSet<>();
		if (useExampleSet) {
			// now we can check the input for the specific attribute
			ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
			Iterator<Example> examplesIterator = exampleSet.iterator();
			String columnAttributeName = getParameterAsString(PARAMETER_COLUMN_ATTRIBUTE_NAME);
			if (columnAttributeName == null) {
				throw new UserError(this, 205, PARAMETER_COLUMN_ATTRIBUTE_NAME);
			}
			// The search covers all attributes, special ones included. No match fails with error
			// 160.
			Iterator<Attribute> columnsIterator = exampleSet.getAttributes().allAttributes();
			Attribute selectedAttribute = null;
			while (columnsIterator.hasNext()) {
				Attribute currentAttribute = columnsIterator.next();
				if (currentAttribute.getName().equals(columnAttributeName)) {
					selectedAttribute = currentAttribute;
					break;
				}
			}
			if (selectedAttribute == null) {
				throw new UserError(this, 160, columnAttributeName);
			}
			while (examplesIterator.hasNext()) {
				Example example = examplesIterator.next();
				// Each example's value becomes one column name. Repeated values collapse into one,
				// keeping first-seen order.
				selectedColumns.add(example.getValueAsString(selectedAttribute));
			}
		} else {
			// get selected columns
			String columns = getParameterAsString(PARAMETER_COLUMNS_COLLECTION);
			String[] currentColumns = ParameterTypeEnumeration.transformString2Enumeration(columns);
			for (String currentColumn : currentColumns) {
				// Only the first tuple element is used as the column name, and repeats collapse.
				selectedColumns.add(ParameterTypeTupel.transformString2Tupel(currentColumn)[0]);
			}
		}

		// if there is no column select, it can't work
		if (selectedColumns == null || selectedColumns.size() == 0) {
			throw new UserError(this, "database_extension.no_columns_selected");
		}

		// get the select-tag
		Element selectElement;
		try {
			// A missing select tag is created, so the count below includes it.
			selectElement = XMLToolsAdvanced.getUniqueChildElement(queryObject.getRoot(), "select");
			// even if there is no select-tag
			if (selectElement == null) {
				// add a select tag
				selectElement = XMLTools.addTag(queryObject.getRoot(), "select");
			}
		} catch (XMLException e) {
			// there is a hierarchical problem in the XML
			throw new UserError(this, "database_extension.invalid_query_object");
		}

		// check if there is one table in query yet
		boolean createNest = false;
		// A nest is needed when the number of select and select_all tags under the root differs
		// from the select tag's child count. Example: one select tag holding one table gives 1 and
		// 1, so no nest. Holding two tables gives 1 and 2, so the query is nested first.
		int numberOfTableSelections = 0;

		numberOfTableSelections += XMLToolsAdvanced.getChildElements(queryObject.getRoot(), "select").size();

		numberOfTableSelections += XMLToolsAdvanced.getChildElements(queryObject.getRoot(), "select_all").size();

		// a new nest is needed if the number of select and select_all tags differs from the number
		// of child elements of the select-tag
		createNest = numberOfTableSelections != XMLToolsAdvanced.getAllChildElements(selectElement).size();
		// check if the select-tag contains a select_all-tag
		try {
			// A select_all inside the select tag means no nest. A failed lookup forces a nest.
			if (XMLToolsAdvanced.getUniqueChildElement(selectElement, "select_all") != null) {
				// a single select_all inside the select-tag needs no new nest
				createNest = false;
			}
		} catch (XMLException e1) {
			createNest = true;
		}

		LinkedHashMap<String, LinkedHashSet<String>> mappedSelectedColumns;

		// if we need to establish a nest
		if (createNest) {

			mappedSelectedColumns = new LinkedHashMap<>();
			mappedSelectedColumns.put(queryObject.getCurrentTableName(), selectedColumns);
			// The returned name is the table name from before nesting. The entry is re-keyed from
			// it to the current table name read afterwards.
			String oldTableName = queryObject.createNestWithoutRenaming(mappedSelectedColumns);
			mappedSelectedColumns.remove(oldTableName);
			mappedSelectedColumns.put(queryObject.getCurrentTableName(), selectedColumns);
		} else {
			// get the current "rainbow table"
			LinkedHashMap<String, LinkedHashSet<String>> mappedTableToColumns = queryObject.getMappedTablesWithColumns();
			// The copy lets found columns be crossed off, so a column present in several tables
			// goes only to the first one in map order.
			LinkedHashSet<String> selectedColumnsClone = (LinkedHashSet<String>) selectedColumns.clone();
			mappedSelectedColumns = new LinkedHashMap<>();
			// check for every table the columns that already exist and will be selected
			for (String table : mappedTableToColumns.keySet()) {
				for (String currentColumn : mappedTableToColumns.get(table)) {
					// if the column that exists in a table was also chosen
					if (selectedColumnsClone.contains(currentColumn)) {
						// add this to the table
						LinkedHashSet<String> currentColumns = mappedSelectedColumns.get(table);
						if (currentColumns == null) {
							currentColumns = new LinkedHashSet<>();
						}
						currentColumns.add(currentColumn);
						mappedSelectedColumns.put(table, currentColumns);
						// remove from "to be checked"
						selectedColumnsClone.remove(currentColumn);
					}
				}
			}

			// if there are still columns to process
			// attention, if there are all columns selected
			// but one column was renamed, this will be count as an extra column
			if (!selectedColumnsClone.isEmpty()) {
				// take the table name if there is only a single table
				String tableName = null;
				// Columns found in no table go to the only table. With several or no tables they
				// go to the alias of the from tag's table, and without that table this fails.
				if (mappedTableToColumns.keySet().size() == 1) {
					tableName = mappedTableToColumns.keySet().iterator().next();
				}
				// there is no table name (selected or alias) given
				if (tableName == null) {
					// take the alias of the table inside the from tag
					Element currentElement;
					try {
						currentElement = XMLToolsAdvanced.getUniqueChildElement(queryObject.getRoot(), "from");
						Element fromElement = XMLToolsAdvanced.getUniqueChildElement(currentElement, "table");
						if (fromElement == null) {
							tableName = null;
						} else {
							// take alias name
							tableName = fromElement.getAttribute("as");
						}

					} catch (XMLException e) {
						// any XML problem... stop here
						throw new UserError(this, "database_extension.select_columns.no_selected_table_found");
					}
					// if the table name was not set before throw problem
					if (tableName == null) {
						throw new UserError(this, "database_extension.select_columns.no_selected_table_found");
					}

				}

				// add all remaining columns, not sorted to the tables
				for (String column : selectedColumnsClone) {
					LinkedHashSet<String> currentColumns = mappedSelectedColumns.get(tableName);
					if (currentColumns == null) {
						currentColumns = new LinkedHashSet<>();
					}
					currentColumns.add(column);
					mappedSelectedColumns.put(tableName, currentColumns);
				}
			}

			// The select tag is cleared and rebuilt from the mapping, and every column is written
			// with its alias equal to its name. Aliases previously in the select tag are therefore
			// replaced.
			XMLToolsAdvanced.deleteTagContents(selectElement, "select_all");
			// clear the select-tag
			XMLToolsAdvanced.deleteTagContents(selectElement, "table");

			// add all tables sorted by there columns in there
			// and create the corresponding df-column names
			for (String tableName : mappedSelectedColumns.keySet()) {
				Element child = XMLTools.addTag(selectElement, "table");

				child.setAttribute("name", tableName);

				for (String columnName : mappedSelectedColumns.get(tableName)) {
					Element element = XMLTools.addTag(child, "column");
					element.setAttribute("name", columnName);
					element.setAttribute("as", columnName);
				}
			}
		}

		// Unlike renaming, a UserError from the metadata update propagates here.
		modfiyMetaData(queryObject, this.getProcess().getRepositoryAccessor());
		queryObject.setMappedTablesWithColumns(mappedSelectedColumns);
		return queryObject;
	}

	/**
	 * Metadata is only computed once a nest exists. Otherwise, or for input that is not query
	 * metadata, null is returned. Only the select_columns list is read here, not the example set
	 * values.
	 */
	@Override
	public MetaData modifyResultingMetaData(MetaData metaData, QueryMetaData resultingMetaData) {
		// the QueryMetaData just can be known from now on if there is a given nest
		// this checks the current metaData and map them to the new one if there is a selection of
		// attributes
		if (getNest() != null) {
			QueryMetaData oldMetaData = null;
			QueryMetaData newMetaData = null;
			// first: correct input types
			if (metaData instanceof QueryMetaData) {
				oldMetaData = (QueryMetaData) metaData;
				newMetaData = oldMetaData.cloneWithoutAttributes();
				newMetaData.removeAllAttributes();

				String selectedAttributesAsString = null;
				try {
					// get the parameter list
					selectedAttributesAsString = getParameterAsString(PARAMETER_COLUMNS_COLLECTION);
				} catch (UndefinedParameterError e) {
					return null;
				}
				String[] selectedAttributes = ParameterTypeEnumeration.transformString2Enumeration(selectedAttributesAsString);
				// Each selected name adds one attribute: the known metadata if present, else a new
				// attribute with just the name. Names chosen twice and names missing from the
				// input each raise a setup error but are still added.
				for (String currentAttribute : selectedAttributes) {
					// translate
					currentAttribute = ParameterTypeTupel.transformString2Tupel(currentAttribute)[0];
					// get metaData
					AttributeMetaData currentAttributeMetaData = oldMetaData.getAttribute(currentAttribute);

					// TEST PART
					// if an attribute was selected several times
					Collection<AttributeMetaData> currentAttributes = newMetaData.getAttributes();
					// just check among the new attributes to not count attributes twice in two
					// tables
					for (AttributeMetaData attribute : currentAttributes) {
						// if the current attribute from the new selection was already selected
						if (attribute.getName().equals(currentAttribute)) {
							// add an error that it appeared multiple times
							addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
									"The column '" + currentAttribute + "' was selected multiple times.", new Object[] {}));
						}
					}

					// check whether the selected attribute is provided by the input
					currentAttributes = oldMetaData.getAttributes();
					boolean isProvided = false;
					for (AttributeMetaData attribute : currentAttributes) {
						if (attribute.getName().equals(currentAttribute)) {
							isProvided = true;
						}
					}
					// if this column was not present
					if (!isProvided) {
						// there has to be some error thrown
						addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "The column '" + currentAttribute
								+ "' wasn't provided in the MetaData. It may not be available.", new Object[] {}));
					}

					// ACTUAL PART
					if (currentAttributeMetaData == null) {
						newMetaData.addAttribute(currentAttribute, null);

					} else {
						newMetaData.addAttribute(currentAttributeMetaData);
					}

				}
			}
			if (newMetaData != null) {
				newMetaData.addToHistory(queryObjectOutput);
			}
			return newMetaData;
		} else {
			return null;
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeBoolean useSetType = new ParameterTypeBoolean(PARAMETER_USE_EXAMPLE_SET_INPUTPORT,
				"This Operator will gather the selected Attributes from the provided ExampleSet if this Parameter is enabled.", false, false);
		types.add(useSetType);
		ParameterType type = new ParameterTypeAttribute(PARAMETER_COLUMN_ATTRIBUTE_NAME, "Please select the column that contains the selected Attribute names",
				exampleSetInput, true, false);
		// column_attribute is shown only while select_by_example_set is enabled, and is required
		// then.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_EXAMPLE_SET_INPUTPORT, true, true));
		types.add(type);

		ParameterType columnName = new ParameterTypeSuggestion(PARAMETER_COLUMN_NAME,
				"This parameter allows you to select a specific column, ignoring those that were not selected.", new DatabaseTableColumnSuggestionProvider(
						(Operator) ConnectionProvider.getNestingConnectionProvider(this), queryObjectInput), false);
		type = new ParameterTypeEnumeration(PARAMETER_COLUMNS_COLLECTION, "Only the columns selected in this parameter will be available for further computation.",
				new ParameterTypeTupel("selected columns", "", new ParameterType[] { columnName }), false);
		type.setOptional(true);

		// The column list is shown only while select_by_example_set is disabled.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_EXAMPLE_SET_INPUTPORT, true, false));
		types.add(type);
		return types;
	}

}
