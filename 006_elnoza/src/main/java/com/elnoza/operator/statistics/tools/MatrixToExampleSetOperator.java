/*
 * Converts a numerical matrix into up to two example sets and passes the matrix itself through
 * unchanged. The pairwise output gets one row per cell, holding the row name, the column name and
 * the value. When the parameter is set, it skips cells whose row index equals their column index.
 * The block output gets one row per matrix row: a nominal column holds the row name, followed by
 * one real column per matrix column. Each example set is built only if its port is connected. The
 * constructor declares the meta data: a fixed schema for the pairwise port, a schema derived from
 * the matrix meta data for the block port, and pass-through for the matrix.
 */
package com.elnoza.operator.statistics.tools;

import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.Ontology;

import java.util.List;

public class MatrixToExampleSetOperator extends Operator {

    public static final String PARAMETER_OMIT_DIAGONAL         = "omit_diagonal_entries";
    private static final String ATTRIBUTE_VALUE                = "value";
    private static final String ATTRIBUTE_ATTRIBUTE_A          = "attribute_a";
    private static final String ATTRIBUTE_ATTRIBUTE_B          = "attribute_b";
    public static final String  ATTRIBUTE_ATTRIBUTE_COLUMN     = "attribute";
    /**
     * Template used only for design-time meta data; its names and types match the creator built in
     * doWork, so the declared pairwise schema agrees with the delivered data.
     */
    private static final ExampleSetCreator PAIRWISE_RESULT_MD_CREATOR =
            new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE_A, ATTRIBUTE_ATTRIBUTE_B, ATTRIBUTE_VALUE },
                    new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.REAL });

    private final InputPort   matrixInput                       = getInputPorts().createPort("matrix input", NumericalMatrix.class);
    private final OutputPort  matrixOutput                      = getOutputPorts().createPort("matrix output");
    private final OutputPort  fullSetOutput                     = getOutputPorts().createPort("block representation example set output");
    private final OutputPort  pairwiseSetOutput                 = getOutputPorts().createPort("pairwise representation example set output");

    /**
     * The pairwise rule uses the fixed template schema, while the block schema depends on the
     * column names in the incoming matrix meta data.
     */
    public MatrixToExampleSetOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(
                new GenerateFixedExampleSetMDRule(pairwiseSetOutput, PAIRWISE_RESULT_MD_CREATOR.getMetaData()));
        getTransformer().addRule(new NumericalMatrixToFullExampleSetMDRule(matrixInput, fullSetOutput));
        getTransformer().addPassThroughRule(matrixInput, matrixOutput);
    }

    public void doWork() throws OperatorException {
        NumericalMatrix matrix = matrixInput.getData(NumericalMatrix.class);
        boolean omitDiagnalEntries = getParameterAsBoolean(PARAMETER_OMIT_DIAGONAL);

        // The matrix is delivered before either conversion, whatever the connection state of the
        // other ports.
        matrixOutput.deliver(matrix);
        if (pairwiseSetOutput.isConnected()) {
            // generating the target example set
            ExampleSetCreator pairwiseCreator =
                    new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE_A, ATTRIBUTE_ATTRIBUTE_B, ATTRIBUTE_VALUE },
                            new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.REAL });
            // next, fill example set
            for (int row = 0; row < matrix.getNumberOfRows(); row++) {
                for (int column = 0; column < matrix.getNumberOfColumns(); column++) {
                    // The diagonal test compares indices, not names. A 3x3 matrix yields 9
                    // pairwise rows, or 6 when diagonal entries are omitted.
                    if (omitDiagnalEntries && row == column)
                        continue;
                    // Each committed row is one cell. For example, cell (1, 2) becomes the name of
                    // row 1, the name of column 2 and the value at (1, 2).
                    pairwiseCreator.setValue(ATTRIBUTE_ATTRIBUTE_A, matrix.getRowName(row));
                    pairwiseCreator.setValue(ATTRIBUTE_ATTRIBUTE_B, matrix.getColumnName(column));
                    pairwiseCreator.setValue(ATTRIBUTE_VALUE, matrix.getValue(row, column));
                    pairwiseCreator.commit();
                }
            }
            pairwiseSetOutput.deliver(pairwiseCreator.finish());
        }
        if (fullSetOutput.isConnected()) {
            // One extra slot holds the leading row-name column. With 3 matrix columns this gives 4
            // attributes: "attribute" followed by the three column names.
            String[] attributeNames = new String[matrix.getNumberOfColumns() + 1];
            int[] valueTypes = new int[matrix.getNumberOfColumns() + 1];
            attributeNames[0] = ATTRIBUTE_ATTRIBUTE_COLUMN;
            valueTypes[0] = Ontology.POLYNOMINAL;
            for (int i = 0; i < matrix.getNumberOfColumns(); i++) {
                attributeNames[i + 1] = matrix.getColumnName(i);
                valueTypes[i + 1] = Ontology.REAL;
            }

            ExampleSetCreator fullCreator = new ExampleSetCreator(attributeNames, valueTypes);
            for (int row = 0; row < matrix.getNumberOfRows(); row++) {
                fullCreator.setValue(ATTRIBUTE_ATTRIBUTE_COLUMN, matrix.getRowName(row));
                for (int column = 0; column < matrix.getNumberOfColumns(); column++) {
                    // Cells are addressed by column name, so they land in the attributes created
                    // from the same names above.
                    fullCreator.setValue(matrix.getColumnName(column), matrix.getValue(row, column));
                }
                // One commit per matrix row, so the block set has exactly as many examples as the
                // matrix has rows.
                fullCreator.commit();
            }
            fullSetOutput.deliver(fullCreator.finish());
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType type;

        type = new ParameterTypeBoolean(PARAMETER_OMIT_DIAGONAL,
                "If checked, the diagnoal entries will not be added to the pairwise representation. This can be helpful to further process correlation matrices, "
                        + "where the diagonal entries are always 1.",
                false, false);
        types.add(type);

        return types;
    }



}
