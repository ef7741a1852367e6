package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link IBytes} implementation backed by a {@link ByteBuffer}; A ByteBuffer
 * based IBytes implementation should be used only when the underlying
 * bytes are not in an array, otherwise use {@link ArrayIBytes#toArrayIBytes(byte[], int, int)}
 * or {@link ArrayIBytes#toArrayIBytes(byte[])}.
 */
@ThreadSafe
public final class ByteBufferIBytes extends AbstractIBytes {
    private final ByteBuffer source;
    /**
     * start and end are absolute indices into source. slice() narrows a duplicate, so the buffer's
     * position and limit are not changed.
     */
    private final int start;
    private final int end;

    /**
     * Wrap the contents of the buffer into an IBytes and move the buffer
     * position to the end. The buffer is <strong>not</strong> copied so care
     * should be exercised when using this method with non read only buffers.
     * It is expected that buffer limit and position are managed at a higher
     * level such that an implementation of IBytes does not have to reconstruct
     * buffer limit and position. Attempting to wrap a buffer directly and not
     * through its slice with limit and position set could result in
     * hard-to-diagnose bugs.
     * <p>
     * Any updates to the buffer will be seen by the IBytes instance, and vice
     * versa.
     */
    public static IBytes wrapBuffer(ByteBuffer source) {
        int position = source.position();
        int limit = source.limit();

        final IBytes result;

        if (source.hasArray()) {
            // Array-backed buffers become array IBytes. arrayOffset is added because array indices
            // differ from buffer indices.
            result = ArrayIBytes.toArrayIBytes(source.array(), source.arrayOffset() + position, limit - position);
        } else {
            result = new ByteBufferIBytes(source, position, limit);
        }

        // Position at the end
        source.position(limit);

        return result;
    }

    private ByteBufferIBytes(ByteBuffer source, int start, int end) {
        this.source = source;
        this.start = start;
        this.end = end;
    }

    @Override
    public int length() {
        return end - start;
    }

    @Override
    public IBytesInputStream asInputStream() {
        return new ByteInputStreamImpl();
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
        slice(source, start, end, buffer::put);
    }

    @Override
    public void copyTo(final OutputStream stream) throws IOException{
        for (int i = start; i < end; i++) {
            // Absolute get, so the source position does not move.
            stream.write(source.get(i));
        }
    }

    @Override
    public byte[] toByteArray() {
        byte[] data = new byte[end - start];
        slice(source, start, end, bb -> bb.get(data));
        return data;
    }

    @Override
    public void appendHex(StringBuilder sb, int limit) {
        // The last argument is an end index. For example, start 10, limit 4 and end 20 give bytes
        // 10 to 13.
        StringUtils.appendHex(sb, source, start, Math.min(start + limit, end));
    }

    /**
     * Narrows a duplicate of the buffer to position..limit for fn, leaving the buffer itself untouched.
     */
    private static void slice(ByteBuffer bb, int position, int limit, Consumer<ByteBuffer> fn) {
        final ByteBuffer duplicate = bb.duplicate();
        // The limit is set first, because a position beyond the old limit would throw.
        duplicate.limit(limit).position(position);
        fn.accept(duplicate);
    }

    /**
     * {@link IBytesInputStream} implementation for {@link ByteBufferIBytes}.
     * All state of this type is per-instance.
     */
    @NotThreadSafe
    private final class ByteInputStreamImpl extends IBytesInputStream {
        private int position;
        private int mark;

        ByteInputStreamImpl() {
            // Absolute index into source, starting at start rather than 0.
            this.position = start;
        }

        @Override
        public IBytes toBytes(int length) {
            // Does not advance position.
            int e = position + Math.min(length, end - position);
            if (position >= e) {
                return EMPTY_BYTES;
            }
            if (position == 0 && e == end) {
                return ByteBufferIBytes.this;
            }
            return new ByteBufferIBytes(source, position, e);
        }

        @Override
        public int read(ByteBuffer buffer, int l) {
            int p = position;
            int remaining = end - p;
            if (remaining <= 0) {
                // Returns 0 at end of data here, unlike read(byte[], int, int), which returns -1.
                return 0;
            } else {
                final int n = Math.min(l, remaining);
                final int e = p + n;
                slice(source, p, e, buffer::put);
                position = e;
                return n;
            }
        }

        @Override
        public int read() {
            int p = position;
            if (p >= end) {
                return -1;
            }
            position = p + 1;
            // Absolute get, masked to 0..255.
            return source.get(p) & 0xff;
        }

        @Override
        public int read(byte[] b, int o, int l) {
            ArrayUtilities.checkBounds(b, o, l);

            int p = position;
            int remaining = end - p;
            if (remaining <= 0) {
                return -1;
            }

            final int n = Math.min(l, remaining);
            if (n > 0) {
                slice(source, p, p + n, bb -> bb.get(b, o, n));
                position = p + n;
            }
            return n;
        }

        @Override
        public long skip(long n) {
            int p = position;
            // end - p fits in an int, so the casts lose nothing.
            n = (int) Math.min(n, end - p);
            position = (int) (p + n);
            return n;
        }

        @Override
        public int available() {
            return end - position;
        }

        @Override
        public void mark(int readAheadLimit) {
            // readAheadLimit is ignored; every byte stays reachable in source.
            mark = position;
        }

        @Override
        public void reset() {
            position = mark;
        }

        @Override
        public Integer recordMark() {
            // An absolute index, valid only for resetToMark on this stream.
            return position;
        }

        @Override
        public void resetToMark(Object m) {
            position = (Integer) m;
        }
    }
}
