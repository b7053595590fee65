/*
 * Builds the WHERE part of a database query inside a nesting operator. At run time the incoming
 * query object is cloned and its columns are gathered under a nested query. A where tag is then
 * filled from the typed text, from the ConditionObject that the inner subprocess returns, or from
 * both joined by and or or. At design time the input metadata goes to the inner query sources and
 * unchanged to the output, while the run itself rebuilds the query metadata through modfiyMetaData
 * before delivering.
 */
package com.elnoza.operator.database.query;

import com.elnoza.objects.database.ConditionObject;
import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An operator that enables filtering rows from a database query. (Equals a WHERE Statement in SQL)
 * it nests the QueryObject of the input and adds a <code>&lt;where&gt;</code> tag to it
 * 
 *
 */
public class FilterRowsOperator extends AbstractConditionalOperatorChain implements DatabaseMetaDataModifier {

	private static final String PARAMETER_USE_TEXT_CONDITION = "use_text_condition";
	private static final String PARAMETER_CONDITION_TEXT = "condition_text";
	private static final String PARAMETER_CONDITION_CONNECTION = "connection";

	/**
	 * Choices of the connection parameter; doWorkCondition compares the selected index, so 0 uses
	 * only the text, 1 joins text and inner condition with and, and 2 joins them with or.
	 * Reordering this array changes that meaning.
	 */
	private static final String[] connection = { "OnlyText", "AND", "OR" };

	/**
	 * Inner sink where the subprocess hands back the ConditionObject that is read after each
	 * subprocess run.
	 */
	private InputPort conditionObjectSink = getSubprocess(0).getInnerSinks().createPort("condition");
	private OutputPortExtender innerSourceExtender = new OutputPortExtender("query", (Ports) getSubprocess(0).getInnerSources());

	private InputPort inputPort = getInputPorts().createPort("query");
	private OutputPort outputPort = getOutputPorts().createPort("query");

	public FilterRowsOperator(final OperatorDescription description) {
		super(description, "Filter Conditions");
		innerSourceExtender.start();
		// Rule order matters: the inner query sources get the input metadata first, then the
		// subprocess is transformed with it, and then the input metadata is passed unchanged to
		// the output.
		getTransformer().addRule(innerSourceExtender.makePassThroughRule(inputPort));
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addPassThroughRule(inputPort, outputPort);

		conditionObjectSink.addPrecondition(new SimplePrecondition(conditionObjectSink, new MetaData(ConditionObject.class), false));
	}

