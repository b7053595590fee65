/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.performance;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The performance criteria of a model; the main one decides which of two vectors is better.
 */
public class PerformanceVector extends ResultObjectAdapter implements Comparable<PerformanceVector>, Cloneable {

	private static final long serialVersionUID = 1L;

	private List<PerformanceCriterion> criteria = new ArrayList<>();
	private String mainCriterionName;

	public void addCriterion(PerformanceCriterion criterion) {
		criteria.removeIf(existing -> existing.getName().equals(criterion.getName()));
		criteria.add(criterion);
	}

	/** @return the criterion of the name, or null */
	public PerformanceCriterion getCriterion(String name) {
		for (PerformanceCriterion criterion : criteria) {
			if (criterion.getName().equals(name)) {
				return criterion;
			}
		}
		return null;
	}

	public PerformanceCriterion getCriterion(int index) {
		return criteria.get(index);
	}

	public PerformanceCriterion getAveragable(int index) {
		return getCriterion(index);
	}

	public int getSize() {
		return criteria.size();
	}

	public String[] getCriteriaNames() {
		return criteria.stream().map(PerformanceCriterion::getName).toArray(String[]::new);
	}

	/** @return the named main criterion, else the first, or null without criteria */
	public PerformanceCriterion getMainCriterion() {
		PerformanceCriterion main = mainCriterionName == null ? null : getCriterion(mainCriterionName);
		return main != null || criteria.isEmpty() ? main : criteria.get(0);
	}

	/** Adds the runs of the other vector's criteria to those of the same name. */
	public void buildAverages(PerformanceVector other) {
		for (PerformanceCriterion criterion : criteria) {
			PerformanceCriterion otherCriterion = other.getCriterion(criterion.getName());
			if (otherCriterion != null) {
				criterion.buildAverage(otherCriterion);
			}
		}
	}

	@Override
	public int compareTo(PerformanceVector other) {
		return getMainCriterion().compareTo(other.getMainCriterion());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		PerformanceVector clone = (PerformanceVector) super.clone();
		clone.criteria = new ArrayList<>();
		for (PerformanceCriterion criterion : criteria) {
			clone.criteria.add(criterion.clone());
		}
		return clone;
	}

	@Override
	public String toString() {
		return "PerformanceVector " + criteria;
	}
}
