/*
 * Computes a Nelson-Aalen cumulative hazard table from a time attribute and an event/censoring
 * flag, and delivers it both as a table and as a survival chart, passing the input set through
 * unchanged. doWork validates the selected attributes, sorts the examples by time, then walks them
 * once, keeping running at-risk, event and censoring counts plus the cumulative hazard and a
 * variance sum. Rows are written into one ExampleSetCreator and committed whenever the time
 * changes, so each distinct time yields one row. The constructor's metadata rules describe the
 * same three outputs for design-time checks.
 */
package com.elnoza.operator.statistics.descriptive.curve;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.statistics.SurvivalCurveChartObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SortedExampleSet;
import com.solrevex.extension.PluginInitStatisticsExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeParameterPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;

import java.util.Iterator;
import java.util.List;

/**
 * This operator will create a survival chart that allows to visually inspect the course of events.
 */
public class NelsonAalenEstimationOperator extends LicensedOperator {

	public static final String ATTRIBUTE_TIME = "Time";
	private static final String ATTRIBUTE_UNDER_RISK = "UnderRisk";
	public static final String ATTRIBUTE_IS_CENSORED = "IsCensored";
	public static final String ATTRIBUTE_NELSON_AALEN = "NelsonAalen";
	private static final String ATTRIBUTE_VARIANCE = "Variance";
	private static final String ATTRIBUTE_STANDARD_ERROR = "StandardError";
	public static final String ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL = "UpperConfidenceInterval";
	public static final String ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL = "LowerConfidenceInterval";

	public static final String ATTRIBUTE_EVENT = "Event";
	public static final String ATTRIBUTE_CENSORED = "Censored";

	/**
	 * Column names of the curve table; TABLE_HEADER_TYPES must give the value type for each name
	 * at the same position, e.g. UnderRisk at index 1 is INTEGER.
	 */
	private static String[] TABLE_HEADER_NAMES = { ATTRIBUTE_TIME, ATTRIBUTE_UNDER_RISK, ATTRIBUTE_EVENT, ATTRIBUTE_CENSORED, ATTRIBUTE_IS_CENSORED, ATTRIBUTE_VARIANCE,
			ATTRIBUTE_STANDARD_ERROR, ATTRIBUTE_NELSON_AALEN };
	private static int[] TABLE_HEADER_TYPES = { Ontology.NUMERICAL, Ontology.INTEGER, Ontology.INTEGER, Ontology.INTEGER, Ontology.BINOMINAL, Ontology.NUMERICAL, Ontology.NUMERICAL,
			Ontology.REAL };

	public static final String PARAMETER_TIME_ATTRIBUTE = "time_attribute";
	public static final String PARAMETER_EVENT_ATTRIBUTE = "event_attribute";
	public static final String PARAMETER_EVENT_VALUE = "event_value";
	public static final String PARAMETER_CENSOR_VALUE = "censoring_value";
	public static final String PARAMETER_SPECIFY_GROUP_SIZE = "specify_group_size";
	public static final String PARAMETER_GROUP_SIZE = "group_size";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input", ExampleSet.class);
	private final OutputPort curveOutput = getOutputPorts().createPort("chart output");
	private final OutputPort curveTableOutput = getOutputPorts().createPort("curve table output");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	/**
	 * Template built from the two header arrays; its metadata feeds the table port's rule in the
	 * constructor, and doWork obtains its working creator from it via getInstance.
	 */
	private ExampleSetCreator exampleSetCreator = new ExampleSetCreator(TABLE_HEADER_NAMES, TABLE_HEADER_TYPES);

	public NelsonAalenEstimationOperator(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new AttributeParameterPrecondition(exampleSetInput, this, PARAMETER_EVENT_ATTRIBUTE));
		exampleSetInput.addPrecondition(new AttributeParameterPrecondition(exampleSetInput, this, PARAMETER_TIME_ATTRIBUTE));

		getTransformer().addGenerationRule(curveOutput, SurvivalCurveChartObject.class);
		getTransformer().addRule(new GenerateFixedExampleSetMDRule(curveTableOutput, exampleSetCreator.getMetaData()));
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet set = exampleSetInput.getData(ExampleSet.class);
		// Without a license, inputs above 100 examples are rejected before any computation.
		if (!isLicensed && set.size() > 100) {
			throw new UserError(this, "statistics.license_exceeded_data_size", 100);
		}
		// get name
		String timeAttributeName = getParameterAsString(PARAMETER_TIME_ATTRIBUTE);
		String eventAttributeName = getParameterAsString(PARAMETER_EVENT_ATTRIBUTE);

