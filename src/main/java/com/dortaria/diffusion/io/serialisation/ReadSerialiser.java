package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.InputStream;

/**
 * An interface for reading data from an input stream.
 *
 * @param <V> value type
 */
@FunctionalInterface
public interface ReadSerialiser<V> {

    /**
     * Reads data from an input stream.
     *
     * @param in the input stream to read from
     * @return the read value
     * @throws IOException if a low-level error occurs whilst reading
     */
    V read(InputStream in) throws IOException;
}
