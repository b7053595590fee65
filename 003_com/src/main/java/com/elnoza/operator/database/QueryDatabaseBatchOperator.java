/*
 * Runs a database query and hands its result rows to an inner subprocess in batches of batch_limit
 * examples. The query comes from a QueryObject on the query port when that port is connected, and
 * otherwise from the custom_query text with prepared-statement parameters. The constructor's
 * metadata rules derive the batch metadata from the query port, or from reading the custom query
 * over a connection; that result is cached by query text. doWork builds a
 * DatabaseExampleSetCreator and then loops over batches, either in place or by submitting one
 * cloned operator per batch as a parallel task. It commits afterwards unless the commit is handled
 * outside.
 */
package com.elnoza.operator.database;

import com.elnoza.database.DatabaseManager;
import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.database.DatabaseExampleSetCreator;
import com.elnoza.tools.database.SQLBuilder;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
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
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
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
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.tools.Ontology;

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
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * This operator executes a database query, either given as query object or as custom SQL query, and
 * passes the result in batches of example sets to the inner subprocess.
 */
public class QueryDatabaseBatchOperator extends AbstractTransactionalLoopingOperatorChain implements PortProvider {

	/**
	 * Read with getParameterAsInt in both loops and passed to every commit call as the batch size.
	 */
	public static final String PARAMETER_BATCH_LIMIT = "batch_limit";
	public static final String PARAMETER_CUSTOM_QUERY = "custom_query";
	public static final String PARAMETER_USE_UNIVERSAL_QUOTING = "use_universal_quoting";
	public static final String PARAMETER_PARAMETERS = "parameters";
	public static final String PARAMETER_DATE_FORMAT = "date_format";
	public static final String PARAMETER_AUTO_OPTIMIZE_NAMES = "optimize_names";

	/**
	 * Chooses between the parameters enumeration and the parameters_and_types list; doWork reads
	 * only one of the two.
	 */
	private static final String PARAMETER_USE_EXPLICIT_PARAMETER_TYPES = "use_explicit_parameter_types";
	/**
	 * Each entry is split in doWork into a value (pair[0]) and a type parsed as an Integer
	 * (pair[1]); entries keep their order, which matches the order of ? placeholders.
	 */
	private static final String PARAMETER_PARAMETER_VALUES_AND_TYPES = "parameters_and_types";

	/**
	 * When connected, its QueryObject replaces every custom query parameter; getPort returns it so
	 * the PortConnectedCondition entries can test its connection.
	 */
	private final InputPort queryInputPort = getInputPorts().createPort("query object");
	/**
	 * Receives each batch before the subprocess executes, and receives the derived metadata during
	 * setup.
	 */
	private final OutputPort exampleSetInnerSource = getSubprocess(0).getInnerSources().createPort("batch of example set");

	/**
	 * Maps the last successfully read custom query text to its metadata; the null key makes the
	 * first lookup miss. Reading metadata runs the query over a connection, so an unchanged text
	 * reuses the cached value.
	 */
	private transient Map.Entry<String, ExampleSetMetaData> cachedCustomQueryMetaData = new AbstractMap.SimpleEntry<>(null, null);

