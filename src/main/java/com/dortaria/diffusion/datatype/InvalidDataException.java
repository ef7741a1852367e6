package com.dortaria.diffusion.datatype;

/**
 * A runtime exception that indicates that a byte[] is an invalid value for
 * the expected type, or the value for the expected type is invalid.
 */
public final class InvalidDataException extends RuntimeException {

    /**
     * generated serial version UID
     */
    private static final long serialVersionUID = -6862099728494652227L;

    /**
     * Constructor
     * 
     * @param e exception to wrap
     */
    public InvalidDataException(Exception e) {
        // The wrapped exception becomes the cause.
        super(e);
    }

    /**
     * Constructor
     * 
     * @param s message
     */
    public InvalidDataException(String s) {
        // The string becomes the exception message.
        super(s);
    }

}
