/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.report;

/**
 * What a renderer hands to a report.
 */
public interface Reportable {}
 * Marks what a renderer hands to a report.
 */
public interface Reportable {
}
