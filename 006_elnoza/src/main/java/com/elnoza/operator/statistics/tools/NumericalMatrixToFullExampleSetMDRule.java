package com.elnoza.operator.statistics.tools;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.Ontology;

/**
 * A transformation rule that generates the meta data for a data table from the numerical matrix
 * connected to an input port.
 * 
 * @see NumericalMatrixMetaData
 * 
 */
public class NumericalMatrixToFullExampleSetMDRule implements MDTransformationRule {

    private InputPort  inputPort;
    private OutputPort outputPort;

    /**
     * Creates a new instance of this rule for the generation of the described meta data.
     * 
     * @param inputPort
     *            the port that delivers a numerical matrix
     * @param outputPort
     *            the port that delivers the generated example set
     */
    public NumericalMatrixToFullExampleSetMDRule(InputPort inputPort, OutputPort outputPort) {
        this.inputPort = inputPort;
        this.outputPort = outputPort;
    }

    @Override
    public void transformMD() {
        MetaData inMetaData = inputPort.getMetaData();
        ExampleSetMetaData emd = new ExampleSetMetaData();
        if (inMetaData != null && inMetaData instanceof NumericalMatrixMetaData) {
            // This name must match the row-name column that MatrixToExampleSetOperator writes in
            // its block output.
            AttributeMetaData attributeAMD = new AttributeMetaData(MatrixToExampleSetOperator.ATTRIBUTE_ATTRIBUTE_COLUMN,
                    Ontology.POLYNOMINAL);
            emd.addAttribute(attributeAMD);
            NumericalMatrixMetaData nmmd = (NumericalMatrixMetaData) inMetaData;

            String[] columnNames = nmmd.getColumnNames();
            for (int i = 0; i < columnNames.length; i++) {
                // One attribute per matrix column, in the same order. All of them are REAL because
                // getValueType always returns that.
                AttributeMetaData amd = new AttributeMetaData(columnNames[i], nmmd.getValueType(i));
                emd.addAttribute(amd);
            }
            // The matrix's set relation carries over, so uncertainty about the column list reaches
            // the example set.
            emd.mergeSetRelation(nmmd.getSetRelation());
            outputPort.deliverMD(emd);
        } else {
            // when we can't guarantee what we deliver, we deliver unknown.
            emd.attributesAreSubset();
            emd.setNumberOfExamples(new MDInteger());
            outputPort.deliverMD(emd);
        }
    }

}
