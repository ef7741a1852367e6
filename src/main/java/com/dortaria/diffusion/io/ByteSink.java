package com.dortaria.diffusion.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents a sink for bytes. Namely, where the bytes from a {@link ByteSource} are sent.
 */
public interface ByteSink {

    /**
     * Write data to the sink.
     * @param b The byte buffer from which data should be written. The position of the
     *   buffer will be incremented by the number of bytes written.
     * @param size The amount of bytes to write
     * @return The number of bytes written.
     * @throws IOException If there was an error writing.
     */
    int write(ByteBuffer b, long size) throws IOException;
}
