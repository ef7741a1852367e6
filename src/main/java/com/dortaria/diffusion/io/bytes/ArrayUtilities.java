package com.dortaria.diffusion.io.bytes;

/**
 * Utilities for byte arrays.
 *
 */
public final class ArrayUtilities {

    private ArrayUtilities() {
    }

    /**
     * Checks that the offset and length are legal for the passed array.
     * An {@link IndexOutOfBoundsException} will be thrown if the offset/length is
     * invalid for the array.
     *
     * @param array the byte array
     * @param offset the offset
     * @param length the length
     */
    public static void checkBounds(byte[] array, int offset, int length) {
        // Written as offset > array.length - length so the check cannot overflow, for example with
        // offset = Integer.MAX_VALUE and length = 1. length is already known to be non-negative,
        // so the subtraction is safe.
        if (offset < 0 || length < 0 || offset > array.length - length) {
            throw new IndexOutOfBoundsException("offset=" + offset + " length=" + length + " array length="
                + array.length);
        }
    }

    /**
     * Check the b prefixes the a array.
     *
     * @param aBytes byte array
     * @param aOffset offset
     * @param aLength length
     * @param bBytes byte array
     * @param bOffset offset
     * @param bLength length
     * @return returns true if a starts with b
     */
    public static boolean arrayStartsWith(byte[] aBytes, int aOffset, int aLength, byte[] bBytes, int bOffset,
        int bLength) {
        // Also keeps the loop within aLength. Indices against the arrays themselves are the
        // caller's responsibility.
        if (bLength > aLength) {
            return false;
        }
        for (int i = 0; i < bLength; i++) {
            if (aBytes[i + aOffset] != bBytes[i + bOffset]) {
                return false;
            }
        }
        return true;
    }
}
