package com.elnoza.objects;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;

/**
 * This container class is used to reduce the amount of allocations during examplesets iteration.
 * When a {@link #ExampleDataContainer(Attribute[])} is created a
 * new String[] for nominal values and a new double[] for numerical value is created. Now if this
 * objects is passed to a {@link #setValuesByExample(com.solrevex.example.Example)} call this
 * objects arrays will be modified, but not recreated.
 *
 */
public class ExampleDataContainer {

    /**
     * Index i of both value arrays belongs to selectedAttributes[i]. For each attribute only one
     * of the two slots is filled, depending on whether it is nominal.
     */
    String[] nominalValues        = null;
    double[] numericalValues      = null;
    Attribute[] selectedAttributes    = null;

    /**
     * Empty constructor without any values
     */
    public ExampleDataContainer() {

    }

    /**
     * @param selectedAttributes
     *            the attributes to save
     */
    public ExampleDataContainer(Attribute[] selectedAttributes) {
        // A null attribute array leaves both value arrays null, and setValuesByExample then does
        // nothing.
        this.selectedAttributes = selectedAttributes;
        if (selectedAttributes != null) {
            nominalValues = new String[selectedAttributes.length];
            numericalValues = new double[selectedAttributes.length];
        }
    }

    /**
     * 
     * @param selectedAttributes
     *            the attributes to save
     * @param example
     *            the example from which to extract the attributes values
     */
    public ExampleDataContainer(Attribute[] selectedAttributes, Example example) {
        // Unlike the single-argument constructor, this one needs a non-null array. A null array
        // throws NullPointerException.
        this.selectedAttributes = selectedAttributes;
        nominalValues = new String[selectedAttributes.length];
        numericalValues = new double[selectedAttributes.length];
        setValuesByExample(example);
    }

    /**
     * 
     * @param selectedAttributes
     *            the attributes to save
     * @param example
     *            the example from which to extract the attributes values
     */
    public ExampleDataContainer(Attributes selectedAttributes, Example example) {
        nominalValues = new String[selectedAttributes.size()];
        numericalValues = new double[selectedAttributes.size()];
        // Attributes are copied in iteration order, which fixes the index each value lands at.
        this.selectedAttributes = new Attribute[selectedAttributes.size()];
        int i = 0;
        for (Attribute attribute : selectedAttributes) {
            this.selectedAttributes[i++] = attribute;
        }
        setValuesByExample(example);
    }

    /**
     * This method sets all values from the selectedAttributes from an example. If the values
     * variable is null, a new array will be created. If the size of the array does not match the
     * size of the selected attributes a new array with correct size will be created. So if the
     * ExampleDataContainer has the correct size, only the content will change.
     * 
     * @param example
     */
    public void setValuesByExample(Example example) {
        if (selectedAttributes != null) {
            // Arrays are reallocated only when their length differs from the attribute count. For
            // example, after setSelectedAttributes gives 3 attributes while the arrays hold 2.
            // Otherwise the same arrays are overwritten in place.
            if (nominalValues == null || nominalValues.length != selectedAttributes.length) {
                nominalValues = new String[selectedAttributes.length];
            }
            if (numericalValues == null || numericalValues.length != selectedAttributes.length) {
                numericalValues = new double[selectedAttributes.length];
            }
            for (int i = 0; i < selectedAttributes.length; i++) {
                // The slot of the unused kind keeps its previous content: null or 0.0 on fresh
                // arrays, or whatever an earlier example left there.
                if (selectedAttributes[i].isNominal()) {
                    nominalValues[i] = example.getNominalValue(selectedAttributes[i]);
                } else {
                    numericalValues[i] = example.getValue(selectedAttributes[i]);
                }
            }
        }
    }

    /**
     * @return the field nominalValues
     */
    public String[] getNominalValues() {
        // The live array is returned, so later setValuesByExample calls change what the caller
        // holds.
        return nominalValues;
    }

    /**
     * @param nominalValues
     *            the nominalValues to set
     */
    public void setNominalValues(String[] nominalValues) {
        this.nominalValues = nominalValues;
    }

    /**
     * @return the field numericalValues
     */
    public double[] getNumericalValues() {
        return numericalValues;
    }

    /**
     * @param numericalValues
     *            the numericalValues to set
     */
    public void setNumericalValues(double[] numericalValues) {
        this.numericalValues = numericalValues;
    }

    /**
     * @return the selectedAttributes
     */
    public Attribute[] getSelectedAttributes() {
        return selectedAttributes;
    }

    /**
     * @param selectedAttributes
     *            the selectedAttributes to set
     */
    public void setSelectedAttributes(Attribute[] selectedAttributes) {
        this.selectedAttributes = selectedAttributes;
    }

}
