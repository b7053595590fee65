/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Statistics;
import com.solrevex.operator.IOObject;
import com.solrevex.tools.Tools;

import java.lang.reflect.Constructor;
import java.util.Iterator;

/**
 * Base of example sets: cloning through the copy constructor that each subclass has, statistics
 * computed on demand and a table as text.
 */
public abstract class AbstractExampleSet implements ExampleSet {

	private static final long serialVersionUID = 1L;

	private String source;

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public IOObject copy() {
		return (IOObject) clone();
	}

	/** Clones through the constructor that takes an example set of the same class. */
	@Override
	public Object clone() {
		try {
			Constructor<?> constructor = getClass().getDeclaredConstructor(getClass());
			constructor.setAccessible(true);
			return constructor.newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot clone " + getClass().getName(), e);
		}
	}

	@Override
	public void cleanup() {}

	@Override
	public void recalculateAllAttributeStatistics() {}

	@Override
	public double getStatistics(Attribute attribute, String statisticsName) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, sum = 0;
		int count = 0, unknown = 0;
		for (Example example : this) {
			double value = example.getValue(attribute);
			if (Double.isNaN(value)) {
				unknown++;
			} else {
				min = Math.min(min, value);
				max = Math.max(max, value);
				sum += value;
				count++;
			}
		}
		switch (statisticsName) {
			case Statistics.MINIMUM:
				return count == 0 ? Double.NaN : min;
			case Statistics.MAXIMUM:
				return count == 0 ? Double.NaN : max;
			case Statistics.SUM:
				return sum;
			case Statistics.UNKNOWN:
				return unknown;
			case Statistics.AVERAGE:
				return count == 0 ? Double.NaN : sum / count;
			default:
				return Double.NaN;
		}
	}

	@Override
	public Iterator<Example> iterator() {
		return new Iterator<Example>() {

			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < size();
			}

			@Override
			public Example next() {
				return getExample(index++);
			}
		};
	}

	/** The examples as a tab-separated table with a header row of all attribute names. */
	@Override
	public String toString() {
		return Tools.toTable(this);
	}
}
