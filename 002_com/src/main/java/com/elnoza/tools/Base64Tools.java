/*
 * Turns an int into a short text: its four big-endian bytes, Base64-encoded URL-safe.
 */
package com.elnoza.tools;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * Short Base64 texts of numbers.
 */
public final class Base64Tools {

    private Base64Tools() {}

    /** @return the URL-safe Base64 text of the int's four bytes, without padding */
    public static String encode(int value) {
        // Four bytes always give six characters, since the two padding signs are left off.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }
}
