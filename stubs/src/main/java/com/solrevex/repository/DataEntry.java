/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

/**
 * An entry that holds data rather than other entries.
 */
public interface DataEntry extends Entry {
}
