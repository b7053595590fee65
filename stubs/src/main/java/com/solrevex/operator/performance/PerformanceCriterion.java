/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.performance;

import java.io.Serializable;

/**
 * One measure of a model's performance, averaged over the runs it was built from.
 */
public class PerformanceCriterion implements Serializable, Cloneable, Comparable<PerformanceCriterion> {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final boolean minimized;
	private double sum;
	private double sumOfSquares;
	private int count;

	/**
	 * @param minimized
	 *            whether smaller values are better
	 */
	public PerformanceCriterion(String name, double value, boolean minimized) {
		this.name = name;
		this.minimized = minimized;
		this.sum = value;
		this.sumOfSquares = value * value;
		this.count = 1;
	}

	public String getName() {
		return name;
	}

	/** @return the average over the runs */
	public double getMikroAverage() {
		return sum / count;
	}

	public double getAverage() {
		return getMikroAverage();
	}

	/** @return the standard deviation over the runs, 0 for one run */
	public double getStandardDeviation() {
		if (count < 2) {
			return 0;
		}
		double mean = sum / count;
		return Math.sqrt(Math.max(0, (sumOfSquares - count * mean * mean) / (count - 1)));
	}

	/** @return the average, turned so that larger is better */
	public double getFitness() {
		return minimized ? -getMikroAverage() : getMikroAverage();
	}

	/** Adds the runs of the other criterion to this one's. */
	public void buildAverage(PerformanceCriterion other) {
		sum += other.sum;
		sumOfSquares += other.sumOfSquares;
		count += other.count;
	}

	@Override
	public int compareTo(PerformanceCriterion other) {
		return Double.compare(getFitness(), other.getFitness());
	}

	@Override
	public PerformanceCriterion clone() {
		try {
			return (PerformanceCriterion) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name + ": " + getMikroAverage() + (count > 1 ? " +/- " + getStandardDeviation() : "");
	}
}
