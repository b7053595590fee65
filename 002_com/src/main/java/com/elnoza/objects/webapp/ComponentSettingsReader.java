/*
 * Turns the rows of an ExampleSet into a ListSettingValue of ComplexSettingValue objects, one per
 * non-empty row. For each row, readList follows a map from setting names to attribute names and
 * converts each cell into a raw, integer or string setting value. When a setting name contains the
 * separator, the value is nested. The setters for ignoring empty cells, the separator and the name
 * mapping shape every later readList call, so call them first.
 */
package com.elnoza.objects.webapp;

import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.objects.webapp.settings.RawSettingValue;
import com.elnoza.objects.webapp.settings.StringSettingValue;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.Ontology;

import java.util.HashMap;
import java.util.Map;

public class ComponentSettingsReader {

	private final ExampleSet sourceExampleSet;
	/**
	 * When true, missing cells are left out, and so are attributes absent from the example set,
	 * instead of being stored as null values.
	 */
	private boolean optionIgnoreEmpty = true;
	private String optionComplexObjectSeparator = ":";
	/**
	 * Keys are setting names and values are attribute names. It stays null until it is set, or
	 * until readList fills in an identity mapping, which then persists for later calls.
	 */
	private Map<String, String> optionExpectedToActualMapping = null;

	public ComponentSettingsReader(ExampleSet examples) {
		sourceExampleSet = examples;
	}

	private static AbstractSettingValue getSimpleSettingValueFrom(Example example, Attribute attribute) {
		// TODO parse Nominal types as more complex. are there more types?
		if (Double.isNaN(example.getValue(attribute))) {
			return new RawSettingValue(null);
		}
		AbstractSettingValue cellValue;
		// Integer attributes become raw int values, truncated by the cast from double; every other
		// type is read as its nominal string.
		switch (attribute.getValueType()) {
			case Ontology.INTEGER:
				cellValue = new RawSettingValue((int) example.getNumericalValue(attribute));
				break;
			default:
				cellValue = new StringSettingValue(example.getNominalValue(attribute));
				break;
		}
		return cellValue;
	}

	public ListSettingValue readList() {
		Attributes actualAttributes = getSourceExampleSet().getAttributes();
		// when expected -> actual mapping not present, create identity
		if (optionExpectedToActualMapping == null) {
			optionExpectedToActualMapping = new HashMap<>();
			actualAttributes
					.forEach(attribute -> optionExpectedToActualMapping.put(attribute.getName(), attribute.getName()));
		}
		ListSettingValue rows = new ListSettingValue();
		for (Example record : getSourceExampleSet()) {
			ComplexSettingValue recordValue = convertExampleToSettingValue(optionExpectedToActualMapping, actualAttributes, record);
			// Rows that are empty, or whose cells were all skipped, are dropped, so the list can
			// be shorter than the example set.
			if (recordValue != null && !recordValue.isEmpty()) {
				rows.add(recordValue);
			}
		}
		return rows;
	}

	private ComplexSettingValue convertExampleToSettingValue(Map<String, String> expectedAttributesMap, Attributes actualAttributes,
			Example record) {
		if (record.isEmpty()) {
			return null;
		}
		ComplexSettingValue result = new ComplexSettingValue();
		// Iteration follows the mapping's own order. The identity mapping is a HashMap, whose
		// order is unspecified, and order matters when a plain name and a nested name share a
		// first part.
		expectedAttributesMap.forEach((settingName, attributeName) -> {
			Attribute attribute = actualAttributes.get(attributeName);
			if (attribute != null) {
				AbstractSettingValue cellValue = getSimpleSettingValueFrom(record, attribute);
				// Returning from the lambda skips only this setting; the loop over the mapping
				// carries on.
				if (cellValue.isEmpty() && optionIgnoreEmpty) {
					return;// TODO check
				} else if (!settingName.contains(optionComplexObjectSeparator)) {
					result.set(settingName, cellValue);
				} else {
					ComplexSettingValue child = result;
					// Example with separator ':': the name 'axis:x:label' splits into axis, x and
					// label. Then axis and x are created as nested complex values, and the cell is
					// set as label inside x.
					String[] objectTree = settingName.split(optionComplexObjectSeparator);
					// walk down the nested objects, creating missing levels
					for (int i = 0; i < objectTree.length - 1; i++) {
						// A level that is missing, or that holds a non-complex value, is replaced
						// by an empty complex value, so any plain value stored earlier under that
						// key is discarded.
						if (!(child.getSettings().get(objectTree[i]) instanceof ComplexSettingValue)) {
							child.set(objectTree[i], new ComplexSettingValue());
						}
						child = (ComplexSettingValue) child.getSettings().get(objectTree[i]);
					}
					child.set(objectTree[objectTree.length - 1], cellValue);
				}
			} else {
				// An attribute named in the mapping but absent from the example set is stored as a
				// raw null under the full setting name, without being split into nested levels.
				if (!optionIgnoreEmpty) {
					result.set(settingName, new RawSettingValue(null));
				}
			}
		});
		return result;
	}

	public ExampleSet getSourceExampleSet() {
		return sourceExampleSet;
	}

	public void setOptionIgnoreEmpty(boolean ignoreNulls) {
		optionIgnoreEmpty = ignoreNulls;
	}

	public void setOptionComplexObjectSeparator(String separator) {
		optionComplexObjectSeparator = separator;
	}

	public void setOptionExpectedToActualMapping(Map<String, String> map) {
		optionExpectedToActualMapping = map;
	}

}
