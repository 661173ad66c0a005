/*
 * Wraps Android's Base64 decoder with the DEFAULT flag. The platform call throws
 * IllegalArgumentException on malformed input.
 */
package com.valrario.codec;

/**
 * Standard Base64 decoding.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(byte[] input) {
        return android.util.Base64.decode(input, android.util.Base64.DEFAULT);
    }
}
