package com.dortaria.diffusion.message;

/**
 * The options for encoding the content of a message.
 */
public enum MessageEncoding {
    /**
     * No encoding - the body is as constructed.
     */
    NO_ENCODING(0),

    /**
     * Compressed with Zlib.
     */
    ZLIB(0x80);

    private final int messageTypeFlags;

    /**
     * Reserves the top two bits of the type byte for the encoding, so type values must fit in the
     * low six bits (0 to 63).
     */
    private static final int MESSAGE_TYPE_MASK = 0xC0;

    MessageEncoding(int messageTypeFlags) {
        this.messageTypeFlags = messageTypeFlags;
    }

    /**
     * Given a message type byte (e.g. <code>MessageTypes.TOPIC_VALUE</code>),
     * add the bits corresponding to the MessageEncoding.
     *
     * @param messageType The message type
     * @return message type with the encoding bits added
     */
    public final byte encodeWithMessageTypeByte(byte messageType) {
        // For example, TOPIC_VALUE (4) with ZLIB gives 0x84. NO_ENCODING leaves the byte
        // unchanged.
        return (byte) (messageType | messageTypeFlags);
    }

    /**
     * Extracts a encoding that was created with {@link MessageEncoding#encodeWithMessageTypeByte}.
     *
     * @param messageTypeAndEncoding The message type and encoding
     * @return the encoding
     */
    public static MessageEncoding extractMessageEncoding(byte messageTypeAndEncoding) {

        final int encoding = messageTypeAndEncoding & MESSAGE_TYPE_MASK;

        // Only the exact pattern 0x80 means ZLIB. The bit patterns 0x40 and 0xC0 fall back to
        // NO_ENCODING.
        if (encoding == ZLIB.messageTypeFlags) {
            return ZLIB;
        }
        else {
            return NO_ENCODING;
        }
    }

    /**
     * Extracts a message type that was created with {@link MessageEncoding#encodeWithMessageTypeByte}.
     *
     * @param messageTypeAndEncoding The message type and encoding
     * @return message type
     */
    public static byte extractMessageType(byte messageTypeAndEncoding) {
        // Clears both encoding bits whatever their value, so 0x84 gives 4.
        return (byte) (messageTypeAndEncoding & ~MESSAGE_TYPE_MASK);
    }
}
