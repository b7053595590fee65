/*
 * Combines a primary query object with any number of extra query objects by nesting the extra
 * queries' XML roots under a union element of a copy of the primary query. At design time, a
 * transformation rule forwards a clone of the primary input's query meta data. It also warns when
 * an extra input's column count or per-position value types differ from the primary's. At run
 * time, doWork clones the primary query and imports each extra root into it. It then calls
 * modfiyMetaData and wraps the result in a nest that keeps the primary's current table name and
 * column names.
 */
package com.elnoza.operator.database.query;

import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.XMLException;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UnionOperator extends Operator implements DatabaseMetaDataModifier {

	/**
	 * Primary input whose meta data is forwarded to the output and serves as the reference
	 * structure that every extra input is compared against.
	 */
	public InputPort queryObjectInput = getInputPorts().createPort("query object");

	/**
	 * Variable group of extra query inputs; it is started at the end of the constructor, after the
	 * transformation rule has been registered.
	 */
	public InputPortExtender inputExtender = new InputPortExtender("union query object", (Ports) getInputPorts());

	public OutputPort queryObjectOutput = getOutputPorts().createPort("query object");

	public UnionOperator(OperatorDescription description) {
		super(description);

		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				MetaData metaData = queryObjectInput.getMetaData();

				// Returns null when the primary meta data is not query meta data, in which case
				// nothing is delivered to the output.
				MetaData modifiedMetaData = modifyResultingMetaData(metaData, null);
				if (modifiedMetaData != null) {
					queryObjectOutput.deliverMD(modifiedMetaData);
				}
				List<MetaData> metaDatas = inputExtender.getMetaData(true);
				if (!(metaData instanceof QueryMetaData)) {
					return;
				}

				QueryMetaData currentQueryMetaData = (QueryMetaData) metaData;
				AttributeMetaData attributes[] = currentQueryMetaData.getAttributes().toArray(new AttributeMetaData[0]);

				for (MetaData currentMetaData : metaDatas) {
					if (!(currentMetaData instanceof QueryMetaData)) {
						// The check ends at the first extra input without query meta data, so
						// inputs after it are not compared.
						return;
					}

					QueryMetaData queryMetaData = (QueryMetaData) currentMetaData;
					AttributeMetaData currentAttributes[] = queryMetaData.getAttributes().toArray(new AttributeMetaData[0]);

					// A column count mismatch adds one warning and stops all further comparison,
					// because positional type checks would be meaningless.
					if (currentAttributes.length != attributes.length) {
						addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "database_extension.union.table_structure_missmatch.number_of_columns"));
						return;
					}

					// Types are compared by position, not by name; primary (id: integer, name:
					// nominal) against extra (name: nominal, id: integer) yields a warning at
					// index 0 and another at index 1, since the loop does not stop on a mismatch.
					for (int i = 0; i < attributes.length; i++) {

						if (currentAttributes[i].getValueType() != attributes[i].getValueType()) {
							addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "database_extension.union.table_structure_missmatch.column_type"));

						}
					}
				}
			}
		});
		inputExtender.start();
	}

	@Override
	public MetaData modifyResultingMetaData(MetaData metaData, QueryMetaData resultingMetaData) {
		if (metaData instanceof QueryMetaData) {
			metaData = ((QueryMetaData) metaData).clone();
			metaData.addToHistory(queryObjectOutput);
			return metaData;
		} else {
			return null;
		}
	}

	@Override
	public void doWork() throws OperatorException {
		QueryObject queryObject = queryObjectInput.getData(QueryObject.class);
		// Working on a clone leaves the object held by the input port unchanged when union
		// children are appended below.
		queryObject = queryObject.clone();
		List<QueryObject> queries = inputExtender.getData(QueryObject.class, true);
		// With no extra inputs connected, the primary query passes through as an unchanged copy.
		if (queries.isEmpty()) {
			queryObjectOutput.deliver(queryObject);
			return;
		}

		// get tag with union
		Element unionElement = null;
		try {
			// A failed lookup is treated like a missing element, and an existing union element is
			// reused, so further queries accumulate under the same tag.
			unionElement = XMLTools.getChildElement(queryObject.getRoot(), "union", true);
		} catch (XMLException e) {
			unionElement = null;
		}
		if (unionElement == null) {
			unionElement = XMLTools.addTag(queryObject.getRoot(), "union");
		}

		for (QueryObject query : queries) {
			Element childElement = query.getRoot();
			// A deep import is needed because DOM nodes can only be appended to the document that
			// owns them; the extra query's own document is left untouched.
			Node node = queryObject.getDocument().importNode(childElement, true);
			unionElement.appendChild(node);
		}

		// nest same table name
		modfiyMetaData(queryObject, getProcess().getRepositoryAccessor());
		QueryMetaData resultingMetaData = (QueryMetaData) queryObject.getQueryMetaData();
		// The linked set keeps first-seen order and drops repeated names, so attributes id, name,
		// id become the columns id, name.
		LinkedHashSet<String> columns = new LinkedHashSet<String>();
		for (AttributeMetaData column : resultingMetaData.getAttributes()) {
			if (!columns.contains(column.getName())) {
				columns.add(column.getName());
			}
		}
		// A single entry maps the primary's current table name to all result columns, and the same
		// map is used both to build the nest and to record the mapped tables.
		LinkedHashMap<String, LinkedHashSet<String>> mappedColumns = new LinkedHashMap<String, LinkedHashSet<String>>();
		mappedColumns.put(queryObject.getCurrentTableName(), columns);
		queryObject.createNestWithoutRenaming(mappedColumns);
		queryObject.setMappedTablesWithColumns(mappedColumns);

		queryObjectOutput.deliver(queryObject);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// No parameters are added beyond the inherited ones.
		return super.getParameterTypes();
	}

}
