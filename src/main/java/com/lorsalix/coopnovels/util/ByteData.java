/*
 * Wraps a byte array built through fromBytes; the array is kept and returned as the same
 * reference, not copied.
 */
package com.lorsalix.coopnovels.util;

/**
 * A downloaded block of bytes.
 */
public class ByteData {
    private byte[] bytes;

    public static ByteData fromBytes(byte[] bytes) {
        ByteData data = new ByteData();
        data.bytes = bytes;
        return data;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
