/*
 * Adds a real-valued attribute that numbers the distinct combinations of the selected group
 * attributes. Every example in a group gets the same index, and the index grows by the increment
 * each time the combination changes. apply adds the new column, orders the examples by the group
 * attributes and scans them once, comparing each example's group values with those of the previous
 * example. modifyMetaData declares the same new attribute for design-time checks. Without a valid,
 * maintained toolkit license, inputs above 10000 examples are refused.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.LicenseManager;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.AbstractExampleSetProcessing;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Adds a sequence number attribute that is increased by the increment for every example in which
 * one of the selected attributes change. This is sort of the numerical equivalent of
 * {@link GenerateSequenceDataOperator}.
 * 
 */
public class GenerateGroupIndicesOperator extends AbstractExampleSetProcessing {

    public static final String PARAMETER_SEQUENCE_ATTRIBUTE_NAME = "new_attribute";
    public static final String PARAMETER_SEQUENCE_INCREMENT      = "increment";
    public static final String PARAMETER_SEQUENCE_OFFSET         = "offset";

    /**
     * Picks the group attributes from the example set input port; its parameter types are merged
     * in getParameterTypes, and apply asks it for the subset.
     */
    private AttributeSubsetSelector groupAttributesSubsetSelector;


    public GenerateGroupIndicesOperator(OperatorDescription description) {
        super(description);
        groupAttributesSubsetSelector = new AttributeSubsetSelector(this, getExampleSetInputPort());
    }

    @Override
    public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {

        // The size limit applies only when the license check fails, so licensed runs accept any
        // size.
        if (!LicenseManager.isLicenseValidAndMaintained("rmx_toolkit") && exampleSet.size() > 10000) {
            throw new UserError(this, "toolkit.license_exceeded_data_size", 10000);
        }
        String nameOfAttribute = getParameterAsString(PARAMETER_SEQUENCE_ATTRIBUTE_NAME);
        double increment = getParameterAsDouble(PARAMETER_SEQUENCE_INCREMENT);
        double offset = getParameterAsDouble(PARAMETER_SEQUENCE_OFFSET);

        // The column is created and registered before the emptiness check below, so even an empty
        // set gets it, with no values.
        Attribute sequenceAttribute = AttributeFactory.createAttribute(nameOfAttribute, Ontology.REAL);
        exampleSet.getExampleTable().addAttribute(sequenceAttribute);
        exampleSet.getAttributes().addRegular(sequenceAttribute);

        if (exampleSet.size() > 0) {
            // sort by the selected group attributes
            Collection<Attribute> attributeSubsetCollection = groupAttributesSubsetSelector.getAttributeSubset(exampleSet, false);
            // The subset is copied into an array so that the sort and the per-example loop can
            // address attributes by position.
            Attribute[] attributeSubset = new LinkedList<Attribute>(attributeSubsetCollection).toArray(new Attribute[0]);
            // An empty selection aborts with user error 153.
            if (attributeSubset.length == 0) {
                throw new UserError(this, 153, new Object[] { 1, 0 });
            }
            // From here on exampleSet is the SortedExampleSet wrapper, and that wrapper is what
            // gets returned; the change detection below depends on equal group values lying next
            // to each other.
            exampleSet = new SortedExampleSet(exampleSet, SortedExampleSet.INCREASING, false, attributeSubset);

            // remember current group values (initialized as NaN - not equal to any possible value)
            double[] currentGroup = new double[attributeSubset.length];
            // NaN never equals itself, so this seed makes the first example always count as a
            // change, and any NaN value read from the data counts as a change too.
            Arrays.fill(currentGroup, Double.NaN);

            // The counter starts one increment below the offset because the first example always
            // adds the increment; e.g. offset 1, increment 1 and sorted groups A, A, B yield 1, 1,
            // 2.
            double currentSequenceValue = offset - increment;
            for (Example example : exampleSet) {
                // check if changed
                boolean groupChanged = false;
                // Every group attribute is read and stored even after a change has been found, so
                // currentGroup always holds the full previous combination.
                for (int i = 0; i < attributeSubset.length; i++) {
                    double attributeValue = example.getValue(attributeSubset[i]);
                    groupChanged = groupChanged || currentGroup[i] != attributeValue; // returns
                                                                                      // true for
                                                                                      // NaNs
                    currentGroup[i] = attributeValue;
                }
                // Only a change moves the index forward, so all examples of one group share the
                // same value.
                if (groupChanged) {
                    currentSequenceValue += increment;
                }
                example.setValue(sequenceAttribute, currentSequenceValue);
            }
        }
        return exampleSet;
    }

    @Override
    protected MetaData modifyMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError {
        // Declared as REAL, matching the attribute created in apply.
        metaData.addAttribute(new AttributeMetaData(getParameterAsString(PARAMETER_SEQUENCE_ATTRIBUTE_NAME), Ontology.REAL));
        return metaData;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_SEQUENCE_ATTRIBUTE_NAME,
                "The name of the newly create sequence attribute. No attribute with the same name may exist already.", "SequenceIndex"));
        List<ParameterType> subsetSelectorTypes = groupAttributesSubsetSelector.getParameterTypes();
        types.addAll(subsetSelectorTypes);
        // Increment and offset both default to 1 and accept any double, negative values included.
        types.add(new ParameterTypeDouble(PARAMETER_SEQUENCE_INCREMENT, "The increment from example to example.", Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, 1.0));
        types.add(new ParameterTypeDouble(PARAMETER_SEQUENCE_OFFSET, "The start value for the first example of each group in the given example set.",
                Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0));
        return types;
    }

}
