package com.elnoza.operator.validation.window;

import com.elnoza.operator.validation.SlidingWindowValidationOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableNaturalSortProvider;
import com.solrevex.datatable.SimpleDataTable;
import com.solrevex.datatable.SimpleDataTableRow;
import com.solrevex.datatable.SortedDataTableView;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Map;

/**
 * An AbstractValidationLogger provides the basic functionality for the reporting of the
 * {@link SlidingWindowValidationOperator} .
 *
 *
 */
public abstract class AbstractValidationLogger {

	/**
	 * The vector is null for iterations reported through reportSkip.
	 */
	protected static class LogEntry {

		public final WindowIterator.IterationInfo iterationInfo;
		public final PerformanceVector vector;

		public LogEntry(WindowIterator.IterationInfo iterationInfo, PerformanceVector vector) {
			super();
			this.iterationInfo = iterationInfo;
			this.vector = vector;
		}
	}

	private boolean enableDataTableLogging = false;
	private com.solrevex.Process process;
	private String datatableName = null;
	/**
	 * The constructor's count is only the initial capacity; more entries may be added.
	 */
	protected final ArrayList<LogEntry> logEntries;
	protected final int numberOfValidations;
	private boolean isPerformanceInit = false;
	/**
	 * These three arrays are parallel and share the length of the criteria names from the last
	 * initPerformanceVector call.
	 */
	protected String[] performanceNames;
	protected String[] transformedPerformanceNames;
	protected int[] performanceTypes;

	public AbstractValidationLogger(final int numberOfValidations) {
		super();
		this.logEntries = new ArrayList<>(numberOfValidations);
		this.numberOfValidations = numberOfValidations;
	}

	/**
	 * Indicates whether this {@link AbstractValidationLogger} is initiated, i.e.
	 * {@link #initPerformanceVector(PerformanceVector)} has already been called.
	 * 
	 * @return {@code true} if {@link #initPerformanceVector(PerformanceVector)} was executed,
	 *         {@code false} otherwise
	 *         
	 */
	public boolean isPerformanceVectorInit() {
		return isPerformanceInit;
	}

	/**
	 * Initializes this validation logger with the given {@link PerformanceVector}. This method will
	 * overwrite any old value in {@link #performanceNames}.
	 *
	 */
	public void initPerformanceVector(PerformanceVector vector) {
		// Every criterion is typed as REAL. Calling this again replaces all three arrays.
		String[] criteriaNames = vector.getCriteriaNames();
		performanceNames = new String[criteriaNames.length];
		transformedPerformanceNames = new String[criteriaNames.length];
		performanceTypes = new int[criteriaNames.length];
		int i = 0;
		for (String name : criteriaNames) {
			performanceNames[i] = name;
			transformedPerformanceNames[i] = transformPerformanceNameToUpperCase(name);
			performanceTypes[i++] = Ontology.REAL;
		}
		isPerformanceInit = true;
	}

	/**
	 * Returns the {@link Map} with the {@code String}s of the reporting attributes
	 * 
	 * @return a {@link Map} with the {@code String}s of the reporting attributes
	 *
	 */
	public abstract Map<String, Integer> getDefaultReportingAttributes();

	/**
	 * Return an {@link ExampleSet} with the default reporting attributes defined in
	 * {@link #getDefaultReportingAttributes()} and the size of {@link #logEntries}. The reporting
	 * attribute names will correspond to the attribute names, whereas the performance names will
	 * correspond to the values of {@link #transformedPerformanceNames}
	 * 
	 * @return the {@link ExampleSet} with the report based on the default reporting attributes
	 *
	 */
	public abstract ExampleSet getReport();

	/**
	 * Returns the {@link SimpleDataTableRow} for the given {@link LogEntry} that keep correspond to
	 * the entries in the attribute descriptions
	 * 
	 * @param logEntry
	 *            the {@link LogEntry} to convert to an {@link SimpleDataTableRow}
	 * @return the {@link SimpleDataTableRow} built from a given {@link LogEntry}
	 *
	 */
	protected abstract SimpleDataTableRow getSimpleDataRow(LogEntry logEntry);

