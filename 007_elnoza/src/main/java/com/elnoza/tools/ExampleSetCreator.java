package com.elnoza.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.tools.Ontology;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A simple helper class to create new example sets from within an operator.
 * 
 * 
 * 
 */
public final class ExampleSetCreator implements Serializable {

	private static final long serialVersionUID = -7714624000570742711L;
	private static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
	/** the date format to use for parsing date attributes */
	private DateFormat dateFormat;
	/** the {@link DoubleArrayDataRow} to write into */
	private DoubleArrayDataRow dataRow;
	/** the underlying {@link MemoryExampleTable} */
	private MemoryExampleTable exampleTable;
	/** a map of names to attributes */
	private Map<String, Attribute> attributeMap;
	private ExampleSetMetaData exampleSetMetaData;
	private boolean isPreMappingBinominals;
	private boolean isReopened;
	private DoubleArrayDataRow nextDataRow;

	/**
	 * Create a new {@link ExampleSetCreator} with the given attributes and attribute types. The
	 * enumerations of {@code names} and {@code types} need to match. If an {@link Attribute} is
	 * {@link com.solrevex.tools.Ontology#BINOMINAL}, it will be pre-mapped internally to
	 * "true"|"false". That means, the resulting {@link ExampleSet} will have mappings:<br/>
	 * {@code "true" => 1.0}<br/>
	 * and <br/>
	 * {@code "false" => 0.0}<br/>
	 *
	 * @param names
	 *            the names of the attributes
	 * @param types
	 *            the types of the attributes s. {@link com.solrevex.tools.Ontology}
	 */
	public ExampleSetCreator(String[] names, int[] types) {
		DEFAULT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Each creator gets its own copy, so setDateFormat or parsing in one creator does not
		// affect others.
		this.dateFormat = (DateFormat) DEFAULT_DATE_FORMAT.clone();
		init(names, types, true);
	}

	/**
	 * Create a new {@link ExampleSetCreator} that will use the provided names and types for
	 * {@link Attribute Attributes}.
	 * 
	 * @param nameAndTypes
	 */
	public ExampleSetCreator(Map<String, Integer> nameAndTypes) {
		DEFAULT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.dateFormat = (DateFormat) DEFAULT_DATE_FORMAT.clone();
		String[] names = new String[nameAndTypes.size()];
		int[] types = new int[nameAndTypes.size()];
		int i = 0;
		// Attribute order follows the map's iteration order, which a HashMap does not fix.
		for (Map.Entry<String, Integer> entry : nameAndTypes.entrySet()) {
			names[i] = entry.getKey();
			types[i++] = entry.getValue();
		}
		init(names, types, true);
	}

	/**
	 * Create a new {@link ExampleSetCreator} with the given attributes and attribute types. The
	 * enumerations of {@code names} and {@code types} need to match. If {@code preMapBinomial} and
	 * an {@link Attribute} is {@link com.solrevex.tools.Ontology#BINOMINAL}, it will be
	 * pre-mapped internally to "true"|"false". That means, the resulting {@link ExampleSet} will
	 * have mappings:<br/>
	 * {@code "true" => 1.0}<br/>
	 * and <br/>
	 * {@code "false" => 0.0}<br/>
	 *
	 * @param names
	 *            the names of the attributes
	 * @param types
	 *            the types of the attributes s. {@link com.solrevex.tools.Ontology}
	 * @param preMapBinomial
	 *            if true, binomial attributes will be pre-mapped internally
	 */
	public ExampleSetCreator(String[] names, int[] types, boolean preMapBinomial) {
		DEFAULT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.dateFormat = (DateFormat) DEFAULT_DATE_FORMAT.clone();
		init(names, types, preMapBinomial);
	}

