/*
 * Builds a join of two query objects: the left query's XML gets a join element that holds a copy
 * of the right query and a join condition produced by an inner subprocess. At design time, a
 * metadata rule merges both inputs' columns, renaming clashes with a suffix, and delivers the
 * merged metadata on the output port. At run time, doWorkCondition passes both inputs into the
 * subprocess and runs it. It repeats the same renaming on clones of the inputs, records for each
 * table its original-to-final column names, and writes the join type, right query and condition
 * into the left clone before delivering it.
 */
package com.elnoza.operator.database.query;

import com.elnoza.objects.database.ConditionObject;
import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.XMLException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Joins 2 database tables into one.
 *
 */
public class JoinOperator extends AbstractConditionalOperatorChain implements DatabaseMetaDataModifier {


	/**
	 * Labels of the join_type category; the position of the chosen label is the int compared with
	 * the index constants below, so this order must match them.
	 */
	private final String[] joinFunctions = { "INNER", "LEFT", "RIGHT" };

	/**
	 * Positions in joinFunctions, as returned by getParameterAsInt(PARAMETER_JOIN_TYPE).
	 */
	private final int PARAMETER_INNER_JOIN_INDEX = 0;
	private final int PARAMETER_LEFT_JOIN_INDEX = 1;
	private final int PARAMETER_RIGHT_JOIN_INDEX = 2;
	private final int PARAMETER_OUTER_JOIN_INDEX = 3;

	/**
	 * The left input becomes the base document that the join is written into; the right input is
	 * copied inside it.
	 */
	public InputPort queryObjectInputFirst = getInputPorts().createPort("left");
	public InputPort queryObjectInputSecond = getInputPorts().createPort("right");
	public OutputPort queryObjectOutput = getOutputPorts().createPort("query object");
	/**
	 * Each extender hands one input's data and metadata to the subprocess's sources, so the inner
	 * operators can build the condition from both sides.
	 */
	public OutputPortExtender innerSourcesFirst = new OutputPortExtender("left", getSubprocess(0).getInnerSources());
	public OutputPortExtender innerSourcesSecond = new OutputPortExtender("right", getSubprocess(0).getInnerSources());
	/**
	 * The subprocess must deliver a ConditionObject here, or doWorkCondition fails with a user
	 * error.
	 */
	public InputPort innerResultPort = getSubprocess(0).getInnerSinks().createPort("condition", ConditionObject.class);

	public static final String PARAMETER_JOIN_TYPE = "join_type";
	public static final String PARAMETER_SUFFIX = "suffix";

	/**
	 * Default for the suffix parameter, appended with a counter to clashing column names.
	 */
	private String default_suffix = "_new";

