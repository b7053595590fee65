/*
 * A Streamer that hands both directions to the single IOObjectSerializer instance, so the byte
 * format is whatever that serializer writes and reads.
 */
package com.elnoza.webapp.backend.streamers;

import com.solrevex.operator.tools.IOObjectSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class StandardStreamer<T extends Serializable> implements Streamer<Serializable> {

    public StandardStreamer() {

    }

    @Override
    public void write(OutputStream out, Serializable object) throws IOException {
        IOObjectSerializer.getInstance().serialize(out, object);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T read(InputStream in) throws IOException {
        // The cast to T is unchecked, so a stream holding another Serializable type surfaces only
        // as a ClassCastException where the caller uses the result as T.
        return (T) IOObjectSerializer.getInstance().deserialize(in);
    }

}