	@Override
	public void doWorkCondition() throws OperatorException {
		Operator nest = getNest();
		if (nest == null) {
			throw new UserError(this, "database_extension.data_base_operator.no_nest");
		}
		QueryObject queryObject = inputPort.getData(QueryObject.class);
		// Only the clone gets the nesting and the where tag below, so the object on the input port
		// stays as it was.
		queryObject = queryObject.clone();
		LinkedHashMap<String, LinkedHashSet<String>> mappedColumns = queryObject.getMappedTablesWithColumns();
		LinkedHashMap<String, LinkedHashSet<String>> reMappedColumns = new LinkedHashMap<>();
		LinkedHashSet<String> resultingColumns = new LinkedHashSet<>();

		// Columns of every mapped table go into one ordered set, so tables a with {x} and b with
		// {y} become one entry for the current table name holding {x, y}; a name found in two
		// tables appears once.
		for (LinkedHashSet<String> currentColumns : mappedColumns.values()) {
			resultingColumns.addAll(currentColumns);
		}

		reMappedColumns.put(queryObject.getCurrentTableName(), resultingColumns);

		String oldQueryName = queryObject.createNestWithoutRenaming(reMappedColumns);
		// The columns now come from the nested query, under its name.
		queryObject.setMappedTablesWithColumns(reMappedColumns);
		String newQueryName = queryObject.getCurrentTableName();
		// While the where tag is built the query carries the name returned by
		// createNestWithoutRenaming; the name read just above is restored before modfiyMetaData
		// runs.
		queryObject.setTableName(oldQueryName);

		Element whereElement = XMLTools.addTag(queryObject.getRoot(), "where");
		if (getParameterAsBoolean(PARAMETER_USE_TEXT_CONDITION)) {
			// Index 0 writes only the typed text as a condition_expert and does not run the
			// subprocess, so any inner condition is ignored.
			if (getParameterAsInt(PARAMETER_CONDITION_CONNECTION) == 0) {
				Element currentElement = XMLTools.addTag(whereElement, "condition");
				currentElement = XMLTools.addTag(currentElement, "condition_expert");
				currentElement.setAttribute("value", getParameterAsString(PARAMETER_CONDITION_TEXT));
			} else if (getParameterAsInt(PARAMETER_CONDITION_CONNECTION) == 1) {
				// The subprocess runs only in these branches; it gets the cloned query on its
				// sources first and must leave a ConditionObject on the condition sink.
				innerSourceExtender.deliverToAll(queryObject, false);
				getSubprocess(0).execute();
				ConditionObject conditionObject = conditionObjectSink.getData(ConditionObject.class);
				// The condition root belongs to another DOM document, so it is deep-imported into
				// the query's document before it can be appended.
				Node node = queryObject.getDocument().importNode(conditionObject.getRoot(), true);
				Element currentElement = XMLTools.addTag(whereElement, "and");
				currentElement.appendChild(node);
				currentElement = XMLTools.addTag(currentElement, "condition_expert");
				currentElement.setAttribute("value", getParameterAsString(PARAMETER_CONDITION_TEXT));
			} else if (getParameterAsInt(PARAMETER_CONDITION_CONNECTION) == 2) {
				innerSourceExtender.deliverToAll(queryObject, false);
				getSubprocess(0).execute();
				ConditionObject conditionObject = conditionObjectSink.getData(ConditionObject.class);
				Node node = queryObject.getDocument().importNode(conditionObject.getRoot(), true);
				Element currentElement = XMLTools.addTag(whereElement, "or");
				currentElement.appendChild(node);
				currentElement = XMLTools.addTag(currentElement, "condition_expert");
				currentElement.setAttribute("value", getParameterAsString(PARAMETER_CONDITION_TEXT));
			}
		} else {
			// With the text option off, the inner condition alone becomes the child of where.
			innerSourceExtender.deliverToAll(queryObject, false);
			getSubprocess(0).execute();
			ConditionObject conditionObject = conditionObjectSink.getData(ConditionObject.class);
			Node node = queryObject.getDocument().importNode(conditionObject.getRoot(), true);
			whereElement.appendChild(node);
		}

		queryObject.setTableName(newQueryName);
		// modfiyMetaData passes modifyResultingMetaData a fresh QueryMetaData built from the table
		// and configurable names, and that fresh object is what the query keeps.
		modfiyMetaData(queryObject, getProcess().getRepositoryAccessor());

		outputPort.deliver(queryObject);
	}

	@Override
	public MetaData modifyResultingMetaData(MetaData inputMetaData, QueryMetaData resultingQueryMetaData) {
		// The input metadata is ignored; the result is the second argument.
		return resultingQueryMetaData;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeBoolean(PARAMETER_USE_TEXT_CONDITION,
				"Check if you want to use the condition you type below. If unchecked, the condition you created inside the Filter Row operator will not be used.", true);
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeString(PARAMETER_CONDITION_TEXT, "Type your condition.", true);
		// Text and connection apply only while use_text_condition is checked, which is the
		// default.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_TEXT_CONDITION, true, true));
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeCategory(PARAMETER_CONDITION_CONNECTION, "How should be the inner condition and the condition in the following field be combinied", connection, 0,
				false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_TEXT_CONDITION, true, true));
		types.add(type);
		type.setExpert(false);
		return types;
	}

}
