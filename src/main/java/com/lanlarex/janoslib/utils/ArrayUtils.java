package com.lanlarex.janoslib.utils;

/**
 * Static helpers for reading integers out of byte arrays.
 */
public class ArrayUtils {

    /**
     * Converts the first four bytes to a big-endian integer.
     */
    public static int getInt(final byte[] bytes) {
        return getInt(bytes, 0);
    }

    /**
     * Converts four bytes starting at offset to a big-endian integer.
     */
    public static int getInt(final byte[] bytes, int offset) {
        // The & 0xff keeps a byte such as 0xC0 from sign-extending to -64, which would set the
        // higher bits.
        int n = (bytes[offset] & 0xff) << 24;
        n |= (bytes[++offset] & 0xff) << 16;
        n |= (bytes[++offset] & 0xff) << 8;
        n |= bytes[++offset] & 0xff;
        return n;
    }
}
