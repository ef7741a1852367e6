package com.dortaria.diffusion.comms.connection;

/**
 * Constants for protocol usage.
 *
 */
public final class ProtocolConstants {
    /**
     * Token expected at the start of some protocol messages.
     *
     */
    public static final byte PROTOCOL_BYTE = '#';

    /**
     * Prevents instantiation. This class only holds constants.
     */
    private ProtocolConstants() {
        // unused
    }
}
