/*
 * Gives the cache map its binary format for a CacheEntry: a long time stamp, an int object count,
 * then for each object the class name of its streamer followed by whatever that streamer writes.
 * deserialize reads the same fields in the same order, creating each streamer again from its
 * stored class name. Both directions share one stream, so each streamer must read back exactly the
 * bytes it wrote.
 */
package com.elnoza.cache;

import com.elnoza.cache.streamers.IOObjectStreamer;
import com.solrevex.operator.IOObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.mapdb.Serializer;

/**
 * Writes a {@link CacheEntry} to the cache file: its time stamp and each object with the most
 * specific streamer registered for its class.
 */
public class IOObjectCacheSerializer extends Serializer<CacheEntry> implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public void serialize(DataOutput out, CacheEntry entry) throws IOException {
		out.writeLong(entry.timestamp);
		out.writeInt(entry.payload.size());
		for (IOObject object : entry.payload) {
			IOObjectStreamer streamer = CacheManager.getMostSpecificStreamer(object);
			// The name goes before the object's bytes so reading can pick the same streamer;
			// renaming or moving a streamer class makes cache files written earlier unreadable.
			out.writeUTF(streamer.getClass().getName());
			streamer.write(out, object);
		}
	}

	@Override
	public CacheEntry deserialize(DataInput in, int available) throws IOException {
		long timestamp = in.readLong();
		int size = in.readInt();
		List<IOObject> payload = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			String streamerClass = in.readUTF();
			IOObjectStreamer streamer;
			try {
				// Loaded through CacheManager's class loader and built with the public no-argument
				// constructor that IOObjectStreamer implementations must have.
				streamer = (IOObjectStreamer) Class.forName(streamerClass, true, CacheManager.class.getClassLoader())
						.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				// A missing class, a failing constructor or a class that is no streamer all end as
				// an IOException naming the class.
				throw new IOException("Unknown cache streamer " + streamerClass, e);
			}
			payload.add(streamer.read(in));
		}
		return new CacheEntry(payload, timestamp);
	}
}
