/*
 * Logger of a time-based sliding window validation that builds its report as an ExampleSet with
 * one row per window. The rows are sorted by iteration. Each row holds the fixed attributes in the
 * order given by reportingAttributes, followed by one value per performance criterion.
 * getSimpleDataRow fills the fixed columns by position, so its indices must follow the insertion
 * order of the map.
 */
package com.elnoza.operator.validation.window;

import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.datatable.SimpleDataTableRow;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.Ontology;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logs the windows of a time based sliding window validation: their times, their numbers of
 * examples, whether they were skipped for too few examples, and the performance.
 */
public class TimeWindowsValidationLogger extends AbstractValidationLogger {

	public static String REPORTING_ITERATION_NUMBER = "IterationNumber";
	public static String REPORTING_TRAIN_WINDOW_START = "TrainWindowStart";
	public static String REPORTING_TRAIN_WINDOW_END = "TrainWindowEnd";
	public static String REPORTING_TEST_WINDOW_START = "TestWindowStart";
	public static String REPORTING_TEST_WINDOW_END = "TestWindowEnd";
	public static String REPORTING_TRAIN_EXAMPLES = "TrainExamples";
	public static String REPORTING_TEST_EXAMPLES = "TestExamples";
	public static String REPORTING_SKIPPED = "Skipped";

	/**
	 * A LinkedHashMap keeps insertion order, and that order gives the column positions 0 to 7 used
	 * in getSimpleDataRow; adding or reordering entries means shifting those indices.
	 */
	private static Map<String, Integer> reportingAttributes = new LinkedHashMap<String, Integer>() {

		private static final long serialVersionUID = 1L;

		{
			put(REPORTING_ITERATION_NUMBER, Ontology.INTEGER);
			put(REPORTING_TRAIN_WINDOW_START, Ontology.DATE_TIME);
			put(REPORTING_TRAIN_WINDOW_END, Ontology.DATE_TIME);
			put(REPORTING_TEST_WINDOW_START, Ontology.DATE_TIME);
			put(REPORTING_TEST_WINDOW_END, Ontology.DATE_TIME);
			put(REPORTING_TRAIN_EXAMPLES, Ontology.INTEGER);
			put(REPORTING_TEST_EXAMPLES, Ontology.INTEGER);
			put(REPORTING_SKIPPED, Ontology.INTEGER);
		}
	};

	public TimeWindowsValidationLogger(int numberOfValidations) {
		super(numberOfValidations);
	}

	@Override
	public Map<String, Integer> getDefaultReportingAttributes() {
		return reportingAttributes;
	}

	@Override
	public ExampleSet getReport() {
		ExampleSetCreator creator = getReportingExampleSetCreator();
		// Entries may be logged in any order, so they are sorted by iteration number first to make
		// the report's rows follow the windows.
		logEntries.sort((a, b) -> Integer.compare(a.iterationInfo.iteration, b.iterationInfo.iteration));
		for (LogEntry logEntry : logEntries) {
			// Each value is matched to its attribute by position, so row and names must have the
			// same order and length.
			double[] row = getSimpleDataRow(logEntry).getValues();
			String[] names = getAttributeNames();
			for (int i = 0; i < names.length; i++) {
				creator.setValue(names[i], row[i]);
			}
			// Commits one example for each logged window.
			creator.commit();
		}
		return creator.finish();
	}

	@Override
	protected SimpleDataTableRow getSimpleDataRow(LogEntry logEntry) {
		TimeWindowIterator.TimeWindowIterationInfo info = (TimeWindowIterator.TimeWindowIterationInfo) logEntry.iterationInfo;
		// The array has the 8 fixed columns plus one slot per performance criterion once the
		// vector names are known; with 2 criteria its length is 10.
		double[] rowValues = new double[reportingAttributes.size() + (isPerformanceVectorInit() ? performanceNames.length : 0)];
		// Iterations are reported counting from 1, so info.iteration 0 becomes 1.
		rowValues[0] = info.iteration + 1;
		// The window times are stored as plain numbers in the date-time columns.
		rowValues[1] = info.trainStartTime;
		rowValues[2] = info.trainEndTime;
		rowValues[3] = info.testStartTime;
		rowValues[4] = info.testEndTime;
		rowValues[5] = info.trainSetExamples;
		rowValues[6] = info.testSetExamples;
		// 1 marks a window where either the training or the test part was dropped, otherwise 0.
		rowValues[7] = info.trainDropped || info.testDropped ? 1 : 0;
		if (isPerformanceVectorInit()) {
			for (int j = 0; j < performanceNames.length; j++) {
				// Performance values start right after the fixed columns at index 8. A window
				// without a performance vector gets NaN in every performance column.
				rowValues[j + 8] = logEntry.vector == null ? Double.NaN : logEntry.vector.getCriterion(performanceNames[j]).getMikroAverage();
			}
		}
		return new SimpleDataTableRow(rowValues);
	}
}
