/*
 * Value key for cache lookups. Two keys are equal when location, cache name and the dependency
 * macros with their values all match, so a changed macro value leads to a different entry. The
 * macro values are read once, when the key is built.
 */
package com.elnoza.cache;

import com.solrevex.MacroHandler;
import com.solrevex.operator.Operator;
import com.solrevex.repository.RepositoryLocation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Identifies a cache entry: the location of the process that made it, the cache name and the
 * current values of the macros it depends on.
 */
public class CacheEntryKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String processLocation;
	private final String cacheName;
	private final String[] dependencies;

	/** The key of a cache of the operator's own process. */
	public CacheEntryKey(Operator operator, String cacheName, String[] dependencyMacroNames) {
		this(operator.getProcess().getRepositoryLocation(), operator.getProcess().getMacroHandler(), cacheName,
				dependencyMacroNames);
	}

	/**
	 * @param location
	 *            the location of the caching process, null for an unsaved one
	 */
	public CacheEntryKey(RepositoryLocation location, MacroHandler macroHandler, String cacheName, String[] dependencyMacroNames) {
		// An unsaved process gives a null location, which equals only other null locations in
		// equals.
		this.processLocation = location == null ? null : location.getAbsoluteLocation();
		this.cacheName = cacheName;
		this.dependencies = new String[dependencyMacroNames.length];
		for (int i = 0; i < dependencyMacroNames.length; i++) {
			// Each dependency is stored as "name=value"; for example, macro "region" with value
			// "north" gives "region=north". A null value is concatenated as the text null. The
			// order of the names matters for equality.
			dependencies[i] = dependencyMacroNames[i] + "=" + macroHandler.getMacro(dependencyMacroNames[i]);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CacheEntryKey)) {
			return false;
		}
		CacheEntryKey other = (CacheEntryKey) obj;
		return Objects.equals(processLocation, other.processLocation) && cacheName.equals(other.cacheName)
				&& Arrays.equals(dependencies, other.dependencies);
	}

	@Override
	public int hashCode() {
		return Objects.hash(processLocation, cacheName, Arrays.hashCode(dependencies));
	}

	@Override
	public String toString() {
		return processLocation + ":" + cacheName + Arrays.toString(dependencies);
	}
}
