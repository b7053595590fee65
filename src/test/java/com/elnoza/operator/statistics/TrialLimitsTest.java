/*
 * Runs each listed statistics operator unlicensed on one more row than its trial limit and expects
 * the licence error carrying that limit. Only the input port is wired and no parameters are set,
 * so the check must fire before any result is needed.
 */
package com.elnoza.operator.statistics;

import static com.elnoza.operator.statistics.StatisticsProcess.process;
import static com.elnoza.test.ProcessRunner.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnoza.operator.statistics.descriptive.QuantileOperator;
import com.elnoza.operator.statistics.descriptive.curve.KaplanMeierEstimationOperator;
import com.elnoza.operator.statistics.descriptive.matrix.PearsonCorrelationMatrixOperator;
import com.elnoza.operator.statistics.descriptive.ratio.OddsRatioOperator;
import com.elnoza.operator.statistics.tests.mean.OneWayAnovaGroupingTestOperator;
import com.solrevex.operator.UserError;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Unlicensed, each operator refuses data over its own trial limit with its licence error. */
class TrialLimitsTest {

	@TempDir
	Path folder;

	@ParameterizedTest
	@ValueSource(classes = { KaplanMeierEstimationOperator.class, OneWayAnovaGroupingTestOperator.class,
			PearsonCorrelationMatrixOperator.class, OddsRatioOperator.class, QuantileOperator.class })
	void refusesDataOverTheTrialLimit(Class<?> operator) throws Exception {
		// The per-operator limit this test expects: 100, 500 and 1000 for the three named
		// operators, and 250 for the other two.
		int limit = operator == KaplanMeierEstimationOperator.class ? 100
				: operator == OddsRatioOperator.class ? 500 : operator == QuantileOperator.class ? 1000 : 250;
		// Only input 1 is wired; no results are read.
		String process = process(operator, "", "input 1>example set input");
		StringBuilder data = new StringBuilder("x");
		// From 0 to limit inclusive gives limit + 1 rows under the header x, e.g. 101 rows for the
		// limit 100.
		for (int i = 0; i <= limit; i++) {
			data.append('\n').append(i);
		}
		UserError error = assertThrows(UserError.class, () -> run(folder, process, data.toString()));
		assertEquals("statistics.license_exceeded_data_size", error.getErrorIdentifier());
		// The only argument is the limit itself, boxed as an Integer.
		assertArrayEquals(new Object[] { limit }, error.getArguments());
	}
}
