package com.dortaria.diffusion.java7;

import java.util.function.Function;

/**
 * Functions which match Java 8 functions.
 */
public final class Functions {

    /**
     * Private constructor.
     */
    private Functions() {
    }

    /**
     * Returns its argument unchanged; useful wherever a mapping function is required but no change
     * is wanted.
     */
    public static <T> Function<T, T> identity() {
        return x -> x;
    }

}