	/**
	 * types must have an entry for every name, matched by position.
	 */
	private void init(String[] names, int[] types, boolean preMapBinomial) {
		this.exampleTable = new MemoryExampleTable(new Attribute[0]);
		this.attributeMap = new HashMap<>();
		this.exampleSetMetaData = new ExampleSetMetaData();
		this.isPreMappingBinominals = preMapBinomial;
		int i = 0;
		for (String name : names) {
			Attribute attribute = AttributeFactory.createAttribute(name, types[i]);
			if (attribute.getValueType() == Ontology.BINOMINAL && preMapBinomial) {
				// Fixed indices make setValue(name, true) store 1.0 and false store 0.0.
				attribute.getMapping().setMapping("false", 0);
				attribute.getMapping().setMapping("true", 1);
			}
			exampleTable.addAttribute(attribute);
			attributeMap.put(name, attribute);
			AttributeMetaData amd = new AttributeMetaData(name, types[i]);
			if (attribute.getValueType() == Ontology.BINOMINAL && preMapBinomial) {
				Set<String> valueSet = new HashSet<String>(2);
				valueSet.add("true");
				valueSet.add("false");
				// Declares the value set exactly {true, false} in the metadata.
				amd.setValueSet(valueSet, SetRelation.EQUAL);
			}
			exampleSetMetaData.addAttribute(amd);
			i++;
		}
		double[] row = new double[attributeMap.size()];
		// A fresh row is all NaN, so every attribute is missing until set.
		Arrays.fill(row, Double.NaN);
		this.dataRow = new DoubleArrayDataRow(row);
		MDInteger numberOfExamples = new MDInteger();
		// The number of examples is unknown at metadata time.
		numberOfExamples.increaseByUnknownAmount();
		exampleSetMetaData.setNumberOfExamples(numberOfExamples);
	}

	public ExampleSetCreator(ExampleSet source) {
		// allAttributes includes special attributes. Binominal pre-mapping is off here, unlike the
		// list constructor below.
		this(getAttributeNames(source), getTypes(source), false);
	}

	public ExampleSetCreator(List<AttributeRole> attributes) {
		this(getAttributeNames(attributes), getTypes(attributes));

	}

	/**
	 * Generates an empty clone of this {@link ExampleSetCreator}.
	 * 
	 * @return an empty {@link ExampleSetCreator}
	 */
	public ExampleSetCreator getInstance() {
		// The new creator uses the default date format; a format given via setDateFormat is not
		// carried over.
		String[] names = new String[exampleTable.getAttributes().length];
		int[] types = new int[exampleTable.getAttributes().length];
		for (int i = 0; i < names.length; i++) {
			Attribute attribute = exampleTable.getAttributes()[i];
			names[i] = attribute.getName();
			types[i] = attribute.getValueType();
		}
		return new ExampleSetCreator(names, types, isPreMappingBinominals);
	}

	/**
	 * Creates an empty creator with the attributes of this one plus additional attributes. The
	 * old order is preserved.
	 * 
	 * @param additionalNames
	 *            the names of the additional attributes
	 * @param additionalTypes
	 *            the types of the additional attributes
	 * @return a clone of this creator with the additional attributes
	 * @throws OperatorException
	 *             if there already is an attribute with one of the additional names
	 */
	public ExampleSetCreator getExtendedInstance(String[] additionalNames, int[] additionalTypes) throws OperatorException {
		// Only checks against existing names, not for duplicates within additionalNames.
		for (String additionalName : additionalNames) {
			if (attributeMap.containsKey(additionalName)) {
				throw new OperatorException("Duplicate attribute names");
			}
		}
		int thisNumerOfAttributes = exampleTable.getAttributes().length;
		String[] names = new String[thisNumerOfAttributes + additionalNames.length];
		// additionalTypes must have the same length as additionalNames; the loop below indexes
		// both by the names' length.
		int[] types = new int[thisNumerOfAttributes + additionalTypes.length];
		for (int i = 0; i < thisNumerOfAttributes; i++) {
			Attribute attribute = exampleTable.getAttributes()[i];
			names[i] = attribute.getName();
			types[i] = attribute.getValueType();
		}
		for (int i = thisNumerOfAttributes; i < names.length; i++) {
			names[i] = additionalNames[i - thisNumerOfAttributes];
			types[i] = additionalTypes[i - thisNumerOfAttributes];
		}
		return new ExampleSetCreator(names, types, isPreMappingBinominals);
	}

