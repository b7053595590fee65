/*
 * A mutable integer count, accessed directly through its public field.
 */
package com.elnoza.tools;

/**
 * A counter.
 */
public class Frequency {

	public int frequency;
}
