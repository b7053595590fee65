/*
 * Delivers the Pearson correlation matrix of the selected numerical attributes and, on two extra
 * ports, the matching p-values and standard errors. All three come from one commons-math
 * PearsonsCorrelation built in computeMatrix; the side results are delivered there directly, while
 * the correlation matrix is returned for the base class to deliver.
 */
package com.elnoza.operator.statistics.descriptive.matrix;

import com.elnoza.operator.statistics.tools.NumericalMatrixGenerationRule;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

public class PearsonCorrelationMatrixOperator extends AbstractMatrixBasedOperator {

	private final OutputPort pMatrixOutput = getOutputPorts().createPort("p-value matrix");
	private final OutputPort errorMatrixOutput = getOutputPorts().createPort("error matrix");



	public PearsonCorrelationMatrixOperator(OperatorDescription description) {
		super(description);
		// Adds metadata rules so the extra ports announce a numerical matrix just like the main
		// one.
		getTransformer().addRule(new NumericalMatrixGenerationRule(getExampleSetInput(), pMatrixOutput));
		getTransformer().addRule(new NumericalMatrixGenerationRule(getExampleSetInput(), errorMatrixOutput));

	}

	@Override
	protected NumericalMatrix computeMatrix(RealMatrix preparedMatrix, ExampleSet exampleSet) {
		PearsonsCorrelation correlation = new PearsonsCorrelation(preparedMatrix);
		// The side matrices are computed only when a port is connected to consume them.
		if (pMatrixOutput.isConnected()) {
			pMatrixOutput.deliver(createNumericalMatrix("p-values", exampleSet, correlation.getCorrelationPValues().getData()));
		}
		if (errorMatrixOutput.isConnected()) {
			errorMatrixOutput.deliver(createNumericalMatrix("standard errors", exampleSet, correlation.getCorrelationStandardErrors().getData()));
		}
		RealMatrix correlationMatrix = correlation.getCorrelationMatrix();
		return createNumericalMatrix("Pearson Correlation Matrix", exampleSet, correlationMatrix.getData());
	}

}