	/**
	 * Set the value in the current row.
	 * 
	 * @param name
	 * @param value
	 */
	public final void setValue(String name, double value) {
		// name must be one given at construction.
		dataRow.set(attributeMap.get(name), value);
	}

	/**
	 * Set the value in the current row.
	 * 
	 * @param name
	 * @param value
	 */
	public final void setValue(String name, Date value) {
		// Stored as epoch milliseconds.
		dataRow.set(attributeMap.get(name), value.getTime());
	}

	/**
	 * Set the value for the given Attribute in the current row.
	 * 
	 * @param name
	 * @param value
	 */
	public final void setValue(String name, boolean value) {
		Attribute attribute = attributeMap.get(name);
		if (value) {
			// With pre-mapping these are 1.0 and 0.0; without it, the stored value is whatever
			// index the attribute's mapping gives the string.
			dataRow.set(attribute, attribute.getMapping().mapString("true"));
		} else {
			dataRow.set(attribute, attribute.getMapping().mapString("false"));
		}
	}

	/**
	 * Parses a {@link String}, transforms it to an appropriate value and sets it in the current
	 * row.
	 * 
	 * @param name
	 * @param value
	 * @throws ParseException
	 */
	public final void setStringValue(String name, String value) throws ParseException {
		Attribute attribute = attributeMap.get(name);
		int valueType = attribute.getValueType();
		// Value types not listed below leave the row unchanged.
		if (valueType == Ontology.POLYNOMINAL || valueType == Ontology.BINOMINAL || valueType == Ontology.NOMINAL
				|| valueType == Ontology.STRING) {

			dataRow.set(attribute, attribute.getMapping().mapString(value));
		} else if (valueType == Ontology.INTEGER) {
			// Truncates toward zero: "3.9" gives 3 and "-3.9" gives -3.
			dataRow.set(attribute, (int) Double.parseDouble(value));
		} else if (valueType == Ontology.NUMERICAL || valueType == Ontology.REAL) {
			dataRow.set(attribute, Double.parseDouble(value));
		} else if (valueType == Ontology.DATE || valueType == Ontology.DATE_TIME || valueType == Ontology.TIME) {
			// Uses this creator's format, by default "yyyy-MM-dd HH:mm:ss.SSS Z" in UTC.
			dataRow.set(attribute, dateFormat.parse(value).toInstant().toEpochMilli());
		}
	}

	/**
	 * Set the value in the current row by internally retrieving the value mapping from the
	 * {@link Attribute}.
	 * 
	 * @param name
	 * @param string
	 */
	public final void setValue(String name, String string) {
		Attribute attribute = attributeMap.get(name);
		dataRow.set(attribute, attribute.getMapping().mapString(string));
	}

	/**
	 * Set the value in the current row to missing.
	 * 
	 * @param name
	 */
	public final void setMissing(String name) {
		Attribute attribute = attributeMap.get(name);
		dataRow.set(attribute, Double.NaN);
	}

	/**
	 * Adds a row for each example of the set, taking the values of the attributes of the same
	 * names.
	 */
	public void setRowsByExampleSet(ExampleSet exampleSet) {
		for (Example example : exampleSet) {
			setValuesByExample(example);
			commit();
		}
	}

	public void setValuesByExample(Example example) {
		Iterator<Attribute> iterator = example.getAttributes().allAttributes();
		while (iterator.hasNext()) {
			Attribute attribute = iterator.next();
			double value = example.getValue(attribute);
			// Missing values stay NaN without going through a nominal mapping.
			if (Double.isNaN(value)) {
				setValue(attribute.getName(), Double.NaN);
				continue;
			}
			if (attribute.isNominal()) {
				// Nominal values are copied by string and remapped into this creator's mapping, so
				// the stored index may differ from the source's.
				setValue(attribute.getName(), example.getValueAsString(attribute));

			} else {
				setValue(attribute.getName(), value);
			}
		}
	}

