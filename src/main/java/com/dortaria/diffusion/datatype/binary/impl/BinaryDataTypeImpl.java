/*
 * Binary data type built on AbstractDataType, registering the name "binary", the value and
 * implementation classes, BinaryImpl's constructor as factory, casts each way, an empty map and a
 * true flag.
 */
package com.dortaria.diffusion.datatype.binary.impl;

import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;

import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * The implementation of the binary datatype.
 */
@Immutable
public final class BinaryDataTypeImpl 
    extends AbstractDataType<Binary, BinaryImpl>
    implements BinaryDataType {

    public BinaryDataTypeImpl() {
        super(
            "binary",
            Binary.class,
            BinaryImpl.class,
            BinaryImpl::new,
            BinaryImpl.class::cast,
            Binary.class::cast,
            Collections.emptyMap(),
            true);
    }

    /**
     * Every Binary value is accepted, so validate never throws.
     */
    @Override
    public void validate(Binary value) {
        // Validation is irrelevant for binary
    }

}
