/*
 * Creates a new example set with a chosen number of examples and, optionally, one real-valued
 * attribute holding an arithmetic sequence that starts at the offset and grows by the increment
 * from row to row. The constructor's metadata rule declares that attribute only when the create
 * option is on. It reports a metadata error on the output port when the attribute name is
 * undefined. doWork sets up the columns first, then commits one row per requested example through
 * ExampleSetCreator and delivers the result.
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
    public static final String PARAMETER_SEQUENCE_ATTRIBUTE_NAME   = "new_attribute";
    public static final String PARAMETER_SEQUENCE_INCREMENT        = "increment";
    public static final String PARAMETER_SEQUENCE_OFFSET           = "offset";
    public static final String PARAMETER_NUMBER_OF_EXAMPLES        = "number_of_examples";

    /**
     * This is the only output port; both the metadata rule and doWork deliver to it.
     */
    private OutputPort         exampleSetOutputPort                = getOutputPorts().createPort("example set");

    public GenerateSequenceDataOperator(final OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData metaData) {
                // With the option off, the metadata goes back as received, matching the
                // column-free set that doWork builds.
                if (getParameterAsBoolean(PARAMETER_CREATE_SEQUENCE_ATTRIBUTE)) {
                    try {
                        metaData.addAttribute(new AttributeMetaData(getParameterAsString(PARAMETER_SEQUENCE_ATTRIBUTE_NAME), Ontology.REAL));
                    } catch (UndefinedParameterError e) {
                        // An undefined name becomes an error on the port instead of an exception,
                        // so the metadata is still returned.
                        exampleSetOutputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, exampleSetOutputPort,
                                "toolkit.sequence_attribute_parameter_missing"));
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
        // Increment and offset are read even when no sequence column is created; in that case they
        // go unused.
        double increment = getParameterAsDouble(PARAMETER_SEQUENCE_INCREMENT);
        double offset = getParameterAsDouble(PARAMETER_SEQUENCE_OFFSET);

        // create set of attributes
        String[] attributeNames = new String[0];
        // These empty arrays are the default, so with the option off the creator gets no columns
        // at all.
        int[] attributeTypes = new int[0];
        if (createSequenceAttribute) {
            nameOfAttribute = getParameterAsString(PARAMETER_SEQUENCE_ATTRIBUTE_NAME);
            attributeNames = new String[] { nameOfAttribute };
            attributeTypes = new int[] { Ontology.REAL };
        }

        // create exampleSet with the above attributes
        ExampleSetCreator creator = new ExampleSetCreator(attributeNames, attributeTypes);
        // Fill it with values
        for (int i = 0; i < getParameterAsInt(PARAMETER_NUMBER_OF_EXAMPLES); i++) {
            // The loop runs once per requested example; with a count of 0 the body never runs and
            // the set has no rows.
            if (createSequenceAttribute) {
                // offset itself serves as the running value, e.g. offset 1, increment 0.5 and
                // three examples give 1, 1.5, 2.
                creator.setValue(nameOfAttribute, offset);
                offset += increment;
            }
            // A row is committed even when there is no column, so the set still has the requested
            // number of rows.
            creator.commit();
        }
        // Deliver exampleSet
        exampleSetOutputPort.deliver(creator.finish());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Accepts from 0 up to Integer.MAX_VALUE examples.
        types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_EXAMPLES, "The number of examples of the newly created example set", 0, Integer.MAX_VALUE, false));
        types.add(new ParameterTypeBoolean(PARAMETER_CREATE_SEQUENCE_ATTRIBUTE,
                "Check to create a sequence attribute in the new data set. Otherwise the dataset will be void of any columns, but will have the desired number of rows.",
                true));
        ParameterType type = new ParameterTypeString(PARAMETER_SEQUENCE_ATTRIBUTE_NAME,
                "The name of the newly create sequence attribute. No attribute with the same name may exist already.", "SequenceIndex");
        // The name, the increment and the offset each register this same condition on the create
        // option being true.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_SEQUENCE_ATTRIBUTE, true, true));
        types.add(type);
        // The bounds are plus and minus Double.MAX_VALUE, so infinite values fall outside the
        // range; the default is 1.0.
        type = new ParameterTypeDouble(PARAMETER_SEQUENCE_INCREMENT, "The increment from example to example.", -Double.MAX_VALUE, Double.MAX_VALUE, 1.0);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_SEQUENCE_ATTRIBUTE, true, true));
        types.add(type);
        // The offset has the same finite bounds and the same default of 1.0 as the increment.
        type = new ParameterTypeDouble(PARAMETER_SEQUENCE_OFFSET, "The start value for the first example in the given example set.", -Double.MAX_VALUE,
                Double.MAX_VALUE, 1.0);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_SEQUENCE_ATTRIBUTE, true, true));
        types.add(type);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
