package com.dortaria.diffusion.exceptions;

/**
 * Superclass of all non-checked Diffusion exceptions.
 *
 */
public abstract class DiffusionRuntimeException extends RuntimeException {
    /**
     * Fixed so serialized instances stay compatible. Change it only when the serialized form is
     * meant to break.
     */
    private static final long serialVersionUID = -236213643962457595L;

    /**
     * Constructs a <code>DiffusionRuntimeException</code> with the specified detail message and cause.
     *
     * @param message The detail message.
     * @param cause The cause.
     */
    public DiffusionRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a <code>DiffusionRuntimeException</code> with the specified detail message.
     *
     * @param message The detail message.
     */
    public DiffusionRuntimeException(String message) {
        super(message);
    }

    /**
     * Constructs a <code>DiffusionRuntimeException</code> with the specified cause.
     *
     * @param cause The cause.
     */
    public DiffusionRuntimeException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a <code>DiffusionRuntimeException</code>.
     */
    public DiffusionRuntimeException() {
        // Has no message or cause, so getMessage() returns null.
        super();
    }
}
