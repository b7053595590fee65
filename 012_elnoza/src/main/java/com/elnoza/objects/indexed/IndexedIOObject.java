/*
 * Defines objects stored under composite keys built from index-column values. IndexedIOObjectKey
 * gives each entry value-based equality and hashing, so keys built separately from the same row
 * values find the same entry in hash maps. isCompatible tells whether two sets of index columns
 * match by name and by nominal or non-nominal kind.
 */
package com.elnoza.objects.indexed;

import com.solrevex.operator.IOObject;
import com.solrevex.tools.container.Pair;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Objects stored under keys made of the values of index columns (e.g. one model per group of an
 * example set).
 */
public interface IndexedIOObject<T extends IOObject> extends IOObject {

	/**
	 * The key of an entry: for each index column, its nominal value, or null for a numerical (or
	 * date) column, whose value is then the numerical one at the same position.
	 */
	class IndexedIOObjectKey implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds one slot per index column; a null slot marks the column as numerical and sends
		 * equals, hashCode and toString to numericalValues at that position.
		 */
		public final String[] nominalValues;
		/**
		 * Slots of nominal columns are never read, so their numbers do not affect equality.
		 */
		public final double[] numericalValues;

		public IndexedIOObjectKey(String[] nominalValues, double[] numericalValues) {
			// The arrays are kept as given, and equals and hashCode read them, so they must not
			// change once the key is in a map.
			this.nominalValues = nominalValues;
			this.numericalValues = numericalValues;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof IndexedIOObjectKey)) {
				return false;
			}
			IndexedIOObjectKey other = (IndexedIOObjectKey) obj;
			// Only the nominal array's length is compared; both arrays are expected to have one
			// slot per index column.
			if (nominalValues.length != other.nominalValues.length) {
				return false;
			}
			for (int i = 0; i < nominalValues.length; i++) {
				// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
				// Missing numerical values therefore match each other, and Double.hashCode agrees
				// with this.
				if (nominalValues[i] == null ? other.nominalValues[i] != null || Double.compare(numericalValues[i], other.numericalValues[i]) != 0
						: !nominalValues[i].equals(other.nominalValues[i])) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Starting from the length and folding in each slot with 31 matches equals. For
			// example, a key with one numerical slot of 1.0 hashes to 31 + Double.hashCode(1.0).
			int hash = nominalValues.length;
			for (int i = 0; i < nominalValues.length; i++) {
				hash = 31 * hash + (nominalValues[i] == null ? Double.hashCode(numericalValues[i]) : nominalValues[i].hashCode());
			}
			return hash;
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < nominalValues.length; i++) {
				text.append(i == 0 ? "" : ", ").append(nominalValues[i] == null ? Double.toString(numericalValues[i]) : nominalValues[i]);
			}
			return text.toString();
		}
	}

	/** @return the entries in the order they were added */
	List<Pair<IndexedIOObjectKey, T>> getAll();

	/** @return the object under the key, or null */
	T get(IndexedIOObjectKey key);

	String[] getIndexColumnNames();

	/** @return the value types of the index columns ({@link com.solrevex.tools.Ontology}) */
	int[] getIndexColumnTypes();

	/** @return whether the columns have the same names and kinds (nominal or not), in order */
	static boolean isCompatible(String[] names, int[] types, String[] otherNames, int[] otherTypes) {
		// Arrays.equals requires the same names in the same order, and it also accepts two null
		// arrays.
		if (!Arrays.equals(names, otherNames) || types.length != otherTypes.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// Only the nominal kind counts, so an integer column matches a real one and a
			// binominal column matches a polynominal one.
			boolean nominal = com.solrevex.tools.Ontology.ATTRIBUTE_VALUE_TYPE.isA(types[i], com.solrevex.tools.Ontology.NOMINAL);
			if (nominal != com.solrevex.tools.Ontology.ATTRIBUTE_VALUE_TYPE.isA(otherTypes[i], com.solrevex.tools.Ontology.NOMINAL)) {
				return false;
			}
		}
		return true;
	}
}
