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
 * This abstract class can be used to log the training windows, test windows and the performance
 * vectors for the Sliding Window Validation.
 * 
 * To obtain a reporting {@link ExampleSet} of the windows and the performances, the
 * {@link #getReport()} method can be used. This is an {@link ExampleSet} with as many examples as
 * windows (e.g. iterations).
 * 
 */
public abstract class AbstractValidationLogger {

    /**
     * One logged iteration. The vector is null for entries added by reportSkip, which the reports
     * show as NaN.
     */
    protected class LogEntry {
        public final WindowIterator.IterationInfo iterationInfo;
        public final PerformanceVector vector;

        public LogEntry(WindowIterator.IterationInfo iterationInfo, PerformanceVector vector) {
            this.iterationInfo = iterationInfo;
            this.vector = vector;
        }

    }

    /**
     * Entries in the order they were reported; getReport reads them by position.
     */
    protected final ArrayList<LogEntry> logEntries;
    protected final int numberOfValidations;

    private boolean enableDataTableLogging = false;
    private com.solrevex.Process process;
    private String datatableName = null;
    private boolean isPerformanceInit = false;
    protected String[] performanceNames;
    protected String[] transformedPerformanceNames;
    protected int[] performanceTypes;

    public AbstractValidationLogger(int numberOfValidations) {
        this.logEntries = new ArrayList<>(numberOfValidations);
        this.numberOfValidations = numberOfValidations;
    }


    public abstract Map<String, Integer> getDefaultReportingAttributes();

    /**
     * Creates an {@link ExampleSet} of the results of each iteration which can be transformed into
     * attributes.
     * 
     * @return the {@link ExampleSet} with one example per iterations and attributes for each
     *         default and result that is reported.
     */
    public abstract ExampleSet getReport();

    /**
     * Generates an {@link SimpleDataTableRow} with the information that is reported in the log for
     * the given {@link LogEntry}.
     * 
     * @param logEntry
     *            The {@link LogEntry} of the logged iteration
     * @return The generated {@link SimpleDataTableRow} that represents the logged iteration
     */
    protected abstract SimpleDataTableRow getSimpleDataRow(LogEntry logEntry);

    /**
     * @return If a {@link PerformanceVector} has been annotated and is therefore ready to be used
     *         for {@link #getReport()} or {@link #getAttributeNames()}
     */
    public boolean isPerformanceVectorInit() {
        return isPerformanceInit;
    }

    /**
     * Sets up the internal fields for the given {@link PerformanceVector}
     * 
     * @param vector
     *            the {@link PerformanceVector} with the performance information of the first task
     */
    public void initPerformanceVector(PerformanceVector vector) {
        // The three arrays are parallel: index i of each describes criterion i of this first
        // vector. Vectors reported later are looked up by these raw names, so they need the same
        // criteria.
        String[] criteriaNames = vector.getCriteriaNames();
        this.performanceNames = new String[criteriaNames.length];
        this.transformedPerformanceNames = new String[criteriaNames.length];
        this.performanceTypes = new int[criteriaNames.length];

        int i = 0;
        for (String name : criteriaNames) {
            performanceNames[i] = name;
            // The transformed name becomes the column name; the raw name is kept for getCriterion
            // lookups.
            transformedPerformanceNames[i] = transformPerformanceNameToUpperCase(name);
            performanceTypes[i++] = Ontology.REAL;
        }
        // Set only after the arrays are filled, since isPerformanceVectorInit gates every read of
        // them.
        isPerformanceInit = true;
    }

    /**
     * Generates an {@link String} array that can be used to create a {@link SimpleDataTable} that
     * represents this validation
     * 
     * @return the names of all attributes
     */
    public String[] getAttributeNames() {
        Map<String, Integer> reportingAttributeNames = getDefaultReportingAttributes();
        String[] attributeNames;
        int reportingAttributesSize = reportingAttributeNames.size();
        // Column order is the default attributes in the map's iteration order, then the criteria
        // in vector order. getSimpleDataRow must fill values in exactly this order.
        if (isPerformanceVectorInit()) {
            attributeNames = new String[reportingAttributesSize + this.performanceNames.length];
            System.arraycopy(reportingAttributeNames.keySet().toArray(new String[0]), 0, attributeNames, 0, reportingAttributesSize);
            System.arraycopy(transformedPerformanceNames, 0, attributeNames, reportingAttributesSize, transformedPerformanceNames.length);
        } else {
            attributeNames = new String[reportingAttributesSize];
            System.arraycopy(reportingAttributeNames.keySet().toArray(new String[0]), 0, attributeNames, 0, reportingAttributesSize);
        }
        return attributeNames;
    }

    /**
     * Adds a train and test window split and accompanying {@link PerformanceVector} to the log.
     * 
     * @param windowInfo
     *            Information about the current iteration.
     * @param vector
     *            The {@link PerformanceVector} of the current validation iteration.
     */
    public synchronized void report(WindowIterator.IterationInfo windowInfo, PerformanceVector vector) {
        // The first vector reported fixes the performance columns. A data table registered before
        // that has only the default columns, so it is rebuilt with the wider header.
        if (!isPerformanceInit) {
            initPerformanceVector(vector);
            if (enableDataTableLogging) {
                refreshDataTableArguments();
            }
        }

        LogEntry logEntry = new LogEntry(windowInfo, vector);
        logEntries.add(logEntry);
        addEntryToDataTable(logEntry);
    }

    /**
     * Only valid for a TimeWindowIterationInfo; any other info type makes the cast throw
     * ClassCastException. The null vector marks the iteration as skipped.
     */
    public void reportSkip(WindowIterator.IterationInfo windowInfo, boolean trainSkipped, boolean testSkipped) {
        ((TimeWindowIterator.TimeWindowIterationInfo) windowInfo).trainDropped = trainSkipped;
        ((TimeWindowIterator.TimeWindowIterationInfo) windowInfo).testDropped = testSkipped;

        LogEntry logEntry = new LogEntry(windowInfo, null);
        logEntries.add(logEntry);
        addEntryToDataTable(logEntry);
    }

    /**
     * Registers the table under "Log::" plus the operator name, wrapped in a view sorted ascending
     * on column 0.
     */
    public void enableDataTableLogging(SlidingWindowValidationOperator operator) {
        enableDataTableLogging = true;
        datatableName = "Log::" + operator.getName();
        process = operator.getProcess();

        process.addDataTable(new SortedDataTableView(getSimpleDataTable(datatableName), new DataTableNaturalSortProvider(0, true)));
    }

    protected ExampleSetCreator getReportingExampleSetCreator() {
        ExampleSetCreator creator = new ExampleSetCreator(getDefaultReportingAttributes());
        if (isPerformanceVectorInit()) {
            try {
                creator = creator.getExtendedInstance(transformedPerformanceNames, performanceTypes);
            } catch (OperatorException e) {
                // keep the creator with the default reporting attributes only
            }
        }
        return creator;
    }

    protected DataTable getSimpleDataTable(String name) {
        SimpleDataTable table = new SimpleDataTable(name, getAttributeNames());
        return table;
    }

    private void addEntryToDataTable(LogEntry logEntry) {
        if (enableDataTableLogging) {
            // Looked up by name on every call, so rows go to the table rebuilt by
            // refreshDataTableArguments once the performance columns exist.
            DataTable table = process.getDataTable(datatableName);
            table.add(new SimpleDataTableRow(getSimpleDataRow(logEntry)));
        }
    }

    private DataTable refreshDataTableArguments() {
        // The old table must be fetched before the new view is registered under the same name.
        DataTable old = process.getDataTable(datatableName);
        DataTable table = getSimpleDataTable(datatableName);

        process.addDataTable(new SortedDataTableView(table, new DataTableNaturalSortProvider(0, true)));

        old.forEach(dataRow -> {
            // Old rows hold only the default columns; the new row is wider, and its performance
            // slots stay 0.0. E.g. 5 defaults plus 2 criteria give 7 values, with positions 5 and
            // 6 left at 0.0.
            double[] data = new double[getAttributeNames().length];
            for (int i = 0; i < dataRow.getNumberOfValues(); i++) {
                data[i] = dataRow.getValue(i);
            }
            table.add(new SimpleDataTableRow(data));
        });

        return table;
    }

    /**
     * Capitalizes the first letter of each underscore-separated part and drops the underscores:
     * "root_mean_squared_error" gives "RootMeanSquaredError", and "accuracy" gives "Accuracy". An
     * empty name, or an empty part from a leading or doubled underscore, makes substring throw
     * StringIndexOutOfBoundsException. Trailing underscores are dropped by split.
     */
    protected static String transformPerformanceNameToUpperCase(String name) {
        if (name.contains("_")) {
            String[] splits = name.split("_");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < splits.length; i++) {
                builder.append(splits[i].substring(0, 1).toUpperCase());
                builder.append(splits[i].substring(1, splits[i].length()));
            }
            return builder.toString();
        } else {
            return name.substring(0, 1).toUpperCase() + name.substring(1, name.length());
        }
    }
}
