/*
 * Declares the pair of calls the cache serializer makes for each object: write appends the
 * object's bytes and read consumes them again.
 */
package com.elnoza.cache.streamers;

import com.solrevex.operator.IOObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes objects of one class to the cache and reads them back. Implementations have a public
 * constructor without arguments, by which the cache finds them again on reading.
 */
public interface IOObjectStreamer {

	void write(DataOutput out, IOObject object) throws IOException;

	/**
	 * Must consume exactly what write produced, because the next object's data follows directly.
	 */
	IOObject read(DataInput in) throws IOException;
}
