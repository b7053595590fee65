/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.container;

import java.io.Serializable;

/** Two values. */
public class Pair<T, K> implements Serializable {

	private static final long serialVersionUID = 1L;

	private T first;
	private K second;

	public Pair(T first, K second) {
		this.first = first;
		this.second = second;
	}

	public T getFirst() {
		return first;
	}

	public K getSecond() {
		return second;
	}

	public void setFirst(T first) {
		this.first = first;
	}

	public void setSecond(K second) {
		this.second = second;
	}
}
