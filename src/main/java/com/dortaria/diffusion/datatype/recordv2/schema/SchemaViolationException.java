package com.dortaria.diffusion.datatype.recordv2.schema;

/**
 * Indicates that an operation would violate a schema, or that a value does not conform to it.
 */
public final class SchemaViolationException extends RuntimeException {

    /**
     * Changing this value stops serialised instances written before the change from deserialising.
     */
    private static final long serialVersionUID = 5703518735926401398L;

    /**
     * Constructor.
     *
     * @param message the message
     */
    public SchemaViolationException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause the cause
     */
    public SchemaViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
