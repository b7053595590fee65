/*
 * A mutable double total, accessed directly through its public field.
 */
package com.elnoza.tools;

/**
 * A sum of weights.
 */
public class Weight {

	public double weight;
}
