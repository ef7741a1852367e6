package com.dortaria.diffusion.message;

import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

import net.jcip.annotations.Immutable;

/**
 * Exception thrown when deserialisation of a message fails.
 */
@Immutable
public class ParseMessageException extends DeserialisationException {

    private static final long serialVersionUID = -268351860661152236L;

    /**
     * Creates a new exception with the given message <em>and does not
     * generate a stack trace</em>.
     *
     * @param message the message.
     * @return the new exception
     */
    public static ParseMessageException logWithoutStackTrace(String message) {
        // This returns the exception rather than throwing it. Skipping the stack trace makes it
        // cheap to create for frequent parse failures.
        return new ParseMessageException(message, null, true);
    }

    /**
     * Creates a new exception with the given text.
     *
     * @param message the text of the exception.
     */
    public ParseMessageException(String message) {
        // Public constructors always capture a stack trace. Only logWithoutStackTrace omits it.
        this(message, null, false);
    }

    /**
     * Creates a new exception with the given text.
     *
     * @param message the text of the exception.
     * @param cause wraps the exception that caused this message (if any).
     */
    public ParseMessageException(String message, Exception cause) {
        this(message, cause, false);
    }

    private ParseMessageException(String message, Exception cause, boolean omitStackTrace) {
        super(message, cause, omitStackTrace);
    }
}
