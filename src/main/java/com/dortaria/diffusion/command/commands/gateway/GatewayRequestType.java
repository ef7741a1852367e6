package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Type of gateway request.
 */
public enum GatewayRequestType {
    GET_CONFIGURATION,
    GET_STATUS,
    ;

    /**
     * The byte codes 1 and 2 are on the wire. Changing or reusing them breaks compatibility with
     * peers that already use these codes.
     */
    private static final EnumConverter<GatewayRequestType> CONVERTER =
            new EnumConverter.Builder<>(GatewayRequestType.class)
            .bimap((byte) 1, GET_CONFIGURATION)
            .bimap((byte) 2, GET_STATUS)
            .build();

    /**
     * @return gateway request type as byte
     */
    public final byte toByte() {
        return CONVERTER.toByte(this);
    }

    /**
     * @param value gateway request type as byte
     * @return gateway request type
     */
    public static GatewayRequestType fromByte(byte value) {
        return CONVERTER.fromByte(value);
    }
}
