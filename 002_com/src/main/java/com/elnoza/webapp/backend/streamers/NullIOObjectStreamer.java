/*
 * A Streamer that does nothing: write discards the object without touching the stream, and read
 * consumes nothing and always returns null.
 */
package com.elnoza.webapp.backend.streamers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class NullIOObjectStreamer implements Streamer<Serializable> {

    private static final long serialVersionUID = -3699477009912988019L;

    @Override
    public void write(OutputStream out, Serializable object) throws IOException {
        // do nothing here
    }

    @Override
    public Serializable read(InputStream in) throws IOException {
        // do nothing here
        return null;
    }

}
