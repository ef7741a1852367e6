package com.dortaria.diffusion.comms.connection;

/**
 * Protocol version constants.
 *
 */
public enum ProtocolVersion {
    /**
     * When this.byte < PROTOCOL_9_VERSION.
     *
     */
    UNKNOWN_EARLY_VERSION(0),

    /**
     * Protocol version 9.
     *
     */
    PROTOCOL_9_VERSION(9),

    /**
     * Protocol version 10.
     *
     */
    PROTOCOL_10_VERSION(10),

    /**
     * Protocol version 11.
     *
     */
    PROTOCOL_11_VERSION(11),

    /**
     * Protocol version 12.
     *
     */
    PROTOCOL_12_VERSION(12),

    /**
     * Protocol version 13.
     *
     */
    PROTOCOL_13_VERSION(13),

    /**
     * Protocol version 14.
     *
     */
    PROTOCOL_14_VERSION(14),

    /**
     * Protocol version 15.
     *
     */
    PROTOCOL_15_VERSION(15),

    /**
     * Protocol version 16.
     *
     */
    PROTOCOL_16_VERSION(16),

    /**
     * Protocol version 17.
     *
     */
    PROTOCOL_17_VERSION(17),

    /**
     * Protocol version 18.
     *
     */
    PROTOCOL_18_VERSION(18),

    /**
     * Protocol version 19.
     *
     */
    PROTOCOL_19_VERSION(19),

    /**
     * Protocol version 20.
     *
     */
    PROTOCOL_20_VERSION(20),

    /**
     * Protocol version 21.
     *
     */
    PROTOCOL_21_VERSION(21),

    /**
     * When this.byte > PROTOCOL_21_VERSION.
     *
     */
    UNKNOWN_LATER_VERSION(127);

    /**
     * Current version equal to the latest version.
     *
     */
    public static final ProtocolVersion CURRENT_VERSION = PROTOCOL_21_VERSION;

    /**
     * The unknown markers use 0 and 127, so comparisons place them before and after every known
     * version.
     */
    private byte value;

    ProtocolVersion(int value) {
        this.value = (byte) value;
    }

    /**
     * @return the best code able to be used as a byte
     */
    public byte asByte() {
        return this.value;
    }

    /**
     * @param that the version to compare to
     * @return true if this ProtocolVersion is earlier than that
     */
    public boolean isEarlierThan(ProtocolVersion that) {
        return this.value < that.value;
    }

    /**
     * @param that the version to compare to
     * @return true if this ProtocolVersion is later than that
     */
    public boolean isLaterThan(ProtocolVersion that) {
        return this.value > that.value;
    }

    /**
     * @param that the version to compare to
     * @return whether this is at least 'as late as' that
     */
    public boolean isAtLeast(ProtocolVersion that) {
        // Equal versions count as at least.
        return !isEarlierThan(that);
    }

    /**
     * Parses a ProtocolVersion from an ASCII string describing an integer code.
     *
     * @param ascii string of an integer code of the version
     * @return the best ProtocolVersion enum value describing the given code
     */
    public static ProtocolVersion fromASCII(String ascii) {
        // Byte.parseByte throws NumberFormatException for non-numeric text or values outside
        // -128..127, so "200" fails even though fromByte would map it. "-1" parses and maps to
        // UNKNOWN_LATER_VERSION.
        return fromByte(Byte.parseByte(ascii));
    }

    /**
     * Index is value minus 9, so entries must stay contiguous and in order. A new version needs an
     * entry here, a constant above, and a CURRENT_VERSION update.
     */
    private final static ProtocolVersion[] FROM_OFFSET_BYTE = new ProtocolVersion[] {
        // Note: Needs updating if the numbering of versions above changes.
        PROTOCOL_9_VERSION, // value = 9
        PROTOCOL_10_VERSION,
        PROTOCOL_11_VERSION,
        PROTOCOL_12_VERSION,
        PROTOCOL_13_VERSION,
        PROTOCOL_14_VERSION,
        PROTOCOL_15_VERSION,
        PROTOCOL_16_VERSION,
        PROTOCOL_17_VERSION,
        PROTOCOL_18_VERSION,
        PROTOCOL_19_VERSION,
        PROTOCOL_20_VERSION,
        PROTOCOL_21_VERSION,
    };

    /**
     * Safer way to create EarlyVersions and LaterVersions than something like
     * (ProtocolVersion) Byte.valueOf(someint).
     *
     * @param b byte representing a version
     * @return the best ProtocolVersion enum value describing the given code
     */
    public static ProtocolVersion fromByte(byte b) {
        // The byte is read as unsigned, so negative bytes count as high versions. For example, -1
        // becomes 255, and 255 - 9 = 246, which is past the table, so it maps to
        // UNKNOWN_LATER_VERSION. Bytes 0 to 8 give UNKNOWN_EARLY_VERSION, and 12 maps to index 3,
        // PROTOCOL_12_VERSION.
        int v = (b & 0xFF) - PROTOCOL_9_VERSION.value;
        if (v < 0) {
            return UNKNOWN_EARLY_VERSION;
        }
        else if (v >= FROM_OFFSET_BYTE.length) {
            return UNKNOWN_LATER_VERSION;
        }
        return FROM_OFFSET_BYTE[v];
    }
}
