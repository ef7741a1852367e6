package com.dortaria.diffusion.client.types.serialisation;

import java.util.Objects;

/**
 * Base class for value types that wrap a single value. Two wrappers are
 * equal if they are of the same class and their wrapped values are equal.
 *
 * @param <T> the wrapped type
 */
public abstract class AbstractWrapper<T> {

    private final T wrapped;

    /**
     * Constructor.
     *
     * @param wrapped the wrapped value
     */
    protected AbstractWrapper(T wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * @return the wrapped value
     */
    protected final T getWrapped() {
        return wrapped;
    }

    @Override
    public int hashCode() {
        // A null wrapped value hashes to 0, consistent with equals treating two nulls as equal.
        return Objects.hashCode(wrapped);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class comparison means two different subclasses wrapping equal values are never
        // equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(wrapped, ((AbstractWrapper<?>) obj).wrapped);
    }

    @Override
    public String toString() {
        // For example, a subclass named Id wrapping 5 prints "Id [5]".
        return getClass().getSimpleName() + " [" + wrapped + ']';
    }
}
