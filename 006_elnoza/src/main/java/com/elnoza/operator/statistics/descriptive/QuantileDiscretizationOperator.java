/*
 * Discretizes every attribute of the example set into quantile-based ranges and, when its
 * statistics port is connected, also emits a table of the computed quantile values.
 * createPreprocessingModel copies each attribute's values into a shared buffer and evaluates
 * percentiles at equal steps up to 100. It stores the results per attribute and hands that map to
 * a DiscretizationModel, with a range-name prefix chosen from the quantile count. The statistics
 * table layout is declared up front through a fixed metadata rule and must match the creator built
 * at run time.
 */
package com.elnoza.operator.statistics.descriptive;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedAbstractDiscretizationOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitStatisticsExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * This operator discretizes an example set using quantiles.
 *
 */
public class QuantileDiscretizationOperator extends LicensedAbstractDiscretizationOperator {

    private static final String ATTRIBUTE_QUANTILE = "quantile";
    private static final String ATTRIBUTE_QUANTILE_VALUE = "value";
    private static final String ATTRIBUTE_ATTRIBUTE = "attribute";

    public static final String PARAMETER_QUANTILES = "quantiles";
    public static final String PARAMETER_GROUP_QUANTILES = "group_quantiles";
    public static final String PARAMETER_GROUPS = "groups";

    /**
     * Used only to derive the statistics port's metadata; it must list the same columns and types
     * as the creator in createPreprocessingModel.
     */
    private static final ExampleSetCreator RESULT_MD_CREATOR = new ExampleSetCreator(
            new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_QUANTILE, ATTRIBUTE_QUANTILE_VALUE },
            new int[] { Ontology.POLYNOMINAL, Ontology.INTEGER, Ontology.REAL });

    private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");

    public QuantileDiscretizationOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
    }

    @Override
    public PreprocessingModel createPreprocessingModel(ExampleSet exampleSet, boolean isLicensed) throws OperatorException {
        int noQuantiles = getParameterAsInt(PARAMETER_QUANTILES);
        ExampleSetCreator result = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_QUANTILE, ATTRIBUTE_QUANTILE_VALUE },
                new int[] { Ontology.POLYNOMINAL, Ontology.INTEGER, Ontology.REAL });
        // One buffer sized to the row count is reused for each attribute; the loop over all
        // examples overwrites every slot each time.
        double[] values = new double[exampleSet.size()];

        Map<Attribute, double[]> rangesMap = new HashMap<>();
        // Every attribute of the given set is processed, and any non-numerical one aborts the
        // whole run with error 144.
        for (Attribute attribute : exampleSet.getAttributes()) {
            if (!attribute.isNumerical()) {
                throw new UserError(this, 144, attribute.getName(), getName());
            }
            // initialize
            {
                int i = 0;
                for (Example example : exampleSet) {
                    values[i] = example.getValue(attribute);
                    i++;
                }
            }
            // A fresh Percentile is loaded per attribute, so each attribute's quantiles come only
            // from its own values.
            Percentile percentile = new Percentile();
            percentile.setData(values);
            double[] quantileValues = new double[noQuantiles];
            rangesMap.put(attribute, quantileValues);
            // With 4 quantiles this evaluates the 25th, 50th, 75th and 100th percentiles; the last
            // is the data maximum. The loop variable is a double, so quantile / noQuantiles is not
            // truncated.
            for (double quantile = 1; quantile <= noQuantiles; quantile += 1) {
                double quantileValue = percentile.evaluate((quantile / noQuantiles) * 100);
                if (statisticsOutput.isConnected()) {
                    result.setValue(ATTRIBUTE_ATTRIBUTE, attribute.getName());
                    result.setValue(ATTRIBUTE_QUANTILE, quantile);
                    result.setValue(ATTRIBUTE_QUANTILE_VALUE, quantileValue);
                    result.commit();
                }
                // Index quantile - 1 stores the cut points in ascending quantile order, which is
                // the array handed to the model as this attribute's ranges.
                quantileValues[(int) quantile - 1] = quantileValue;
            }
        }
        // Unlike the other operators, nothing is delivered here when the port is unconnected.
        if (statisticsOutput.isConnected()) {
            statisticsOutput.deliver(result.finish());
        }
        DiscretizationModel model = new DiscretizationModel(exampleSet);
        String quantileName = "Quantile ";
        // 10 quantiles are named deciles, 100 percentiles, and any other count keeps the generic
        // prefix.
        switch (noQuantiles) {
            case 10:
                quantileName = "Decile ";
                break;
            case 100:
                quantileName = "Percentile ";
                break;
            default:
        }
        model.setRanges(rangesMap, quantileName, DiscretizationModel.RANGE_NAME_SHORT, 3);
        return model;
    }

    /**
     * Reports the concrete model type produced by createPreprocessingModel.
     */
    public Class<? extends PreprocessingModel> getPreprocessingModelClass() {
        return DiscretizationModel.class;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // At least 2 quantiles are required; the default 100 yields percentiles.
        ParameterType type = new ParameterTypeInt(PARAMETER_QUANTILES,
                "Specifies how many quantiles should be computed. A value of 100 would compute percentiles, a value of 10 decentiles.", 2, Integer.MAX_VALUE,
                100, false);
        types.add(type);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
    }

}
