package com.dortaria.diffusion.exceptions;

/**
 * Superclass of all checked Diffusion exceptions.
 *
 */
public abstract class CheckedDiffusionException extends Exception {
    /**
     * Fixed so serialized instances stay compatible. Change it only when the serialized form is
     * meant to break.
     */
    private static final long serialVersionUID = 4951394510035861768L;

    /**
     * Constructs a <code>CheckedDiffusionException</code> with the specified detail message and cause.
     *
     * @param message The detail message.
     * @param cause The cause.
     */
    public CheckedDiffusionException(String message, Throwable cause) {
        // The message and cause are passed to Exception unchanged.
        super(message, cause);
    }

    /**
     * Constructs a <code>CheckedDiffusionException</code> with the specified detail message.
     *
     * @param message The detail message.
     */
    public CheckedDiffusionException(String message) {
        super(message);
    }

    /**
     * Constructs a <code>CheckedDiffusionException</code> with the specified cause.
     *
     * @param cause The cause.
     */
    public CheckedDiffusionException(Throwable cause) {
        super(cause);
    }
}
