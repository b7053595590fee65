/*
 * Writes values into an app object. If none exists, it builds a new example set from column types
 * and values. Otherwise it updates row 1 of the existing example set.
 */
package com.elnoza.webapp.actions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.WebAppException;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.tools.Ontology;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SetObjectAction implements WebAppAction{
	private static DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.of("UTC"));
	public static final String TYPE_SET_OBJECT = "setObject";
	public static final String JSON_PROPERTY_OBJECT_NAME = "name";
	public static final String JSON_PROPERTY_VIEW_ID = "view_id";
	public static final String JSON_PROPERTY_VALUE = "values";
	public static final String JSON_PROPERTY_METADATA = "metadata";

	private String objectName;
	/**
	 * Only written out by asSettingValue; performAction does not use it.
	 */
	private String viewId;


	private Map<String,String> values;
	/**
	 * Maps column names to value type names and is read only when a new object is built.
	 */
	private Map<String,String> metadata;

	public SetObjectAction(@JsonProperty(JSON_PROPERTY_OBJECT_NAME) String objectName, @JsonProperty(JSON_PROPERTY_VALUE) Map<String,String> values,
						   @JsonProperty(JSON_PROPERTY_METADATA)Map<String,String> metadata, @JsonProperty(JSON_PROPERTY_VIEW_ID) String viewId) {
		this.objectName = objectName;
		this.values = values;
		this.metadata = metadata;
		this.viewId = viewId;
	}

	@Override
	public void performAction(Session session) throws WebAppException {
		IOObject object = session.getAppObject(objectName);
		if(object == null){
			Map<String,Integer> columnsAndTypes = new HashMap<>();
			metadata.forEach((key, value) -> {
				// The type name's position in Ontology.VALUE_TYPE_NAMES is used as the type code;
				// a name not found, index -1, makes the column nominal.
				int type = Arrays.asList(Ontology.VALUE_TYPE_NAMES).indexOf(value);
				if(type != -1) {
					columnsAndTypes.put(key, type);
				}else{
					columnsAndTypes.put(key, Ontology.NOMINAL);
				}
			});
			ExampleSetCreator creator = new ExampleSetCreator(columnsAndTypes);
			// Columns come from metadata alone, so value keys without metadata are dropped. Only
			// the type equal to Ontology.NUMERICAL is parsed. A NumberFormatException from bad
			// text is an IllegalArgumentException, so that cell is set missing. Other types
			// receive the raw string.
			columnsAndTypes.forEach((key,type) -> {
				try {
					switch(type){
						case Ontology.NUMERICAL:
							creator.setValue(key, Double.parseDouble(values.get(key)));
							break;
						default:
							creator.setValue(key, values.get(key));
							break;
					}
				}catch(IllegalArgumentException formatException){
					creator.setMissing(key);
				}
			});
			// Commit runs after all columns are set and before finish builds the object, which
			// setAppObject then stores and records in the delta.
			creator.commit();
			object = creator.finish();
			session.setAppObject(objectName,object);
		}else{
			if(!(object instanceof ExampleSet)){
				throw new WebAppException("Can only change Example Sets. Object "+objectName+" is no example set.");
			}
			// An existing set goes through SetDataRowAction at row 1, so metadata is ignored and
			// unknown column keys fail there.
			SetDataRowAction dataRowAction = new SetDataRowAction(objectName,1,values);
			dataRowAction.performAction(session);
		}
	}

	@Override
	public ComplexSettingValue asSettingValue() {
		// Values and metadata are written as empty settings, so the serialized form keeps only
		// type, view id and name.
		return new ComplexSettingValue().set(JSON_PROPERTY_TYPE, TYPE_SET_OBJECT).set(JSON_PROPERTY_VIEW_ID,viewId).set(JSON_PROPERTY_OBJECT_NAME, objectName).set(JSON_PROPERTY_VALUE, new ComplexSettingValue()).set(JSON_PROPERTY_METADATA,new ComplexSettingValue());
	}
}
