/*
 * Builds a survival curve from an example set by sorting it on a numeric time attribute and
 * accumulating a cumulative hazard i, reported as survival s = exp(-i), which is the Nelson–Aalen
 * based estimate. doWork validates the parameters and attributes, walks the sorted examples once
 * and writes one row per distinct time. It delivers that table, a SurvivalCurveChartObject drawn
 * from it and the unchanged input set. The constructor declares the table's columns, and the
 * metadata rule reuses them, so downstream operators see the column layout before the operator
 * runs.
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

public class FlemingHarringtonEstimationOperator extends LicensedOperator {

    public static final String ATTRIBUTE_TIME = "Time";

    public static final String ATTRIBUTE_UNDER_RISK = "UnderRisk";

    public static final String ATTRIBUTE_IS_CENSORED = "IsCensored";

    public static final String ATTRIBUTE_FLEMING_HARRINGTON = "FlemmingHarrington";

    public static final String ATTRIBUTE_VARIANCE = "Variance";

    public static final String ATTRIBUTE_STANDARD_ERROR = "StandardError";
    public static final String ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL = "UpperConfidenceInterval";

    public static final String ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL = "LowerConfidenceInterval";

    public static final String ATTRIBUTE_EVENT = "Event";

    public static final String ATTRIBUTE_CENSORED = "Censored";

    /**
     * Column names of the curve table; each entry pairs by position with the Ontology type at the
     * same index in TABLE_HEADER_TYPES, so both arrays must be edited together.
     */
    private static String[] TABLE_HEADER_NAMES = { ATTRIBUTE_TIME, ATTRIBUTE_UNDER_RISK, ATTRIBUTE_EVENT, ATTRIBUTE_CENSORED, ATTRIBUTE_IS_CENSORED, ATTRIBUTE_VARIANCE, ATTRIBUTE_STANDARD_ERROR, ATTRIBUTE_FLEMING_HARRINGTON };

    private static int[] TABLE_HEADER_TYPES = { Ontology.NUMERICAL, Ontology.INTEGER, Ontology.INTEGER, Ontology.INTEGER, Ontology.BINOMINAL, Ontology.NUMERICAL, Ontology.NUMERICAL, Ontology.REAL };

    /**
     * Parameter keys; doWork reads them and getParameterTypes declares them, so the two must use
     * the same constants.
     */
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
     * Template for the curve table; the constructor builds it once, and doWork writes rows through
     * getInstance() on it.
     */
    private ExampleSetCreator exampleSetCreator;

    public FlemingHarringtonEstimationOperator(OperatorDescription description) {
        super(description);
        // Created before the metadata rule below, because that rule needs the creator's metadata
        // to describe the curve table port.
        exampleSetCreator = new ExampleSetCreator(TABLE_HEADER_NAMES, TABLE_HEADER_TYPES);
        // Both parameters must name attributes present in the input, which lets the process report
        // a missing attribute at design time.
        exampleSetInput.addPrecondition(new AttributeParameterPrecondition(exampleSetInput, this, PARAMETER_EVENT_ATTRIBUTE));
        exampleSetInput.addPrecondition(new AttributeParameterPrecondition(exampleSetInput, this, PARAMETER_TIME_ATTRIBUTE));
        getTransformer().addGenerationRule(curveOutput, SurvivalCurveChartObject.class);
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(curveTableOutput, exampleSetCreator.getMetaData()));
        getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        ExampleSet set = exampleSetInput.getData(ExampleSet.class);
        // Without a licence, input larger than 100 examples is rejected before any work is done.
        if (!isLicensed && set.size() > 100) {
            throw new UserError(this, "statistics.license_exceeded_data_size", new Object[] { 100 });
        }
        // check for attributes
        String timeAttributeName = getParameterAsString(PARAMETER_TIME_ATTRIBUTE);
        String eventAttributeName = getParameterAsString(PARAMETER_EVENT_ATTRIBUTE);
        // Looked up on the unsorted set first, because SortedExampleSet needs the attribute to
        // sort by.
        Attribute timeAttribute = set.getAttributes().get(timeAttributeName);
        if (timeAttribute == null) {
            throw new UserError(this, 160, new Object[] { timeAttributeName });
        }
        // sorting by time
        ExampleSet sortedSet = new SortedExampleSet(set, timeAttribute, SortedExampleSet.INCREASING);
        // Fetched again from the sorted view and checked again, so that values are read through
        // the attributes of the set the loop iterates.
        timeAttribute = sortedSet.getAttributes().get(timeAttributeName);
        Attribute eventAttribute = sortedSet.getAttributes().get(eventAttributeName);
        // checking if attributes exist
        if (timeAttribute == null) {
            throw new UserError(this, 160, new Object[] { timeAttributeName });
        }
        // Numeric types other than date/time are accepted, since the hazard arithmetic needs plain
        // numeric distances.
        if (!timeAttribute.isNumerical() || timeAttribute.isDateTime()) {
            throw new UserError(this, 144, new Object[] { timeAttributeName, getName() });
        }
        if (eventAttribute == null) {
            throw new UserError(this, 160, new Object[] { eventAttributeName });
        }
        double eventValue = 0.0;
        double censorValue = 0.0;
        // user chose a numerical event attribute
        if (eventAttribute.isNumerical()) {
            eventValue = getParameterAsDouble(PARAMETER_EVENT_VALUE);
            censorValue = getParameterAsDouble(PARAMETER_CENSOR_VALUE);
        } else {
            // user chose nominal event attribute, we have to translate the strings to a value
            eventValue = eventAttribute.getMapping().getIndex(getParameterAsString(PARAMETER_EVENT_VALUE));
            if (eventValue == -1) {
                throw new UserError(this, "statistics.8", new Object[] { eventAttributeName, getName(), PARAMETER_EVENT_VALUE });
            }
            censorValue = eventAttribute.getMapping().getIndex(getParameterAsString(PARAMETER_CENSOR_VALUE));
            if (censorValue == -1) {
                throw new UserError(this, "statistics.8", new Object[] { eventAttributeName, getName(), PARAMETER_CENSOR_VALUE });
            }
        }
        // initialize counters
        double i = 0d;
        double r = 0d;
        double s = 1d;
        // NaN marks "no example seen yet", so the first example never counts as a time change.
        double lastTime = Double.NaN;
        int lastAtRisk = 0;
        int currentAtRisk = 0;
        int currentEvent = 0;
        int currentCensored = 0;
        // currentVarianceSum and lastVarianceSum play the same roles for the variance that i and r
        // play for the hazard.
        double currentVarianceSum = 0;
        double lastVarianceSum = 0;
        double currentSTSum = 0;

        // The starting risk set is either the user-given group size or the number of examples.
        if (getParameterAsBoolean(PARAMETER_SPECIFY_GROUP_SIZE)) {
            currentAtRisk = getParameterAsInt(PARAMETER_GROUP_SIZE);
        } else {
            currentAtRisk = sortedSet.size();
        }
        // lastAtRisk stays fixed within one time point and serves as the denominator for every
        // tied example at that time.
        lastAtRisk = currentAtRisk;
        ExampleSetCreator exampleSetCreator = this.exampleSetCreator.getInstance();
        Iterator<Example> iteratorSortedSet = sortedSet.iterator();
        while (iteratorSortedSet.hasNext()) {
            Example example = iteratorSortedSet.next();
            double currentTime = example.getValue(timeAttribute);
            if (Double.isNaN(lastTime)) {
                lastTime = currentTime;
            }
            // Exact double equality groups tied times; any difference, however small, starts a new
            // row.
            boolean timeChanged = currentTime != lastTime;
            boolean eventOccured = example.getValue(eventAttribute) == eventValue;
            boolean censored = example.getValue(eventAttribute) == censorValue;
            // Commits the previous time point's row. setValue runs for every example, so later
            // examples at the same time overwrite earlier ones, and the committed row holds the
            // totals after the last tied example.
            if (timeChanged) {
                exampleSetCreator.commit();
                lastAtRisk = currentAtRisk;
                currentEvent = 0;
                currentCensored = 0;
                // store the cumulative hazard and its variance for the next time point
                r = i;
                lastVarianceSum = currentVarianceSum;
            }
            lastTime = currentTime;
            if (censored) {
                currentCensored++;
            }
            if (eventOccured) {
                currentEvent++;
            }
            // Every example leaves the risk set, whether it is an event, censored or matches
            // neither value.
            currentAtRisk--;
            // Example: 3 at risk with times 1 (event), 1 (censored), 2 (event). At time 1, i = 0 +
            // 1/3 ≈ 0.333 and s ≈ 0.717. At time 2, lastAtRisk is 1, so i = 0.333 + 1/1 ≈ 1.333
            // and s ≈ 0.264.
            i = r + currentEvent / (double) lastAtRisk;
            s = Math.exp(-i);
            // With 0 or 1 at risk, the factor (lastAtRisk - 1) or lastAtRisk would make the
            // denominator zero. The update is skipped, so the variance and standard error carry
            // over; in the example above, time 2 keeps 0.111.
            if (lastAtRisk != 0 && lastAtRisk != 1) {
                // Adds (n - d)·d / ((n - 1)·n²). At time 1 of the example, that is 2·1/(2·3·3) ≈
                // 0.111, with a standard error of ≈ 0.333.
                currentVarianceSum = lastVarianceSum + (lastAtRisk - currentEvent) * currentEvent / (((double) lastAtRisk - 1) * lastAtRisk * lastAtRisk);
                currentSTSum = Math.sqrt(currentVarianceSum);
            }
            exampleSetCreator.setValue(ATTRIBUTE_TIME, currentTime);
            // lastAtRisk is the count at risk at the start of this time point (4 in the example
            // above), the same denominator the hazard uses.
            exampleSetCreator.setValue(ATTRIBUTE_UNDER_RISK, lastAtRisk);
            exampleSetCreator.setValue(ATTRIBUTE_CENSORED, currentCensored);
            exampleSetCreator.setValue(ATTRIBUTE_EVENT, currentEvent);
            exampleSetCreator.setValue(ATTRIBUTE_FLEMING_HARRINGTON, s);
            exampleSetCreator.setValue(ATTRIBUTE_IS_CENSORED, currentCensored > 0);
            exampleSetCreator.setValue(ATTRIBUTE_VARIANCE, currentVarianceSum);
            exampleSetCreator.setValue(ATTRIBUTE_STANDARD_ERROR, currentSTSum);
        }
        // The loop commits only when the time changes, so this final commit writes the last time
        // point's row.
        exampleSetCreator.commit();
        ExampleSet curveTable = exampleSetCreator.finish();
        String title = "Fleming- Harrington Estimator";
        String domain = "time";
        String range = "survived percentage";
        // The chart plots the survival column against time and uses the IsCensored column as its
        // censoring flag.
        curveOutput.deliver(new SurvivalCurveChartObject(curveTable, title, ATTRIBUTE_FLEMING_HARRINGTON, ATTRIBUTE_TIME, ATTRIBUTE_IS_CENSORED, ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL,
                ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL, false, domain, range));
        // The input set is passed through as received; the sorting happened on a view.
        exampleSetOutput.deliver(set);
        curveTableOutput.deliver(curveTable);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Only numerical attributes are offered, which matches the numeric check in doWork.
        ParameterType type = new ParameterTypeAttribute(PARAMETER_TIME_ATTRIBUTE, "Select the time attribute of your study. This should uniformly deliver the point in time after start of "
                                                                                  + "the study for each object. Be careful with absolute values, if different objects "
                                                                                  + "started at different times.", exampleSetInput, false, Ontology.NUMERICAL);
        types.add(type);
        // Any value type is allowed; doWork handles numeric and nominal event attributes on
        // separate paths.
        type = new ParameterTypeAttribute(PARAMETER_EVENT_ATTRIBUTE, "Select the attribute that contains a flag whether an object of the study caused an event or whether it was censored. "
                                                                     + "Notice that you need to specify the values below. All not specified values will be ignored.", exampleSetInput, false,
                Ontology.ATTRIBUTE_VALUE);
        types.add(type);
        // Kept as text so that it can name either a number or a nominal value; doWork parses it as
        // the attribute type requires.
        type = new ParameterTypeString(PARAMETER_EVENT_VALUE, "This is the value that indicates that an object received an event.", false);
        types.add(type);
        type = new ParameterTypeString(PARAMETER_CENSOR_VALUE, "This is the value that indicates that an object has left the study.", false);
        types.add(type);
        type = new ParameterTypeBoolean(PARAMETER_SPECIFY_GROUP_SIZE, "Allows you to specify the size of the sample group if not all members of the group are censored or have received an event.", false);
        types.add(type);
        // The lower bound of 1 keeps the user-given starting risk set positive.
        type = new ParameterTypeInt(PARAMETER_GROUP_SIZE, "Size of the sample group", 1, Integer.MAX_VALUE, false);
        // The group size is shown and used only while specify_group_size is checked.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SPECIFY_GROUP_SIZE, true, true));
        types.add(type);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        // Supplies the product information that LicensedOperator uses to decide the isLicensed
        // flag passed to doWork.
        return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
    }
}
