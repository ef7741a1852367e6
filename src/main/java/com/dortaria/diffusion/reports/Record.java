package com.dortaria.diffusion.reports;

/**
 * A record in a report.
 *
 * @param <F> the fields type
 */
public interface Record<F extends Enum<F>> {

    /**
     * Sets the value of the given field.
     *
     * @param field the field to set
     * @param value the field value
     */
    void set(F field, String value);

    /**
     * Sets the value of the given field.
     *
     * @param field the field to set
     * @param value the field value
     */
    void set(F field, long value);

    /**
     * Sets the value of the given field.
     *
     * @param field the field to set
     * @param value the field value
     */
    void set(F field, boolean value);

    /**
     * Sets the value of the given field.
     *
     * @param field the field to set
     * @param value the field value.  This is converted to a string using {@link Object#toString()}
     */
    void set(F field, Object value);
}
