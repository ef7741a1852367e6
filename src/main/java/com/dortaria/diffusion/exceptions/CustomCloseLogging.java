package com.dortaria.diffusion.exceptions;

/**
 * Interface implemented by exceptions to customize how they are logged.
 *
 */
public interface CustomCloseLogging {
    /**
     * Returns whether the stack trace should be omitted when logging.
     *
     * @return whether the stack trace should be omitted when logging
     */
    boolean getOmitStackTrace();
}
