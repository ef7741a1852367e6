package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.datatype.internal.SupplierFromBytes;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;
import com.dortaria.diffusion.datatype.mqtt.MQTTUTF8;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Abstract base class for implementations of primitive data types.
 */
abstract class PrimitiveDataTypeImpl<V> extends AbstractDataType<V, ArrayIBytes> {

    /**
     * The CBOR representation of null.
     */
    private static final ArrayIBytes CBOR_NULL = ArrayIBytes.toArrayIBytes(new byte[] { -10 });

    /**
     * Kept so writeValue can stream straight to the caller's output without building an
     * intermediate ArrayIBytes.
     */
    private final Encoder<V> encoder;

    /**
     * Constructor.
     *
     * @param dataTypeName primitive specific type name (e.g. string or double)
     * @param valueClass enclosed type
     * @param encoder through which to pass values
     * @param decoder through which to pass bytes
     * @param toMQTTUTF8 converts serialised values to MQTT UTF-8 text
     * @param withBinaryDelta whether or not the data type supports binary delta
     */
    protected PrimitiveDataTypeImpl(
        String dataTypeName,
        Class<?> valueClass,
        Encoder<V> encoder,
        Decoder<V> decoder,
        SupplierFromBytes<MQTTUTF8> toMQTTUTF8,
        boolean withBinaryDelta) {
        super(
            dataTypeName,
            valueClass,
            ArrayIBytes.class,
            ArrayIBytes::toArrayIBytes,
            vToC(encoder),
            cToV(decoder),
            withMQTTAndJSONConverters(toMQTTUTF8),
            withBinaryDelta);

        this.encoder = encoder;
    }

    private static Map<Class<?>, SupplierFromBytes<?>> withMQTTAndJSONConverters(SupplierFromBytes<MQTTUTF8> toMQTTUTF8) {
        // A new map is built for each data type instance. The JSON converter is given the raw
        // serialised bytes.
        final Map<Class<?>, SupplierFromBytes<?>> result = new HashMap<>();
        result.put(JSON.class, JSONImpl::new);
        result.put(MQTTUTF8.class, toMQTTUTF8);
        return result;
    }

    /**
     * Helper that checks whether or not the serialised value equals CBOR_NULL.
     *
     * @param bytes the bytes
     * @param offset the offset
     * @param length the length
     *
     * @return true if and only if the serialised value equals CBOR_NULL.
     */
    protected static final boolean isCBORNull(byte[] bytes, int offset, int length) {
        // Only a value that is exactly one byte long and equal to 0xF6 counts. Longer data that
        // starts with 0xF6 does not.
        return length == 1 && bytes[offset] == (byte) -10;
    }

    @Override
    public final void writeValue(V value, OutputStream out) throws IOException {
        // Null is written as the one-byte CBOR null, so encoders never receive null.
        if (value == null) {
            CBOR_NULL.copyTo(out);
        } else {
            encoder.apply(out, value);
        }
    }

    @Override
    public final void validate(V value) {
        // nothing to do
    }

    @Override
    protected boolean isCompatible(Bytes bytes) {
        // Any AbstractBytes instance is refused, even when the superclass would accept it.
        return !(bytes instanceof AbstractBytes) && super.isCompatible(bytes);
    }

    /**
     * A functional interface for operations that accept a value and an output stream,
     * and encode the former onto the latter.
     */
    @FunctionalInterface
    protected interface Encoder<T> {
        /**
         * Encodes a value onto the given stream
         * @param stream in which to write the encoded value
         * @param value to encode
         * @throws IOException on I/O error
         */
        void apply(OutputStream stream, T value) throws IOException;
    }

    /**
     * A functional interface for operations that decode a value from a byte array.
     */
    @FunctionalInterface
    protected interface Decoder<T> {
        /**
         * Decodes a value from the given bytes.
         *
         * @param bytes from which to decode the value
         * @throws IOException on I/O error
         */
        T apply(byte[] bytes) throws IOException;
    }

    private static <V> Function<V, ArrayIBytes> vToC(Encoder<V> encoder) {
        return value -> {
            if (value == null) {
                return CBOR_NULL;
            }
            // The stream is reused per thread, so encoder.apply must not re-enter this conversion
            // on the same thread.
            final IBytesOutputStream out = threadLocalIBytesOutputStream();
            try {
                encoder.apply(out, value);
            }
            catch (IOException e) {
                // An IOException here is treated as impossible and raised as an AssertionError
                // rather than a checked error.
                throw new AssertionError(e);
            }
           return ArrayIBytes.toArrayIBytes(out.toIBytes());
        };
    }

    private static <V> Function<ArrayIBytes, V> cToV(Decoder<V> decoder) {
        return bytes -> {
            // The null check comes before decoding, so decoders never see the CBOR null byte.
            if (CBOR_NULL.equals(bytes)) {
                return null;
            }

            try {

                // The decoder gets the whole backing array and must consume all of it. The
                // decoders reject trailing bytes.
                return decoder.apply(bytes.toByteArrayInternal());
            }
            catch (IOException e) {
                // Malformed bytes become an unchecked InvalidDataException.
                throw new InvalidDataException(e);
            }
        };
    }
}
