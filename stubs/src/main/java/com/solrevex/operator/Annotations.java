/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import java.util.LinkedHashMap;

/**
 * Key-value annotations of an IOObject.
 */
public class Annotations extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public static final String KEY_SOURCE = "Source";
	public static final String KEY_FILENAME = "Filename";
	public static final String KEY_COMMENT = "Comment";

	public void setAnnotation(String key, String value) {
		put(key, value);
	}
}
