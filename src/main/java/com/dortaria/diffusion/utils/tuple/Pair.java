package com.dortaria.diffusion.utils.tuple;

import java.util.Objects;

/**
 * An immutable pair of values, either of which may be null.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public final class Pair<A, B> {

    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Creates a pair.
     *
     * @param first the first value
     * @param second the second value
     * @return the pair
     */
    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    /**
     * @return the first value
     */
    public A getFirst() {
        return first;
    }

    /**
     * @return the second value
     */
    public B getSecond() {
        return second;
    }

    @Override
    public int hashCode() {
        // Null-safe: a null value hashes as 0, so Pair.of(null, null) hashes to 0 and Pair.of(1,
        // 2) to 31 * 1 + 2 = 33.
        return 31 * Objects.hashCode(first) + Objects.hashCode(second);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Type parameters are erased, so pairs with equal values are equal whatever their declared
        // types.
        if (!(obj instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