		// get attributes
		Attribute timeAttribute = set.getAttributes().get(timeAttributeName);
		if (timeAttribute == null) {
			throw new UserError(this, 160, timeAttributeName);
		}

		// Sorting by increasing time is what lets the loop below treat each run of equal times as
		// one time point; the attributes are then looked up again on the sorted view.
		ExampleSet sortedSet = new SortedExampleSet(set, timeAttribute, SortedExampleSet.INCREASING);
		timeAttribute = sortedSet.getAttributes().get(timeAttributeName);
		Attribute eventAttribute = sortedSet.getAttributes().get(eventAttributeName);

		// check if time is interpreted as numerical
		if (timeAttribute == null) {
			throw new UserError(this, 160, timeAttributeName);
		}
		// Date attributes are numerical too, so they are excluded explicitly; only plain numbers
		// count as time.
		if (!timeAttribute.isNumerical() || timeAttribute.isDateTime()) {
			throw new UserError(this, 144, timeAttributeName, getName());
		}
		if (eventAttribute == null) {
			throw new UserError(this, 160, eventAttributeName);
		}

		// Check if event attribute is numerical or nominal and initializing correspondingly
		double eventValue = 0;
		double censorValue = 0;
		// For a numerical flag the parameter strings are read as doubles; for a nominal flag they
		// become mapping indices, which is what getValue returns for nominal values, and -1 means
		// the label is not present.
		if (eventAttribute.isNumerical()) {
			eventValue = getParameterAsDouble(NelsonAalenEstimationOperator.PARAMETER_EVENT_VALUE);
			censorValue = getParameterAsDouble(NelsonAalenEstimationOperator.PARAMETER_CENSOR_VALUE);

		} else {
			eventValue = eventAttribute.getMapping().getIndex(getParameterAsString(NelsonAalenEstimationOperator.PARAMETER_EVENT_VALUE));
			if (eventValue == -1) {
				throw new UserError(this, "statistics.8", eventAttributeName, getName(), NelsonAalenEstimationOperator.PARAMETER_EVENT_VALUE);
			}
			censorValue = eventAttribute.getMapping().getIndex(getParameterAsString(NelsonAalenEstimationOperator.PARAMETER_CENSOR_VALUE));
			if (censorValue == -1) {
				throw new UserError(this, "statistics.8", eventAttributeName, getName(), NelsonAalenEstimationOperator.PARAMETER_CENSOR_VALUE);
			}
		}
		// delivering data
		ExampleSetCreator creator = exampleSetCreator.getInstance();
		// The starting risk set is the number of examples unless a group size is given, which lets
		// members that never appear in the data stay at risk.
		int initialGroupSize = sortedSet.size();
		if (getParameterAsBoolean(PARAMETER_SPECIFY_GROUP_SIZE)) {
			initialGroupSize = getParameterAsInt(PARAMETER_GROUP_SIZE);
		}

		Iterator<Example> iterator = sortedSet.iterator();
		// NaN marks that no time has been seen yet; the first example adopts its own time so it
		// does not trigger a commit.
		double lastTime = Double.NaN;
		int currentAtRisk = initialGroupSize;
		int lastAtRisk = currentAtRisk;
		int currentCensored = 0;
		int currentEvent = 0;
		double currentNelsonAalen = 0;
		double lastNelsonAalen = 0;
		double currentVarianceSum = 0;
		double lastVarianceSum = 0;
		double se = 0;

