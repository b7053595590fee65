package com.elnoza.data.exampleset;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.AbstractExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.UserError;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;

/**
 * This class holds a reference to an exampleset as well as an array that contains the indices
 * sorted. This is programmed in a way, such that this array is calculated once and never changed.
 * It does not (!) check, whether the data changes.
 *
 */
public class SortedExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1482422148934385825L;
	public final static String[] SORTING_DIRECTIONS = new String[] { "increasing", "decreasing" };

	public final static int INCREASING = 1;
	public final static int DECREASING = -1;

	private ExampleSet parentSet;
	/**
	 * Entry i holds the parent row shown at position i; it is computed once in the constructor.
	 */
	private int[] sortedIndices;

	/**
	 * create the example set and sort it using the provide attribute
	 *
	 * @param parent
	 */
	public SortedExampleSet(ExampleSet parent, final int[] sortingDirectionOfSpecificAttribute, final boolean enableLexicographicSorting, final Attribute... sortingAttributes) {
		// clone the parent
		parentSet = (ExampleSet) parent.clone();

		// initialize the indices in their original order
		Integer[] sortedIndices = new Integer[parentSet.size()];
		// Boxed indices are needed for a comparator sort. Object sorting is stable, so ties keep
		// their original order.
		for (int i = 0; i < parentSet.size(); i++) {
			sortedIndices[i] = i;
		}

		Arrays.sort(sortedIndices, new Comparator<Integer>() {
			/*
			 * (non-Javadoc)
			 *
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			@Override
			public int compare(Integer index1, Integer index2) {

				int i = 0;
				Example o1 = parentSet.getExample(index1);
				Example o2 = parentSet.getExample(index2);

				for (Attribute attribute : sortingAttributes) {
					int sortResult = 0;

					// Nominal attributes compare by their text only when lexicographic sorting is
					// on; otherwise they compare by their internal numeric value.
					if (attribute.isNominal() && enableLexicographicSorting) {
						String o1String = o1.getNominalValue(attribute);
						String o2String = o2.getNominalValue(attribute);
						sortResult = o1String.compareTo(o2String);
					} else {
						// Double.compare orders NaN above every number, so missing values come
						// last when increasing.
						sortResult = Double.compare(o1.getValue(attribute), o2.getValue(attribute));
					}

					if (sortResult != 0) {
						// The direction array needs one entry per sorting attribute. For example,
						// 3 against 5 gives -1, and with DECREASING it becomes 1, so 5 comes
						// first.
						sortResult *= sortingDirectionOfSpecificAttribute[i];
						return sortResult;
					}

					i++;
				}

				// Rows equal on all attributes keep their parent order.
				return 0;
			}
		});

		this.sortedIndices = ArrayUtils.toPrimitive(sortedIndices);
	}

	/**
	 * Create the sorted example set
	 *
	 * @param parent
	 *            the parent example set
	 * @param sortingDirection
	 *            sort with all attributes in the same direction
	 * @param enableLexicographicSorting
	 * @param sortingAttributes
	 */
	public SortedExampleSet(ExampleSet parent, final int sortingDirection, final boolean enableLexicographicSorting, final Attribute... sortingAttributes) {
		// Every attribute is sorted in the same direction.
		this(parent, createArray(sortingDirection, sortingAttributes.length), enableLexicographicSorting, sortingAttributes);
	}

	/**
	 * Simple helper method that creates an array of the provided length and fills it with the same
	 * pre-defined value
	 *
	 * @param sortingDirection
	 * @param length
	 * @return the filled array
	 */
	private static int[] createArray(int sortingDirection, int length) {
		int[] sortingDirections = new int[length];
		Arrays.fill(sortingDirections, sortingDirection);
		return sortingDirections;
	}

	public SortedExampleSet(ExampleSet parent, final int sortingDirection, final boolean enableLexicographicSorting, final String... sortingAttributeNames) throws UserError {
		this(parent, sortingDirection, enableLexicographicSorting, getSelectedAttributes(parent, sortingAttributeNames));
	}

	/**
	 * Looks up the attributes with the given names in the parent example set.
	 *
	 * @param parent
	 * @param sortingAttributeNames
	 * @return the selected attributes
	 * @throws UserError
	 *             if an attribute does not exist
	 */
	private static Attribute[] getSelectedAttributes(ExampleSet parent, final String... sortingAttributeNames) throws UserError {
		Attribute[] selectedAttributes = new Attribute[sortingAttributeNames.length];
		Attributes parentAttributes = parent.getAttributes();

		int i = 0;
		for (String attributeName : sortingAttributeNames) {
			if (i < selectedAttributes.length) {
				Attribute selectedAttribute = parentAttributes.get(attributeName);
				if (selectedAttribute == null) {
					// Thrown with the name that is not found in the parent.
					throw new UserError(null, 160, new Object[] { attributeName });
				}
				selectedAttributes[i] = selectedAttribute;
			}
			i++;
		}
		return selectedAttributes;
	}

	/**
	 * create a clone from the sorted example set
	 *
	 * @param sortedExampleSet
	 */
	public SortedExampleSet(SortedExampleSet sortedExampleSet) {
		super();
		this.parentSet = (ExampleSet) sortedExampleSet.parentSet.clone();
		// The indices are copied so a clone never shares its order array with the source.
		if (sortedExampleSet.sortedIndices != null) {
			this.sortedIndices = new int[sortedExampleSet.sortedIndices.length];
			System.arraycopy(sortedExampleSet.sortedIndices, 0, this.sortedIndices, 0, sortedExampleSet.sortedIndices.length);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}

		if (!(obj instanceof SortedExampleSet)) {
			return false;
		}

		SortedExampleSet other = (SortedExampleSet) obj;

		if (this.sortedIndices.length != other.sortedIndices.length) {
			return false;
		}

		for (int i = 0; i < this.sortedIndices.length; i++) {
			// Both sets are read at the parent rows given by this set's order, and super.equals
			// must also hold.
			if (!this.parentSet.getExample(this.sortedIndices[i]).equals(other.parentSet.getExample(this.sortedIndices[i]))) {
				return false;
			}
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The index order is part of the hash, so the same data sorted differently hashes
		// differently.
		int sortHash = Arrays.hashCode(sortedIndices);
		return super.hashCode() ^ sortHash;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solrevex.example.ExampleSet#iterator()
	 */
	@Override
	public Iterator<Example> iterator() {
		return new Iterator<Example>() {

			private int counter = 0;

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.util.Iterator#hasNext()
			 */
			@Override
			public boolean hasNext() {
				return counter < sortedIndices.length;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.util.Iterator#next()
			 */
			@Override
			public Example next() {
				Example currentExample = parentSet.getExample(sortedIndices[counter]);
				counter++;
				return currentExample;
			}
		};
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solrevex.example.ExampleSet#getExample(int)
	 */
	@Override
	public Example getExample(int index) {
		// The index is a position in sorted order, mapped to the parent row.
		return parentSet.getExample(sortedIndices[index]);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solrevex.example.ExampleSet#size()
	 */
	@Override
	public int size() {
		return sortedIndices.length;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solrevex.example.ExampleSet#getAttributes()
	 */
	@Override
	public Attributes getAttributes() {
		// The attributes belong to the cloned parent, so changes to them show through this view.
		return parentSet.getAttributes();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solrevex.example.ExampleSet#getAnnotations()
	 */
	@Override
	public Annotations getAnnotations() {
		return parentSet.getAnnotations();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solrevex.example.ExampleSet#getExampleTable()
	 */
	@Override
	public ExampleTable getExampleTable() {
		return parentSet.getExampleTable();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solrevex.example.ExampleSet#cleanup()
	 */
	@Override
	public void cleanup() {
		parentSet.cleanup();
	}

}
