/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.libraries;

/**
 * A library of operators a process refers to; the stand-in loads none.
 */
public interface OperatorLibrary {

	String getName();
}
