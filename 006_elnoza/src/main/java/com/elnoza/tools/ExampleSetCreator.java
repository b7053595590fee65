/*
 * Builds an in-memory example set one row at a time, together with matching metadata. A
 * constructor creates one attribute per name and registers it in the table, in a name-to-attribute
 * map and in ExampleSetMetaData, then prepares a NaN-filled row. setValue calls fill that row,
 * commit appends it and starts a fresh one, and finish turns the table into an example set. The
 * metadata reports an unknown number of examples, since rows only arrive through commit.
 */
package com.elnoza.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExampleSetCreator {

    /**
     * Row currently being filled, with one slot per map entry. Slots that are never set stay NaN,
     * so the attribute is missing in that committed row.
     */
    private DataRow dataRow;
    private MemoryExampleTable exampleTable = new MemoryExampleTable(new Attribute[0]);
    private Map<String, Attribute> attributeMap = new HashMap<String, Attribute>();
    private ExampleSetMetaData exampleSetMetaData = new ExampleSetMetaData();

    /**
     * valueTypes is read at the same index as attributeNames, so it needs at least as many
     * entries; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public ExampleSetCreator(String[] attributeNames, int[] valueTypes) {
        // build attribute set
        int i = 0;

        for (String attributeName : attributeNames) {
            Attribute attribute = AttributeFactory.createAttribute(attributeName, valueTypes[i]);

            // Binominal attributes get "false" fixed at index 0 and "true" at 1. This lets the
            // boolean setValue store 0 or 1, and the metadata then states that exactly these two
            // values occur.
            if (attribute.getValueType() == Ontology.BINOMINAL) {
                attribute.getMapping().setMapping("false", 0);
                attribute.getMapping().setMapping("true", 1);
            }
            exampleTable.addAttribute(attribute);
            attributeMap.put(attributeName, attribute);

            AttributeMetaData amd = new AttributeMetaData(attributeName, valueTypes[i]);
            if (attribute.getValueType() == Ontology.BINOMINAL) {
                Set<String> valueSet = new HashSet<String>(2);
                valueSet.add("true");
                valueSet.add("false");
                amd.setValueSet(valueSet, SetRelation.EQUAL);
            }

            exampleSetMetaData.addAttribute(amd);
            i++;
        }

        double[] values = new double[attributeMap.size()];
        Arrays.fill(values, Double.NaN);
        dataRow = new DoubleArrayDataRow(values);

        MDInteger mdInteger = new MDInteger();
        mdInteger.increaseByUnknownAmount();
        exampleSetMetaData.setNumberOfExamples(mdInteger);
    }

    /**
     * Works like the two-argument constructor, except that the fixed false/true mapping and the
     * two-value set are added to binominal attributes only when preMapBinominal is true.
     */
    public ExampleSetCreator(String[] attributeNames, int[] valueTypes, boolean preMapBinominal) {
        // build attribute set
        int i = 0;

        for (String attributeName : attributeNames) {
            Attribute attribute = AttributeFactory.createAttribute(attributeName, valueTypes[i]);

            if (attribute.getValueType() == Ontology.BINOMINAL && preMapBinominal) {
                attribute.getMapping().setMapping("false", 0);
                attribute.getMapping().setMapping("true", 1);
            }
            exampleTable.addAttribute(attribute);
            attributeMap.put(attributeName, attribute);

            AttributeMetaData amd = new AttributeMetaData(attributeName, valueTypes[i]);
            if (attribute.getValueType() == Ontology.BINOMINAL && preMapBinominal) {
                Set<String> valueSet = new HashSet<String>(2);
                valueSet.add("true");
                valueSet.add("false");
                amd.setValueSet(valueSet, SetRelation.EQUAL);
            }

            exampleSetMetaData.addAttribute(amd);
            i++;
        }

        double[] values = new double[attributeMap.size()];
        Arrays.fill(values, Double.NaN);
        dataRow = new DoubleArrayDataRow(values);

        MDInteger mdInteger = new MDInteger();
        mdInteger.increaseByUnknownAmount();
        exampleSetMetaData.setNumberOfExamples(mdInteger);
    }

    public ExampleSetCreator(ExampleSet exampleSet) {
        // Copies the names and value types of all attributes, special ones included, in iteration
        // order. Binominal attributes are built without the fixed false/true mapping.
        this(getAttributeNames(exampleSet), getTypes(exampleSet), false);
    }

    public ExampleSetCreator(List<AttributeRole> roles) {
        this(getAttributeNames(roles), getTypes(roles));
    }

    /**
     * Returns a new creator with the same attribute names and types and an empty table. It is
     * built through the two-argument constructor, so its binominal attributes are pre-mapped even
     * when this creator was built with preMapBinominal false.
     */
    public ExampleSetCreator getInstance() {
        String[] attributeNames = new String[exampleTable.getAttributes().length];
        int[] valueTypes = new int[exampleTable.getAttributes().length];
        for (int i = 0; i < attributeNames.length; i++) {
            Attribute attribute = exampleTable.getAttributes()[i];
            attributeNames[i] = attribute.getName();
            valueTypes[i] = attribute.getValueType();
        }
        return new ExampleSetCreator(attributeNames, valueTypes);
    }

    public final void setValue(String attributeName, double value) {
        dataRow.set(attributeMap.get(attributeName), value);
    }

    public final void setValue(String attributeName, boolean value) {
        // A name not passed to the constructor gives null here, and getMapping then throws
        // NullPointerException; the String form below behaves the same way.
        Attribute attribute = attributeMap.get(attributeName);
        if (value) {
            dataRow.set(attribute, attribute.getMapping().mapString("true"));
        } else {
            dataRow.set(attribute, attribute.getMapping().mapString("false"));
        }
    }

    public final void setValue(String attributeName, String value) {
        Attribute attribute = attributeMap.get(attributeName);
        // The attribute's mapping turns the string into an index, and that index is what the row
        // stores.
        dataRow.set(attribute, attribute.getMapping().mapString(value));
    }

    public void setValuesByExample(Example example) {
        Iterator<Attribute> attributesIterator = example.getAttributes().allAttributes();
        while (attributesIterator.hasNext()) {
            Attribute attribute = attributesIterator.next();

            // Nominal values are copied as strings so they go through this creator's own mapping,
            // because index numbers in the source example belong to the source attribute's
            // mapping.
            if (attribute.isNominal()) {
                setValue(attribute.getName(), example.getValueAsString(attribute));
            } else {
                setValue(attribute.getName(), example.getValue(attribute));
            }
        }
    }

    public void commit() {
        // The filled row goes into the table as it is, so it is replaced with a new NaN-filled row
        // rather than reset in place; reusing it would change the committed row.
        exampleTable.addDataRow(dataRow);
        double[] values = new double[attributeMap.size()];
        Arrays.fill(values, Double.NaN);
        dataRow = new DoubleArrayDataRow(values);
    }

    public ExampleSet finish() {
        // Only committed rows are included; a row filled but not yet committed is left out.
        return exampleTable.createExampleSet();
    }

    public ExampleSetMetaData getMetaData() {
        return exampleSetMetaData;
    }

    /**
     * Helpers for extracting attribute information statically from example sets
     */
    private static int[] getTypes(ExampleSet set) {
        int i = 0;
        // The array is sized by allSize and filled in allAttributes order, the same order
        // getAttributeNames uses, so names[i] and types[i] describe the same attribute.
        int[] types = new int[set.getAttributes().allSize()];
        Iterator<Attribute> allAttributesIterator = set.getAttributes().allAttributes();
        while (allAttributesIterator.hasNext()) {
            types[i] = allAttributesIterator.next().getValueType();
            i++;
        }

        return types;
    }

    private static String[] getAttributeNames(ExampleSet set) {
        int i = 0;
        String[] names = new String[set.getAttributes().allSize()];
        Iterator<Attribute> allAttributesIterator = set.getAttributes().allAttributes();
        while (allAttributesIterator.hasNext()) {
            names[i] = allAttributesIterator.next().getName();
            i++;
        }
        return names;
    }

    private static String[] getAttributeNames(List<AttributeRole> roles) {
        // Names and types are built in the same role order, so names[i] and getTypes(roles)[i]
        // come from the same role.
        String[] names = new String[roles.size()];
        int i = 0;
        for (AttributeRole role : roles) {
            names[i] = role.getAttribute().getName();
            i++;
        }
        return names;
    }

    private static int[] getTypes(List<AttributeRole> roles) {
        int[] types = new int[roles.size()];
        int i = 0;
        for (AttributeRole role : roles) {
            types[i] = role.getAttribute().getValueType();
            i++;
        }
        return types;
    }
}
