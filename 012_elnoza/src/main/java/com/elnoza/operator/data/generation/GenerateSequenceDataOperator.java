/*
 * Generates an example set with a chosen number of rows and, optionally, a single real-valued
 * column that counts up from an offset by a fixed increment. The meta data rule mirrors this by
 * adding the same attribute to the generated meta data when the flag is set. doWork reads the
 * parameters, fills one row per iteration through an ExampleSetCreator and delivers the finished
 * set on the single output port.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;

import java.util.List;

public class GenerateSequenceDataOperator extends LicensedOperator {

	public static final String PARAMETER_CREATE_SEQUENCE_ATTRIBUTE = "create_sequence_attribute";

	public static final String PARAMETER_SEQUENCE_ATTRIBUTE_NAME = "new_attribute";

	public static final String PARAMETER_SEQUENCE_INCREMENT = "increment";

	public static final String PARAMETER_SEQUENCE_OFFSET = "offset";

	public static final String PARAMETER_NUMBER_OF_EXAMPLES = "number_of_examples";

	private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set");

	public GenerateSequenceDataOperator(OperatorDescription description) {
		super(description);

		// Adds the sequence column to the generated meta data only when the flag is on, so later
		// operators can see it at design time.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {

			@Override
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
                if (GenerateSequenceDataOperator.this.getParameterAsBoolean(PARAMETER_CREATE_SEQUENCE_ATTRIBUTE)) {
                    try {
                        metaData.addAttribute(new AttributeMetaData(GenerateSequenceDataOperator.this.getParameterAsString(PARAMETER_SEQUENCE_ATTRIBUTE_NAME), Ontology.REAL));
					} catch (UndefinedParameterError e) {
						exampleSetOutputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, exampleSetOutputPort, "toolkit.sequence_attribute_parameter_missing"));
					}
				}
				return metaData;
			}
		});

	}

	@Override
    public void doWork(boolean isLicensed) throws OperatorException {
        boolean createSequenceAttribute = getParameterAsBoolean(PARAMETER_CREATE_SEQUENCE_ATTRIBUTE);
		String nameOfAttribute = null;
        double increment = getParameterAsDouble(PARAMETER_SEQUENCE_INCREMENT);
        double offset = getParameterAsDouble(PARAMETER_SEQUENCE_OFFSET);
		// Empty arrays are the default, so with the flag off the creator builds a set with rows
		// but no columns.
		String[] attributeNames = new String[0];
		int[] attributeTypes = new int[0];
		if (createSequenceAttribute) {
            nameOfAttribute = getParameterAsString(PARAMETER_SEQUENCE_ATTRIBUTE_NAME);
			// we do not check here, if there is an attribute with this name
			// so in this case we will have two attributes with the same name
			// but we can check this (and throw an error) in the meta data
			// transformation
			attributeNames = new String[] { nameOfAttribute };
			attributeTypes = new int[] { Ontology.REAL };
		}
		ExampleSetCreator creator = new ExampleSetCreator(attributeNames, attributeTypes);

        // The row count is read again on every iteration; with 0 the loop never runs and an empty
        // set is delivered.
        for (int i = 0; i < getParameterAsInt(PARAMETER_NUMBER_OF_EXAMPLES); i++) {
			if (createSequenceAttribute) {
				// Values follow offset + k * increment through repeated addition: offset 1,
				// increment 2 and 3 rows give 1, 3, 5. With fractional increments such as 0.1,
				// rounding error can build up across rows.
				creator.setValue(nameOfAttribute, offset);
				offset += increment;
			}
			// A row is committed on every iteration even without the sequence column, which is how
			// a column-free set still gets the requested number of rows.
			creator.commit();
		}

		exampleSetOutputPort.deliver(creator.finish());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The row count has a minimum of 0, and its upper bound is Integer.MAX_VALUE.
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_EXAMPLES,
                "The number of examples of the newly created example set", 0,
                Integer.MAX_VALUE, false));
		types.add(new ParameterTypeBoolean(PARAMETER_CREATE_SEQUENCE_ATTRIBUTE,
                "Check to create a sequence attribute in the new data set. Otherwise the dataset will be void of any columns, but will have the desired number of rows.",
				true));
		// Defaults to "SequenceIndex" and, like the increment and offset below, is shown only
		// while the create flag is checked.
		ParameterType type = new ParameterTypeString(PARAMETER_SEQUENCE_ATTRIBUTE_NAME,
                "The name of the newly create sequence attribute. No attribute with the same name may exist already.", "SequenceIndex");
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_SEQUENCE_ATTRIBUTE, true, true));
		types.add(type);
		// The increment is unbounded in either direction, so negative values make a descending
		// sequence; it defaults to 1.
		type = new ParameterTypeDouble(PARAMETER_SEQUENCE_INCREMENT, "The increment from example to example.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_SEQUENCE_ATTRIBUTE, true, true));
		types.add(type);
		// The start value also defaults to 1, so the default sequence reads 1, 2, 3 and so on.
		type = new ParameterTypeDouble(PARAMETER_SEQUENCE_OFFSET, "The start value for the first example in the given example set.", Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, 1);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_SEQUENCE_ATTRIBUTE, true, true));
		types.add(type);
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