	public QueryDatabaseBatchOperator(final OperatorDescription description) {
		super(description, "Process Batch");
		queryInputPort.addPrecondition(new SimplePrecondition(queryInputPort, new QueryMetaData(null, null, Collections.emptyList()), false));
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
		// Keeps the operator reachable inside the anonymous rule, where this refers to the rule.
		QueryDatabaseBatchOperator op = this;
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				MetaData metaData = queryInputPort.getMetaData();
                // Query metadata from upstream already describes the result table, so no
                // connection is needed.
                if (metaData instanceof QueryMetaData) {
					QueryMetaData queryMetaData = (QueryMetaData) metaData;
					exampleSetInnerSource.deliverMD(queryMetaData.getTableMetaDataAsExampleSetMetaData());
				} else {
					// A connected port without QueryMetaData still yields an example set, but with
					// an unknown column layout and an unknown number of examples.
					if (queryInputPort.isConnected()) {
						ExampleSetMetaData md = new ExampleSetMetaData();
						md.getNumberOfExamples().increaseByUnknownAmount();
						exampleSetInnerSource.deliverMD(md);
                    } else {
						// find connection provider
						ConnectionProvider nestingConnectionProvider = ConnectionProvider.getNestingConnectionProvider(op);
                        // Outside a transactional parent the operator provides its own connection.
                        if (nestingConnectionProvider == null) {
							nestingConnectionProvider = op;
						}

						// get custom query
						String customQuery = null;
						try {
							// An undefined parameter leaves customQuery null, which the next check
							// reports as a setup error.
							customQuery = getParameterAsString(PARAMETER_CUSTOM_QUERY);
						} catch (UndefinedParameterError e) {
							// ignore
						}

						// Nothing is delivered to the inner source in this case, so the subprocess
						// gets no batch metadata.
						if (customQuery == null || customQuery.isEmpty()) {
							addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "undefined_parameter", new Object[] { PARAMETER_CUSTOM_QUERY }));
							return;
                        } else if (cachedCustomQueryMetaData.getKey() != null && cachedCustomQueryMetaData.getKey().equals(customQuery)) {
							exampleSetInnerSource.deliverMD(cachedCustomQueryMetaData.getValue());
							return;
                        } else {
							QueryObject nestedCustomQuery = QueryDatabaseOperator.createQueryObjectForCustomQuery(customQuery, op);
							Pair<Connection, Boolean> metaDataConnection = null;
							try {
								// The Boolean of the pair decides in the finally block whether
								// this code closes the connection.
								metaDataConnection = ConnectionProvider.getConnection(nestingConnectionProvider, ConnectionProvider.getConfigurableName(op));
								// The full result layout is read only to derive metadata; the row
								// count is then marked unknown because batches vary.
								ExampleSetMetaData exampleSetMetaData = new ExampleSetMetaData(
										DatabaseExampleSetCreator.readQuery(metaDataConnection.getFirst(),
												nestedCustomQuery, op, DatabaseManager.UNLIMITED_ENTRIES, getParameterAsBoolean(PARAMETER_AUTO_OPTIMIZE_NAMES)));
								exampleSetMetaData.getNumberOfExamples().increaseByUnknownAmount();
								exampleSetInnerSource.deliverMD(exampleSetMetaData);
								// The cache is updated only on success, so a failing query is
								// retried on the next metadata pass.
								cachedCustomQueryMetaData = new AbstractMap.SimpleEntry<>(customQuery, exampleSetMetaData);
							} catch (OperatorException e) {
								// return raw metadata
								ExampleSetMetaData md = new ExampleSetMetaData();
								// On failure the batch metadata is left empty rather than raising
								// a setup error.
								md.getNumberOfExamples().increaseByUnknownAmount();
								exampleSetInnerSource.deliverMD(md);
							} finally {
								// A connection of its own goes back to the pool; a transaction's stays open.
								if (metaDataConnection != null && !metaDataConnection.getSecond()) {
									try {
										// A failure while closing is ignored so that metadata
										// derivation still finishes.
										metaDataConnection.getFirst().close();
									} catch (SQLException e) {
									}
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void doWork(Connection connection, boolean isCommitHandledExternally, boolean isParallalizable) throws OperatorException, SQLException {
		// Passed to SQLBuilder so that universal quoting can be rewritten into this database's
		// identifier quote.
		String quoteIdentifier = connection.getMetaData().getIdentifierQuoteString();

		// Captured once and copied per batch by the loops, so no batch sees changes another batch
		// made.
		List<IOObject> inputData = inputExtender.<IOObject> getDataOrNull(IOObject.class);
		final DatabaseExampleSetCreator exampleSetCreator;
		if (queryInputPort.isConnected()) {
			// A QueryObject builds its own statement, and the creator runs it on the given
			// connection.
			QueryObject queryObject = queryInputPort.getData(QueryObject.class);
			exampleSetCreator = new DatabaseExampleSetCreator(connection,
					queryObject.asStatement(connection, this, getProcess().getRepositoryAccessor()), this, false);
		} else {
			// Explicit types take precedence over the enumeration; if neither is set, the values
			// stay empty and the types stay null.
			List<String> parameterValues = new LinkedList<>();
			List<Integer> parameterTypes = null;
			if (getParameterAsBoolean(PARAMETER_USE_EXPLICIT_PARAMETER_TYPES)) {
				parameterTypes = new LinkedList<>();
                for (String[] pair : getParameterList(PARAMETER_PARAMETER_VALUES_AND_TYPES)) {
					parameterValues.add(pair[0]);
					parameterTypes.add(Integer.valueOf(pair[1]));
				}
            } else if (isParameterSet(PARAMETER_PARAMETERS)) {
				// The enumeration string is split into its values in declaration order, one for
				// each ? placeholder.
				parameterValues = Arrays.asList(ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_PARAMETERS)));
			}
			try {
				// Any IllegalArgumentException raised in this try, including an invalid date
				// pattern given to SimpleDateFormat, is reported as wrong_date_format.
				PreparedStatement statement = SQLBuilder.prepareStatement(this, connection, getParameterAsString(PARAMETER_CUSTOM_QUERY), quoteIdentifier,
						getParameterAsBoolean(PARAMETER_USE_UNIVERSAL_QUOTING), parameterValues, parameterTypes,
						new SimpleDateFormat(getParameterAsString(PARAMETER_DATE_FORMAT)));
				// execute returns false when the first result is an update count, as for an UPDATE
				// or INSERT, which gives no rows to batch.
				boolean hasResults = statement.execute();
                if (!hasResults) {
					throw new UserError(this, "query_does_not_deliver_results");
				}
				exampleSetCreator = new DatabaseExampleSetCreator(statement.getResultSet(), this, getParameterAsBoolean(PARAMETER_AUTO_OPTIMIZE_NAMES));
			} catch (IllegalArgumentException e) {
				throw new UserError(this, e, "wrong_date_format");
			}
		}

		// Both loops consume the same creator, so exactly one of them runs per execution.
		if (isParallalizable) {
			doLoopAsynchronously(exampleSetCreator, inputData);
		} else {
			doLoopSynchronously(exampleSetCreator, inputData);
		}
		// An own connection ends its transaction before it goes back to the pool.
		if (!isCommitHandledExternally) {
			connection.commit();
		}
	}

	private void doLoopAsynchronously(final DatabaseExampleSetCreator exampleSetCreator, final List<IOObject> inputData) throws OperatorException, SQLException {
		// Holds one future per batch, in submission order.
		List<Future<List<IOObject>>> futures = new LinkedList<>();
		final int batchSize = getParameterAsInt(PARAMETER_BATCH_LIMIT);
		// A positive count means a batch is ready; zero ends the loop before any task is created.
		int numberOfRows = exampleSetCreator.commit(batchSize);
		// Post-incremented as it is passed, so the tasks are numbered 1, 2, 3 and so on.
		int currentIteration = 1;
        // fork for each batch
        while (numberOfRows > 0) {
			// Taken before the next commit, which refills the same creator for the following
			// batch.
			final ExampleSet currentBatch = exampleSetCreator.finishAndReset();
			// Each task runs its own clone, so parallel subprocess runs do not share port state.
			final QueryDatabaseBatchOperator copy = (QueryDatabaseBatchOperator) cloneOperator(getName(), true);
			Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, //
					currentIteration++, exampleSetCreator.hasMoreRows(), new Callable<List<IOObject>>() {

						@Override
						public List<IOObject> call() throws Exception {
							// The inputs are delivered inside the task, so each clone gets a fresh
							// copy when it runs.
							copy.inputExtender.deliver(getDataCopy(inputData));
							return copy.performBatch(currentBatch);
						}
					});
			futures.add(ConcurrencyExecutionServiceProvider.INSTANCE.getService().submitOperatorTask(this, task));
			// The next batch is read while earlier tasks may already be executing.
			numberOfRows = exampleSetCreator.commit(batchSize);
		}

		List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().collectResults(this, futures);
		List<OneToOneExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
		int i;
		// Each result list is mapped by position: element i goes to managed pair i, and collect
		// then adds one round per batch.
		for (List<IOObject> iOObjects : results) {
			i = 0;
			for (IOObject iOObject : iOObjects) {
				managedPairs.get(i++).getInputPort().receive(iOObject);
			}
			outputExtender.collect();
		}
	}

	private void doLoopSynchronously(final DatabaseExampleSetCreator exampleSetCreator, final List<IOObject> inputData) throws OperatorException, SQLException {
		// Seeds the loop ports with a copy of the inputs before the first batch.
		inputExtender.deliver(getDataCopy(inputData));
		loopExtender.deliver(getDataCopy(inputData));
		// perform each batch
		final int batchSize = getParameterAsInt(PARAMETER_BATCH_LIMIT);
		int numberOfRows = exampleSetCreator.commit(batchSize);
        while (numberOfRows > 0) {
			final ExampleSet currentBatch = exampleSetCreator.finishAndReset();
			// A fresh copy for each batch keeps one subprocess run's changes out of the next; the
			// loop ports are not reset, so their values carry over.
			inputExtender.deliver(getDataCopy(inputData));
			performBatch(currentBatch);
			// Collects once per batch, so the outputs gain one entry for each batch.
			outputExtender.collect();
			numberOfRows = exampleSetCreator.commit(batchSize);
		}
	}

	private List<IOObject> performBatch(ExampleSet batchSet) throws OperatorException, UserError {
		// deliver
		exampleSetInnerSource.deliver(batchSet);

		// Runs synchronously on the current thread, within this operator or within a clone in the
		// parallel case.
		getSubprocess(0).execute();

        // Feeds the subprocess's loop outputs back as the next batch's loop inputs.
        if (loopExtender.isConnected()) {
			loopExtender.deliver(loopExtender.<IOObject> getDataOrNull(IOObject.class));
		}

		// Only the parallel loop uses this list; the synchronous loop collects directly from the
		// ports.
		return outputExtender.<IOObject> getDataOrNull(IOObject.class);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Stored as a string but read as an integer by both loops.
		types.add(new ParameterTypeString(PARAMETER_BATCH_LIMIT, "how many examples should be in a single batch", false));
		ParameterType type = new ParameterTypeText(PARAMETER_CUSTOM_QUERY,
				"Provide a Text which represents your query. Please make sure to provide a query which works for the targeted Database System.", TextType.SQL);
		// Its visibility depends on whether the port returned by getPort is connected.
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));
		types.add(type);
		types.add(type = new ParameterTypeBoolean(PARAMETER_USE_UNIVERSAL_QUOTING,
				"If checked, you can use single quotes for identifiers and double quotes for values. "
						+ "To get the original characters, you can escape them by \\, same true for \\ itself.",
				true));
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));
		types.add(type = new ParameterTypeBoolean(PARAMETER_USE_EXPLICIT_PARAMETER_TYPES,
				"If checked, you have to assign the parameter type manually. Most database support auto detecting the required type.", false, false));
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));
		types.add(type = new ParameterTypeEnumeration(PARAMETER_PARAMETERS, "The values of the parameters of this statement. "
				+ "Please notice that any statement will be executed as prepared statement. "
				+ "You can add parameters with the ? and fill them here in the order of occurrence. "
				+ "The values will be parsed accoding to requirements of the statement. "
				+ "Date values will be parsed according to the format as specified below.", new ParameterTypeString("value",
						"The value to insert. Will be parsed to integer, real or date. For the latter the format can be specified as parameter.")));
		// The enumeration and the list below are tied to opposite values of
		// use_explicit_parameter_types, which matches the branch in doWork.
		type.registerDependencyCondition(new PortConnectedCondition(this, this, false, false));
		type.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_USE_EXPLICIT_PARAMETER_TYPES, false, false));
		types.add(type = new ParameterTypeList(PARAMETER_PARAMETER_VALUES_AND_TYPES, "The values and types of the parameters of this statement. "
				+ "Please notice that any statement will be executed as prepared statement. "
				+ "You can add parameters with the ? and fill them here in the order of occurrence. "
				+ "The values will be parsed accoding to the explicit types specified here. "
				+ "Date values will be parsed according to the format as specified below.",
				new ParameterTypeString("value", "The value to insert. Will be parsed to integer, real or date. For the latter the format can be specified as parameter."),
				new ParameterTypeCategory("type", "The value type of the parameter.", Ontology.VALUE_TYPE_NAMES, Ontology.INTEGER)));
		type.registerDependencyCondition(new PortConnectedCondition(this, this, false, false));
		type.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_USE_EXPLICIT_PARAMETER_TYPES, false, true));
		// Its pattern builds the SimpleDateFormat in doWork; an invalid pattern surfaces there as
		// wrong_date_format.
		types.add(type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false));
		type.registerDependencyCondition(new PortConnectedCondition(this, this, true, false));

		types.add(type = new ParameterTypeBoolean(PARAMETER_AUTO_OPTIMIZE_NAMES, "If checked, the operator will try to rename columns according to best practices.",
				false));
        // This also covers the parameters inherited from the superclass.
        for (ParameterType typeI : types) {
			typeI.setExpert(false);
		}
		return types;
	}

	@Override
	public Port getPort() {
		return queryInputPort;
	}

}
