/*
 * Runs the odds-ratio and risk-ratio operators on a two-by-two table of exposure x against outcome
 * y. It checks the ratio, its standard error and a confidence bound against formulas written out
 * by hand. The run helper wires one input and returns the ratio table, whose single row names the
 * one attribute besides the target.
 */
package com.elnoza.operator.statistics.descriptive.ratio;

import static com.elnoza.operator.statistics.StatisticsProcess.parameter;
import static com.elnoza.operator.statistics.StatisticsProcess.process;
import static com.elnoza.operator.statistics.StatisticsProcess.text;
import static com.elnoza.operator.statistics.StatisticsProcess.value;
import static com.elnoza.test.ProcessRunner.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.UserError;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Odds and risk ratios of exposure x for outcome y: 4 exposed and 2 unexposed with the outcome, 1
 * exposed and 3 unexposed without.
 */
class RatiosTest {

	/**
	 * Counts: exposed with outcome a = 4, exposed without b = 1, unexposed with c = 2, unexposed
	 * without d = 3.
	 */
	private static final String DATA = csv("x,y", "yes,yes", "yes,yes", "yes,yes", "yes,yes", "no,yes", "no,yes", "yes,no", "no,no", "no,no",
			"no,no");
	/**
	 * Only the target and its positive value are set. The other attributes are checked as
	 * exposures, as the error test with z shows.
	 */
	private static final String PARAMETERS = parameter("target_attribute", "y") + parameter("positive_value", "yes");

	@TempDir
	Path folder;

	private ExampleSet run(Class<?> operator, String parameters, String data) throws Exception {
		String process = process(operator, parameters, "input 1>example set input", "ratio table output>result 1");
		return (ExampleSet) com.elnoza.test.ProcessRunner.run(folder, process, data).getElementAt(0);
	}

	@Test
	void oddsRatio() throws Exception {
		ExampleSet ratios = run(OddsRatioOperator.class, PARAMETERS, DATA);

		assertEquals(1, ratios.size());
		assertEquals("x", text(ratios, 0, "Attribute"));
		// a d / (b c) = 4 * 3 / (1 * 2) = 6.
		assertEquals(4 * 3 / (2 * 1d), value(ratios, 0, "OddsRatio"), 1e-12);
		// The standard error of log 6 is sqrt(1/a + 1/b + 1/c + 1/d) = sqrt(2.083) ≈ 1.44. The
		// lower bound uses 1.96, so the interval is the 95 % one.
		double se = Math.sqrt(1 / 4d + 1 / 3d + 1 / 2d + 1);
		assertEquals(se, value(ratios, 0, "StandardErrorLogOddsRatio"), 1e-12);
		assertEquals(Math.exp(Math.log(6) - 1.96 * se), value(ratios, 0, "LowerConfidenceInterval"), 1e-12);
	}

	@Test
	void riskRatio() throws Exception {
		ExampleSet ratios = run(RiskRatioOperator.class, PARAMETERS, DATA);

		// risk of the exposed 4/5, of the unexposed 2/5
		assertEquals(2, value(ratios, 0, "RiskRatio"), 1e-12);
		assertEquals(Math.log(2), value(ratios, 0, "LogRiskRatio"), 1e-12);
		// Uses sqrt(1/a - 1/(a + b) + 1/c - 1/(c + d)) with a + b = 5 and c + d = 5, giving
		// sqrt(0.35) ≈ 0.59.
		assertEquals(Math.sqrt(1 / 4d - 1 / 5d + 1 / 2d - 1 / 5d), value(ratios, 0, "StandardErrorRiskRatio"), 1e-12);
	}

	@Test
	void refusesAnAttributeThatIsNotBinominal() {
		UserError error = assertThrows(UserError.class,
				() -> run(OddsRatioOperator.class, PARAMETERS, csv("x,z,y", "yes,a,yes", "no,b,no", "yes,c,no")));
		assertEquals("statistics.6", error.getErrorIdentifier());
		assertEquals("z", error.getArguments()[0]);
	}
}
