package com.dortaria.diffusion.java7;

import java.util.Comparator;
import java.util.function.ToLongFunction;

/**
 * Comparator factories which match Java 8 comparator methods.
 */
public final class Comparators {

    private Comparators() {
    }

    /**
     * Returns a comparator that orders by a long key, as {@link Comparator#comparingLong} does.
     */
    public static <T> Comparator<T> comparingLong(ToLongFunction<? super T> keyExtractor) {
        // Long.compare avoids the overflow that subtracting keys could cause. The key is extracted
        // afresh on every comparison.
        return (a, b) -> Long.compare(keyExtractor.applyAsLong(a), keyExtractor.applyAsLong(b));
    }

    /**
     * Returns a comparator that orders by {@code first}, and by {@code second} where
     * {@code first} finds two values equal, as {@link Comparator#thenComparing(Comparator)} does.
     */
    public static <T> Comparator<T> thenComparing(
        Comparator<? super T> first,
        Comparator<? super T> second) {
        return (a, b) -> {
            final int result = first.compare(a, b);
            // second is consulted only when first reports a tie.
            return result != 0 ? result : second.compare(a, b);
        };
    }

}
