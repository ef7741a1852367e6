/*
 * Represents zero bytes: every read reports end of data, copies write nothing, and toByteArray
 * hands back one shared empty array. Each instance builds a single input stream once and returns
 * it from every asInputStream call.
 */
package com.dortaria.diffusion.io.bytes;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * IBytes implementation for an empty byte array.
 *
 */
final class EmptyIBytes extends AbstractIBytes {
    private static final byte[] EMPTY = new byte[0];

    /**
     * Created with the instance, so every asInputStream call on it returns this same object.
     */
    private final IBytesInputStream emptyStream = new EmptyBytesInputStream();

    @Override
    public int length() {
        return 0;
    }

    @Override
    public IBytesInputStream asInputStream() {
        // Stateless so stream can be shared
        return emptyStream;
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
    }

    @Override
    public void copyTo(final OutputStream stream) {
    }

    @Override
    public byte[] toByteArray() {
        // The same zero-length array is returned on every call.
        return EMPTY;
    }

    @Override
    public void appendHex(StringBuilder sb, int limit) {
    }

    @Override
    public String toString() {
        return "[Empty bytes]";
    }

    /**
     * InputStream instance for an empty Bytes instance.
     * Cannot be instantiated directly, use instance of
     * {@code EmptyIBytes}.
     *
     */
    private static final class EmptyBytesInputStream
        extends IBytesInputStream {

        EmptyBytesInputStream() {
            super();
        }

        @Override
        public int read(ByteBuffer buf, int l) {
            // Puts nothing into buf, so 0 means no bytes were transferred.
            return 0;
        }

        @Override
        public IBytes toBytes(int l) {
            return EMPTY_BYTES;
        }

        @Override
        public int available() {
            return 0;
        }

        @Override
        public int read() {
            return -1;
        }

        @Override
        public void mark(int readAheadLimit) {
        }

        @Override
        public void reset() {
        }

        @Override
        public Object recordMark() {
            // There is no position to save; resetToMark accepts this null or any other value and
            // does nothing.
            return null;
        }

        @Override
        public void resetToMark(Object m) {
        }
    }
}
