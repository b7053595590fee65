/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.container;

import java.io.Serializable;

/**
 * Three values.
 */
public class Triple<T, K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private T first;
	private K second;
	private V third;

	public Triple(T first, K second, V third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public T getFirst() {
		return first;
	}

	public void setFirst(T first) {
		this.first = first;
	}

	public K getSecond() {
		return second;
	}

	public void setSecond(K second) {
		this.second = second;
	}

	public V getThird() {
		return third;
	}

	public void setThird(V third) {
		this.third = third;
	}
}
