package com.dortaria.diffusion.content.encoding;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.jcip.annotations.NotThreadSafe;

/**
 * Holds Deflater and Inflater state and shared buffers. Use forThread to get one instance per
 * thread.
 */
@NotThreadSafe
public final class ZlibCompression {

    private static final FastThreadLocal<ZlibCompression> THREAD_LOCAL =
        FastThreadLocal.withInitial(ZlibCompression::new);

    /**
     * The stream returned by compress, decompress and resetIBytesOutputStream is the same shared
     * buffer. The next call on this thread overwrites it, so consume its contents first.
     */
    public static ZlibCompression forThread() {
        return THREAD_LOCAL.get();
    }

    /**
     * Used to avoid allocations when we don't have anything to write
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * The {@link Deflater} for this thread
     */
    private final Deflater deflater = new Deflater();

    /**
     * The {@link Inflater} for this thread
     */
    private final Inflater inflater = new Inflater();

    /**
     * Intermediate buffer into which we compress or decompress data
     */
    private byte[] temporaryBuffer;

    /**
     * Bytes output stream during and after compression or decompression
     */
    private final IBytesOutputStream bytes = new IBytesOutputStreamImpl();

    /**
     * During writing, we buffer the uncompressed data, so that we can feed it
     * all in at once. Doing it byte by byte is very slow. But we don't know
     * the total size to be written immediately, so we grow this buffer up to a
     * max size and then we feed in data as it overflows.
     */
    private CompressedIBytesOutputStream stream = null;

    /**
     * The maximum size of {@link #stream}'s uncompressed buffer. If more than this
     * is to be written, then we compress the data so far and clear the buffer.
     */
    private final int maximumUncompressed;

    /**
     * System properties can override the buffer sizes. The defaults are 64 KiB for the temporary
     * buffer and 1 MiB for uncompressed data.
     */
    public ZlibCompression() {
        this(
            Integer.getInteger("diffusion.zlib.initial_temporary_buffer_size", 64 * 1024),
            Integer.getInteger("diffusion.zlib.maximum_uncompressed_buffer_size", 1024 * 1024)
        );
    }

    ZlibCompression(final int temporaryBufferLength, final int maximumUncompressed) {
        this.maximumUncompressed = maximumUncompressed;
        this.temporaryBuffer = new byte[temporaryBufferLength];
    }

    /**
     * Compress data into memory.
     *
     * <p>
     * This is more efficient method than adding multiple times to a
     * {@link CompressedIBytesOutputStream} because the data is compressed
     * directly without buffering.
     */
    public IBytesOutputStream compress(
        final int compressionLevel,
        final byte[] input,
        final int offset,
        final int length
    ) {
        try {
            resetForCompress(compressionLevel);
            compressSome(input, offset, length);
            finishCompress();
            return bytes;
        } finally {
            // Drops the deflater's reference to the caller's array, even when compression throws.
            deflater.setInput(EMPTY);
        }
    }

    /**
     * Decompress a message into memory.
     */
    public IBytesOutputStream decompress(
        final byte[] input,
        final int offset,
        final int length
    )
    throws DataFormatException {
        // This buffer is shared with compress, so any earlier result is discarded.
        bytes.reset();
        try {
            inflater.setInput(input, offset, length);

            while (!inflater.finished()) {
                final int count = inflater.inflate(temporaryBuffer);
                // If inflate makes no progress before the stream ends, the input is truncated or
                // needs a dictionary. Throwing avoids looping forever.
                if (count == 0) {
                    throw new DataFormatException("Failed to decompress message");
                }
                bytes.write(temporaryBuffer, 0, count);
            }

            return bytes;
        } finally {
            // Resets even on failure so the next call starts from a clean state.
            inflater.reset();
        }
    }

    /**
     * Provides a stream into which data is written to be compressed. The
     * stream must be closed before its compressed bytes are accessed.
     */
    public IBytesOutputStream resetIBytesOutputStream(final int compressionLevel) {
        // The stream is created once and reused. Resetting it also clears the shared bytes and the
        // deflater.
        if (stream == null) {
            stream = new CompressedIBytesOutputStream();
        }
        stream.reset(compressionLevel);
        return stream;
    }

    private void resetForCompress(final int compressionLevel) {
        deflater.reset();
        bytes.reset();
        deflater.setLevel(compressionLevel);
    }

