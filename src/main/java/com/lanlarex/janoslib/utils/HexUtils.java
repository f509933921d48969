package com.lanlarex.janoslib.utils;

/**
 * Formats bytes for reading.
 */
public class HexUtils {

    private static final int BYTES_PER_LINE = 16;

    /**
     * One line for every 16 bytes: the offset of the first byte, the bytes in hex, then the same
     * bytes as characters, with a dot for each byte that is not printable ASCII. For example,
     * "Hi\r\n" gives "00000000  48 69 0D 0A  ...  |Hi..|".
     */
    public static String hexDump(byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < bytes.length; offset += BYTES_PER_LINE) {
            sb.append(String.format("%08X ", offset));
            final StringBuilder text = new StringBuilder();
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                if (i < bytes.length) {
                    final int b = bytes[i] & 0xff;
                    sb.append(String.format(" %02X", b));
                    text.append((0x20 <= b && b < 0x7f) ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append("  |").append(text).append("|\n");
        }
        return sb.toString();
    }
}
