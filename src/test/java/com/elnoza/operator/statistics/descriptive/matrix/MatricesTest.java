/*
 * Runs the covariance and correlation matrix operators on two numeric columns and checks single
 * entries against Apache Commons Math computed on the same arrays. It then chains a covariance
 * operator into the matrix-to-example-set converter. The run helper wires the input and maps the
 * output port names, in the order given, to results 1, 2 and so on, so getElementAt(i) is the i-th
 * listed port. Error tests check what is raised for missing values and for nominal columns.
 */
package com.elnoza.operator.statistics.descriptive.matrix;

import static com.elnoza.operator.statistics.StatisticsProcess.parameter;
import static com.elnoza.operator.statistics.StatisticsProcess.process;
import static com.elnoza.operator.statistics.StatisticsProcess.text;
import static com.elnoza.operator.statistics.StatisticsProcess.value;
import static com.elnoza.test.ProcessRunner.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnoza.operator.statistics.tools.MatrixToExampleSetOperator;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;

import java.nio.file.Path;

import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.stat.correlation.KendallsCorrelation;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Covariance and correlation matrices, and a matrix turned into example sets. */
class MatricesTest {

	/**
	 * X and Y repeat the columns of DATA, so the library results on these arrays are the expected
	 * matrix entries.
	 */
	private static final double[] X = { 1, 2, 3, 4, 5, 6 };
	private static final double[] Y = { 2, 1, 4, 3, 7, 5 };
	private static final String DATA = csv("x,y", "1,2", "2,1", "3,4", "4,3", "5,7", "6,5");

	@TempDir
	Path folder;

	/**
	 * connections[0] feeds the data in, and output i goes to result i + 1. With outputs matrix and
	 * p-value matrix, element 0 is the matrix and element 1 the p-values.
	 */
	private IOContainer run(Class<?> operator, String parameters, String data, String... outputs) throws Exception {
		String[] connections = new String[outputs.length + 1];
		connections[0] = "input 1>example set input";
		for (int i = 0; i < outputs.length; i++) {
			connections[i + 1] = outputs[i] + ">result " + (i + 1);
		}
		return com.elnoza.test.ProcessRunner.run(folder, process(operator, parameters, connections), data);
	}

	/**
	 * Shortcut for tests that need only the matrix port, always run on DATA.
	 */
	private NumericalMatrix matrix(Class<?> operator, String parameters) throws Exception {
		return (NumericalMatrix) run(operator, parameters, DATA, "matrix").getElementAt(0);
	}

	@Test
	void covariance() throws Exception {
		// With correct_bias false the entry must match the library covariance with bias correction
		// off, which uses the divisor n = 6 rather than 5.
		NumericalMatrix matrix = matrix(CovarianceMatrixOperator.class, parameter("correct_bias", false));
		// Column 1 is y, so entry (0, 1) is the x-y cell.
		assertEquals("y", matrix.getColumnName(1));
		assertEquals(new Covariance().covariance(X, Y, false), matrix.getValue(0, 1), 1e-12);
	}

	@Test
	void pearsonWithPValues() throws Exception {
		IOContainer results = run(PearsonCorrelationMatrixOperator.class, "", DATA, "matrix", "p-value matrix");
		double[][] data = { X, Y };
		// The library wants the six observations as rows, so the 2 x 6 array of X and Y is
		// transposed to 6 x 2. Its p-value matrix then lines up with the operator's.
		PearsonsCorrelation pearson = new PearsonsCorrelation(new org.apache.commons.math3.linear.Array2DRowRealMatrix(data).transpose());
		// Reading (1, 0) here and (0, 1) for the p-value relies on both matrices being symmetric.
		assertEquals(pearson.correlation(X, Y), ((NumericalMatrix) results.getElementAt(0)).getValue(1, 0), 1e-12);
		assertEquals(pearson.getCorrelationPValues().getEntry(0, 1), ((NumericalMatrix) results.getElementAt(1)).getValue(0, 1), 1e-12);
	}

	@Test
	void spearman() throws Exception {
		assertEquals(new SpearmansCorrelation().correlation(X, Y), matrix(SpearmansCorrelationMatrixOperator.class, "").getValue(0, 1), 1e-12);
	}

	@Test
	void kendallsTau() throws Exception {
		assertEquals(new KendallsCorrelation().correlation(X, Y), matrix(KendallsTauCorrelationMatrixOperator.class, "").getValue(0, 1), 1e-12);
	}

	@Test
	void spearmanRefusesUnknownValuesWhereAskedTo() {
		// The second row has no y value. With unknown_handling set to failed, the operator raises
		// statistics.3.
		UserError error = assertThrows(UserError.class, () -> run(SpearmansCorrelationMatrixOperator.class,
				parameter("unknown_handling", "failed"), csv("x,y", "1,2", "2,", "3,4"), "matrix"));
		assertEquals("statistics.3", error.getErrorIdentifier());
	}

	@Test
	void refusesANominalAttribute() {
		// Column n is nominal, so the operator refuses with the numeric error code 144 rather than
		// a statistics identifier.
		UserError error = assertThrows(UserError.class,
				() -> run(PearsonCorrelationMatrixOperator.class, "", csv("x,n", "1,a", "2,b", "3,c"), "matrix"));
		assertEquals(144, error.getCode());
	}

	@Test
	void matrixToExampleSets() throws Exception {
		// Wires two operators by hand. The covariance operator runs on its default parameters and
		// feeds its matrix to the converter, whose block and pairwise outputs become results 1 and
		// 2.
		String process = "<process><operator name='cov' class='" + CovarianceMatrixOperator.class.getName() + "'/>"
				+ "<operator name='op' class='" + MatrixToExampleSetOperator.class.getName() + "'>" + parameter("omit_diagonal_entries", true)
				+ "</operator><connect from_port='input 1' to_op='cov' to_port='example set input'/>"
				+ "<connect from_op='cov' from_port='matrix' to_op='op' to_port='matrix input'/>"
				+ "<connect from_op='op' from_port='block representation example set output' to_port='result 1'/>"
				+ "<connect from_op='op' from_port='pairwise representation example set output' to_port='result 2'/></process>";
		IOContainer results = com.elnoza.test.ProcessRunner.run(folder, process, DATA);
		ExampleSet block = (ExampleSet) results.getElementAt(0);
		ExampleSet pairs = (ExampleSet) results.getElementAt(1);

		// The expected value uses bias correction, divisor n - 1 = 5, so the covariance operator's
		// defaults must correct the bias.
		double covariance = new Covariance().covariance(X, Y, true);
		// The block form keeps one row per attribute: row 1 names y, and its x column holds the
		// x-y covariance.
		assertEquals(2, block.size());
		assertEquals("y", text(block, 1, "attribute"));
		assertEquals(covariance, value(block, 1, "x"), 1e-12);
		// Of the four cells of the 2 x 2 matrix, omitting the diagonal leaves two pairs, x-y and
		// y-x; the first lists x then y.
		assertEquals(2, pairs.size());
		assertEquals("x", text(pairs, 0, "attribute_a"));
		assertEquals("y", text(pairs, 0, "attribute_b"));
		assertEquals(covariance, value(pairs, 0, "value"), 1e-12);
	}
}
