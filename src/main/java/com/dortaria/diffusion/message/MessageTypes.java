package com.dortaria.diffusion.message;

/**
 * Message types supported by the system.
 */
public final class MessageTypes {

    public static final byte SERVICE_REQUEST            =  0;
    public static final byte PROTOCOL_9_SERVICE_RESPONSE     =  1;
    public static final byte PROTOCOL_9_SERVICE_ERROR     =  2;
    public static final byte TOPIC_VALUE                =  4;
    public static final byte TOPIC_DELTA                =  5;
    public static final byte SERVICE_RESPONSE           =  6;
    public static final byte SERVICE_ERROR              =  7;
    public static final byte LOAD                       = 20;
    public static final byte DELTA                      = 21;
    public static final byte ABORT                      = 28;
    public static final byte CLOSE                      = 29;
    public static final byte MQTT_VALUE                 = 36;

    // Each message type is mapped into an array of strings
    // indexed by the messages types shown above.
    private static final String[] DESCRIPTIONS = new String[256];

    static {
        DESCRIPTIONS[SERVICE_REQUEST]           = "SERVICE_REQUEST";
        DESCRIPTIONS[PROTOCOL_9_SERVICE_RESPONSE] = "P9_SERVICE_RESPONSE";
        DESCRIPTIONS[PROTOCOL_9_SERVICE_ERROR]    = "P9_SERVICE_ERROR";
        DESCRIPTIONS[SERVICE_RESPONSE]          = "SERVICE_RESPONSE";
        DESCRIPTIONS[SERVICE_ERROR]             = "SERVICE_ERROR";
        DESCRIPTIONS[TOPIC_VALUE]               = "TOPIC_VALUE";
        DESCRIPTIONS[TOPIC_DELTA]               = "TOPIC_DELTA";
        DESCRIPTIONS[ABORT]                     = "ABORT";
        DESCRIPTIONS[CLOSE]                     = "CLOSE";
    }

    /**
     * Helper method for obtaining the string name for a message type.
     *
     * @param messageType the message type.
     * @return the string name of the message type, or "unknown" if the message
     *         type has no name.
     */
    static String getMessageTypeName(byte messageType) {
        // Masking maps negative bytes to 128 to 255, so no index is out of range. Types without an
        // entry, such as LOAD, DELTA and MQTT_VALUE, give "unknown".
        String s = DESCRIPTIONS[(messageType & 0xFF)];
        return s != null ? s : "unknown";
    }

    private MessageTypes() {
    }

}
