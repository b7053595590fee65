package com.elnoza.operator.statistics.tools;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * A transformation rule that generates the meta data for a numerical matrix from the example set
 * connected to an input port.
 * 
 * @see NumericalMatrixMetaData
 * 
 */
public class NumericalMatrixGenerationRule implements MDTransformationRule {

    private InputPort exampleSetInput;
    private OutputPort matrixOutput;

    /**
     * Creates a new instance of this rule for the generation of the described meta data.
     * 
     * @param exampleSetInput
     *            the port that delivers an example set
     * @param matrixOutput
     *            the port that delivers the generated matrix
     */
    public NumericalMatrixGenerationRule(InputPort exampleSetInput, OutputPort matrixOutput) {
        this.exampleSetInput = exampleSetInput;
        this.matrixOutput = matrixOutput;
    }

    @Override
    public void transformMD() {
        MetaData md = exampleSetInput.getMetaData();
        // Any other meta data, including null, delivers nothing to the output.
        if (md instanceof ExampleSetMetaData) {
            ExampleSetMetaData emd = (ExampleSetMetaData) md;

            // we use all non-special attributes for the generation of the matrix names
            String[] attributeNames = new String[emd.getNumberOfRegularAttributes()];
            int i = 0;
            for (AttributeMetaData amd : emd.getAllAttributes()) {
                if (amd.isSpecial())
                    continue;
                attributeNames[i] = amd.getName();
                i++;
            }

            // The set relation is passed on so the matrix meta data keeps whether the column list
            // is exact, a subset or a superset of the real one.
            NumericalMatrixMetaData nmmd = new NumericalMatrixMetaData(attributeNames, emd.getAttributeSetRelation());
            matrixOutput.deliverMD(nmmd);
        }
    }

}
