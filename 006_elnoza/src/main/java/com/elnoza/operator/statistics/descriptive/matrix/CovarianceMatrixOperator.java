/*
 * Delivers the covariance matrix of the selected numerical attributes, computed by commons-math on
 * the matrix that the base class prepares, with one row and one column per attribute.
 */
package com.elnoza.operator.statistics.descriptive.matrix;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;

public class CovarianceMatrixOperator extends AbstractMatrixBasedOperator {

	public static final String PARAMETER_CORRECT_BIAS = "correct_bias";

	public CovarianceMatrixOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected NumericalMatrix computeMatrix(RealMatrix preparedMatrix, ExampleSet exampleSet) {
		// With bias correction the sums of products are divided by n − 1, otherwise by n; for 5
		// examples that is 4 versus 5.
		Covariance covariance = new Covariance(preparedMatrix, getParameterAsBoolean(PARAMETER_CORRECT_BIAS));
		RealMatrix covarianceMatrix = covariance.getCovarianceMatrix();
		return createNumericalMatrix("Covariance Matrix", exampleSet, covarianceMatrix.getData());
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Defaults to true, so sample covariance is used unless switched off.
		ParameterTypeBoolean type = new ParameterTypeBoolean(
				PARAMETER_CORRECT_BIAS,
				"Selects whether the covariance calculation should be bias corrected.",
				true,
				false);
		types.add(type);
		return types;
	}

}
