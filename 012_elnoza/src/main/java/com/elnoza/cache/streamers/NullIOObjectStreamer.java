/*
 * Writes no bytes and reads back null, so an empty slot costs only its streamer's class name in
 * the cache stream.
 */
package com.elnoza.cache.streamers;

import com.solrevex.operator.IOObject;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Stands for a port that delivered nothing: writes nothing and reads null.
 */
public class NullIOObjectStreamer implements IOObjectStreamer {

	@Override
	public void write(DataOutput out, IOObject object) {}

	@Override
	public IOObject read(DataInput in) {
		return null;
	}
}
