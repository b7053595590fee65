/*
 * Writes given column values into one row of an example set held as an app object, then stores the
 * set back through the session.
 */
package com.elnoza.webapp.actions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.WebAppException;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;

import java.time.ZonedDateTime;
import java.util.Map;

public class SetDataRowAction implements WebAppAction {
	public static final String TYPE_SET_DATA_ROW = "setDataRow";
	public static final String JSON_PROPERTY_ROW_ID = "row";
	public static final String JSON_PROPERTY_OBJECT_NAME = "name";
	public static final String JSON_PROPERTY_VALUES = "values";

	private int rowID;
	private String objectName;
	private Map<String, String> values;

	public SetDataRowAction(@JsonProperty(JSON_PROPERTY_OBJECT_NAME) String objectName, @JsonProperty(JSON_PROPERTY_ROW_ID) int rowID,
			@JsonProperty(JSON_PROPERTY_VALUES) Map<String, String> values) {
		this.objectName = objectName;
		this.rowID = rowID;
		this.values = values;
	}

	@Override
	public void performAction(Session session) throws WebAppException {
		IOObject object = session.getAppObject(objectName);
		// Row ids start at 1: a row id of 3 gives index 2, which a 3-row set accepts since 3 > 2,
		// while row id 4 gives index 3 and is rejected as an unknown row.
		int rowIndex = rowID - 1;

		// A missing object is null, fails this check and ends in the no-example-set error.
		if (object instanceof ExampleSet) {
			ExampleSet exampleSet = (ExampleSet) object;
			if (exampleSet.size() > rowIndex) {
				Example example = exampleSet.getExample(rowIndex);

				// Values are applied in map iteration order, and each key must name an attribute
				// of the set.
				for (Map.Entry<String, String> entry : values.entrySet()) {
					Attribute attribute = exampleSet.getAttributes().get(entry.getKey());
					if (attribute != null) {
						// Nominal attributes take the text as is, numerical ones parse it as a
						// double, and any other attribute parses it as a zoned ISO date-time
						// stored as epoch milliseconds.
						if (attribute.isNominal()) {
							example.setValue(attribute, entry.getValue());
						} else if (attribute.isNumerical()) {
							example.setValue(attribute, Double.parseDouble(entry.getValue()));
						} else {
							example.setValue(attribute, ZonedDateTime.parse(entry.getValue()).toInstant().toEpochMilli());
						}
					} else {
						// Values written before an unknown key stay on the example, but
						// setAppObject is not reached, so the name is not added to the delta.
						throw new WebAppException("Unknown attribute " + entry.getKey() + " in object " + objectName);
					}
				}

				session.setAppObject(objectName, exampleSet);
			} else {
				throw new WebAppException("unknown row id for object " + objectName);
			}
		} else {
			throw new WebAppException("Can only change Example Sets. Object " + objectName + " is no example set.");
		}
	}

	@Override
	public ComplexSettingValue asSettingValue() {
		// The values map is nested as its own complex setting.
		ComplexSettingValue valuesSetting = new ComplexSettingValue();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			valuesSetting.set(entry.getKey(), entry.getValue());
		}
		return new ComplexSettingValue().set(JSON_PROPERTY_TYPE, TYPE_SET_DATA_ROW).set(JSON_PROPERTY_OBJECT_NAME, objectName).set(JSON_PROPERTY_ROW_ID, rowID)
				.set(JSON_PROPERTY_VALUES, valuesSetting);
	}
}
