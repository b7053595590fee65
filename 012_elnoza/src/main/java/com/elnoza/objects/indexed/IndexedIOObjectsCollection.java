/*
 * Stores objects of any type under index keys; GroupIntoIndexOperator fills it with one example
 * set per group.
 */
package com.elnoza.objects.indexed;

import com.solrevex.operator.IOObject;

/**
 * Objects of any kind stored under index keys.
 */
public class IndexedIOObjectsCollection extends AbstractIndexedIOObject<IOObject> {

	private static final long serialVersionUID = 1L;

	public IndexedIOObjectsCollection(String[] indexColumnNames, int[] indexColumnTypes) {
		super(indexColumnNames, indexColumnTypes);
	}

	/** @see IndexedIOObject#isCompatible(String[], int[], String[], int[]) */
	public static boolean isCompatible(String[] names, int[] types, String[] otherNames, int[] otherTypes) {
		// Needed because a static interface method cannot be called through the name of an
		// implementing class.
		return IndexedIOObject.isCompatible(names, types, otherNames, otherTypes);
	}
}
