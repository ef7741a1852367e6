package com.dortaria.diffusion.io.protocol4;

/**
 * Some common constants for Protocol 4.
 */
public final class Protocol4Constants {

    /**
     * This is the byte that delimits records in a V4 packet.
     */
    public static final byte P4_RECORD_DELIMITER = 0x01;
    /**
     * This is the byte that delimits fields in a V4 record.
     */
    public static final byte P4_FIELD_DELIMITER = 0x02;

    /**
     * Holds constants only and is never instantiated.
     */
    private Protocol4Constants() {
    }

}
