/*
 * Stores models, one under each index key.
 */
package com.elnoza.objects.indexed;

import com.solrevex.operator.Model;

/**
 * Models stored under index keys, e.g. one model for each group of an example set.
 */
public class IndexedModel extends AbstractIndexedIOObject<Model> {

	private static final long serialVersionUID = 1L;

	public IndexedModel(String[] indexColumnNames, int[] indexColumnTypes) {
		super(indexColumnNames, indexColumnTypes);
	}
}
