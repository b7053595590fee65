/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.tools;

import com.solrevex.operator.IOObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes objects to streams and reads them back; the stand-in uses Java serialization.
 */
public class IOObjectSerializer {

	private static final IOObjectSerializer INSTANCE = new IOObjectSerializer();

	public static IOObjectSerializer getInstance() {
		return INSTANCE;
	}

	public void serialize(OutputStream out, Object object) throws IOException {
		ObjectOutputStream objectOut = new ObjectOutputStream(out);
		objectOut.writeObject(object);
		objectOut.flush();
	}

	public Object deserialize(InputStream in) throws IOException {
		try {
			return new ObjectInputStream(in).readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown class of stored object: " + e.getMessage(), e);
		}
	}
}
