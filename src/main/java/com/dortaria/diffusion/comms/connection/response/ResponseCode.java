package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.client.session.ServerInitializingException;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.nio.ByteBuffer;

/**
 * Connection response codes.
 */
public enum ResponseCode {
    /**
     * Connection request successful.
     */
    OK(100, "Connected successfully", Type.SUCCESS),

    /**
     * The server does not support the requested protocol level.
     */
    DOWNGRADE(102, "Server does not support the requested protocol level", Type.DOWNGRADE_REQUIRED),

    /**
     * Reconnection successful.
     */
    RECONNECTED(105, "Reconnected successfully", Type.SUCCESS),

    /**
     * Reconnection successful but some messages since the last one received by
     * the client from before the disconnection have been lost and will not be
     * retransmitted.
     */
    RECONNECTED_WITH_MESSAGE_LOSS(106, "Reconnected with message loss", Type.SUCCESS),

    /**
     * Permanent error: the connection is rejected due to a license limit.
     */
    LICENSE_EXCEEDED(113, "Connection rejected due to license limit", Type.FATAL),

    /**
     * Permanent error: reconnection is not supported by the connector.
     */
    RECONNECTION_UNSUPPORTED(114, "Reconnection not supported by connector", Type.FATAL),

    /**
     * Permanent error: generally some protocol error with the request.
     */
    CONNECTION_PROTOCOL_ERROR(115, "Connection failed - protocol error", Type.FATAL),

    /**
     * Permanent error: authentication failed - indicates security violation.
     */
    AUTHENTICATION_FAILED(116, "Authentication failed", Type.AUTHENTICATION),

    /**
     * Permanent error: reconnection failed because the session is unknown.
     */
    UNKNOWN_SESSION(117, "Reconnection failed - the session is unknown", Type.FATAL),

    /**
     * Permanent error: messages lost since last received by the client, the
     * client should give up reconnection and reconnect as a new session.
     */
    RECONNECTION_FAILED_MESSAGE_LOSS(118, "Reconnection failed due to message loss", Type.FATAL),

    /**
     * Temporary error: the server is not initialised and not accepting
     * connections.
     */
    REJECTED_SERVER_INITIALISING(119, "Connection rejected because the server is not ready.", Type.SERVER_INITIALIZING),

    /**
     * Permanent error.
     * The server rejected a request to connect to this server from a peer
     * engine.
     */
    PEER_CONNECTION_FAILED(0x01, "Peer connection failed", Type.FATAL),

    /**
     * Permanent error.
     * The server rejected a request to connect to that server as it
     * was the same server as the one you are connecting to.
     */
    LOOPBACK_DENIED(0x02, "Loopback connection to same server denied", Type.FATAL);

    /**
     * The byte corresponding to this.
     */
    private final byte value;

    /**
     * The message for people.
     */
    private final String message;

    /**
     * The value as an ASCII string
     */
    private final byte[] valueBytes;

    /**
     * The description of the response code
     */
    private final String description;

    /**
     * The type of response code
     */
    private final Type type;

    /**
     * The constructor.
     *
     * @param code              The byte code for the response.
     * @param message           The detailed message describing the code.
     * @param type              The type of code
     */
    private ResponseCode(final int code, final String message, final Type type) {
        // The code is narrowed to a byte, so values above 127 become negative: 113 stays 113, but
        // a code of 200 would be stored as -56.
        this.message = message;
        this.type = type;
        this.value = (byte) code;

        // The ASCII form is the signed decimal text of the byte, so 105 is written as the three
        // bytes "105".
        final String valueAsString = Byte.toString(value);
        this.valueBytes = CharsetUtils.stringToASCII(valueAsString);
        // For OK the description reads "OK - 100 Connected successfully".
        this.description = name() + " - " + valueAsString + ' ' + message;
    }

    /**
     * @return The byte value for this code.
     */
    public final byte toByte() {
        return value;
    }

    /**
     * @return the human-readable message
     */
    public final String getMessage() {
        return message;
    }

