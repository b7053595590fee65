/*
 * Lets a reader treat each separator-delimited part of a stream as a stream of its own. read, and
 * the inherited bulk reads built on it, end at the separator; next skips what is left and reopens
 * reading for the following part. Two flags carry this state between calls.
 */
package com.elnoza.license.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream as chunks divided by a separator byte. Reading returns the bytes of the current
 * chunk only and reports its end, at a separator or at the end of the underlying stream, as the
 * end of this stream; {@link #next()} then moves on to the following chunk. The separator itself
 * is never returned.
 * 
 * Closing this stream leaves the underlying stream open; {@link #closeFinal()} closes it.
 */
public class ChunkingInputStream extends InputStream {

	private final InputStream stream;
	private final byte separator;

	/** Whether the current chunk has been read up to its end. */
	private boolean chunkEnded = false;

	/** Whether the underlying stream has been read up to its end. */
	private boolean streamEnded = false;

	/**
	 * Reads the chunks of the given stream, which is read one byte at a time and never beyond the
	 * separator ending the current chunk.
	 */
	public ChunkingInputStream(final InputStream stream, final byte separator) {
		this.stream = stream;
		this.separator = separator;
	}

	/**
	 * @return the next byte of the current chunk, or -1 at the end of the chunk
	 */
	@Override
	public int read() throws IOException {
		if (chunkEnded) {
			return -1;
		}
		int value = stream.read();
		if (value == -1) {
			chunkEnded = true;
			streamEnded = true;
			return -1;
		}
		// Comparing as bytes lets a negative separator such as (byte) 0xFF match the unsigned
		// value 255 that the underlying read returns.
		if ((byte) value == separator) {
			chunkEnded = true;
			return -1;
		}
		return value;
	}

	/**
	 * Skips what is left of the current chunk and steps past the separator ending it, so that
	 * reading goes on with the following chunk.
	 * 
	 * @throws EOFException
	 *             if the current chunk is the last one, i.e. it ends with the underlying stream
	 */
	public void next() throws IOException {
		// If the chunk has already ended, the loop exits at once, so calling next right after
		// reading a chunk to its end does not skip the following chunk.
		while (read() != -1) {
			// skip the rest of the current chunk
		}
		if (streamEnded) {
			throw new EOFException("No further chunk after the last one.");
		}
		chunkEnded = false;
	}

	/**
	 * Closes the underlying stream.
	 */
	public void closeFinal() throws IOException {
		stream.close();
	}

}
