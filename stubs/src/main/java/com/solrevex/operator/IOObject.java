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
}
