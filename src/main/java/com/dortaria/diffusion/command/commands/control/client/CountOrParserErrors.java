package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.InvalidFilterException;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * This class holds either a count or parser errors for a filter.
 */
@ThreadSafe
@Immutable
public final class CountOrParserErrors {

    /**
     * A success holds a count and an empty error list; a failure holds the errors and a count of
     * zero. Only the list's emptiness decides hasErrors.
     */
    private final int count;
    private final List<ErrorReport> errors;

    /**
     * Constructs a new instance of the class for a successful filter
     * operation.
     *
     * @param count Number of sessions in operated upon, whether for
     *              affected, matches, or selected.
     */
    public CountOrParserErrors(int count) {
        this(count, Collections.emptyList());
    }

    /**
     * Constructs a new instance of the class for failure to parse a
     * filter expression.
     *
     * @param errors List of parser errors. Must be non-empty.
     */
    public CountOrParserErrors(List<ErrorReport> errors) {
        // An empty list here gives an instance that reads as a successful count of zero.
        this(0, errors);
    }

    /**
     * This is package-private so serialisers can restore both fields as sent, including a non-zero
     * count alongside errors.
     */
    CountOrParserErrors(int numberSent, List<ErrorReport> errors) {
        count = numberSent;
        this.errors = errors;
    }

    /**
     * @return the number of notifications sent as a result of the
     * filter operation this instance encapsulates in case of success.
     */
    public int getCount() {
        return count;
    }

    /**
     * @return number of sessions in operated upon, whether for
     * notifier, filter list, etc.
     * @throws InvalidFilterException if parser errors are available
     * from the server for this filter.
     */
    public int getCountChecked() {
        // This throws instead of returning the zero count that accompanies parser errors.
        if (!errors.isEmpty()) {
            throw new InvalidFilterException("Invalid filter", errors);
        }
        return count;
    }

    /**
     * @return {@code true} if parser errors were returned
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * @return parser errors from the filter parser in case of failure
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }


    @Override
    public int hashCode() {
        // The errors list must be non-null here and in every method that checks for errors.
        return Objects.hash(count, errors);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (null == o || getClass() != o.getClass()) {
            return false;
        }

        final CountOrParserErrors that = (CountOrParserErrors) o;
        return count == that.count
               && errors.equals(that.errors);
    }

    @Override
    public String toString() {
        return String.format("%s[%s , %s]", getClass().getSimpleName(), count, errors);
    }
}
