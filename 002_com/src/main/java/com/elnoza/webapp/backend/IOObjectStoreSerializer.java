/*
 * Turns an ObjectEntry into bytes for the MapDB object maps and back. The record holds the
 * timestamp, a format version, the Java-serialized streamer chosen by AppStateManager, and then
 * the payload written by that streamer, so reading needs no type lookup: the stored streamer reads
 * its own payload.
 */
package com.elnoza.webapp.backend;

import com.elnoza.webapp.backend.streamers.Streamer;
import com.solrevex.operator.IOObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.mapdb.Serializer;

final class IOObjectStoreSerializer extends Serializer<ObjectEntry> {

    @Override
    public void serialize(final DataOutput out, final ObjectEntry value) throws IOException {

        // We write the timestamp first and let the given streamer do
        // its business for the rest
        out.writeLong(value.timestamp);
        // The version is read back but not checked in deserialize.
        out.writeInt(1); // Streamer format version
        // Adapts the DataOutput to an OutputStream byte by byte, as ObjectOutputStream and the
        // streamer need a stream.
        OutputStream outputStream = new OutputStream() {

            @Override
            public void write(final int b) throws IOException {
                out.write(b);
            }

        };
        // Streamer is written alongside the actual payload, so it can be read out reliably
        Streamer streamer = AppStateManager.getMostSpecificStreamer(value.payload);
        // The streamer goes first so deserialize can restore it before it reads the payload.
        new ObjectOutputStream(outputStream).writeObject(streamer);
        streamer.write(outputStream, value.payload);
    }

    @Override
    public ObjectEntry deserialize(final DataInput in, final int available) throws IOException {

        final long timestamp = in.readLong();
        InputStream inputStream = new InputStream() {

            @Override
            public int read() throws IOException {
                try {
                    return in.readUnsignedByte();
                } catch (EOFException e) {
                    // End of data is reported as -1, the usual end of stream, instead of an
                    // exception.
                    return -1;
                }
            }

        };
        // we dont use the version now
        in.readInt();

        IOObject payload = null;
        Streamer streamer;
        try {
            streamer = (Streamer) new ObjectInputStream(inputStream).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Incompatible Streamer found. Likely written by higher version", e);
        }
        // The stored streamer decodes the payload that follows it; the result must be an IOObject,
        // or the cast fails.
        payload = (IOObject) streamer.read(inputStream);
        return new ObjectEntry(payload, timestamp);
    }

}
