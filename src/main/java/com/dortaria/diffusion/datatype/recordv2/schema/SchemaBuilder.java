package com.dortaria.diffusion.datatype.recordv2.schema;

/**
 * Builder for creating {@link Schema}
 * <p>
 * {@link #record}, {@link #string}, {@link #integer} and {@link #decimal} all
 * explicitly define occurrence or occurrence range.
 * <p>
 * Minimum number of occurrences == 0 OR max number of occurrences > 1 means
 * that it will inherently be a variable node. Variable nodes are those which
 * cannot be set or retrieved by a fixed index within their parent.
 *
 */
public interface SchemaBuilder {

    /**
     * Record with occurrence of 1
     *
     * @param name
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     */
    SchemaBuilder record(String name) throws SchemaViolationException;

    /**
     * Record with occurrence.
     * <p>
     * If occurs == 0 then there will be no restrictions to the number of
     * occurrences allowed.
     *
     * @param name
     * @param occurs
     *            occurrence >= 0
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     *             if a defined record already exists with the given name
     */
    SchemaBuilder record(String name, int occurs) throws SchemaViolationException;

    /**
     * Record with min/max occurrence
     * <p>
     * If max == 0 then there will be no maximum restriction
     *
     * @param name
     * @param min occurrence >= 0
     * @param max occurrence >= 0
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     *             if a defined record already exists with the given name
     */
    SchemaBuilder record(String name, int min, int max) throws SchemaViolationException;

    /**
     * String field with occurrence of 1
     *
     * @param name
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     */
    SchemaBuilder string(String name) throws SchemaViolationException;

    /**
     * String field with occurrence
     * <p>
     * If occurs == 0 then there will be no restrictions to the number of
     * occurrences allowed
     *
     * @param name
     * @param occurs
     *            occurrence >= 0
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     *             if a defined field already exists with the given name
     */
    SchemaBuilder string(String name, int occurs) throws SchemaViolationException;

    /**
     * String field with min/max occurrence
     * <p>
     * If max == 0 then there will be no maximum restriction
     *
     * @param name
     * @param min occurrence >= 0
     * @param max occurrence >= 0
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     *             if a defined field already exists with the given name
     */
    SchemaBuilder string(String name, int min, int max) throws SchemaViolationException;

    /**
     * Integer field with occurrence of 1
     *
     * @param name
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     */
    SchemaBuilder integer(String name) throws SchemaViolationException;

    /**
     * Integer field with occurrence
     * <p>
     * If occurs == 0 then there will be no restrictions to the number of
     * occurrences allowed
     *
     * @param name
     * @param occurs
     *            occurrence >= 0
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     *             if a defined field already exists with the given name
     */
    SchemaBuilder integer(String name, int occurs) throws SchemaViolationException;

    /**
     * Integer field with min/max occurrence
     * <p>
     * If max == 0 then there will be no maximum restriction
     *
     * @param name
     * @param min occurrence >= 0
     * @param max occurrence >= 0
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     *             if a defined field already exists with the given name
     */
    SchemaBuilder integer(String name, int min, int max) throws SchemaViolationException;

    /**
     * Decimal field with occurrence of 1 and scale >= 0
     *
     * @param name
     * @param scale scale >= 0
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     */
    SchemaBuilder decimal(String name, int scale) throws SchemaViolationException;

    /**
     * Decimal field with occurrence of >= 0 and scale >= 0
     *
     * If occurs == 0 then there will be no restrictions to the number of
     * occurrences allowed
     *
     * @param name
     * @param scale scale >= 0
     * @param occurs occurrence >= 0
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     *             if a defined field already exists with the given name
     */
    SchemaBuilder decimal(String name, int scale, int occurs) throws SchemaViolationException;

    /**
     * Decimal field with min/max occurrence and scale >= 0
     *
     * If max == 0 then there will be no maximum restriction
     *
     * @param name
     * @param scale scale >= 0
     * @param min occurrence >= 0
     * @param max occurrence >= 0
     * @return {@link SchemaBuilder}
     * @throws SchemaViolationException
     *             if a defined field already exists with the given name
     */
    SchemaBuilder decimal(String name, int scale, int min, int max) throws SchemaViolationException;

    /**
     * Build the schema
     *
     * @return {@link Schema}
     * @throws SchemaViolationException
     *             if minimum occurrence of any node is 0
     */
    Schema build() throws SchemaViolationException;
}
