package com.dortaria.diffusion.io.bytebuffer.serialisation;

import com.dortaria.diffusion.exceptions.CustomCloseLogging;

import java.io.IOException;

/**
 * Thrown when errors occur during deserialisation.
 *
 */
public class DeserialisationException extends IOException implements CustomCloseLogging {
    /**
     * Keep this fixed so serialised forms stay compatible.
     */
    private static final long serialVersionUID = -3152924449006343904L;

    private final boolean omitStackTrace;

    /**
     * Create an exception with no stack trace and no cause.
     */
    public static DeserialisationException logWithoutStackTrace(String message) {
        // The stack trace is still captured. Only getOmitStackTrace reports true.
        return new DeserialisationException(message, null, true);
    }

    /**
     * Construct a new DeserialisationException.
     *
     * @param message the exception message
     */
    public DeserialisationException(String message) {
        // The public constructors always report the stack trace.
        this(message, null, false);
    }

    /**
     * Construct a new DeserialisationException.
     *
     * @param message the exception message
     * @param cause the cause
     */
    public DeserialisationException(String message, Throwable cause) {
        this(message, cause, false);
    }

    /**
     * Creates a DeserialisationException.
     * @param message the exception message
     * @param cause a throwable
     * @param omitStackTrace if true the stack trace is omitted when logged
     */
    protected DeserialisationException(String message, Throwable cause, boolean omitStackTrace) {
        super(message, cause);
        this.omitStackTrace = omitStackTrace;
    }

    @Override
    public boolean getOmitStackTrace() {
        return omitStackTrace;
    }
}
