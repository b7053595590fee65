/*
 * Runs an SQL query on a database connection and delivers the result rows as an example set on the
 * "result" port. When the query-object input is connected, doWork reads that query object;
 * otherwise it runs the custom query text as a prepared statement, filling its ? placeholders
 * either from a plain value list or from a value-and-type list. At design time, a metadata rule
 * passes on the input's query metadata, or runs the custom query once to learn its columns and
 * caches them by query text. The connection comes from an enclosing transaction if there is one,
 * otherwise from this operator's own connection setting. The constructor uses queryObjectInput
 * right after super returns, so the ports must already exist by then; initPorts is what creates
 * them.
 */
package com.elnoza.operator.database;

import com.elnoza.database.DatabaseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.operator.database.transactional.StartTransactionOperatorChain;
import com.elnoza.parameters.conditions.ChildOperatorParameterCondition;
import com.elnoza.tools.database.DatabaseExampleSetCreator;
import com.elnoza.tools.database.SQLBuilder;
import com.solrevex.extension.PluginInitDatabaseExtension;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import com.solrevex.tools.container.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Acts as its own PortProvider, so the port-connected parameter conditions below refer to the
 * query-object input returned by getPort.
 */
public class QueryDatabaseOperator extends AbstractTransactionalOperator implements PortProvider {

	public static final String PARAMETER_CUSTOM_QUERY = "custom_query";
	public static final String PARAMETER_USE_UNIVERSAL_QUOTING = "use_universal_quoting";
	public static final String PARAMETER_PARAMETERS = "parameters";
	public static final String PARAMETER_DATE_FORMAT = "date_format";
	public static final String PARAMETER_AUTO_OPTIMIZE_NAMES = "optimize_names";
	private static final String PARAMETER_USE_EXPLICIT_PARAMETER_TYPES = "use_explicit_parameter_types";
	private static final String PARAMETER_PARAMETER_VALUES_AND_TYPES = "parameters_and_types";

	private InputPort queryObjectInput;

	private OutputPort exampleSetOutput;

	/**
	 * Holds the last custom query text and the metadata read for it. It starts with a null key so
	 * that the first lookup always misses.
	 */
	private transient Map.Entry<String, ExampleSetMetaData> cachedCustomQueryMetaData = new AbstractMap.SimpleEntry<>(null, null);

	public QueryDatabaseOperator(OperatorDescription description) {
		super(description);
		// Declares that the query-object input expects QueryMetaData; the empty QueryMetaData only
		// serves as the expected type.
		queryObjectInput.addPrecondition(new SimplePrecondition(queryObjectInput, new QueryMetaData(null, null, Collections.emptyList()), false));
		// Inside the anonymous rule, this refers to the rule, so the operator is captured here for
		// the connection lookup and the query reading.
		QueryDatabaseOperator op = this;
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				MetaData metaData = queryObjectInput.getMetaData();
				// Upstream query metadata already describes the table, so it is turned into
				// example set metadata without touching the database.
				if (metaData != null && metaData instanceof QueryMetaData) {
					QueryMetaData dbMetaData = (QueryMetaData) metaData;
					exampleSetOutput.deliverMD(dbMetaData.getTableMetaDataAsExampleSetMetaData());
				} else if (queryObjectInput.isConnected()) {
					// we can't provide good MD
					ExampleSetMetaData md = new ExampleSetMetaData();
					// A query object is connected but carries no usable metadata, so an empty
					// schema with an unknown row count is delivered.
					md.getNumberOfExamples().increaseByUnknownAmount();
					exampleSetOutput.deliverMD(md);
				} else {
					// check if a nesting operator provides a connection
					ConnectionProvider nestingConnectionProvider = ConnectionProvider.getNestingConnectionProvider(op);

					// With no enclosing transaction, the operator's own connection setting is
					// used.
					if (nestingConnectionProvider == null) {
						nestingConnectionProvider = op;
					}
					// get the customQuery to know for which query we might cache the metadata
					String customQuery = null;
					// A missing parameter leaves customQuery null, and the check below turns that
					// into a setup error.
					try {
						customQuery = getParameterAsString(PARAMETER_CUSTOM_QUERY);
					} catch (UndefinedParameterError ex) {
						// nothing todo
					}
					// An empty query is reported as an undefined parameter, and nothing is
					// delivered on the output.
					if (customQuery == null || customQuery.isEmpty()) {
						addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "undefined_parameter", new Object[]{PARAMETER_CUSTOM_QUERY}));
						return;
					}
					// check if we already cached metadata for the current query
					if (cachedCustomQueryMetaData.getKey() != null && cachedCustomQueryMetaData.getKey().equals(customQuery)) {

						// we can use the cached metadata
						exampleSetOutput.deliverMD(cachedCustomQueryMetaData.getValue());
						return;
					}
					// Returns null if building the query object fails, and that null is passed to
					// readQuery below.
					QueryObject nestedCustomQuery = createQueryObjectForCustomQuery(customQuery, op);

