package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.ByteBuffer;

/**
 * A deserialiser for a {@link ByteBuffer}.
 * <p>
 * It is expected that the behaviour of the buffer and the deserialiser are
 * consistent, i.e. an implementation should not attempt to perform a
 * deserialisation that requires more data than is in the buffer, if the
 * buffer is not large enough it should return
 * {@link DeserialisationResult#INSUFFICIENT_DATA} or
 * {@link DeserialisationResult#UNRECOGNISED} instead.
 * <p>
 * On completion of the deserialisation (whether or not the deserialisation was
 * successful) the buffer should be positioned just after the final byte
 * of the deserialisation.
 * <p>
 * The bytes of the array must not be modified, and it is not expected that the
 * array buffer provided be retained outside of the scope of this method.
 *
 */
@FunctionalInterface
public interface ByteBufferDeserialiser {

    /**
     * Outcome of a deserialisation that did not produce a value.
     */
    enum DeserialisationResult {
        /**
         * The deserialisation was successful.
         */
        SUCCESS,

        /**
         * The deserialisation was successful but the result of the
         * deserialisation should be ignored.
         */
        DISCARDED,

        /**
         * Not enough data is present for the deserialiser to produce any
         * meaningful response.
         */
        INSUFFICIENT_DATA,

        /**
         * The input does not represent a valid object to be recognised by the
         * deserialiser.
         */
        UNRECOGNISED;

        /**
         * Decode a value to see if it is an instance of this type.
         *
         * @param value to decode
         * @return SUCCESS if it is not an instance.
         */
        public static DeserialisationResult decode(Object value) {
            // Any other value, including null, counts as SUCCESS.
            if (value instanceof DeserialisationResult) {
                return (DeserialisationResult) value;
            }
            return SUCCESS;
        }

        /**
         * Decode a value, throwing a DeserialisationException if it is an
         * instance of this enum.
         *
         * @param value to decode
         * @return The value cast to {@code T}
         * @throws DeserialisationException if value is an instance of
         * DeserialisationResult
         */
        @SuppressWarnings("unchecked")
        public static <T> T deserialisedValue(Object value)
            throws DeserialisationException {

            if (value instanceof DeserialisationResult) {
                // The message is the constant's name, for example "INSUFFICIENT_DATA".
                throw new DeserialisationException(
                    ((DeserialisationResult) value).name());
            }
            // The cast is unchecked. A wrong T fails where the caller uses the value, not here.
            return (T) value;
        }
    }

    /**
     * Carries out the deserialisation.
     *
     * @param buffer contains the ByteBuffer to deserialise
     * @return the deserialised value, or a {@link DeserialisationResult} value
     * @throws DeserialisationException if the deserialisation of the bytes is
     * in error
     */
    Object read(ByteBuffer buffer) throws DeserialisationException;
}
