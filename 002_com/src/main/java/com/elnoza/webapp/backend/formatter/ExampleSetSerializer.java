package com.elnoza.webapp.backend.formatter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.util.Iterator;

/**
 * A serializer implementation which is able to output an example set as JSON
 * 
 * 
 */
public class ExampleSetSerializer extends AbstractIOObjectJsonSerializer<ExampleSet> {

	/** generated serial version id */
	private static final long serialVersionUID = 7553127303449430201L;

	/**
	 * The property name of the example id
	 */
	public static final String ATTRIBUTE_ID = "id";

	/**
	 * The root entry for the key mapping table
	 */
	public static final String ATTRIBUTE_MAPPING = "mapping";

	/**
	 * The root entry for the datatype table
	 */
	public static final String ATTRIBUTE_TYPES = "types";

	/**
	 * The root entry for the extra information table (used for options)
	 */
	public static final String ATTRIBUTE_EXTRAS = "extras";

	/**
	 * The property for options
	 */
	public static final String ATTRIBUTE_EXTRAS_OPTIONS = "options";

	/**
	 * The root entry for the data table
	 */
	public static final String ATTRIBUTE_DATA = "data";

	/**
	 * Type name written for attributes without a known value type
	 */
	private static final String CONST_NO_TYPE = "no_type";

	/**
	 * The maximum number of possible entries of a polynominal attribute for its options to be
	 * included in the serialized example set
	 */
	private static int CONFIG_POLYNOMINAL_THRESHOLD = PluginInitWebAppBuilderExtension.POLYNOMINAL_THRESHOLD;



	/**
	 * Creates the serializer for example sets
	 */
	public ExampleSetSerializer() {
		super(ExampleSet.class);
		String parameterValue = PluginInitWebAppBuilderExtension.getParameterValue("rmx_webapp_builder.polynominal_threshold");
		if (parameterValue != null) {
			// The threshold is static, so a configured value applies to every instance once any
			// serializer is created. A non-numeric value throws NumberFormatException.
			CONFIG_POLYNOMINAL_THRESHOLD = Integer.parseInt(parameterValue);
		}
	}
	
	@Override
	public void serialize(ExampleSet set, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// This must run first. The method writes only fields and closes one object at the end that
		// it never opens itself.
		super.serialize(set, gen, provider);
		Attributes attributes = set.getAttributes();

		// An attribute named "id" is dropped from the output; each row carries its own
		// generated "id" instead.
		final Attribute idAttribute = attributes.get(ATTRIBUTE_ID);
		// This snapshot includes special attributes and fixes each one's index, so key "a" + i
		// means the same column in mapping and data. For example, the third attribute is "a2".
		final Attribute[] allAttributes = new Attribute[idAttribute != null ? attributes.allSize() - 1 : attributes.allSize()];
		int i = 0;
		Iterator<Attribute> attributeIterator = attributes.allAttributes();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			if (attribute != idAttribute) {
				allAttributes[i] = attribute;
				i++;
			}
		}
		// write key mapping table
		gen.writeObjectFieldStart(ATTRIBUTE_MAPPING);
		for (i = 0; i < allAttributes.length; i++) {
			// Rows use the short keys; types and extras are keyed by attribute name. The
			// deserializer relies on this mapping to translate between the two.
			gen.writeStringField("a" + i, allAttributes[i].getName());
		}
		gen.writeEndObject();

		// write attribute value type table
		gen.writeObjectFieldStart(ATTRIBUTE_TYPES);
		for (i = 0; i < allAttributes.length; i++) {
			// A value type outside the VALUE_TYPE_NAMES range is written as "no_type" and gets no
			// extras entry.
			if (allAttributes[i].getValueType() >= 0 && allAttributes[i].getValueType() < Ontology.VALUE_TYPE_NAMES.length) {
				gen.writeStringField(allAttributes[i].getName(), Ontology.VALUE_TYPE_NAMES[allAttributes[i].getValueType()]);
			} else {
				gen.writeStringField(allAttributes[i].getName(), CONST_NO_TYPE);
			}
		}
		gen.writeEndObject();

		gen.writeObjectFieldStart(ATTRIBUTE_EXTRAS);
		// write extra information table, this includes options for binomial and polynominal
		// attributes
		for (i = 0; i < allAttributes.length; i++) {
			if (allAttributes[i].getValueType() < 0 || allAttributes[i].getValueType() >= Ontology.VALUE_TYPE_NAMES.length) {
				// do not write options here
			} else if (allAttributes[i].getValueType() == Ontology.BINOMINAL) {
				gen.writeObjectFieldStart(allAttributes[i].getName());
				gen.writeArrayFieldStart(ATTRIBUTE_EXTRAS_OPTIONS);
				// Binominal options are always written negative first, then positive.
				gen.writeString(allAttributes[i].getMapping().getNegativeString());
				gen.writeString(allAttributes[i].getMapping().getPositiveString());
				gen.writeEndArray();
				gen.writeEndObject();
			} else if (allAttributes[i].getValueType() == Ontology.POLYNOMINAL &&
					allAttributes[i].getMapping().size() <= CONFIG_POLYNOMINAL_THRESHOLD) {
				gen.writeObjectFieldStart(allAttributes[i].getName());
				gen.writeArrayFieldStart(ATTRIBUTE_EXTRAS_OPTIONS);
				for (String s : allAttributes[i].getMapping().getValues()) {
					gen.writeString(s);
				}
				gen.writeEndArray();
				gen.writeEndObject();
			}
		}

		gen.writeEndObject();

		// write data
		gen.writeArrayFieldStart(ATTRIBUTE_DATA);
		// Row ids start at 1 and increase by one per example.
		int exampleID = 1;
		for (Example example : set) {

			gen.writeStartObject();
			gen.writeNumberField("id", exampleID);
			for (i = 0; i < allAttributes.length; i++) {
				// NaN is checked first, so a missing value of any type is written as null.
				if (Double.isNaN(example.getValue(allAttributes[i]))) {
					// there is no value present
					gen.writeNullField("a" + i);
				} else if (allAttributes[i].isNominal()) {
					// write nominal values by their literal
					gen.writeStringField("a" + i, example.getValueAsString(allAttributes[i]));
				} else if (allAttributes[i].getValueType() == Ontology.INTEGER) {
					// write integers as whole numbers
					gen.writeNumberField("a" + i, (long) example.getValue(allAttributes[i]));
				} else if (allAttributes[i].isNumerical()) {
					// write numerical values directly
					gen.writeNumberField("a" + i, example.getValue(allAttributes[i]));
				} else if (allAttributes[i].isDateTime()) {
					// Written as an ISO-8601 UTC instant for Instant.parse on the reading side.
					// Attributes matching none of these types are left out of the row.
					gen.writeStringField("a" + i, example.getDateValue(allAttributes[i]).toInstant().toString());
				}
			}
			gen.writeEndObject();
			exampleID++;
		}

		gen.writeEndArray();
		gen.writeEndObject();
	}
}
