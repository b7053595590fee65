/*
 * A result object that carries the JSON writing context from one operator to the next.
 */
package com.elnoza.objects;

import com.solrevex.operator.ResultObjectAdapter;

/**
 * The data context of JSON writing, passed between operators.
 */
public class JSONWriterDataContextObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;
}
