/*
 * Scores a feature subset encoded as bits by editing a shared example set and running the parent
 * operator's inner subprocess on it. Bit i of the chromosome selects selectionAttributes[i], so
 * the chromosome must hold at least that many genes. The subprocess's performance vector becomes
 * the fitness.
 */
package com.elnoza.operator.optimization.selection;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.performance.PerformanceVector;

import io.jenetics.BitGene;
import io.jenetics.Genotype;

import java.util.Arrays;
import java.util.stream.IntStream;

public class SequentialSelectionTask {
	private OptimizeFeatureSetOperatorChain operator;
	private ExampleSet exampleSet;
	private Attribute[] selectionAttributes;

	public SequentialSelectionTask(OptimizeFeatureSetOperatorChain parentOperator, ExampleSet exampleSet, Attribute[] selectionAttributes) {
		this.operator = parentOperator;
		this.exampleSet = exampleSet;
		this.selectionAttributes = selectionAttributes;
	}

	/**
	 * Synchronized because every call rewrites the attributes of the one shared example set;
	 * overlapping calls would mix their subsets. For example, bits 1,0,1 over three attributes
	 * leave only attributes 0 and 2, re-added as regular.
	 */
	synchronized SelectionResult eval(Genotype<BitGene> gt) {
		// remove all selectable attributes from the example-set
		Arrays.stream(selectionAttributes).sequential().forEach(exampleSet.getAttributes()::remove);
		// and re-add the selected ones
		IntStream.range(0, selectionAttributes.length).sequential().filter(i -> gt.chromosome().get(i).booleanValue())
				.forEach(i -> exampleSet.getAttributes().addRegular(selectionAttributes[i]));

		// deliver example set and run the inner subprocess
		operator.innerExampleSource.deliver(exampleSet);
		// A failing subprocess yields an error result instead of an exception, so the evolution
		// keeps running and ranks that subset lowest.
		try {
			operator.getSubprocess(0).execute();
			return new SelectionResult(operator.innerPerformanceSink.getData(PerformanceVector.class));
		} catch (OperatorException e) {
			return new SelectionResult(e);
		}
	}
}
