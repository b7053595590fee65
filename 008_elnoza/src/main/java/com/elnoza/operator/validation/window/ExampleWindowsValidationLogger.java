/*
 * Turns the logged window splits into a report. Each iteration's train and test boundaries fill
 * five fixed columns, followed by one column per performance criterion once the parent has set up
 * the criteria from the first reported vector. getReport builds an example set through the
 * parent's creator, while getSimpleDataRow builds the live data-table row that the parent appends
 * on each report. Both add one to the zero-based indices and write NaN for entries logged without
 * a vector.
 */
package com.elnoza.operator.validation.window;

import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.datatable.SimpleDataTableRow;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.Ontology;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is a log of how the examples were split into train, gap and test set for each iteration.
 * For each iteration added to the log, start and end index of the train and test set will be
 * logged. Together with this, a {@link PerformanceVector} can be added to the log, whose criteria
 * are reported as additional attributes.
 * 
 */
public class ExampleWindowsValidationLogger extends AbstractValidationLogger {

    public static String REPORTING_ITERATION_NUMBER = "IterationNumber";
    public static String REPORTING_TRAIN_WINDOW_START = "TrainWindowStart";
    public static String REPORTING_TRAIN_WINDOW_END = "TrainWindowEnd";
    public static String REPORTING_TEST_WINDOW_START = "TestWindowStart";
    public static String REPORTING_TEST_WINDOW_END = "TestWindowEnd";
    /**
     * LinkedHashMap keeps insertion order, and the rest of the class relies on it:
     * getSimpleDataRow writes indices 0 to 4 in the order of these puts, and getAttributeNames
     * copies the key set in this same order.
     */
    private static Map<String, Integer> reportingAttributes = new LinkedHashMap<String, Integer>() {

        private static final long serialVersionUID = -5978119252757977090L;

        {
            put(REPORTING_ITERATION_NUMBER, Ontology.INTEGER);
            put(REPORTING_TRAIN_WINDOW_START, Ontology.NUMERICAL);
            put(REPORTING_TRAIN_WINDOW_END, Ontology.NUMERICAL);
            put(REPORTING_TEST_WINDOW_START, Ontology.NUMERICAL);
            put(REPORTING_TEST_WINDOW_END, Ontology.NUMERICAL);
        }
    };

    public ExampleWindowsValidationLogger(int numberOfValidations) {
        super(numberOfValidations);
    }

    @Override
    public Map<String, Integer> getDefaultReportingAttributes() {
        return reportingAttributes;
    }

    @Override
    public ExampleSet getReport() {
        ExampleSetCreator creator = getReportingExampleSetCreator();
        // parallel windows report in the order they finish; the report lists them in order
        logEntries.sort((a, b) -> Integer.compare(a.iterationInfo.iteration, b.iterationInfo.iteration));

        // Loops over numberOfValidations, not over logEntries.size(), so the log must hold at
        // least that many entries, and any entries beyond that count are left out of the report.
        for (int i = 0; i < numberOfValidations; i++) {
            LogEntry logEntry = logEntries.get(i);
            // Values are one-based, so iteration 0 with train indices 0 to 3 is reported as
            // iteration 1 with a train window from 1 to 4.
            creator.setValue(REPORTING_ITERATION_NUMBER, logEntry.iterationInfo.iteration + 1);
            creator.setValue(REPORTING_TRAIN_WINDOW_START, logEntry.iterationInfo.trainStartIndex + 1);
            creator.setValue(REPORTING_TRAIN_WINDOW_END, logEntry.iterationInfo.trainEndIndex + 1);
            creator.setValue(REPORTING_TEST_WINDOW_START, logEntry.iterationInfo.testStartIndex + 1);
            creator.setValue(REPORTING_TEST_WINDOW_END, logEntry.iterationInfo.testEndIndex + 1);
            if (isPerformanceVectorInit()) {
                for (int j = 0; j < performanceNames.length; j++) {
                    // Entries added by reportSkip carry no vector, so every criterion column gets
                    // NaN for them.
                    creator.setValue(transformedPerformanceNames[j],
                            logEntry.vector == null ? Double.NaN : logEntry.vector.getCriterion(performanceNames[j]).getMikroAverage());
                }
            }
            creator.commit();

        }
        return creator.finish();
    }

    @Override
    public SimpleDataTableRow getSimpleDataRow(LogEntry logEntry) {
        double[] rowValues;
        // Rows made before the criteria are known are only five wide; the parent copies them into
        // wider rows when it rebuilds the table.
        if (isPerformanceVectorInit()) {
            rowValues = new double[reportingAttributes.size() + performanceNames.length];
        } else {
            rowValues = new double[reportingAttributes.size()];
        }

        // These positions must match the order of reportingAttributes. Criterion values start at
        // index 5 in the order of performanceNames, which is the order getAttributeNames uses.
        rowValues[0] = logEntry.iterationInfo.iteration + 1;
        rowValues[1] = logEntry.iterationInfo.trainStartIndex + 1;
        rowValues[2] = logEntry.iterationInfo.trainEndIndex + 1;
        rowValues[3] = logEntry.iterationInfo.testStartIndex + 1;
        rowValues[4] = logEntry.iterationInfo.testEndIndex + 1;
        if (isPerformanceVectorInit()) {
            for (int j = 0; j < performanceNames.length; j++) {
                rowValues[j + 5] = logEntry.vector == null ? Double.NaN : logEntry.vector.getCriterion(performanceNames[j]).getMikroAverage();
            }
        }

        return new SimpleDataTableRow(rowValues);
    }
}
