package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.gateway.Gateway;

/**
 * Functions to convert between enum and encoded byte representations.
 *
 */
public final class SchemaTypeConverter {
    /**
     * These byte values are the wire encoding, so changing or reusing one breaks peers that read
     * the existing values; a new schema type needs a new byte.
     */
    private static final EnumConverter<Gateway.SchemaType> TYPE_CONVERTER =
        new EnumConverter.Builder<>(Gateway.SchemaType.class)
            .bimap((byte) 0, Gateway.SchemaType.NONE)
            .bimap((byte) 1, Gateway.SchemaType.JSON)
            .build();

    /**
     * Holds only static functions, so it is not instantiated.
     */
    private SchemaTypeConverter() {
    }

    /**
     * @param byteValue the byte value to convert
     * @return a SchemaType for the provided byte.
     */
    public static Gateway.SchemaType fromByte(byte byteValue) {
        return TYPE_CONVERTER.fromByte(byteValue);
    }

    /**
     * @param schemaType the schema type to convert to byte.
     * @return the byte representation.
     */
    public static byte toByte(Gateway.SchemaType schemaType) {
        return TYPE_CONVERTER.toByte(schemaType);
    }
}
