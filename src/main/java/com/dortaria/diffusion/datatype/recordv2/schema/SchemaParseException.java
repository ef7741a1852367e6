package com.dortaria.diffusion.datatype.recordv2.schema;

/**
 * Indicates that a schema could not be parsed.
 */
public final class SchemaParseException extends RuntimeException {

    /**
     * Kept fixed so that serialised instances still deserialise after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -2416351218330471865L;

    /**
     * Constructor.
     *
     * @param message the message
     */
    public SchemaParseException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause the cause
     */
    public SchemaParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
