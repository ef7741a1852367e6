package com.dortaria.diffusion.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents a source of bytes. The bytes are read into a {@link ByteBuffer}
 * and then (possibly asynchronously) processed by a {@link ByteSink}. Once
 * this operation has completed, the source will be called to read more data.
 *
 */
public interface ByteSource {
    /**
     * Indicates that there is no more data to be read.
     */
    public static final int EOS = -1;

    /**
     * Read some bytes from the source.
     * @param b the ByteBuffer to put data into. The buffer's position will be incremented
     *   by the number of bytes read.
     * @return The number of bytes read into the buffer, zero if the source is not ready to provide
     *   data yet, or {@link ByteSource#EOS}.
     * @throws IOException If there was an error reading.
     */
    int read(ByteBuffer b) throws IOException;

    /**
     * Close the source. The source will not be invoked to read more data after calling close.
     * It is safe to release any resources used by the source at this point.
     */
    void close();
}
