package com.elnoza.data.exampleset;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;

import java.util.Comparator;

import org.bouncycastle.util.Arrays;

/**
 * Comparators to compare examples based on nominal or numerical attributes.
 * 
 */

public class ExampleComparator implements Comparator<Example> {

    /**
     * Factors the comparison results for the specific attributes are multiplied with; -1 inverts
     * the order of an attribute.
     */
    private int[] invertSpecificAttributeIndex;
    /**
     * If this parameter is set, nominal values are compared based on literal order; numerical
     * values are compared based on numerical order.
     */
    private boolean enableLexicographicComparing;


    /**
     * Paired by index with the right attributes; compare walks the left array, so the right array
     * and the factor array need at least as many entries.
     */
    private final Attribute[] selectedLeftComparingAttributes;
    private final Attribute[] selectedRightComparingAttributes;

    /**
     * This sorting algorithm can be used to sort e.g. example sets.
     * 
     * @param invertSpecificAttributeIndex
     *            factors the comparison results of the single attributes are multiplied with
     * @param enableLexicographicComparing
     *            if true nominal {@link Attribute}s are compared based on {@link String#compareTo}
     * @param selectedLeftComparingAttributes
     *            The attributes of the left example on which the comparison is based (numerical or
     *            nominal)
     * @param selectedRightComparingAttributes
     *            The attributes of the right example on which the comparison is based
     * 
     */
    public ExampleComparator(int[] invertSpecificAttributeIndex, boolean enableLexicographicComparing,
            Attribute[] selectedLeftComparingAttributes, Attribute[] selectedRightComparingAttributes) {
        this.invertSpecificAttributeIndex = invertSpecificAttributeIndex;
        this.enableLexicographicComparing = enableLexicographicComparing;
        this.selectedLeftComparingAttributes = selectedLeftComparingAttributes;
        this.selectedRightComparingAttributes = selectedRightComparingAttributes;
    }


    /**
     * Compares the left example with the right example attribute by attribute.
     * 
     * @return the first non-zero comparison result multiplied with the attribute's invert factor,
     *         or 0 if the examples are equal on all selected attributes.
     */
    @Override
    public int compare(Example left, Example right) {
        // No attributes means the loop is skipped and the examples compare as equal.
        for (int i = 0; i < selectedLeftComparingAttributes.length; i++) {
            Attribute currentLeftAttribute = this.selectedLeftComparingAttributes[i];
            Attribute currentRightAttribute = this.selectedRightComparingAttributes[i];

            // Nominal values arrive here as their stored double values; a missing value is NaN.
            double leftValue = left.getValue(currentLeftAttribute);
            double rightValue = right.getValue(currentRightAttribute);

            int sortResult = 0;

            // Lexicographic order applies only when the left attribute is nominal and both values
            // are present. Missing values fall through to Double.compare, which treats NaN as
            // equal to NaN and greater than every number, so missing values sort last in ascending
            // order.
            if ((currentLeftAttribute.isNominal()) && (this.enableLexicographicComparing) && (!Double.isNaN(leftValue)) && (!Double.isNaN(rightValue))) {
                String o1String = left.getNominalValue(currentLeftAttribute);
                String o2String = right.getNominalValue(currentRightAttribute);
                // String.compareTo is case sensitive and compares char values, so "B" sorts before
                // "a".
                sortResult = o1String.compareTo(o2String);
            } else {
                // With lexicographic comparing off, nominal values are ordered by their stored
                // double values, not by their text.
                sortResult = Double.compare(leftValue, rightValue);
            }

            if (sortResult != 0) {
                // Only the first differing attribute decides. A factor of -1 reverses it, and a
                // factor of 0 turns the difference into equality.
                sortResult *= this.invertSpecificAttributeIndex[i];
                return sortResult;
            }
        }
        // Reached only when every selected attribute compares equal.
        return 0;
    }

    /**
     * Supports numerical and nominal {@link Attribute}s. Case is taken into account and
     * lexicographic comparing is enabled.
     * 
     * @return true if both examples are null, if no attributes are given, or if the examples are
     *         equal on all given attributes; false if only one of the examples is null or they
     *         differ.
     */
    public static final boolean isEqual(Example currentSubtrahendExample, Example selectedExample, Attribute[] subtrahendAttributes,
            Attribute[] selectedExampleAttributes) {
        // Two null examples count as equal.
        if (currentSubtrahendExample == null && selectedExample == null)
            return true;
        else if (currentSubtrahendExample == null || selectedExample == null)
            return false;
        else {
            // An empty attribute list counts as equal, whatever the examples hold.
            if ((subtrahendAttributes == null && selectedExampleAttributes == null)
                    || (subtrahendAttributes.length == 0 && selectedExampleAttributes.length == 0))
                return true;
            else {
                // A factor of 1 for every attribute keeps the natural order.
                int[] noninverting = new int[subtrahendAttributes.length];
                Arrays.fill(noninverting, 1);
                // Lexicographic comparing is always on here.
                ExampleComparator exampleComparator = new ExampleComparator(noninverting, true, subtrahendAttributes, selectedExampleAttributes);
                int compareResult = exampleComparator.compare(currentSubtrahendExample, selectedExample);
                return compareResult == 0;
            }
        }
    }

    /**
     * Supports numerical and nominal {@link Attribute}s. Case is taken into account and
     * lexicographic comparing is enabled.
     * 
     * @return true if both examples are null or no attributes are given; otherwise whether the
     *         first example is smaller than the second one on the given attributes.
     */
    public static final boolean isSmaller(Example currentSubtrahendExample, Example selectedExample, Attribute[] subtrahendAttributes,
            Attribute[] selectedExampleAttributes) {
        // Two null examples count as smaller, like an empty attribute list.
        if (currentSubtrahendExample == null && selectedExample == null)
            return true;
        else {
            if ((subtrahendAttributes == null && selectedExampleAttributes == null)
                    || (subtrahendAttributes.length == 0 && selectedExampleAttributes.length == 0))
                return true;
            else {
                // Only one null example cannot be strictly smaller on the given attributes.
                if (currentSubtrahendExample == null || selectedExample == null)
                    return false;
                int[] noninverting = new int[subtrahendAttributes.length];
                Arrays.fill(noninverting, 1);
                ExampleComparator exampleComparator = new ExampleComparator(noninverting, true, subtrahendAttributes, selectedExampleAttributes);
                int compareResult = exampleComparator.compare(currentSubtrahendExample, selectedExample);
                // Strictly smaller: equal examples give false.
                return compareResult < 0;
            }
        }
    }
}
