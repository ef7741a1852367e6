/*
 * Defines the int64 primitive type, writing longs in the shortest CBOR integer form through
 * CborCodec; the MQTT converter decodes that form and renders the long as decimal text.
 */
package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.mqtt.MQTTUTF8;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the primitive int64 data type.
 */
@Immutable
public final class Int64DataTypeImpl extends PrimitiveDataTypeImpl<Long> {

    /**
     * Constructor.
     */
    public Int64DataTypeImpl() {
        // The final false disables binary delta for int64 values.
        super(
            "int64",
            Long.class,
            CborCodec::encodeInteger,
            CborCodec::decodeInteger,
            Int64DataTypeImpl::toMQTTUTF8,
            false
        );
    }

    private static MQTTUTF8 toMQTTUTF8(byte[] bytes, int offset, int length) {
        if (isCBORNull(bytes, offset, length)) {
            return null;
        }

        final long value;
        try {
            // The slice must be exactly 1, 2, 3, 5 or 9 bytes as its header implies; for example
            // the single byte 0x21 decodes to -2.
            value = CborCodec.decodeInteger(bytes, offset, length);
        }
        catch (IOException e) {
            throw new InvalidDataException(e);
        }
        return new MQTTUTF8(CharsetUtils.stringToBytesUTF8(Long.toString(value)));
    }
}
