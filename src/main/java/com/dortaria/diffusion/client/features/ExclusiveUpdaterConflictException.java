package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when adding an exclusive updater fails.
 *
 * @deprecated No longer a valid exception
 *
 */
@Deprecated
public final class ExclusiveUpdaterConflictException extends SessionException {
    /**
     * Fixed serialVersionUID lets existing serialized instances still be read while the type
     * remains.
     */
    private static final long serialVersionUID = 5219543834228232271L;

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public ExclusiveUpdaterConflictException(String message) {
        super(message);
    }

}
