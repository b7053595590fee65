/*
 * Base for operators that turn the numerical attributes of an example set into a square result
 * matrix. doWork selects the attribute subset, checks its size and types, passes the original set
 * through, wraps the subset as a RealMatrix and hands it to the subclass's computeMatrix, whose
 * result goes to the matrix port. Subclasses build their results with createNumericalMatrix, which
 * labels them with the subset's attribute names, and can attach ports of their own through
 * getExampleSetInput.
 */
package com.elnoza.operator.statistics.descriptive.matrix;

import Jama.Matrix;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.statistics.tools.NumericalMatrixGenerationRule;
import com.elnoza.tools.ExampleSetMatrix;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitStatisticsExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.List;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * This operator takes an example set and delivers a corresponding numerical matrix object.
 */
public abstract class AbstractMatrixBasedOperator extends LicensedOperator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort matrixOutput = getOutputPorts().createPort("matrix");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	/**
	 * Limits the chosen attributes to numerical ones; its parameters are added in
	 * getParameterTypes.
	 */
	private final AttributeSubsetSelector attributeSubsetSelector = new AttributeSubsetSelector(this, exampleSetInput, Ontology.NUMERICAL);

	public AbstractMatrixBasedOperator(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new ExampleSetPrecondition(exampleSetInput));

		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		getTransformer().addRule(new NumericalMatrixGenerationRule(getExampleSetInput(), matrixOutput));
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet originalSet = exampleSetInput.getData(ExampleSet.class);
		ExampleSet set = attributeSubsetSelector.getSubset(originalSet, false);
		// The limit counts examples of the selected subset; without a license, more than 250 are
		// rejected.
		if (!isLicensed && set.size() > 250) {
			throw new UserError(this, "statistics.license_exceeded_data_size", 250);
		}

		// Each selected attribute must be numerical, since the matrix takes raw attribute values.
		for (Attribute attribute : set.getAttributes()) {
			if (!attribute.isNumerical()) {
				throw new UserError(this, 144, attribute.getName(), getName());
			}
		}
		exampleSetOutput.deliver(originalSet);
		// The subset, not the original set, is what computeMatrix and the result labels are based
		// on.
		RealMatrix matrix = new ExampleSetMatrix(set);
		matrixOutput.deliver(computeMatrix(matrix, set));
	}

	protected abstract NumericalMatrix computeMatrix(RealMatrix preparedMatrix, ExampleSet exampleSet) throws UndefinedParameterError, UserError;

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSubsetSelector.getParameterTypes());
		return types;
	}

	protected InputPort getExampleSetInput() {
		return exampleSetInput;
	}

	protected OutputPort getMatrixOutput() {
		return matrixOutput;
	}

	/**
	 * Labels come from the subset's attributes in iteration order, so data must have one row and
	 * one column per attribute in that order, as the covariance and correlation results do.
	 */
	protected static NumericalMatrix createNumericalMatrix(String name, ExampleSet exampleSet, double[][] data) {
		return new NumericalMatrix(name, getColumnNames(exampleSet), new Matrix(data), false);
	}

	public static String[] getColumnNames(ExampleSet exampleSet) {
		String[] attributeNames = new String[exampleSet.getAttributes().size()];
		int counter = 0;
		for (Attribute attribute : exampleSet.getAttributes()) {
			attributeNames[counter++] = attribute.getName();
		}
		return attributeNames;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
	}

}
