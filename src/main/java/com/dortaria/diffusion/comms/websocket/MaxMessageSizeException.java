package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

/**
 * Exception for any message with a length exceeding the configured maximum
 * message size.
 */
public final class MaxMessageSizeException extends DeserialisationException {

    private static final long serialVersionUID = -8090002221933383125L;

    /**
     * Create an exception.
     * @param message error message
     */
    public MaxMessageSizeException(String message) {
        super(message);
    }

    /**
     * @param message error message
     * @return {@link DeserialisationException} whose stacktrace is empty (for logging)
     */
    public static MaxMessageSizeException logWithoutStackTrace(String message) {
        // Used by the frame parser for oversized frames and fragment chains; the instance is built
        // without a stack trace.
        return new MaxMessageSizeException(message, true);
    }

    private MaxMessageSizeException(String message, boolean omitStackTrace) {
        // The cause is always null on this path.
        super(message, null, omitStackTrace);
    }
}
