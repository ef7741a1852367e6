/*
 * Defines the double primitive type, writing values as a 9-byte CBOR float through CborCodec and
 * relying on the base class for null handling and converter setup; the MQTT converter renders the
 * decoded double as decimal text.
 */
package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.mqtt.MQTTUTF8;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the primitive double data type.
 */
@Immutable
public final class DoubleDataTypeImpl extends PrimitiveDataTypeImpl<Double> {

    /**
     * Constructor.
     */
    public DoubleDataTypeImpl() {
        // The final false disables binary delta for this type.
        super(
            "double",
            Double.class,
            CborCodec::encodeDouble,
            CborCodec::decodeDouble,
            DoubleDataTypeImpl::toMQTTUTF8,
            false
        );
    }

    private static MQTTUTF8 toMQTTUTF8(byte[] bytes, int offset, int length) {
        if (isCBORNull(bytes, offset, length)) {
            return null;
        }

        final double value;
        try {
            // Throws unless the slice is exactly 9 bytes starting with the float type byte; the
            // IOException is rethrown unchecked.
            value = CborCodec.decodeDouble(bytes, offset, length);
        }
        catch (IOException e) {
            throw new InvalidDataException(e);
        }
        return new MQTTUTF8(CharsetUtils.stringToBytesUTF8(Double.toString(value)));
    }
}
