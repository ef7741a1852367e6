package com.dortaria.diffusion.java7;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Stream factories which match newer Java methods.
 */
public final class Streams {

    /**
     * Only static methods; no instances.
     */
    private Streams() {
    }

    /**
     * Returns a sequential stream over a collection, as {@link Collection#stream()} does.
     */
    public static <T> Stream<T> stream(Collection<T> collection) {
        return collection.stream();
    }

    /**
     * Returns a sequential stream of the given values, as {@link Stream#of(Object[])} does.
     */
    @SafeVarargs
    public static <T> Stream<T> streamOf(T... values) {
        return Stream.of(values);
    }

    /**
     * Returns a stream of the elements of the first stream followed by those of the second, as
     * {@link Stream#concat(Stream, Stream)} does.
     */
    public static <T> Stream<T> concat(Stream<? extends T> first, Stream<? extends T> second) {
        // The result is lazy and consumes both streams. Closing it closes both.
        return Stream.concat(first, second);
    }

}
