/*
 * Contract for writing one object of type T to an output stream and reading one back; every
 * implementation is itself Serializable.
 */
package com.elnoza.webapp.backend.streamers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public interface Streamer<T extends Serializable> extends Serializable {

    void write(OutputStream out, T object) throws IOException;

    T read(InputStream in) throws IOException;
}