	/**
	 * Only when attribute descriptions are built from {@link #getDefaultReportingAttributes()} and
	 * {@link #transformedPerformanceNames}, can the attribute names be taken from this method call.
	 */
	public String[] getAttributeNames() {
		// Reporting attributes come first, in the key iteration order of the returned map.
		// Performance columns follow. getSimpleDataRow must fill values in the same order. Before
		// initialization only the reporting columns exist.
		Map<String, Integer> reportingAttributeNames = getDefaultReportingAttributes();
		int reportingAttributesSize = reportingAttributeNames.size();
		String[] attributeNames;
		if (isPerformanceVectorInit()) {
			attributeNames = new String[reportingAttributesSize + performanceNames.length];
			System.arraycopy(reportingAttributeNames.keySet().toArray(new String[0]), 0, attributeNames, 0, reportingAttributesSize);
			System.arraycopy(transformedPerformanceNames, 0, attributeNames, reportingAttributesSize, transformedPerformanceNames.length);
		} else {
			attributeNames = new String[reportingAttributesSize];
			System.arraycopy(reportingAttributeNames.keySet().toArray(new String[0]), 0, attributeNames, 0, reportingAttributesSize);
		}
		return attributeNames;

	}

	/**
	 * Creates a {@link LogEntry} and logs it. If this logger is not initiated with a
	 * {@link PerformanceVector}, this will be done with the {@link PerformanceVector} that is given
	 * with this method call.
	 * 
	 * @param windowInfo
	 *            the {@link WindowIterator.IterationInfo} containing the rest of the information
	 *            for the {@link LogEntry}
	 * @param vector
	 *            the {@link PerformanceVector} that will be used to initiate this logger if it is
	 *            not initiated yet.
	 *
	 */
	public synchronized void report(final WindowIterator.IterationInfo windowInfo, final PerformanceVector vector) {
		// Only the first reported vector defines the performance columns. If data table logging is
		// already on, its table is rebuilt to include them.
		if (!isPerformanceInit) {
			initPerformanceVector(vector);
			if (enableDataTableLogging) {
				refreshDataTableArguments();
			}
		}
		final LogEntry logEntry = new LogEntry(windowInfo, vector);
		logEntries.add(logEntry);
		addEntryToDataTable(logEntry);
	}

	/**
	 * Creates a {@link LogEntry} with a {@code null} performance vector and logs it.
	 * 
	 * @param windowInfo
	 *            the {@link WindowIterator.IterationInfo} containing the rest of the information
	 *            for the {@link LogEntry}
	 * @param trainSkipped
	 *            whether training was skipped/dropped in this iteration
	 * @param testSkipped
	 *            whether testing was skipped/dropped in this iteration
	 *
	 */
	public void reportSkip(final WindowIterator.IterationInfo windowInfo, boolean trainSkipped, boolean testSkipped) {
		// The info must be a TimeWindowIterationInfo, otherwise the cast throws
		// ClassCastException. A skip never initializes the performance columns.
		TimeWindowIterator.TimeWindowIterationInfo info = (TimeWindowIterator.TimeWindowIterationInfo) windowInfo;
		info.trainDropped = trainSkipped;
		info.testDropped = testSkipped;
		final LogEntry logEntry = new LogEntry(windowInfo, null);
		logEntries.add(logEntry);
		addEntryToDataTable(logEntry);
	}

	/**
	 * Enables data table logging for this {@link AbstractValidationLogger}. If this is active, all
	 * logs will also be written to data tables which can be accessed by data table-charts in
	 * SolreVex.
	 * 
	 * @param operator
	 *            the {@link SlidingWindowValidationOperator} that invoked this report. The name of
	 *            the {@link OperatorChain} is used to associate the data table with the correct
	 *            operator.
	 *
	 */
	public void enableDataTableLogging(final SlidingWindowValidationOperator operator) {
		// Entries reported before this call are not added to the table. The view sorts by column 0
		// in ascending order.
		this.enableDataTableLogging = true;
		datatableName = "Log::" + operator.getName();
		process = operator.getProcess();
		process.addDataTable(new SortedDataTableView(getSimpleDataTable(datatableName), new DataTableNaturalSortProvider(0, true)));
	}

