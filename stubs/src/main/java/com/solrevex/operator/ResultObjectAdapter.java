/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Base of results: source, annotations, a copy made by serialization, and a name and text shown
 * for the result.
 */
public abstract class ResultObjectAdapter implements IOObject {

	private static final long serialVersionUID = 1L;

	private String source;
	private Annotations annotations = new Annotations();

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public Annotations getAnnotations() {
		return annotations;
	}

	/** @return a deep copy made by serializing this object */
	@Override
	public IOObject copy() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (IOObject) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Cannot copy " + getName(), e);
		}
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	/** @return the name of the result, for a result that has no text of its own */
	@Override
	public String toString() {
		return getName();
	}

	/** @return the result as text */
	public String toResultString() {
		return toString();
	}
}
