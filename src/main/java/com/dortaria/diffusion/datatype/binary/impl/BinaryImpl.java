/*
 * Binary value backed by a byte array slice held by AbstractBytes; both diff and apply hand off to
 * one BinaryDeltaType, which builds results through BinaryImpl's constructor and casts.
 */
package com.dortaria.diffusion.datatype.binary.impl;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;

import net.jcip.annotations.Immutable;

/**
 * The implementation of the binary value type.
 */
@Immutable
public class BinaryImpl extends AbstractBytes implements Binary {

    /**
     * Static, so every instance shares a single delta type.
     */
    private static final BinaryDeltaType<Binary, BinaryImpl> BINARY_DELTA_TYPE =
        new BinaryDeltaType<>(BinaryImpl::new, 
             BinaryImpl.class::cast, 
             Binary.class::cast);

    public BinaryImpl(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public Binary apply(BinaryDelta delta) throws InvalidDataException {
        return BINARY_DELTA_TYPE.apply(this, delta);
    }

    @Override
    public BinaryDelta diff(Binary original) throws InvalidDataException {
        // The arguments are swapped on purpose: this value is the target, so the delta turns
        // original into this.
        return BINARY_DELTA_TYPE.diff(original, this);    
    }

}
