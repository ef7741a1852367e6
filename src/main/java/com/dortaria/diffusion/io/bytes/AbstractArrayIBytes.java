/*
 * Exposes a byte array range as IBytes, with subclasses supplying offset() and length() for the
 * range; copies, hashing, equality and containment all index the array directly from offset()
 * onward. asInputStream returns a cursor whose position counts from the range start. Because the
 * cursor itself implements HasArray, with offset() advanced by position and length() equal to what
 * remains, it can be passed to the array fast paths as a view of the unread bytes.
 */
package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * An abstract base class for IBytes implementations that have access to the
 * internal byte array of the value and direct access to all of the internal
 * state of its internal {@code IBytesInputStream} implementation.
 */
abstract class AbstractArrayIBytes extends AbstractIBytes implements ArrayIBytes {
    /**
     * Backing array, held as given; bytes() returns this same array, and only offset() to
     * offset()+length() belongs to this value.
     */
    private final byte[] bytes;

    AbstractArrayIBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final byte[] bytes() {
        return bytes;
    }

    @Override
    public final void copyTo(ByteBuffer output) {
        output.put(bytes, offset(), length());
    }

    @Override
    public final void copyTo(final OutputStream output) throws IOException {
        output.write(bytes, offset(), length());
    }

    /**
     * Unlike bytes(), returns a fresh copy of just the range, e.g. offset 2 and length 3 copy
     * indices 2, 3 and 4.
     */
    @Override
    public final byte[] toByteArray() {
        final int offset = offset();
        return Arrays.copyOfRange(bytes, offset, offset + length());
    }

    @Override
    public final void appendHex(StringBuilder sb, int limit) {
        int offset = offset();
        StringUtils.appendHex(sb, bytes, offset, Math.min(length(), limit));
    }

    /**
     * Folds signed bytes over the range starting from 0, so {1, 2} hashes to 31 * 1 + 2 = 33.
     */
    @Override
    public final int hashCode() {
        int result = 0;
        int offset = offset();
        int length = length();
        for (int i = 0; i < length; i++) {
            result = 31 * result + bytes[offset+i];
        }
        return result;
    }

    // Optimise common case equals where the array bytes are the same offset and length
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any HasArray, including this class's own input streams, is compared by its array range;
        // other objects fall back to the content comparison inherited from AbstractIBytes.
        if (o instanceof HasArray) {
            HasArray other = (HasArray) o;
            return equalBytes(other.bytes(), other.offset(), other.length());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public final boolean equalBytes(byte[] otherBytes, int otherOffset, int otherLength) {
        if (length() != otherLength) {
            return false;
        }
        final int offset = offset();
        // Same array, offset and (already checked) length mean the same bytes, so the loop is
        // skipped.
        if (bytes == otherBytes && offset == otherOffset) {
            return true;
        }
        for (int i = 0; i < otherLength; i++) {
            if (bytes[offset+i] != otherBytes[otherOffset+i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean contains(IBytes subValue, int start) {
        int offset = offset();
        if (subValue instanceof HasArray) {
            HasArray other = (HasArray) subValue;
            // The range after start is the haystack, so a subValue longer than length() - start
            // gives false from arrayStartsWith.
            return ArrayUtilities.arrayStartsWith(bytes, offset + start, length() - start, other.bytes(),
                other.offset(), other.length());
        }
        if (start + subValue.length() > length()) {
            return false;
        }
        IBytesInputStream subValueStream = subValue.asInputStream();
        for (int i = 0; i < subValue.length(); i++) {
            if (bytes[(i + offset + start)] != subValueStream.read()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final IBytesInputStream asInputStream() {
        return new IBytesInputStreamImpl();
    }

    @NotThreadSafe
    private final class IBytesInputStreamImpl extends IBytesInputStream implements HasArray {
        /**
         * Index relative to the start of the enclosing range, from 0 up to length(); mark holds a
         * saved position for reset.
         */
        private int position;
        private int mark;

        @Override
        public IBytes toBytes(int l) {
            // Clamps the request to what is unread and leaves position unchanged. remaining can
            // equal the full length only when position is 0, so that case returns the enclosing
            // object itself.
            int remaining = Math.min(available(), l);
            if (remaining == 0) {
                return EMPTY_BYTES;
            } else if (remaining == AbstractArrayIBytes.this.length()) {
                return AbstractArrayIBytes.this;
            } else {
                // offset() includes the current position
                return ArrayIBytes.toArrayIBytes(bytes(), offset(), remaining);
            }
        }

        @Override
        public int read(final ByteBuffer buffer, final int l) {
            final int remaining = available();
            if (remaining == 0) {
                return 0;
            } else {
                int n = Math.min(l, remaining);
                buffer.put(bytes(), offset(), n);
                position += n;
                return n;
            }
        }

        @Override
        public int read() {
            if (available() == 0) {
                return -1;
            }
            final int offset = offset();
            position++;
            return bytes()[offset] & 0xff;
        }

        @Override
        public int read(byte[] b, int o, int l) {
            ArrayUtilities.checkBounds(b, o, l);

            final int remaining = available();
            // At end of data -1 is returned even for a zero-length request; with data left, a zero
            // length returns 0 without copying.
            if (remaining == 0) {
                return -1;
            }

            final int n = Math.min(l, remaining);
            if (n > 0) {
                System.arraycopy(bytes(), offset(), b, o, n);
                position += n;
            }
            return n;
        }

        @Override
        public long skip(long n) {
            // Clamped to the unread count, so skipping past the end stops there and the returned
            // count says how far it moved.
            n = Math.min(n, available());
            position += n;
            return n;
        }

        @Override
        public int available() {
            return AbstractArrayIBytes.this.length() - position;
        }

        @Override
        public void mark(int readAheadLimit) {
            // The limit is ignored because the whole array stays reachable, so any earlier
            // position can be restored.
            mark = position;
        }

        @Override
        public void reset() {
            position = mark;
        }

        @Override
        public Integer recordMark() {
            return position;
        }

        @Override
        public void resetToMark(Object m) {
            // Expects the Integer from recordMark on this stream; any other type fails the cast.
            position = (Integer) m;
        }

        @Override
        public byte[] bytes() {
            return AbstractArrayIBytes.this.bytes();
        }

        @Override
        public int offset() {
            // Moves with position, which lets the HasArray view and the copies above start at the
            // next unread byte.
            return AbstractArrayIBytes.this.offset() + position;
        }

        @Override
        public int length() {
            return available();
        }
    }
}
