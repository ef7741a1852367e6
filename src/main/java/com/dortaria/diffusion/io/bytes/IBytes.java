package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.datatype.Bytes;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

/**
 * Extends {@code Bytes} to allow transformations to {@code byte[]} without
 * a copy.
 *
 */
public interface IBytes extends Bytes {

    /**
     * Transform a Bytes to a byte[]. This is a safer method than the
     * Bytes.toByteArray() method as in some circumstances it will save a copy.
     * However, the result must not be modified.
     * @param bytes the byte data
     * @return a byte array
     */
    static byte[] toByteArray(Bytes bytes) {
        // May return an internal array without copying, so the result must be treated as
        // read-only.
        if (bytes instanceof IBytes) {
            return ((IBytes) bytes).toByteArrayInternal();
        } else {
            // Plain Bytes give whatever their own toByteArray returns.
            return bytes.toByteArray();
        }
    }

    /**
     * Create (or find) bytes holding the given byte data.
     * @param bytes the byte data
     * @return the bytes
     */
    static IBytes toIBytes(Bytes bytes) {
        if (bytes instanceof IBytes) {
            // An existing IBytes is returned as is.
            return (IBytes) bytes;
        }
        // Takes the array once and wraps it without a further copy.
        return toIBytes(bytes.toByteArray());
    }

    /**
     * Create (or find) bytes that back onto the given byte array.
     * @param bytes the byte data
     * @return the bytes backed by {@code bytes}
     */
    static IBytes toIBytes(byte[] bytes) {
        // Wraps without copying. Changes to bytes are visible through the result.
        return ArrayIBytes.toArrayIBytes(bytes);
    }

    /**
     * Narrows the return type so callers reach IBytesInputStream methods such as toBytes and
     * recordMark.
     */
    @Override
    IBytesInputStream asInputStream();

    /**
     * Copy the bytes into the given buffer.
     * @param output the target buffer
     */
    void copyTo(ByteBuffer output) throws BufferOverflowException, ReadOnlyBufferException;

    /**
     * Transform the bytes to a byte array. The returned byte array must not be changed.
     * @return byte array
     */
    byte[] toByteArrayInternal();

    /**
     * Append hex representation of bytes to {@code sb}.
     * @param sb Target StringBuilder
     * @param limit Maximum number of bytes to append
     */
    void appendHex(StringBuilder sb, int limit);

    /**
     * Returns whether this IBytes has a subsequence of bytes that starts with subValue at start index.
     * @param subValue subsequence of bytes
     * @param start start index
     * @return true if this contains subValue at start
     */
    boolean contains(IBytes subValue, int start);

    /**
     * Empty binary data as a {@code IBytes}
     */
    IBytes EMPTY_BYTES = new EmptyIBytes();
}