	public JoinOperator(final OperatorDescription description) {
		super(description, "Join Condition");

		getTransformer().addRule(innerSourcesFirst.makePassThroughRule(queryObjectInputFirst));
		getTransformer().addRule(innerSourcesSecond.makePassThroughRule(queryObjectInputSecond));

		// adapt resulting meta data to inner sources
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {

				// Output metadata is only delivered when both inputs carry QueryMetaData.
				MetaData metaDataFirst = queryObjectInputFirst.getMetaData();
				MetaData metaDataSecond = queryObjectInputSecond.getMetaData();
				if (metaDataFirst instanceof QueryMetaData && metaDataSecond instanceof QueryMetaData) {

					// Cloned because modifyResultingMetaData renames attribute objects in place;
					// without this, the renames would show up in the input ports' metadata.
					QueryMetaData queryMetaDataFirst = ((QueryMetaData) metaDataFirst).clone();
					QueryMetaData queryMetaDataSecond = ((QueryMetaData) metaDataSecond).clone();

					QueryMetaData resultingMetaData;
					try {
						// The left columns go first into a fresh QueryMetaData named after the
						// left table, then the right columns, so a right column that clashes with
						// a left one is the one renamed.
						resultingMetaData = modifyResultingMetaData(queryMetaDataFirst,
								new QueryMetaData(((QueryMetaData) metaDataFirst).getTableName(), ((QueryMetaData) metaDataFirst).getConfigurableName()));
						resultingMetaData = modifyResultingMetaData(queryMetaDataSecond, resultingMetaData);
					} catch (UndefinedParameterError e) {
						// A missing suffix becomes a setup error, and no output metadata is
						// delivered.
						addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "database_extension.generated_columns.undefined_parameter",
								new Object[] { PARAMETER_SUFFIX }));
						return;
					}
					if (resultingMetaData != null) {
						resultingMetaData.addToHistory(queryObjectOutput);
						queryObjectOutput.deliverMD(resultingMetaData);
					}
				}
			}

		});
		// Lets the subprocess transform its own metadata, using what the pass-through rules gave
		// its sources.
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));

		innerSourcesSecond.start();
		innerSourcesFirst.start();
	}

	/**
	 * @param renameMapping
	 *            this map is an optional parameter. If it is null, the parameter will not be used.
	 *            If it is not null, the method will fill the renameMapping with current names as
	 *            keys and old names as values.
	 */
	public QueryMetaData modifyResultingMetaData(MetaData newMetaData, QueryMetaData resultingMetaData, HashMap<String, String> renameMapping)
			throws UndefinedParameterError {
		// Metadata that is not QueryMetaData adds nothing, and resultingMetaData is returned
		// unchanged.
		if (!(newMetaData instanceof QueryMetaData)) {
			return resultingMetaData;
		}
		String suffix = getParameterAsString(PARAMETER_SUFFIX);
		QueryMetaData newQueryMetaData = (QueryMetaData) newMetaData;
		for (AttributeMetaData amd : newQueryMetaData.getAttributes()) {
			String currentName = amd.getName();
			// The counter restarts for each attribute, and each try builds on the original name:
			// with suffix "_new", a clashing "id" becomes "id_new1", or "id_new2" if "id_new1" is
			// also taken, never "id_new1_new1".
			int i = 1;
			while (resultingMetaData.containsAttribute(amd.getName())) {
				amd.setName(currentName + suffix + (i++));
			}
			if (renameMapping != null) {
				// The key is the final name and the value is the original name.
				renameMapping.put(amd.getName(), currentName);
			}
			// The attribute object itself, now renamed, is shared with newMetaData.
			resultingMetaData.addAttribute(amd);
		}
		return resultingMetaData;
	}

	@Override
	public QueryMetaData modifyResultingMetaData(MetaData newMetaData, QueryMetaData resultingMetaData) throws UndefinedParameterError {
		return modifyResultingMetaData(newMetaData, resultingMetaData, null);
	}

	@Override
	public void doWorkCondition() throws OperatorException {
		QueryObject queryObjectFirst = queryObjectInputFirst.getData(QueryObject.class);
		QueryObject queryObjectSecond = queryObjectInputSecond.getData(QueryObject.class);

		// Both inputs must reach the subprocess before it runs, because it builds the condition
		// read further down.
		innerSourcesFirst.deliverToAll(queryObjectFirst, true);
		innerSourcesSecond.deliverToAll(queryObjectSecond, true);

		getSubprocess(0).execute();

		String firstTableName = queryObjectFirst.getCurrentTableName();
		String secondTableName = queryObjectSecond.getCurrentTableName();
		// Clones keep the renames and XML edits below off the input objects.
		queryObjectFirst = queryObjectFirst.clone();
		queryObjectSecond = queryObjectSecond.clone();

		MetaData metaDataFirst = queryObjectFirst.getQueryMetaData();
		MetaData metaDataSecond = queryObjectSecond.getQueryMetaData();
		if (metaDataFirst == null || metaDataSecond == null || !(metaDataFirst instanceof QueryMetaData) || !(metaDataSecond instanceof QueryMetaData)) {
			throw new UserError(this, "database_extension.rename.no_meta_data");
		}

		QueryMetaData databaseMetaDataFirst = (QueryMetaData) metaDataFirst;
		QueryMetaData databaseMetaDataSecond = (QueryMetaData) metaDataSecond;
		// Holds final name to original name for both sides; final names are unique in the merged
		// metadata, so entries from the two sides cannot overwrite each other.
		HashMap<String, String> renameMappingAll = new HashMap<String, String>();
		// Modify the metadata in the same way as in getTransformer
		QueryMetaData queryMetaDataResultingMetaData = modifyResultingMetaData(databaseMetaDataFirst,
				new QueryMetaData(databaseMetaDataFirst.getTableName(), databaseMetaDataFirst.getConfigurableName()), renameMappingAll);
		queryMetaDataResultingMetaData = modifyResultingMetaData(databaseMetaDataSecond, queryMetaDataResultingMetaData, renameMappingAll);


		LinkedHashMap<String, LinkedHashMap<String, String>> selectedUniqueColumns = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		LinkedHashMap<String, LinkedHashSet<String>> mappedColumnsToTable = new LinkedHashMap<String, LinkedHashSet<String>>();

		// If either side has no columns, no per-table mapping is built: createNest gets null and
		// no tables are mapped.
		if (databaseMetaDataFirst.getAttributes().isEmpty() || databaseMetaDataSecond.getAttributes().isEmpty()) {
			selectedUniqueColumns = null;
			mappedColumnsToTable = new LinkedHashMap<String, LinkedHashSet<String>>();
		} else {
			Collection<AttributeMetaData> amdListCollectionFirst = databaseMetaDataFirst.getAttributes();
			Collection<AttributeMetaData> amdListCollectionSecond = databaseMetaDataSecond.getAttributes();

			LinkedHashMap<String, String> renameMappingQueryObjectFirst = new LinkedHashMap<String, String>();
			LinkedHashMap<String, String> renameMappingQueryObjectSecond = new LinkedHashMap<String, String>();
			LinkedHashSet<String> firstTableColumns = new LinkedHashSet<String>();
			for (AttributeMetaData currentAmdFirst : amdListCollectionFirst) {
				// Reverses the lookup into original name to final name, e.g. "id" to "id_new1" for
				// a right column that clashed.
				renameMappingQueryObjectFirst.put(renameMappingAll.get(currentAmdFirst.getName()), currentAmdFirst.getName());
				// add the renamed column to distinct column table mapping
				firstTableColumns.add(currentAmdFirst.getName());
			}
			LinkedHashSet<String> secondTableColumns = new LinkedHashSet<String>();
			for (AttributeMetaData currentAmdSecond : amdListCollectionSecond) {
				renameMappingQueryObjectSecond.put(renameMappingAll.get(currentAmdSecond.getName()), currentAmdSecond.getName());
				// add the renamed column to distinct column table mapping
				secondTableColumns.add(currentAmdSecond.getName());
			}
			// Both maps are keyed by each input's current table name.
			mappedColumnsToTable.put(firstTableName, firstTableColumns);
			mappedColumnsToTable.put(secondTableName, secondTableColumns);

			selectedUniqueColumns.put(firstTableName, renameMappingQueryObjectFirst);
			selectedUniqueColumns.put(secondTableName, renameMappingQueryObjectSecond);
		}



		queryObjectFirst.createNest(selectedUniqueColumns);

		// Add the join logic to the queryObjectFirst
		ConditionObject conditionObject = innerResultPort.getDataOrNull(ConditionObject.class);
		if (conditionObject == null) {
			throw new UserError(this, "database_extension.inner_process.missing_output");
		}

		Element joinsElement = null;
		try {
			// the joins element should be unique
			joinsElement = XMLTools.getChildElement(queryObjectFirst.getRoot(), "joins", true);
		} catch (XMLException e) {
			// Reached when the lookup fails: if "joins" elements exist, there is more than one and
			// the query is rejected; if there are none, one is created.
			Collection<Element> joinsElements = XMLTools.getChildElements(queryObjectFirst.getRoot(), "joins");
			if (!joinsElements.isEmpty()) {
				throw new UserError(this, "database_extension.invalid_query_object");
			} else {
				joinsElement = XMLTools.addTag(queryObjectFirst.getRoot(), "joins");
			}
		}

		// Each join adds a new join element, so repeated joins on the same query accumulate under
		// one joins element.
		Element joinElement = XMLTools.addTag(joinsElement, "join");
		Element joinTypeElement = XMLTools.addTag(joinElement, "join_type");
		// E.g. choosing "LEFT" yields index 1, which writes a left_join tag.
		int joinType = getParameterAsInt(PARAMETER_JOIN_TYPE);
		if (joinType == PARAMETER_INNER_JOIN_INDEX) {
			XMLTools.addTag(joinTypeElement, "inner_join");
		} else if (joinType == PARAMETER_LEFT_JOIN_INDEX) {
			XMLTools.addTag(joinTypeElement, "left_join");
		} else if (joinType == PARAMETER_RIGHT_JOIN_INDEX) {
			XMLTools.addTag(joinTypeElement, "right_join");
		} else if (joinType == PARAMETER_OUTER_JOIN_INDEX) {
			XMLTools.addTag(joinTypeElement, "outer_join");
		} else {
			throw new UserError(this, "database_extension.unknown_join_type", getParameterAsString(PARAMETER_JOIN_TYPE), PARAMETER_JOIN_TYPE);
		}

		Element childElement = queryObjectSecond.getRoot();
		// Deep copies into the left document, since DOM nodes cannot be appended to a document
		// they were not created in.
		Node node = queryObjectFirst.getDocument().importNode(childElement, true);
		Node conditionNode = queryObjectFirst.getDocument().importNode(conditionObject.getRoot(), true);
		// The join element holds the right query first, then the condition.
		joinElement.appendChild(node);
		joinElement.appendChild(conditionNode);

		// The merged metadata and column mapping replace those of the left clone before delivery.
		queryObjectFirst.setQueryMetaData(queryMetaDataResultingMetaData);
		queryObjectFirst.setMappedTablesWithColumns(mappedColumnsToTable);
		queryObjectOutput.deliver(queryObjectFirst);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Default index PARAMETER_INNER_JOIN_INDEX selects "INNER".
		ParameterType type = new ParameterTypeCategory(PARAMETER_JOIN_TYPE, "Different join types the user can choose from.", joinFunctions,
				PARAMETER_INNER_JOIN_INDEX, false);
		types.add(type);

		// E.g. with "_new", a second "id" column becomes "id_new1".
		ParameterType suffix = new ParameterTypeString(PARAMETER_SUFFIX,
				"Columns with the same name will be extended by the provided suffix and number of occurence, until each columnname is unique",
				default_suffix, false);
		types.add(suffix);

		return types;

	}

}
