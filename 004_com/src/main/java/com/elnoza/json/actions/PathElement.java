/*
 * One step of a path into a JSON document, either a property name or the shared value element that
 * ends the path of a scalar. Steps compare by their property, so paths built from them can serve
 * as map keys, and a whole path can be shown as slash-separated text.
 */
package com.elnoza.json.actions;

import java.io.Serializable;
import java.util.Objects;

/**
 * One step of a path into a JSON document: a property name, or the value element that ends the
 * path of a scalar value.
 */
public class PathElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The scalar value of the property before it in the path. */
	public static final PathElement VALUE_ELEMENT = new PathElement(null);

	private final String property;

	public PathElement(String property) {
		this.property = property;
	}

	public String getProperty() {
		return property;
	}

	public boolean isValueElement() {
		return property == null;
	}

	@Override
	public boolean equals(Object obj) {
		// Two value elements are equal because both hold a null property, so the shared constant
		// and any new PathElement(null) match.
		return obj instanceof PathElement && Objects.equals(property, ((PathElement) obj).property);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(property);
	}

	@Override
	public String toString() {
		return property == null ? "<value>" : property;
	}

	/** The path as text, e.g. "items/name/&lt;value&gt;". */
	public static String toString(PathElement[] path) {
		// A separator goes only between steps, so a one-step path has no slash and an empty path
		// gives an empty string.
		StringBuilder builder = new StringBuilder();
		for (PathElement element : path) {
			if (builder.length() > 0) {
				builder.append('/');
			}
			builder.append(element);
		}
		return builder.toString();
	}
}
