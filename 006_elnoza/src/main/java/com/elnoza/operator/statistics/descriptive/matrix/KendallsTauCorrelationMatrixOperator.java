/*
 * Delivers the Kendall tau-b rank correlation matrix of the selected numerical attributes,
 * computed by commons-math over the columns of the prepared matrix; the base class handles input,
 * checks and delivery.
 */
package com.elnoza.operator.statistics.descriptive.matrix;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.KendallsCorrelation;

public class KendallsTauCorrelationMatrixOperator extends AbstractMatrixBasedOperator {

	public KendallsTauCorrelationMatrixOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected NumericalMatrix computeMatrix(RealMatrix preparedMatrix, ExampleSet exampleSet) {
		// One coefficient is computed for each pair of attribute columns.
		KendallsCorrelation correlation = new KendallsCorrelation(preparedMatrix);
		RealMatrix correlationMatrix = correlation.getCorrelationMatrix();
		return createNumericalMatrix("Kendalls tau-b rank Correlation Matrix", exampleSet, correlationMatrix.getData());
	}

}
