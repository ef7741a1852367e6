package com.dortaria.diffusion.io.bytes;

import net.jcip.annotations.Immutable;

/**
 * Extends {@link IBytes} to additionally provide a {@link HasArray}
 * interface to its data
 */
@Immutable
public interface ArrayIBytes extends HasArray, IBytes {

    /**
     * Create (or find) array backed bytes holding the given bytes.
     * @param bytes the bytes data
     * @return the array backed bytes
     */
    static ArrayIBytes toArrayIBytes(IBytes bytes) {
        if (bytes instanceof ArrayIBytes) {
            // Returned as is, with no copy.
            return (ArrayIBytes) bytes;
        }
        // toByteArrayInternal may return an internal array, so the result may share it.
        return toArrayIBytes(bytes.toByteArrayInternal());
    }

    /**
     * Create (or find) bytes that back onto the given byte array.
     * @param bytes the bytes data
     * @return the bytes backed by {@code bytes}
     */
    static ArrayIBytes toArrayIBytes(byte[] bytes) {
        // Wraps the array without copying. Later changes to it are visible through the result.
        return new WholeArrayIBytes(bytes);
    }

    /**
     * Create (or find) bytes that back onto the given byte array.
     * @param bytes the bytes data
     * @param offset the offset within {@code bytes} of the bytes
     * @param length the number of bytes
     * @return the bytes within {@code bytes}
     */
    static ArrayIBytes toArrayIBytes(byte[] bytes, int offset, int length) {
        // With in-bounds arguments, a length equal to the array length implies offset 0, so offset
        // can be dropped.
        if (length == bytes.length) {
            return toArrayIBytes(bytes);
        } else {
            return new PartialArrayIBytes(bytes, offset, length);
        }
    }

    /**
     * Tests content for equality.
     * @param otherBytes the bytes data
     * @param otherOffset the offset of the bytes to compare
     * @param otherLength the number of bytes to compare
     * @return true if equal
     */
    boolean equalBytes(byte[] otherBytes, int otherOffset, int otherLength);

}
