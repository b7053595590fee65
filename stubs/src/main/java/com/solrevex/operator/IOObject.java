/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import java.io.Serializable;

/**
 * An object passed between operators through ports.
 */
public interface IOObject extends Serializable {

	/** @return a copy that may be changed without changing this object */
	IOObject copy();

	Annotations getAnnotations();

	String getSource();

	void setSource(String source);
	/** @return the steps that made this object; the stand-in keeps none */
	default java.util.List<Object> getProcessingHistory() {
		return new java.util.ArrayList<>();
	}

	/** @return the value stored with the object under that key; the stand-in stores none */
	default Object getUserData(String key) {
		return null;
	}
}
