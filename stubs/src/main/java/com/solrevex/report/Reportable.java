/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.report;

/**
 * Marks what a renderer hands to a report.
 */
public interface Reportable {
}
