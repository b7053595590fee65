/*
 * Records evolved feature-selection individuals as rows of a data table attached to the process.
 * Either of two hooks, one for each generation's best phenotype and one for its whole population,
 * passes each individual to a shared logging step and returns the result unchanged. Individuals
 * whose fitness is an error are skipped. The first individual that is not an error fixes the
 * table's columns from its performance criteria. The row counter is shared by all calls, so
 * individual numbers keep rising across generations.
 */
package com.elnoza.operator.optimization.selection;

import com.solrevex.datatable.SimpleDataTable;
import com.solrevex.datatable.SimpleDataTableRow;
import com.solrevex.example.Attribute;
import com.solrevex.operator.performance.PerformanceVector;

import io.jenetics.BitChromosome;
import io.jenetics.BitGene;
import io.jenetics.Phenotype;
import io.jenetics.engine.EvolutionResult;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class SelectionLog {

	private SimpleDataTable dataTable;
	private com.solrevex.Process process;
	private Attribute[] selectionAttributes;
	private AtomicInteger counter = new AtomicInteger(1);
	private boolean includeAttributeNames;

	public SelectionLog(com.solrevex.Process process, Attribute[] selectionAttributes, boolean includeAttributeNames) {
		this.process = process;
		this.selectionAttributes = selectionAttributes;

		this.includeAttributeNames = includeAttributeNames;
	}

	/**
	 * Returns the same result it receives, so it can sit in a chain of result-mapping steps
	 * without changing the evolution.
	 */
	EvolutionResult<BitGene, SelectionResult> logBestIndividualOfGeneration(EvolutionResult<BitGene, SelectionResult> result) {
		logIndividual(result.bestPhenotype(), result.generation());
		return result;
	}


	private void logIndividual(final Phenotype<BitGene, SelectionResult> individual, long generation) {
		if (!individual.fitness().isError()) {
			PerformanceVector performance = individual.fitness().performanceVector;

			// The table is built lazily because the criteria names are only known once a real
			// performance vector arrives.
			if (dataTable == null) {
				initializeDataTable(performance);
			}

			double[] rowValues = new double[dataTable.getNumberOfColumns() + 3];
			SimpleDataTableRow row = new SimpleDataTableRow(rowValues);
			rowValues[0] = counter.getAndIncrement();
			rowValues[1] = generation;
			rowValues[2] = individual.genotype().chromosome().as(BitChromosome.class).bitCount();
			// String cells hold the table's numeric index for the mapped string, not the text
			// itself.
			rowValues[3] = dataTable.mapString(3, individual.genotype().chromosome().toString());
			if (includeAttributeNames) {
				// The ones() indices are the set bits, and bit i stands for
				// selectionAttributes[i]; for example, bits 1 and 3 list the names of attributes 1
				// and 3.
				String attributeNames = individual.genotype().chromosome().as(BitChromosome.class).ones()
						.mapToObj(i -> selectionAttributes[i].getName())
						.collect(Collectors.joining(", "));
				rowValues[4] = dataTable.mapString(4, attributeNames);
			}

			// With names, two criteria give averages in cells 5 and 7 and deviations in cells 6
			// and 8; without names, each shifts down by one.
			int startOffset = 4 + (includeAttributeNames ? 1 : 0);
			for (int i = 0; i < performance.getSize(); i++) {
				rowValues[startOffset + i * 2] = performance.getAveragable(i).getAverage(); // average
				rowValues[startOffset + i * 2 + 1] = performance.getAveragable(i).getStandardDeviation(); // deviation
			}

			dataTable.add(row);

		}
	}

	EvolutionResult<BitGene, SelectionResult> logAllIndividualsOfGeneration(EvolutionResult<BitGene, SelectionResult> result) {
		for (Phenotype<BitGene, SelectionResult> i : result.population()) {
			logIndividual(i, result.generation());
		}
		return result;
	}



	/**
	 * Each criterion becomes a value column and a deviation column, placed after the four fixed
	 * columns and the optional names column.
	 */
	public void initializeDataTable(PerformanceVector performance) {
		String[] performanceMeasureNames = Arrays.stream(performance.getCriteriaNames())
				.flatMap(n -> Arrays.stream(new String[] { n + "_Value", n + "_StandardDeviation" }))
				.toArray(String[]::new);
		String[] columnNames = new String[performanceMeasureNames.length + 4 + (includeAttributeNames ? 1 : 0)];

		columnNames[0] = "Individual";
		columnNames[1] = "Generation";
		columnNames[2] = "NumberOfSelected";
		columnNames[3] = "Genes";

		if (includeAttributeNames) {
			columnNames[4] = "SelectedAttributeNames";
		}
		System.arraycopy(performanceMeasureNames, 0, columnNames, 4 + (includeAttributeNames ? 1 : 0), performanceMeasureNames.length);

		dataTable = new SimpleDataTable("Optimization Log", columnNames);
		// Registering the table with the process makes its rows visible outside this logger.
		process.addDataTable(dataTable);
	}

	public SimpleDataTable getDataTable() {
		return dataTable;
	}
}
