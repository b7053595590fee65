/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example;

/**
 * Names of the attribute statistics an example set gives.
 */
public interface Statistics {

	String AVERAGE = "average";
	String MINIMUM = "minimum";
	String MAXIMUM = "maximum";
	String SUM = "sum";
	String UNKNOWN = "unknown";
}