	/**
	 * Sets the date format used for parsing dates in {@link #setStringValue(String, String)}.
	 * 
	 * @param dateFormat
	 */
	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * This method allows for reopening an existing {@link Example} and changing the values there.
	 * 
	 * @param exampleIndex
	 *            the example to reopen
	 */
	public void reopen(int exampleIndex) {
		// The open row is parked and edits go straight into the stored row. The next commit
		// restores the parked row instead of adding one.
		nextDataRow = dataRow;
		dataRow = (DoubleArrayDataRow) exampleTable.getDataRow(exampleIndex);
		isReopened = true;
	}

	/**
	 * @return the number of already committed examples
	 */
	public int size() {
		return exampleTable.size();
	}

	/**
	 * Commit the current row, add it to the example table and open a new row
	 */
	public void commit() {
		if (!isReopened) {
			// The committed row object is handed to the table, so a new array is needed for the
			// next row.
			exampleTable.addDataRow(dataRow);
			double[] row = new double[attributeMap.size()];
			Arrays.fill(row, Double.NaN);
			dataRow = new DoubleArrayDataRow(row);
		} else {
			isReopened = false;
			dataRow = nextDataRow;
			nextDataRow = null;
		}
	}

	/**
	 * Commits the current row, adds it to the underlying example table and opens a new row that
	 * keeps the committed values.
	 * 
	 */
	public void commitAndKeep() {
		// Ignores isReopened and always adds a row.
		exampleTable.addDataRow(dataRow);
		double[] row = new double[attributeMap.size()];
		// Copies into a fresh array so later edits do not change the committed row. For example,
		// commit {1, 2}, then set the first value to 5: the open row is {5, 2} and the table still
		// holds {1, 2}.
		System.arraycopy(dataRow.getData(), 0, row, 0, row.length);
		this.dataRow = new DoubleArrayDataRow(row);
	}

	/**
	 * Resets the entire current data row.
	 */
	public void resetRow() {
		// Fills in place, so after reopen this clears the stored example.
		Arrays.fill(dataRow.getData(), Double.NaN);
	}

	/**
	 * Resets a value in the current data row.
	 * 
	 * @param name
	 */
	public void resetValue(String name) {
		Attribute attribute = attributeMap.get(name);
		dataRow.set(attribute, Double.NaN);
	}

	/**
	 * This method builds the {@link ExampleSet} from the committed data rows.
	 */
	public ExampleSet finish() {
		return exampleTable.createExampleSet();
	}

	/**
	 * Builds the {@link ExampleSet} and reinitializes this creator with its attributes.
	 * 
	 * @return the built {@link ExampleSet}
	 */
	public ExampleSet finishAndReset() {
		ExampleSet finish = exampleTable.createExampleSet();
		// Reinitialised with pre-mapping off, whatever it was before; the current date format is
		// kept.
		init(getAttributeNames(finish), getTypes(finish), false);
		return finish;
	}

	public ExampleSetMetaData getMetaData() {
		return exampleSetMetaData;
	}

	private static int[] getTypes(ExampleSet source) {
		int i = 0;
		int[] out = new int[source.getAttributes().allSize()];
		Iterator<Attribute> iterator = source.getAttributes().allAttributes();
		while (iterator.hasNext()) {
			out[i] = iterator.next().getValueType();
			i++;
		}
		return out;
	}

	private static String[] getAttributeNames(ExampleSet source) {
		int i = 0;
		String[] out = new String[source.getAttributes().allSize()];
		Iterator<Attribute> iterator = source.getAttributes().allAttributes();
		while (iterator.hasNext()) {
			out[i] = iterator.next().getName();
			i++;
		}
		return out;
	}

	private static String[] getAttributeNames(List<AttributeRole> attributes) {
		String[] out = new String[attributes.size()];
		int i = 0;
		for (AttributeRole attribute : attributes) {
			out[i] = attribute.getAttribute().getName();
			i++;
		}
		return out;
	}

	private static int[] getTypes(List<AttributeRole> attributes) {
		int[] out = new int[attributes.size()];
		int i = 0;
		for (AttributeRole attribute : attributes) {
			out[i] = attribute.getAttribute().getValueType();
			i++;
		}
		return out;
	}
}