    /**
     * Write the ASCII value to the given buffer.
     * @param buffer The buffer to write the value to.
     */
    public final void putValueASCII(final ByteBuffer buffer) {
        // This writes the decimal digits as text, not the single raw byte given by toByte.
        buffer.put(valueBytes);
    }

    /**
     * @return true if this response code indicates a successful connection.
     */
    public final boolean isSuccess() {
        // Only SUCCESS-type codes count; DOWNGRADE is not a success even though its checkSuccess
        // does not throw.
        return type == Type.SUCCESS;
    }

    /**
     * Checks this response code for success, and throws an appropriate
     * exception otherwise.
     *
     * @throws SessionException in case of an error
     */
    public final void checkSuccess()
    throws SessionException {
        // Each type throws its own exception, so callers can tell authentication, initialising and
        // fatal failures apart.
        type.checkSuccess(getMessage());
    }

    /**
     * @return ToString.
     */
    @Override
    public final String toString() {
        return description;
    }

    /**
     * The types of response code
     */
    private enum Type {
        SUCCESS {
            @Override
            public void checkSuccess(final String m) {}
        },

        /**
         * A downgrade passes checkSuccess without an exception, leaving the caller to act on the
         * code.
         */
        DOWNGRADE_REQUIRED {
            @Override
            public void checkSuccess(final String m) {}
        },

        FATAL {
            @Override
            public void checkSuccess(final String m)
                throws SessionException {

                throw new SessionEstablishmentException(m);
            }
        },

        AUTHENTICATION {
            @Override
            public void checkSuccess(final String m)
                throws SessionException {

                throw new SessionSecurityException(m);
            }
        },

        /**
         * No response code currently uses TRANSIENT.
         */
        TRANSIENT {
            @Override
            public void checkSuccess(final String m)
                throws SessionException {

                throw new SessionEstablishmentTransientException(m);
            }
        },

        /**
         * Only REJECTED_SERVER_INITIALISING maps here, raising ServerInitializingException.
         */
        SERVER_INITIALIZING {
            @Override
            public void checkSuccess(final String m)
                throws SessionException {

                throw new ServerInitializingException(m);
            }
        }
        ;

        /**
         * See {@link ResponseCode#checkSuccess()}
         *
         * @param message the message to include in the error.
         * @throws SessionException in case of an error
         */
        public abstract void checkSuccess(String message)
            throws SessionException;

    }

    /**
     * Handles the conversion from {@link Byte} to {@link ResponseCode}.
     */
    private static final EnumConverter<ResponseCode> CONVERTER =
        new EnumConverter.Builder<>(ResponseCode.class)
            .bimap(OK.value, OK)
            .bimap(DOWNGRADE.value, DOWNGRADE)
            .bimap(RECONNECTED.value, RECONNECTED)
            .bimap(RECONNECTED_WITH_MESSAGE_LOSS.value, RECONNECTED_WITH_MESSAGE_LOSS)
            .bimap(LICENSE_EXCEEDED.value, LICENSE_EXCEEDED)
            .bimap(RECONNECTION_UNSUPPORTED.value, RECONNECTION_UNSUPPORTED)
            .bimap(CONNECTION_PROTOCOL_ERROR.value, CONNECTION_PROTOCOL_ERROR)
            .bimap(AUTHENTICATION_FAILED.value, AUTHENTICATION_FAILED)
            .bimap(UNKNOWN_SESSION.value, UNKNOWN_SESSION)
            .bimap(RECONNECTION_FAILED_MESSAGE_LOSS.value, RECONNECTION_FAILED_MESSAGE_LOSS)

            .bimap(PEER_CONNECTION_FAILED.value, PEER_CONNECTION_FAILED)
            .bimap(REJECTED_SERVER_INITIALISING.value, REJECTED_SERVER_INITIALISING)
            .bimap(LOOPBACK_DENIED.value, LOOPBACK_DENIED)

            .build();

    /**
     * Convert a byte to a response code.
     *
     * @param b The byte value of the response code.
     * @return The response code for the byte.
     */
    public static ResponseCode fromByte(final byte b) {
        // Every constant must be listed in CONVERTER, or its byte cannot be decoded here.
        return CONVERTER.fromByte(b);
    }
}
