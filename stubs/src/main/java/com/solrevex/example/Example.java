/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example;

import com.solrevex.example.table.DataRow;
import com.solrevex.tools.Tools;

import java.io.Serializable;
import java.util.Date;

/**
 * One example of an example set: a data row read through the set's attributes.
 */
public class Example implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataRow dataRow;
	private final ExampleSet parentExampleSet;

	public Example(DataRow dataRow, ExampleSet parentExampleSet) {
		this.dataRow = dataRow;
		this.parentExampleSet = parentExampleSet;
	}

	public DataRow getDataRow() {
		return dataRow;
	}

	public Attributes getAttributes() {
		return parentExampleSet.getAttributes();
	}

	public double getValue(Attribute attribute) {
		return dataRow.get(attribute);
	}

	public void setValue(Attribute attribute, double value) {
		dataRow.set(attribute, value);
	}

	/** Sets a nominal value by its string, mapping it when new. */
	public void setValue(Attribute attribute, String value) {
		dataRow.set(attribute, value == null ? Double.NaN : attribute.getMapping().mapString(value));
	}

	public double getNumericalValue(Attribute attribute) {
		return getValue(attribute);
	}

	/** @return the nominal value, or null where it is missing */
	public String getNominalValue(Attribute attribute) {
		double value = getValue(attribute);
		return Double.isNaN(value) ? null : attribute.getMapping().mapIndex((int) value);
	}

	public Date getDateValue(Attribute attribute) {
		double value = getValue(attribute);
		return Double.isNaN(value) ? null : new Date((long) value);
	}

	/** @return the value as text: "?" where missing, the nominal value, a date or the number */
	public String getValueAsString(Attribute attribute) {
		double value = getValue(attribute);
		if (Double.isNaN(value)) {
			return "?";
		}
		if (attribute.isNominal()) {
			return getNominalValue(attribute);
		}
		if (attribute.isDateTime()) {
			return Tools.formatDateTime(new Date((long) value));
		}
		return Tools.formatNumber(value);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		java.util.Iterator<Attribute> iterator = getAttributes().allAttributes();
		while (iterator.hasNext()) {
			builder.append(builder.length() == 0 ? "" : "\t").append(getValueAsString(iterator.next()));
		}
		return builder.toString();
	}

	/** @return whether the example has no attributes */
	public boolean isEmpty() {
		return getAttributes().allSize() == 0;
	}
}
