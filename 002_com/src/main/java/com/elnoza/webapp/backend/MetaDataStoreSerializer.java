/*
 * Turns an ObjectEntryMetaData into bytes for the MapDB metadata maps and back. The record holds
 * the timestamp, a format version, the Java-serialized streamer AppStateManager picks for the
 * metadata payload, and then whatever that streamer writes. Reading restores the streamer first
 * and lets it read the rest, so the payload type need not be known in advance.
 */
package com.elnoza.webapp.backend;

import com.elnoza.webapp.backend.streamers.Streamer;
import com.solrevex.operator.ports.metadata.MetaData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.mapdb.Serializer;

final class MetaDataStoreSerializer extends Serializer<ObjectEntryMetaData> {

    @Override
    public void serialize(final DataOutput out, final ObjectEntryMetaData value) throws IOException {

        // We write the timestamp first and let the given streamer do
        // its business for the rest
        out.writeLong(value.timestamp);
        // Read back but unused during deserialize.
        out.writeInt(1); // Streamer format version
        // Byte-by-byte bridge from the DataOutput to an OutputStream for ObjectOutputStream and
        // the streamer.
        OutputStream outputStream = new OutputStream() {

            @Override
            public void write(final int b) throws IOException {
                out.write(b);
            }

        };
        // Streamer is written alongside the actual payload, so it can be read out reliably
        Streamer streamer = AppStateManager.getMostSpecificStreamer(value.payload);
        // Written before the payload so deserialize knows which streamer reads it.
        new ObjectOutputStream(outputStream).writeObject(streamer);
        streamer.write(outputStream, value.payload);
    }

    @Override
    public ObjectEntryMetaData deserialize(final DataInput in, final int available) throws IOException {

        final long timestamp = in.readLong();
        InputStream inputStream = new InputStream() {

            @Override
            public int read() throws IOException {
                try {
                    // Reaching the end of data yields -1, the end-of-stream value, instead of an
                    // EOFException.
                    return in.readUnsignedByte();
                } catch (EOFException e) {
                    return -1;
                }
            }

        };
        // we dont use the version now
        in.readInt();

        MetaData payload = null;
        Streamer streamer;
        try {
            streamer = (Streamer) new ObjectInputStream(inputStream).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Incompatible Streamer found. Likely written by higher version", e);
        }
        // The result is cast to MetaData; any other type makes the cast fail.
        payload = (MetaData) streamer.read(inputStream);
        return new ObjectEntryMetaData(payload, timestamp);
    }

}
