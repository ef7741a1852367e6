package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when handling request/response messages and the
 * other side of the conversation reject the request.
 *
 */
public final class RejectedRequestException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible. The reason becomes the
     * exception message.
     */
    private static final long serialVersionUID = -5929691074795962873L;

    /**
     * Constructor.
     *
     * @param reason The rejection reason.
     */
    public RejectedRequestException(String reason) {
        super(reason);
    }
}
