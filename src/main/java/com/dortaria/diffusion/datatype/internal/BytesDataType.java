/*
 * Supplies the single shared data type for raw byte values. It hands the base class a name, the
 * value and container classes, conversion functions and an empty map, and accepts every value.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;

/**
 * Data type implementation for Bytes.
 *
 */
public final class BytesDataType extends AbstractDataType<IBytes, ArrayIBytes> {

    /** Singleton instance. */
    public static final BytesDataType INSTANCE = new BytesDataType();

    /**
     * Constructor.
     */
    private BytesDataType() {
        super(
            "bytes",
            IBytes.class,
            ArrayIBytes.class,
            ArrayIBytes::toArrayIBytes,
            ArrayIBytes.class::cast,
            IBytes.class::cast,
            Collections.emptyMap(),
            true);
    }

    /**
     * Any byte sequence is a valid value, so this never throws.
     */
    @Override
    public void validate(IBytes value) throws InvalidDataException {
        // no-op
    }
}
