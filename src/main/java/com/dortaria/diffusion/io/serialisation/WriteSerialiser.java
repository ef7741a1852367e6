package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An interface for writing data into an output stream.
 *
 * @param <V> payload value type
 */
@FunctionalInterface
public interface WriteSerialiser<V> {
    /**
     * Writes data to an output stream.
     *
     * @param out the stream to write to
     * @param v the value to serialise
     * @throws IOException if a low-level error occurs whilst writing
     */
    void write(OutputStream out, V v) throws IOException;
}
