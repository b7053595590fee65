/*
 * Delivers the Spearman rank correlation matrix of the selected numerical attributes, plus
 * p-values and standard errors on two extra ports. computeMatrix builds a ranking from the tie and
 * unknown-value parameters, ranks each column with it, and derives all three results from the same
 * ranked data; a NaN refused by the ranking becomes a user error.
 */
package com.elnoza.operator.statistics.descriptive.matrix;

import com.elnoza.operator.statistics.tools.NumericalMatrixGenerationRule;
import com.elnoza.tools.EnumTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.List;

import org.apache.commons.math3.exception.NotANumberException;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;
import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.apache.commons.math3.stat.ranking.RankingAlgorithm;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

public class SpearmansCorrelationMatrixOperator extends AbstractMatrixBasedOperator {

	public static final String PARAMETER_UNKNOWN_HANDLING_STRATEGY = "unknown_handling";
	public static final String PARAMETER_TIE_HANDLING_STRATEGY = "tie_handling";
	/**
	 * Parameter choices built from the constant names of the library enums, so a chosen string can
	 * be mapped back with valueOf after upper-casing.
	 */
	public static String[] TIE_HANDLING_STRATEGY = EnumTools.transformEnumNamesToParameterList(TiesStrategy.values());
	public static String[] UNKNOWN_HANDLING_STRATEGY = EnumTools.transformEnumNamesToParameterList(NaNStrategy.values());

	private final OutputPort pMatrixOutput = getOutputPorts().createPort("p-value matrix");
	private final OutputPort errorMatrixOutput = getOutputPorts().createPort("error matrix");

	public SpearmansCorrelationMatrixOperator(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new NumericalMatrixGenerationRule(getExampleSetInput(), pMatrixOutput));
		getTransformer().addRule(new NumericalMatrixGenerationRule(getExampleSetInput(), errorMatrixOutput));
	}

	@Override
	protected NumericalMatrix computeMatrix(RealMatrix preparedMatrix, ExampleSet exampleSet) throws UserError, UndefinedParameterError {
		// The stored choice is upper-cased because valueOf needs the exact enum constant name.
		RankingAlgorithm ranking = new NaturalRanking(NaNStrategy.valueOf(getParameterAsString(PARAMETER_UNKNOWN_HANDLING_STRATEGY).toUpperCase()),
				TiesStrategy.valueOf(getParameterAsString(PARAMETER_TIE_HANDLING_STRATEGY).toUpperCase()));
		try {
			SpearmansCorrelation correlation = new SpearmansCorrelation(preparedMatrix, ranking);
			if (pMatrixOutput.isConnected()) {
				// The p-values and standard errors come from the Pearson correlation of the ranked
				// data and are computed only for connected ports.
				pMatrixOutput.deliver(createNumericalMatrix("p-values", exampleSet, correlation.getRankCorrelation().getCorrelationPValues().getData()));
			}
			if (errorMatrixOutput.isConnected()) {
				errorMatrixOutput.deliver(createNumericalMatrix("standard errors", exampleSet, correlation.getRankCorrelation().getCorrelationStandardErrors().getData()));
			}
			RealMatrix correlationMatrix = correlation.getCorrelationMatrix();
			return createNumericalMatrix("Spearmans Correlation Matrix", exampleSet, correlationMatrix.getData());
		} catch (NotANumberException ex) {
			throw new UserError(this, "statistics.3", getName());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Defaults are positions in the choice lists: index 3 is the fourth tie strategy and index
		// 0 the first unknown-value strategy, in the order of the lists built from the enums.
		types.add(new ParameterTypeCategory(PARAMETER_TIE_HANDLING_STRATEGY, "Select a strategy to handle ties in the ranking.", TIE_HANDLING_STRATEGY, 3, false));
		types.add(new ParameterTypeCategory(PARAMETER_UNKNOWN_HANDLING_STRATEGY, "Select a strategy to handle unknown values during ranking.", UNKNOWN_HANDLING_STRATEGY, 0,
				false));
		return types;
	}

}
