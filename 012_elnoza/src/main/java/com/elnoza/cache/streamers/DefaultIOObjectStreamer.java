/*
 * Streams any serializable object with Java serialization: write serializes the object into a
 * memory buffer and puts the buffer's length before its bytes; read takes that length, reads
 * exactly that many bytes and deserializes them.
 */
package com.elnoza.cache.streamers;

import com.solrevex.operator.IOObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Streams any object by Java serialization, as a length and the bytes.
 */
public class DefaultIOObjectStreamer implements IOObjectStreamer {

	@Override
	public void write(DataOutput out, IOObject object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream has to be closed before the size is read, since it may still hold buffered
		// bytes until then and the length written would be too small.
		try (ObjectOutputStream objectOut = new ObjectOutputStream(bytes)) {
			objectOut.writeObject(object);
		}
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
	}

	@Override
	public IOObject read(DataInput in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		// readFully takes exactly the announced bytes, leaving the next object's data in place in
		// the shared stream.
		in.readFully(bytes);
		try (ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (IOObject) objectIn.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Cannot read cached object: " + e.getMessage(), e);
		}
	}
}
