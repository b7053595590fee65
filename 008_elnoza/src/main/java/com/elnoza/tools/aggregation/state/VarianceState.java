/*
 * Holds a running mean, a sum s, a value count and saved values for a sample variance, which
 * getResult reports as s / (numValues - 1), or NaN when fewer than two values were counted.
 */
package com.elnoza.tools.aggregation.state;

import java.util.ArrayList;

/**
 * Online Variance Saves previous values, so that calculation remains correct, even if it might not
 * be in every case
 *
 */
public class VarianceState extends AbstractState<VarianceState> {

	public double mean;
	public double s;
	public int numValues;
	public ArrayList<Double> savedValues;

	public VarianceState(boolean ignoreMissings) {
		super(ignoreMissings);
	}

	@Override
	public double getResult() {
		if (numValues > 1) {
			if (s < 0) {
				return 0.0d;
			}
            // With s = 8 and numValues = 5 this gives 8 / 4 = 2.0.
            return s / (numValues - 1);
		} else {
			return Double.NaN;
		}
	}

	@Override
	public void setDefaultValues() {
		savedValues.clear();
		mean = 0.0d;
		s = 0.0d;
		numValues = 0;
	}

	@Override
	public void setValues(VarianceState obj) {
		mean = obj.mean;
		s = obj.s;
		numValues = obj.numValues;
		savedValues.clear();

		// The lists are swapped, so this state takes obj's saved values and obj is left holding
		// this state's list, which was just cleared.
		ArrayList<Double> temp = obj.savedValues;
		obj.savedValues = savedValues;
		savedValues = temp;
	}

	@Override
	protected void init() {
		savedValues = new ArrayList<>();
	}

}