	/**
	 * The {@link ExampleSetCreator} that is returned by this method is used by the
	 * {@link #getReport()} method to create the returned {@link ExampleSet}. It should correspond
	 * to the attribute names given back by {@link #getDefaultReportingAttributes()} and
	 * {@link #getAttributeNames()}, whereas the performance attributes can be obtained from
	 * {@link #transformedPerformanceNames}
	 * 
	 * @return the {@link ExampleSetCreator} that creates the example set for the {@link #getReport()}
	 *         method
	 *
	 */
	protected ExampleSetCreator getReportingExampleSetCreator() {
		// If extending fails, the report falls back to the reporting attributes alone.
		ExampleSetCreator creator = new ExampleSetCreator(getDefaultReportingAttributes());
		// once initiated, the performance attributes are appended to the reporting attributes
		if (isPerformanceVectorInit()) {
			try {
				creator = creator.getExtendedInstance(transformedPerformanceNames, performanceTypes);
			} catch (OperatorException e) {
				// ignored, the creator without performance attributes is used
			}
		}
		return creator;
	}

	/**
	 * Creates a {@link SimpleDataTable} with the given {@code String} name and
	 * {@link #transformedPerformanceNames} and the initialized attribute names.
	 * 
	 * @param name
	 *            the {@code String} that names the data table
	 * @return the {@link SimpleDataTable} that contains the values of this logger
	 *
	 */
	protected DataTable getSimpleDataTable(final String name) {
		return new SimpleDataTable(name, getAttributeNames());
	}

	/**
	 * Adds the given {@link LogEntry} to the data table that corresponds to the name of the process
	 * if data table logging was enabled, otherwise it does not add anything.
	 */
	private void addEntryToDataTable(LogEntry logEntry) {
		if (enableDataTableLogging) {
			final DataTable table = process.getDataTable(datatableName);
			// The row is wrapped in a new SimpleDataTableRow before being added.
			table.add(new SimpleDataTableRow(getSimpleDataRow(logEntry)));
		}
	}

	/**
	 * Refreshes the data table that keeps all the values.
	 */
	private DataTable refreshDataTableArguments() {
		// A new, wider table is registered under the same name. Old rows are copied into arrays
		// sized for all columns, so their performance values stay 0.0.
		final DataTable old = process.getDataTable(datatableName);
		DataTable table = getSimpleDataTable(datatableName);
		process.addDataTable(new SortedDataTableView(table, new DataTableNaturalSortProvider(0, true)));
		old.forEach(dataRow -> {
			// pay attention to the fact that the order of the data table won't be involved
			double[] data = new double[getAttributeNames().length];
			for (int i = 0; i < dataRow.getNumberOfValues(); i++) {
				data[i] = dataRow.getValue(i);
			}
			table.add(new SimpleDataTableRow(data));
		});
		return table;
	}

	/**
	 * Applies upper-case to the first letter of the performance criteria. In cases like "F_0_5_Measure",
	 * first letters of "_[a-z]" are capitalized so "F_0_5_Measure" becomes "F05Measure".
	 * 
	 * @param name
	 *            the name of the performance to transform
	 * @return the transformed {@code name}
	 *
	 */
	protected static String transformPerformanceNameToUpperCase(final String name) {
		// Example: "root_mean_squared_error" splits into four segments and becomes
		// "RootMeanSquaredError"; "accuracy" becomes "Accuracy". Trailing underscores are dropped
		// by split. The name and every segment must be non-empty, or substring throws
		// StringIndexOutOfBoundsException, for example with a leading or doubled underscore.
		if (name.contains("_")) {
			String[] splits = name.split("_");
			StringBuilder builder = new StringBuilder();
			for (String split : splits) {
				builder.append(split.substring(0, 1).toUpperCase());
				builder.append(split.substring(1));
			}
			return builder.toString();
		}
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}

}
