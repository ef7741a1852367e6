package com.dortaria.diffusion.java7;

/**
 * Java 7 replacements for newer Java methods.
 */
public final class Java7 {

    private Java7() {
    }

    public static int longHashCode(long value) {
        // Folds the high 32 bits into the low 32, so values that differ only in their upper half
        // still hash differently.
        return (int) (value ^ (value >>> 32));
    }

}