    private void compressSome(final byte[] input, final int offset, final int length) {
        // Input cannot be added after finishCompress until the deflater is reset again.
        if (deflater.finished()) {
            throw new IllegalStateException("Deflater finished");
        }
        deflater.setInput(input, offset, length);
        // Drains output until the deflater has taken all of this input.
        while (!deflater.needsInput()) {
            deflate();
        }
    }

    private void finishCompress() {
        // Keeps deflating after finish until the whole stream, including its trailer, has been
        // written.
        deflater.finish();
        while (!deflater.finished()) {
            deflate();
        }
    }

    private void deflate() {
        final int len = deflater.deflate(temporaryBuffer);
        bytes.write(temporaryBuffer, 0, len);
    }

    @NotThreadSafe
    private final class CompressedIBytesOutputStream extends IBytesOutputStream {
        /** How much compression to apply to the uncompressed bytes */
        private int compressionLevel;
        /** Uncompressed bytes coming in */
        private byte[] uncompressed = new byte[32];
        /** Amount of uncompressed data currently written to buffer */
        private int used;

        void reset(final int level) {
            // Store the level first, because reset() reads it to configure the deflater.
            compressionLevel = level;
            reset();
        }

        @Override
        public void reset() {
            used = 0;
            resetForCompress(compressionLevel);
        }

        @Override
        public void write(final int b) {
            maybeGrowUncompressed(1);
            uncompressed[used] = (byte) b;
            used++;
        }

        @Override
        public void write(final byte[] b) {
            write(b, 0, b.length);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) {
            maybeGrowUncompressed(len);
            System.arraycopy(b, off, uncompressed, used, len);
            used += len;
        }

        private void maybeGrowUncompressed(final int required) {
            final int l = uncompressed.length;

            if (l - used < required) { // Too close to the end
                // The buffer grows by at least doubling. For example, with capacity 32, used 30
                // and 5 bytes to write, the new length is max(35, 64) = 64.
                final int newLength = Math.max(used + required, l << 1);

                // Past the limit, the buffered bytes are compressed instead of growing the buffer,
                // and the buffer is then reused from position 0.
                if (newLength > maximumUncompressed) {
                    deflateUncompressed();
                    // A single write larger than the whole buffer gets an array of exactly that
                    // size, even if it exceeds maximumUncompressed.
                    if (l < required) {
                        /*
                         * The emptied buffer is still too small for the data,
                         * so replace it with one that fits.
                         */
                        uncompressed = new byte[required];
                    }
                }
                else {
                    uncompressed = Arrays.copyOf(uncompressed, newLength);
                }
            }
        }

        @Override
        public void close() {
            // Buffered input must reach the deflater before finish. Only after close do the
            // accessors stop throwing.
            deflateUncompressed();
            finishCompress();
        }

        private void deflateUncompressed() {
            compressSome(uncompressed, 0, used);
            used = 0;
        }

        @Override
        public void flush() {
            deflateUncompressed();
            for (;;) {
                // SYNC_FLUSH emits all pending output on a byte boundary, so everything written so
                // far can be decoded without ending the stream.
                final int len = deflater.deflate(
                    temporaryBuffer,
                    0,
                    temporaryBuffer.length,
                    Deflater.SYNC_FLUSH
                );
                bytes.write(temporaryBuffer, 0, len);

                /* No more data */
                if (len == 0) {
                    // The loop ends only when a call produces no output.
                    break;
                }

                /* If flushing filled the buffer - then grow it! */
                if (len == temporaryBuffer.length) {
                    // A full buffer may mean more output is pending. The larger buffer is kept for
                    // all later calls on this instance.
                    temporaryBuffer = new byte[temporaryBuffer.length << 1];
                }
            }
        }

        @Override
        public int length() {
            // This is the compressed length so far, not the number of uncompressed bytes written.
            return bytes.length();
        }

        @Override
        public IBytes toIBytes() {
            checkFinished();
            return bytes.toIBytes();
        }

        @Override
        public String fromUTF8() {
            throw new UnsupportedOperationException("Compressed data isn't UTF8");
        }

        @Override
        public void copyTo(final OutputStream out) throws IOException {
            checkFinished();
            bytes.copyTo(out);
        }

        @Override
        public void copyTo(final ByteBuffer buffer) {
            checkFinished();
            bytes.copyTo(buffer);
        }

        private void checkFinished() {
            // Only close finishes the deflater. flush alone leaves it unfinished.
            if (!deflater.finished()) {
                throw new IllegalStateException("Call close before accessing bytes.");
            }
        }
    }
}
