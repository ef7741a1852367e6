/*
 * Defines the string primitive type, writing text as a CBOR text string whose header carries the
 * UTF-8 byte length; unlike the numeric types it enables binary delta.
 */
package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.mqtt.MQTTUTF8;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the primitive string data type.
 */
@Immutable
public final class StringDataTypeImpl extends PrimitiveDataTypeImpl<String> {

    /**
     * Constructor.
     */
    public StringDataTypeImpl() {
        super(
            "string",
            String.class,
            CborCodec::encodeString,
            CborCodec::decodeString,
            StringDataTypeImpl::toMQTTUTF8,
            true
        );
    }

    private static MQTTUTF8 toMQTTUTF8(byte[] bytes, int offset, int length) {
        if (isCBORNull(bytes, offset, length)) {
            return null;
        }

        try {
            // The converter wraps the text bytes that follow the header, so 0x63 followed by three
            // bytes yields those three bytes as MQTT UTF-8.
            return CborCodec.decodeString(bytes, offset, length, MQTTUTF8::new);
        }
        catch (IOException e) {
            throw new InvalidDataException(e);
        }
    }
}
