/*
 * Estimates a Kaplan–Meier survival curve from an example set sorted by a numeric time attribute.
 * Each distinct time forms an interval that multiplies the survival s by (n - d)/n. Alongside it,
 * Greenwood's variance sum, a standard error and clamped 95% limits are computed. doWork counts
 * events and censorings per interval and closes an interval when the time changes. The flag
 * lastExample forces one extra loop pass, so the final interval is written too. The operator
 * delivers the curve table, a chart object built from it and the unchanged input.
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

public class KaplanMeierEstimationOperator extends LicensedOperator {

    public static final String ATTRIBUTE_TIME = "Time";

    /**
     * UnderRisk, Variance and StandardError stay private, unlike the columns other code may use to
     * read the chart table.
     */
    private static final String ATTRIBUTE_UNDER_RISK = "UnderRisk";

    public static final String ATTRIBUTE_IS_CENSORED = "IsCensored";

    public static final String ATTRIBUTE_KAPLAN_MEIER = "KaplanMeier";

    private static final String ATTRIBUTE_VARIANCE = "Variance";

    private static final String ATTRIBUTE_STANDARD_ERROR = "StandardError";
    public static final String ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL = "UpperConfidenceInterval";

    public static final String ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL = "LowerConfidenceInterval";

    public static final String ATTRIBUTE_EVENT = "Event";

    public static final String ATTRIBUTE_CENSORED = "Censored";

    /**
     * Column order of the curve table; each name pairs by position with the type at the same index
     * in TABLE_HEADER_TYPES.
     */
    private static String[] TABLE_HEADER_NAMES = { ATTRIBUTE_TIME, ATTRIBUTE_UNDER_RISK, ATTRIBUTE_EVENT, ATTRIBUTE_CENSORED, ATTRIBUTE_IS_CENSORED, ATTRIBUTE_VARIANCE, ATTRIBUTE_STANDARD_ERROR,
            ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL, ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL, ATTRIBUTE_KAPLAN_MEIER };

    private static int[] TABLE_HEADER_TYPES = { Ontology.NUMERICAL, Ontology.INTEGER, Ontology.INTEGER, Ontology.INTEGER, Ontology.BINOMINAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL,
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
     * Template for the curve table; it is built in the constructor, and each run writes through
     * getInstance() on it.
     */
    private ExampleSetCreator exampleSetCreator;

    public KaplanMeierEstimationOperator(OperatorDescription description) {
        super(description);
        // Created before the metadata rule below, which advertises this creator's columns on the
        // curve table port.
        exampleSetCreator = new ExampleSetCreator(TABLE_HEADER_NAMES, TABLE_HEADER_TYPES);
        exampleSetInput.addPrecondition(new AttributeParameterPrecondition(exampleSetInput, this, KaplanMeierEstimationOperator.PARAMETER_EVENT_ATTRIBUTE));
        exampleSetInput.addPrecondition(new AttributeParameterPrecondition(exampleSetInput, this, KaplanMeierEstimationOperator.PARAMETER_TIME_ATTRIBUTE));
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
        // the set the loop iterates.
        timeAttribute = sortedSet.getAttributes().get(timeAttributeName);
        Attribute eventAttribute = sortedSet.getAttributes().get(eventAttributeName);
        // checking if attributes exist
        if (timeAttribute == null) {
            throw new UserError(this, 160, new Object[] { timeAttributeName });
        }
        if (!timeAttribute.isNumerical() || timeAttribute.isDateTime()) {
            throw new UserError(this, 144, new Object[] { timeAttributeName, getName() });
        }
        if (eventAttribute == null) {
            throw new UserError(this, 160, new Object[] { eventAttributeName });
        }
        
        double eventValue = 0d;
        double censorValue = 0d;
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
        boolean specifyGroupSize = getParameterAsBoolean(PARAMETER_SPECIFY_GROUP_SIZE);
        ExampleSetCreator exampleSetCreator = this.exampleSetCreator.getInstance();
        // n is the risk set at the start of the current interval; it shrinks only when an interval
        // closes.
        double n = 0; // number of people in the study that are still not censored/failed/disappeared
        if (!specifyGroupSize) {
            n = sortedSet.size(); // assume n = number of examples in exampleSet
        } else {
            n = getParameterAsInt(PARAMETER_GROUP_SIZE);
        }
        
        // initialize the result metrics
        double c = 0; // number of censored cases in the current interval t_i
        double d = 0; // number of "death" cases in the current interval t_i
        // s is the running product of the per-interval survival factors and starts at 1.
        double s = 1;
        // -1 means "no interval open yet", so the first example never closes an interval.
        double lastTime = -1;
        // Running Greenwood sum of d / (n·(n - d)) over the closed intervals.
        double currentVarianceSum = 0d;
        boolean isCensored = false;
        // Set once the iterator is exhausted. The loop then runs one more pass without fetching,
        // reusing the last example, so that its interval gets written.
        boolean lastExample = false;
        
        Iterator<Example> iteratorSortedSet = sortedSet.iterator();
        Example example = null;
        // An empty input never enters the loop and yields an empty curve table.
        while (iteratorSortedSet.hasNext() || lastExample) { // loop over every example
            if (!lastExample) { // fetch the next example unless the last one is being finished
                example = iteratorSortedSet.next();
            }
            
            // time attribute
            double currentTime = example.getValue(timeAttribute);
            
            // check if new interval starts
            if (currentTime != lastTime && lastTime != -1 || lastExample) { // new interval, and
                                                                            // checks if last
                                                                            // example is reached
                
                // actual calculation of current interval t_i
                if (n - d == 0 || n == 0) { // edge cases that make no sence, but have to be taken
                                            // into account
                    s = 0;
                    currentVarianceSum = 0;
                    
                } else { // bread and butter calculation of nominator n_i
                    // Example: n = 3 with times 1 (event), 1 (censored), 2 (event). Closing time 1
                    // gives s = 2/3 ≈ 0.667 and a sum of 1/(3·2) ≈ 0.167. Then n becomes 3 - 1 - 1
                    // = 1, and closing time 2 hits n - d = 0, so s = 0.
                    s *= (n - d) / n;
                    currentVarianceSum += d / (n * (n - d)); // n_i - n_f has to be greater 0, so
                                                             // this calculation makes sense
                }
                
                // Greenwood: var = s²·sum and se = s·√sum. At time 1 of the example, var ≈ 0.074
                // and se ≈ 0.272.
                double var = s * s * currentVarianceSum;
                double se = s * Math.sqrt(currentVarianceSum);
                // The 1.96·se bounds are clipped to [0, 1]. In the example, 0.667 ± 0.533 gives ≈
                // 0.133 and 1 instead of 1.200.
                double lowerLimit = Math.max(0, s - 1.96 * se); // make sure lowerLimit is not < 0
                double upperLimit = Math.min(1, s + 1.96 * se); // make sure upperLimit is not >
                                                                // 1
                
                // write row
                exampleSetCreator.setValue(ATTRIBUTE_TIME, lastTime);
                exampleSetCreator.setValue(ATTRIBUTE_UNDER_RISK, n);
                exampleSetCreator.setValue(ATTRIBUTE_CENSORED, c);
                exampleSetCreator.setValue(ATTRIBUTE_EVENT, d);
                exampleSetCreator.setValue(ATTRIBUTE_KAPLAN_MEIER, s);
                exampleSetCreator.setValue(ATTRIBUTE_VARIANCE, var);
                exampleSetCreator.setValue(ATTRIBUTE_STANDARD_ERROR, se);
                exampleSetCreator.setValue(ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL, lowerLimit);
                exampleSetCreator.setValue(ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL, upperLimit);
                exampleSetCreator.setValue(ATTRIBUTE_IS_CENSORED, isCensored);
                exampleSetCreator.commit();
                
                // NOTE! reset counters for next iteration
                n = n - c - d; // subtract from n the people that have failed/vanished up to now
                c = 0;
                d = 0;
                isCensored = false;
            }
            
            // get failures, censored
            double value = example.getValue(eventAttribute);
            // With else-if, a value equal to both the event and the censor value counts only as an
            // event.
            if (value == eventValue) { // count if event occurred
                d++;
            } else if (value == censorValue) {
                c++;
                isCensored = true;
            }
            
            lastTime = currentTime;
            
            // move to next example, check if current one is last example
            if (iteratorSortedSet.hasNext() || lastExample) { // existence of further examples is
                                                              // determined in while loop parameter,
                                                              // lastExample allows to capture last
                                                              // example
                lastExample = false;
            } else {
                lastExample = true;
            }
        }
        // No commit follows the loop, because the extra pass has already committed the last
        // interval.
        ExampleSet curveTable = exampleSetCreator.finish();
        String title = "Kaplan- Meier Estimator";
        String domainName = "time";
        String rangeName = "survived percentage";
        // The chart plots the KaplanMeier column against time, with the stored lower and upper
        // limits as its confidence band.
        curveOutput.deliver(new SurvivalCurveChartObject(curveTable, title, ATTRIBUTE_KAPLAN_MEIER, ATTRIBUTE_TIME, ATTRIBUTE_IS_CENSORED, ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL,
                ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL, true, domainName, rangeName));
        // The input set is passed through as received; sorting happened on a view.
        exampleSetOutput.deliver(set);
        curveTableOutput.deliver(curveTable);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Only numerical attributes are offered, which matches the numeric check in doWork.
        ParameterType type = new ParameterTypeAttribute(KaplanMeierEstimationOperator.PARAMETER_TIME_ATTRIBUTE,
                "Select the time attribute of your study. This should uniformly deliver the point in time after start of "
                                                                                                              + "the study for each object. Be careful with absolute values, if different objects "
                                                                                                              + "started at different times.",
                exampleSetInput, false, Ontology.NUMERICAL);
        types.add(type);
        // Any value type is allowed, because doWork maps nominal event values to their indices.
        type = new ParameterTypeAttribute(KaplanMeierEstimationOperator.PARAMETER_EVENT_ATTRIBUTE,
                "Select the attribute that contains a flag whether an object of the study caused an event or whether it was censored. "
                                                                                                                       + "Notice that you need to specify the values below. All not specified values will be ignored.",
                exampleSetInput, false, Ontology.ATTRIBUTE_VALUE);
        types.add(type);
        type = new ParameterTypeString(KaplanMeierEstimationOperator.PARAMETER_EVENT_VALUE,
                "This is the value that indicates that an object received an event.", false);
        types.add(type);
        type = new ParameterTypeString(KaplanMeierEstimationOperator.PARAMETER_CENSOR_VALUE,
                "This is the value that indicates that an object has left the study.", false);
        types.add(type);
        type = new ParameterTypeBoolean(KaplanMeierEstimationOperator.PARAMETER_SPECIFY_GROUP_SIZE,
                "Allows you to specify the size of the sample group if not all members of the group are censored or have received an event.", false);
        types.add(type);
        // The lower bound of 1 keeps the user-given starting risk set positive, so n > 0 at the
        // first interval.
        type = new ParameterTypeInt(KaplanMeierEstimationOperator.PARAMETER_GROUP_SIZE, "Size of the sample group", 1, Integer.MAX_VALUE, false);
        // The group size is shown and used only while specify_group_size is checked.
        type.registerDependencyCondition(new BooleanParameterCondition(this, KaplanMeierEstimationOperator.PARAMETER_SPECIFY_GROUP_SIZE, true, true));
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