		while (iterator.hasNext()) {
			Example example = iterator.next();

			// check for new time peroid reached
			double currentTime = example.getValue(timeAttribute);
			if (Double.isNaN(lastTime)) {
				lastTime = currentTime;
			}
			// A new time closes the previous row: its values are committed, the remaining count
			// becomes the risk set for the new time, counts restart at zero, and the hazard and
			// variance reached so far become the base to add to.
			if (currentTime != lastTime) {
				creator.commit();
				lastAtRisk = currentAtRisk;
				currentCensored = 0;
				currentEvent = 0;
				lastNelsonAalen = currentNelsonAalen;
				lastVarianceSum = currentVarianceSum;
			}
			lastTime = currentTime;

			// check what happens to the object, i.e. an event or getting censored
			double currentEventValue = example.getValue(eventAttribute);
			// A value equal to neither the event nor the censoring value counts as neither, but
			// the example still leaves the risk set below.
			boolean isCensored = (currentEventValue == censorValue);
			if (isCensored) {
				currentCensored++;
			}
			if (currentEventValue == eventValue) {
				currentEvent++;
			}
			currentAtRisk--;

			// computing needed values
			currentNelsonAalen = lastNelsonAalen + (double) currentEvent / lastAtRisk;
			// Skipped for 0 or 1 at risk at this time, since the denominator would be zero.
			if ((lastAtRisk != 0) && (lastAtRisk != 1)) {
				// Adds (n − d)·d / ((n − 1)·n²) for n at risk and d events; in the example, time 1
				// gives (3 − 2)·2/(2·9) ≈ 0.111 and a standard error of ≈ 0.333, while time 2 has
				// n = 1, so both values carry over from time 1.
				currentVarianceSum = lastVarianceSum + ((double) (((lastAtRisk - currentEvent) * currentEvent)) /
						((double) (lastAtRisk - 1) * lastAtRisk * lastAtRisk));
				se = Math.sqrt(currentVarianceSum);
			}


			// Values are overwritten by every example of the same time and written out only by the
			// commit, so the stored row holds the totals for that time.
			creator.setValue(ATTRIBUTE_TIME, currentTime);
			// Writes the count at the start of this time, before any example of this time left the
			// risk set.
			creator.setValue(ATTRIBUTE_UNDER_RISK, lastAtRisk);
			creator.setValue(ATTRIBUTE_CENSORED, currentCensored);
			creator.setValue(ATTRIBUTE_EVENT, currentEvent);
			creator.setValue(ATTRIBUTE_NELSON_AALEN, currentNelsonAalen);
			// True when at least one example at this time was censored; this column is handed to
			// the chart as its censoring column.
			creator.setValue(ATTRIBUTE_IS_CENSORED, currentCensored > 0);

			creator.setValue(ATTRIBUTE_VARIANCE, currentVarianceSum);
			creator.setValue(ATTRIBUTE_STANDARD_ERROR, se);
		}
		// Commits the row of the last time, which no later time change would write.
		creator.commit();

		ExampleSet curveTable = creator.finish();
		String title = "Nelson Aalen cumulative hazard";
		String domain = "time";
		String range = "percentage";
		curveOutput.deliver(new SurvivalCurveChartObject(curveTable, title, ATTRIBUTE_NELSON_AALEN, ATTRIBUTE_TIME, ATTRIBUTE_IS_CENSORED, ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL,
				ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL, false, domain, range));
		// The original, unsorted set is passed through; the sorted view serves only the
		// computation.
		exampleSetOutput.deliver(set);
		curveTableOutput.deliver(curveTable);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type;

		type = new ParameterTypeAttribute(PARAMETER_TIME_ATTRIBUTE,
				"Select the time attribute of your study. This should uniformly deliver the point in time after start of the study for each object. Be careful with absolute values, if different objects started at different times.",
				exampleSetInput, false, new int[] { Ontology.NUMERICAL });
		types.add(type);

		type = new ParameterTypeAttribute(PARAMETER_EVENT_ATTRIBUTE,
				"Select the attribute that contains a flag whether an object of the study caused an event or whether it was censored. Notice that you need to specify the values below. All not specified values will be ignored.",
				exampleSetInput, false, new int[] { Ontology.ATTRIBUTE_VALUE });
		types.add(type);
		// Both values are entered as text: they are parsed as numbers for a numerical event
		// attribute and matched as labels for a nominal one.
		type = new ParameterTypeString(PARAMETER_EVENT_VALUE, "This is the value that indicates that an object received an event.", false);
		types.add(type);
		type = new ParameterTypeString(PARAMETER_CENSOR_VALUE, "This is the value that indicates that an object has left the study.", false);
		types.add(type);

		// When enabled, the group size below replaces the example count as the initial risk set;
		// that parameter is shown only while this flag is true and must be at least 1.
		type = new ParameterTypeBoolean(PARAMETER_SPECIFY_GROUP_SIZE,
				"Allows you to specify the size of the sample group if not all members of the group are censored or have received an event.", false);
		types.add(type);
		type = new ParameterTypeInt(PARAMETER_GROUP_SIZE, "Size of the sample group", 1, Integer.MAX_VALUE, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SPECIFY_GROUP_SIZE, true, true));
		types.add(type);
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
	}

}