					Pair<Connection, Boolean> metaDataConnection = null;
					try {
						// The Boolean in the pair marks a connection owned by a transaction; the
						// finally block closes the connection only when it is false.
						metaDataConnection = ConnectionProvider.getConnection(nestingConnectionProvider, ConnectionProvider.getConfigurableName(op));
						ExampleSetMetaData exampleSetMetaData = new ExampleSetMetaData(DatabaseExampleSetCreator.readQuery(metaDataConnection.getFirst(),
								nestedCustomQuery, op, DatabaseManager.UNLIMITED_ENTRIES, getParameterAsBoolean(PARAMETER_AUTO_OPTIMIZE_NAMES)));
						// Only the column structure is known here, so the row count is marked
						// unknown.
						exampleSetMetaData.getNumberOfExamples().increaseByUnknownAmount();
						exampleSetOutput.deliverMD(exampleSetMetaData);
						// after getting the metadata. Cache it!
						cachedCustomQueryMetaData = new AbstractMap.SimpleEntry<String, ExampleSetMetaData>(customQuery, exampleSetMetaData);
					} catch (OperatorException e) {
						// metadata could not be read, deliver unspecific metadata
						ExampleSetMetaData md = new ExampleSetMetaData();
						// A failed read is not cached, so the next metadata pass tries the
						// database again.
						md.getNumberOfExamples().increaseByUnknownAmount();
						exampleSetOutput.deliverMD(md);
					} finally {
						// A connection of its own goes back to the pool; a transaction's stays open.
						if (metaDataConnection != null && !metaDataConnection.getSecond()) {
							try {
								metaDataConnection.getFirst().close();
							} catch (SQLException e) {
							}
						}
					}

				}
			}
		});

	}

	@Override
	public void doWork(Connection connection) throws OperatorException, SQLException {
		// The driver's identifier quote string is passed to SQLBuilder for the universal-quoting
		// option.
		String quoteIdentifier = connection.getMetaData().getIdentifierQuoteString();

		// A connected query object takes precedence, and the custom query parameters are then
		// ignored.
		if (queryObjectInput.isConnected()) {
			QueryObject queryObject = queryObjectInput.getData(QueryObject.class);
			// Without a connected output the query object is still taken from the port, but no
			// query is run.
			if (exampleSetOutput.isConnected()) {
				exampleSetOutput.deliver(
						DatabaseExampleSetCreator.readQuery(connection, queryObject, this, DatabaseManager.UNLIMITED_ENTRIES, getParameterAsBoolean(PARAMETER_AUTO_OPTIMIZE_NAMES)));
			}
		} else if (exampleSetOutput.isConnected()) {
			// If neither port is connected, nothing is executed.
			List<String> parameterValues = new LinkedList<>();
			List<Integer> parameterTypes = null;
			// In explicit mode each list row is a value and a type name, kept in two lists with
			// matching positions.
			if (getParameterAsBoolean(PARAMETER_USE_EXPLICIT_PARAMETER_TYPES)) {
				parameterTypes = new LinkedList<>();
				for (String[] pair : getParameterList(PARAMETER_PARAMETER_VALUES_AND_TYPES)) {
					parameterValues.add(pair[0]);
					// The type is stored as its index in VALUE_TYPE_NAMES; a name not found there
					// becomes -1.
					parameterTypes.add(Arrays.asList(Ontology.VALUE_TYPE_NAMES).indexOf(pair[1]));
				}
			} else {
				// In this branch parameterTypes stays null and only the values are passed on.
				if (isParameterSet(PARAMETER_PARAMETERS)) {
					// Arrays.asList gives a fixed-size list in place of the empty LinkedList.
					parameterValues = Arrays.asList(ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_PARAMETERS)));
				}
			}
			try {

				// The SimpleDateFormat constructor throws IllegalArgumentException for an invalid
				// pattern, which the catch below reports as wrong_date_format. Any other
				// IllegalArgumentException raised in this block gets the same message.
				PreparedStatement statement = SQLBuilder.prepareStatement(this, connection, getParameterAsString(PARAMETER_CUSTOM_QUERY), quoteIdentifier,
						getParameterAsBoolean(QueryDatabaseOperator.PARAMETER_USE_UNIVERSAL_QUOTING), parameterValues, parameterTypes,
						new SimpleDateFormat(getParameterAsString(QueryDatabaseOperator.PARAMETER_DATE_FORMAT)));

				// execute returns false when the statement yields an update count instead of a
				// result set, such as an UPDATE; that case is a user error.
				boolean hasResults = statement.execute();
				if (!hasResults) {
					throw new UserError(this, "query_does_not_deliver_results");
				}

				// Reads every row of the result set, with no limit on the number of entries.
				exampleSetOutput
						.deliver(DatabaseExampleSetCreator.readResultSet(statement.getResultSet(), this, DatabaseManager.UNLIMITED_ENTRIES, getParameterAsBoolean(PARAMETER_AUTO_OPTIMIZE_NAMES)));
			} catch (IllegalArgumentException ex) {
				throw new UserError(this, ex, "wrong_date_format");
			}
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeConfigurable("database_connection", "Please select a Connection.", "sql_connection");
		type.setExpert(false);
		// Makes the connection parameter depend on whether the operator sits inside a
		// StartTransactionOperatorChain.
		type.registerDependencyCondition(
				new ChildOperatorParameterCondition(this, StartTransactionOperatorChain.class, false, true));
		types.add(type);
		type = new ParameterTypeText(PARAMETER_CUSTOM_QUERY,
				"Provide a Text which represents your query. Please make sure to provide a query which works for the targeted Database System.",
				TextType.SQL);
		// The same port-connected condition is attached to each custom-query option, so these
		// options follow the state of the query-object input.
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));
		types.add(type);
		types.add(type = new ParameterTypeBoolean(PARAMETER_USE_UNIVERSAL_QUOTING,
				"If checked, you can use single quotes for identifiers and double quotes for values. To get the original characters, you can escape them by \\, same true for \\ itself.", true));
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));
		types.add(type = new ParameterTypeBoolean(PARAMETER_USE_EXPLICIT_PARAMETER_TYPES,
				"If checked, you have to assign the parameter type manually. Most database support auto detecting the required type.", false, false));
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));
		types.add(type = new ParameterTypeEnumeration(PARAMETER_PARAMETERS,
				"The values of the parameters of this statement. Please notice that any statement will be executed as prepared statement. "
						+ "You can add parameters with the ? and fill them here in the order of occurrence. "
						+ "The values will be parsed accoding to requirements of the statement. "
						+ "Date values will be parsed according to the format as specified below.",

				new ParameterTypeString("value",
						"The value to insert. Will be parsed to integer, real or date. For the latter the format can be specified as parameter.")));
		// The plain value list and the typed list below use the same conditions but opposite
		// expected values of use_explicit_parameter_types, so only one of them applies at a time.
		type.registerDependencyCondition(new PortConnectedCondition(this, this, false, false));
		type.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_USE_EXPLICIT_PARAMETER_TYPES, false, false));
		types.add(type = new ParameterTypeList(PARAMETER_PARAMETER_VALUES_AND_TYPES,
				"The values and types of the parameters of this statement. Please notice that any statement will be executed as prepared statement. "
						+ "You can add parameters with the ? and fill them here in the order of occurrence. "
						+ "The values will be parsed accoding to the explicit types specified here. "
						+ "Date values will be parsed according to the format as specified below.",

				new ParameterTypeString("value",
						"The value to insert. Will be parsed to integer, real or date. For the latter the format can be specified as parameter."),
				new ParameterTypeCategory("type", "The value type of the parameter.", Ontology.VALUE_TYPE_NAMES, Ontology.INTEGER)));
		type.registerDependencyCondition(new PortConnectedCondition(this, this, false, false));
		type.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_USE_EXPLICIT_PARAMETER_TYPES, false, true));
		types.add(type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false));
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));
		types.add(type = new ParameterTypeBoolean(PARAMETER_AUTO_OPTIMIZE_NAMES,
				"If checked, the operator will try to rename columns according to best practices.", false));
		// Every parameter, including those from the superclass, is marked as non-expert here,
		// which overrides the earlier setExpert calls.
		for (ParameterType typeI : types) {
			typeI.setExpert(false);
		}
		return types;
	}

	@Override
	public Port getPort() {
		// Supplies the port that the PortConnectedCondition instances check.
		return queryObjectInput;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitDatabaseExtension.PRODUCT_INFORMATION;
	}

	/**
	 * Wraps raw SQL in a QueryObject so that readQuery can handle it like an upstream query. The
	 * SQL goes in a condition_expert tag, followed by an empty nest and a where element holding a
	 * false tag. Any OperatorException makes the method return null.
	 */
	public static final QueryObject createQueryObjectForCustomQuery(String customQuery, Operator connectionProvider) {
		try {
			// The query object records the name of the connection configured on the given
			// operator.
			QueryObject customQueryObject = new QueryObject(ConnectionProvider.getConfigurableName(connectionProvider));
			XMLTools.addTag(customQueryObject.getRoot(), "condition_expert").setAttribute("value", customQuery);
			// add an empty nest
			customQueryObject.createNest(null);
			Element whereElement = XMLTools.addTag(customQueryObject.getRoot(), "where");
			XMLTools.addTag(whereElement, "false");
			return customQueryObject;
		} catch (OperatorException ex) {
			return null;
		}

	}

	@Override
	public void initPorts() {
		// These two ports must exist before the constructor adds the precondition and the metadata
		// rule.
		queryObjectInput = getInputPorts().createPort("query object");
		exampleSetOutput = getOutputPorts().createPort("result");
	}
}
