/*
 * Computes equally spaced quantiles for each numerical attribute picked by the attribute subset
 * selector and returns them as an attribute, quantile and value table. The input example set
 * passes through unchanged. doWork copies one attribute at a time into a reused buffer, loads it
 * into a commons-math Percentile and evaluates it at k/n·100 percent for k from 1 to n. The fixed
 * metadata rule set in the constructor describes the same three columns that doWork fills.
 */
package com.elnoza.operator.statistics.descriptive;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitStatisticsExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

import java.util.List;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * This operator computes user-defined quantiles for every selected numerical attribute.
 */
public class QuantileOperator extends LicensedOperator {

	private static final String ATTRIBUTE_QUANTILE = "quantile";
	private static final String ATTRIBUTE_QUANTILE_VALUE = "value";
	private static final String ATTRIBUTE_ATTRIBUTE = "attribute";

	public static final String PARAMETER_QUANTILES = "quantiles";

	/**
	 * Used only for its metadata so the statistics port advertises its columns before execution;
	 * it must match the creator in doWork.
	 */
	private static final ExampleSetCreator RESULT_MD_CREATOR = new ExampleSetCreator(
			new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_QUANTILE, ATTRIBUTE_QUANTILE_VALUE },
			new int[] { Ontology.POLYNOMINAL, Ontology.INTEGER, Ontology.REAL });

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	private final AttributeSubsetSelector attributeSubsetSelector = new AttributeSubsetSelector(this, exampleSetInput, Ontology.NUMERICAL);

	public QuantileOperator(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new ExampleSetPrecondition(exampleSetInput));
		getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet set = exampleSetInput.getData(ExampleSet.class);
		// Without a license, inputs above 1000 rows are rejected; exactly 1000 rows still runs.
		if (!isLicensed && set.size() > 1000) {
			throw new UserError(this, "statistics.license_exceeded_data_size", 1000);
		}
		int noQuantiles = getParameterAsInt(PARAMETER_QUANTILES);
		ExampleSetCreator result = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_QUANTILE, ATTRIBUTE_QUANTILE_VALUE },
				new int[] { Ontology.POLYNOMINAL, Ontology.INTEGER, Ontology.REAL });
		// Only the chosen attributes are returned; their values are still read from the full input
		// set below.
		Set<Attribute> includedAttributes = attributeSubsetSelector.getAttributeSubset(set, false);
		// Sized to the row count and reused for every attribute; each pass overwrites every slot.
		double[] values = new double[set.size()];
		for (Attribute attribute : includedAttributes) {
			if (!attribute.isNumerical()) {
				throw new UserError(this, 144, attribute.getName(), getName());
			}
			// initialize
			{
				int i = 0;
				for (Example example : set) {
					values[i] = example.getValue(attribute);
					i++;
				}
			}
			Percentile percentile = new Percentile();
			percentile.setData(values);
			// Percentiles are evaluated only inside this branch, so when the port is unconnected
			// the loop just copies values and the delivered table stays empty.
			if (statisticsOutput.isConnected()) {
				for (double quantile = 1; quantile <= noQuantiles; quantile += 1) {
					result.setValue(ATTRIBUTE_ATTRIBUTE, attribute.getName());
					result.setValue(ATTRIBUTE_QUANTILE, quantile);
					// Example with 4 quantiles: rows 1 to 4 hold the 25th, 50th, 75th and 100th
					// percentiles, the last being the maximum.
					result.setValue(ATTRIBUTE_QUANTILE_VALUE, percentile.evaluate((quantile / noQuantiles) * 100));
					result.commit();
				}
			}
		}
		// The unmodified input set is passed on, alongside the statistics table, which is always
		// delivered.
		exampleSetOutput.deliver(set);
		statisticsOutput.deliver(result.finish());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSubsetSelector.getParameterTypes());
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
