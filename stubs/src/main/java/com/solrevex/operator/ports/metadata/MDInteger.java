/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import java.io.Serializable;

/**
 * A number known at meta data time, or known only in part.
 */
public class MDInteger implements Serializable {

	private static final long serialVersionUID = 1L;

	private int number;
	private boolean known = true;

	public MDInteger() {
		this(0);
	}

	public MDInteger(int number) {
		this.number = number;
	}

	/** Adds the amount. @return this */
	public MDInteger add(int amount) {
		number += amount;
		return this;
	}

	public void increaseByUnknownAmount() {
		known = false;
	}

	@Override
	public String toString() {
		return known ? Integer.toString(number) : "\u2265 " + number;
	}

	/** The number may have become smaller by an amount not known yet. */
	public void reduceByUnknownAmount() {
		// This stub marks the number just as an increase does, so toString then prints "≥ n"
		// though the true number may be lower; the host records it as at most n.
		known = false;
	}

	/** Records that the number is at most the given one. */
	public void isAtMost(int maximum) {
		number = Math.min(number, maximum);
	}

	public int compareTo(MDInteger other) {
		return Integer.compare(number, other.number);
	}
}
