/*
 * Builds a discretization model whose bin limits come from a second example set rather than from
 * the data being binned. Each row of that set names a target attribute and gives its lower limit,
 * upper limit and bin count. createPreprocessingModel resolves the four configured columns and
 * turns each row into an evenly spaced limit array, optionally widened with infinite end limits.
 * It then passes the names and the limit arrays, aligned by row index, to DiscretizationModel
 * together with the naming and inclusion settings. The constructor's preconditions and the
 * attribute parameters both tie those columns to the specification port with the value types the
 * calculation needs.
 */
package com.elnoza.operator.data.transformation;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.DiscretizationModel;
import com.elnoza.operator.LicensedAbstractDiscretizationOperator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeParameterPrecondition;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.Ontology;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class DiscretizeBySpecificationData extends LicensedAbstractDiscretizationOperator {

	public static final String PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE = "attribute_name_attribute";
	public static final String PARAMETER_LOWER_LIMIT_ATTRIBUTE = "lower_limit_attribute";
	public static final String PARAMETER_RANGES_ATTRIBUTE = "number_of_bins_attribute";
	public static final String PARAMETER_UPPER_LIMIT_ATTRIBUTE = "upper_limit_attribute";
	public static final String PARAMETER_CREATE_NEGATIVE_INFINITY_BIN = "create_bin_below_lower_limit";
	public static final String PARAMETER_CREATE_POSITIVE_INFINITY_BIN = "create_bin_above_upper_limit";
	public static final String PARAMETER_INCLUDE_UPPER_LIMIT = "bins_include_upper_limit";
	/** The parameter name for the naming style of the bins. */
	public static final String PARAMETER_RANGE_NAME_SCHEMA = "bin_name_schema";
	/** The parameter name for &quot;The format describing the display of the interval limits in the name.&quot; */
	public static final String PARAMETER_RANGE_INTERVAL_FORMAT = "bin_interval_format";
	/** The parameter name for &quot;The prefix used for building the name.&quot; */
	public static final String PARAMETER_RANGE_NAME_PREFIX = "bin_name_prefix";

	/**
	 * Second input carrying one specification row per attribute to discretize; it is read once in
	 * createPreprocessingModel.
	 */
	private InputPort specificationsInputPort = getInputPorts().createPort("specification set", ExampleSet.class);

	public DiscretizeBySpecificationData(OperatorDescription description) {
		super(description);
		// Each precondition checks, against the specification port's metadata, that the column
		// chosen in the named parameter has the value type the calculation reads: nominal for the
		// name, numerical for the limits and the count.
		specificationsInputPort.addPrecondition(new AttributeParameterPrecondition(specificationsInputPort, this,
				PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE, Ontology.NOMINAL));
		specificationsInputPort.addPrecondition(new AttributeParameterPrecondition(specificationsInputPort, this,
				PARAMETER_LOWER_LIMIT_ATTRIBUTE, Ontology.NUMERICAL));
		specificationsInputPort.addPrecondition(new AttributeParameterPrecondition(specificationsInputPort, this,
				PARAMETER_UPPER_LIMIT_ATTRIBUTE, Ontology.NUMERICAL));
		specificationsInputPort.addPrecondition(new AttributeParameterPrecondition(specificationsInputPort, this,
				PARAMETER_RANGES_ATTRIBUTE, Ontology.NUMERICAL));
	}

	@Override
	public PreprocessingModel createPreprocessingModel(ExampleSet exampleSet, final boolean isLicensed) throws OperatorException {
		// extract parameters
		ExampleSet specificationSet = specificationsInputPort.getData(ExampleSet.class);
		boolean createNegativeInfinityBin = getParameterAsBoolean(PARAMETER_CREATE_NEGATIVE_INFINITY_BIN);
		boolean createPositiveInfinityBin = getParameterAsBoolean(PARAMETER_CREATE_POSITIVE_INFINITY_BIN);
		// The schema parameter offers enum constant names (built in getParameterTypes), so the
		// chosen string maps back through valueOf.
		DiscretizationModel.RangeNameSchema nameSchema = DiscretizationModel.RangeNameSchema.valueOf(getParameterAsString(PARAMETER_RANGE_NAME_SCHEMA));
		// A number format is built only when the schema puts interval limits into bin names, and
		// otherwise the model gets null; a pattern DecimalFormat cannot parse makes its
		// constructor throw IllegalArgumentException.
		NumberFormat numberFormat = nameSchema.includesInterval() ? new DecimalFormat(getParameterAsString(PARAMETER_RANGE_INTERVAL_FORMAT)) : null;
		String attributeNameAttributeName = getParameterAsString(PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE);
		String lowerLimitAttributeName = getParameterAsString(PARAMETER_LOWER_LIMIT_ATTRIBUTE);
		String upperLimitAttributeName = getParameterAsString(PARAMETER_UPPER_LIMIT_ATTRIBUTE);
		String numberOfRangesAttributeName = getParameterAsString(PARAMETER_RANGES_ATTRIBUTE);
		// An unset column parameter stops with error 205 naming the parameter; a column missing
		// from the specification set stops below with error 160 naming the column.
		if (attributeNameAttributeName == null) {
			throw new UserError(this, 205, PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE);
		}
		if (lowerLimitAttributeName == null) {
			throw new UserError(this, 205, PARAMETER_LOWER_LIMIT_ATTRIBUTE);
		}
		if (upperLimitAttributeName == null) {
			throw new UserError(this, 205, PARAMETER_UPPER_LIMIT_ATTRIBUTE);
		}
		if (numberOfRangesAttributeName == null) {
			throw new UserError(this, 205, PARAMETER_RANGES_ATTRIBUTE);
		}

		Attribute attributeNameAttribute = specificationSet.getAttributes().get(attributeNameAttributeName);
		Attribute lowerLimitAttribute = specificationSet.getAttributes().get(lowerLimitAttributeName);
		Attribute upperLimitAttribute = specificationSet.getAttributes().get(upperLimitAttributeName);
		Attribute numberOfBinsAttribute = specificationSet.getAttributes().get(numberOfRangesAttributeName);

		if (attributeNameAttribute == null) {
			throw new UserError(this, 160, attributeNameAttributeName);
		}
		if (lowerLimitAttribute == null) {
			throw new UserError(this, 160, lowerLimitAttributeName);
		}
		if (upperLimitAttribute == null) {
			throw new UserError(this, 160, upperLimitAttributeName);
		}
		if (numberOfBinsAttribute == null) {
			throw new UserError(this, 160, numberOfRangesAttributeName);
		}

		// One entry per specification row, so attributeNames[i] and rangeLimits[i] describe the
		// same attribute; the arrays are jagged because each row can ask for a different number of
		// bins.
		String[] attributeNames = new String[specificationSet.size()];
		double[][] rangeLimits = new double[specificationSet.size()][];

		int i = 0;
		for (Example specification : specificationSet) {
			attributeNames[i] = specification.getNominalValue(attributeNameAttribute);

			double lowerLimit = specification.getValue(lowerLimitAttribute);
			double upperLimit = specification.getValue(upperLimitAttribute);
			// The count is truncated toward zero, so 3.9 becomes 3; a missing value (NaN) becomes
			// 0.
			int bins = (int) specification.getValue(numberOfBinsAttribute);

			// Room for bins + 1 finite limits plus one slot for each enabled infinite bin; for
			// example, 4 bins with both infinite bins enabled gives 7 slots.
			rangeLimits[i] = new double[bins + 1 + (createNegativeInfinityBin ? 1 : 0) + (createPositiveInfinityBin ? 1 : 0)];

			// calculating current step size
			double stepSize = (upperLimit - lowerLimit) / bins;
			// Double division does not throw, so 0 bins would give an infinite or NaN step;
			// resetting it to 0 leaves the single limit lowerLimit.
			if (bins == 0) {
				stepSize = 0;
			}

			// determining limits
			int offset = createNegativeInfinityBin ? 1 : 0;
			// Finite limits start at slot 1 when a lower infinite limit takes slot 0. Example:
			// lower 0, upper 10, 4 bins and both flags set give -inf, 0, 2.5, 5, 7.5, 10, +inf.
			for (int j = 0; j < bins + 1; j++) {
				rangeLimits[i][j + offset] = lowerLimit + j * stepSize;
			}

			if (createNegativeInfinityBin) {
				rangeLimits[i][0] = Double.NEGATIVE_INFINITY;
			}
			// The upper infinite limit goes to the last slot, which comes right after the last
			// finite limit because of the sizing above.
			if (createPositiveInfinityBin) {
				rangeLimits[i][rangeLimits[i].length - 1] = Double.POSITIVE_INFINITY;
			}
			i++;
		}
		// The include-upper-limit flag and the name prefix are read here and passed to the model
		// unchanged.
		return new DiscretizationModel(exampleSet, rangeLimits, nameSchema, numberFormat, getParameterAsBoolean(PARAMETER_INCLUDE_UPPER_LIMIT),
				attributeNames, getParameterAsString(PARAMETER_RANGE_NAME_PREFIX));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Each attribute parameter lists the specification port's columns, filtered to the value
		// type that the matching precondition demands.
		types.add(new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE, "The attribute in the specification data set that contains the name of the target attribute.", specificationsInputPort, false, Ontology.NOMINAL));
		types.add(new ParameterTypeAttribute(PARAMETER_LOWER_LIMIT_ATTRIBUTE, "The attribute in the specification data set that contains the lowest limit of the desired binning. There will be one bin for smaller values or, if ranges_include_upper_limit is selected, smaller and equal values than this lowest limit.", specificationsInputPort, false, Ontology.NUMERICAL));
		types.add(new ParameterTypeAttribute(PARAMETER_UPPER_LIMIT_ATTRIBUTE, "The attribute in the specification data set that contains the highest limit of the desired binning. There will be one bin for greater or equal values or, if ranges_include_upper_limit is selected, strictly greater values than this highest limit.", specificationsInputPort, false, Ontology.NUMERICAL));
		types.add(new ParameterTypeAttribute(PARAMETER_RANGES_ATTRIBUTE, "The attribute defining the number of ranges. Needs to be at least 3.", specificationsInputPort, false, Ontology.NUMERICAL));

		ParameterType type = new ParameterTypeBoolean(
				PARAMETER_INCLUDE_UPPER_LIMIT,
				"Select to make bins inclusiv their upper limits and exclusiv the lower limits. Otherwise bins are exclusiv their upper and inclusiv their lower limits.",
				false, false);
		types.add(type);

		type = new ParameterTypeBoolean(
				PARAMETER_CREATE_NEGATIVE_INFINITY_BIN,
				"Select to create a bin for values smaller or smaller and equal than the lower limit, depending whether the upper limit is inclusive or not. If not selected all values smaller than the lower value will become missing.",
				false, false);
		types.add(type);
		type = new ParameterTypeBoolean(
				PARAMETER_CREATE_POSITIVE_INFINITY_BIN,
				"Select to create a bin for values larger or larger and equal than the upper limit, depending whether the upper limit is inclusive or not. If not selected all values larger than the upper value will become missing.",
				false, false);
		types.add(type);

		// Category entries are the enum names in declaration order, with the first as the default;
		// the dependency below refers to positions in this array, so reordering the enum changes
		// which schemas show the format field.
		DiscretizationModel.RangeNameSchema[] namingSchemas = DiscretizationModel.RangeNameSchema.values();

		String[] namingSchemaNames = new String[namingSchemas.length];
		for (int i = 0; i < namingSchemas.length; i++) {
			namingSchemaNames[i] = namingSchemas[i].name();
		}
		types.add(new ParameterTypeCategory(PARAMETER_RANGE_NAME_SCHEMA, "Select the naming style", namingSchemaNames, 0));

		type = new ParameterTypeString(
				PARAMETER_RANGE_INTERVAL_FORMAT,
				"The format string for the interval naming. 0 forces the digit, # allows it. 0000.#### will output a for digit integer part with a fraction of 4 digits max and less if possible.",
				"0.###");
		// only shown for the naming schemas at index 2 and 3
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_RANGE_NAME_SCHEMA,
				namingSchemaNames, true, new int[] { 2, 3 }));
		types.add(type);
		types.add(new ParameterTypeString(PARAMETER_RANGE_NAME_PREFIX, "The prefix used for building the name.", "bin", false));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

	@Override
	public Class<? extends PreprocessingModel> getPreprocessingModelClass() {
		// Reports the model type that createPreprocessingModel returns.
		return DiscretizationModel.class;
	}
}
