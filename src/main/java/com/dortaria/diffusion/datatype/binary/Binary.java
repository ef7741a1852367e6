package com.dortaria.diffusion.datatype.binary;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * The interface for the value type handled by the binary data type.
 */
public interface Binary extends Bytes {

    /**
     * Apply a delta to the value.
     * 
     * @param delta the delta to apply.
     * @return the modified value.
     * @throws InvalidDataException if the delta cannot be applied to this
     * value.
     */
    public Binary apply(BinaryDelta delta) 
        throws InvalidDataException;

    /**
     * Compute the difference between this value and the original value
     * and return a delta that turns the original value into this value.
     * @return the delta.
     */
    public BinaryDelta diff(Binary original);

}
