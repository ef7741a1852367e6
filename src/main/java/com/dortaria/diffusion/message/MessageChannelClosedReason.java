package com.dortaria.diffusion.message;

/**
 * Reason that the message channel was closed.
 */
public enum MessageChannelClosedReason {
    /**
     * The connection was closed before the channel.
     */
    CONNECTION_LOST,
    /**
     * Write error.
     */
    WRITE_ERROR,
    /**
     * Read error.
     */
    READ_ERROR,
    /**
     * The remote end requested the channel was closed.
     */
    REMOTE_CLOSE_REQUESTED,
    /**
     * The local end requested the channel is closed.
     */
    LOCAL_CLOSE_REQUESTED,
    /**
     * An unexpected error of some type occurred.
     */
    UNEXPECTED_ERROR,
    /**
     * The transport layer timed-out waiting for a retransmit.
     */
    SEQUENCE_ERROR_TIMEOUT,
    /**
     * The transport layer received a duplicate message.
     */
    SEQUENCE_ERROR_DUPLICATE,
    /**
     * The connection has been idle for too long.
     */
    IDLE_CONNECTION,
    /**
     * The server sent us a message for a session we didn't know about.
     */
    SESSION_UNKNOWN_TO_SERVER,
    /**
     * A message was too big to fit into the buffers.
     */
    MESSAGE_TOO_LARGE,
    /**
     * The buffer used for holding messages to be sent reached its limit.
     */
    MESSAGE_QUEUE_LIMIT_REACHED,
    /**
     * Some messages were not sent (and thus were lost).
     */
    MESSAGES_LOST
}
