package com.dortaria.diffusion.utils.math;

/**
 * Maths-related utility functions.
 *
 */
public final class DiffusionMath {

    private DiffusionMath() {
    }

    /**
     * Finds the next power-of-two value greater than or equal to the given value.
     * <p>
     * Examples:
     * <pre>
     * findNextPowerOfTwo(128) == 128
     * findNextPowerOfTwo(127) == 128
     * findNextPowerOfTwo(129) == 256
     * </pre>
     *
     * @param value
     * @return An integer in the set { 2**n: n &gt;= 0 }
     */
    public static int findNextPowerOfTwo(int value) {
        // Anything above 2^30 would need 2^31, which overflows int. A value of 0 gives 1 <<
        // highestBit(-1), which is 1 << 32, and Java masks the shift to 1 << 0, so the result is
        // 1.
        if (value < 0 || value > (1 << 30)) {
            throw new IllegalArgumentException(Integer.toString(value));
        }
        // Subtracting one makes exact powers map to themselves. For 128, highestBit(127) is 7,
        // giving 128. For 129, highestBit(128) is 8, giving 256.
        return 1 << highestBit(value - 1);
    }

    /**
     * Finds the next power-of-two value greater than or equal to the given value.
     * <p>
     * Examples:
     * <pre>
     * findNextPowerOfTwo(128) == 128
     * findNextPowerOfTwo(127) == 128
     * findNextPowerOfTwo(129) == 256
     * </pre>
     *
     * @param value
     * @return An integer in the set { 2**n: n &gt;= 0 }
     */
    public static long findNextPowerOfTwo(long value) {
        // The limit is 2^62 because 2^63 overflows long. A value of 0 gives 1L << 64, which Java
        // masks to 1.
        if (value < 0 || value > (1L << 62)) {
            throw new IllegalArgumentException(Long.toString(value));
        }
        return 1L << highestBit(value - 1L);
    }

    /**
     * Finds the highest bit of a value.
     * <p>
     * Examples:
     * <pre>
     * highestBit(128) == 8
     * highestBit(127) == 7
     * </pre>
     *
     * @param value
     * @return An integer in the set { r: r &gt;= 0 }
     */
    public static int highestBit(int value) {
        // This is the 1-based position of the top set bit, with 0 for zero. A negative value gives
        // 32.
        return 32 - Integer.numberOfLeadingZeros(value);
    }

    /**
     * Finds the highest bit of a value.
     * <p>
     * Examples:
     * <pre>
     * highestBit(128) == 8
     * highestBit(127) == 7
     * </pre>
     *
     * @param value
     * @return An integer in the set { r: r &gt;= 0 }
     */
    public static int highestBit(long value) {
        return 64 - Long.numberOfLeadingZeros(value);
    }

    /**
     * Finds an approximate square root of a value.
     * <p>
     * The result may be exact if the value is an exact-power of four.
     * <p>
     * Examples:
     * <p/>
     * <pre>
     * approximateSquareRoot(128) == 16     // approximate
     * approximateSquareRoot(100) == 8      // approximate
     * approximateSquareRoot(4)   == 2      // exact!
     * approximateSquareRoot(3)   == 2      // approximate
     * </pre>
     *
     * @param value
     * @return An integer in the set { s: s &gt;= 0 }
     */
    public static int approximateSquareRoot(long value) {
        if (value < 0) {
            throw new IllegalArgumentException(Long.toString(value));
        }
        if (value == 0) {
            return 0;
        }
        // The division binds before the shift, so this is 1 << (h / 2). For 100, h is 7, 7 / 2 is
        // 3, giving 8.
        return 1 << highestBit(value) / 2;
    }

    /**
     * Finds an approximate cube root of a value.
     * <p>
     * The result may be exact if the value is an exact-power of eight.
     * <p>
     * Examples:
     * <pre>
     * approximateCubeRoot(4096) == 16      // exact!
     * approximateCubeRoot(8)    == 2       // exact!
     * approximateCubeRoot(4000) == 16      // approximate
     * approximateCubeRoot(3)    == 1       // approximate
     * </pre>
     *
     * @param value
     * @return An integer in the set { s: s &gt;= 0 }
     */
    public static int approximateCubeRoot(long value) {
        if (value < 0) {
            throw new IllegalArgumentException(Long.toString(value));
        }
        if (value == 0) {
            return 0;
        }
        final int h = highestBit(value);
        // For 4000, h is 12, 12 / 3 is 4, giving 16. For 3, h is 2, 2 / 3 is 0, giving 1.
        return 1 << h / 3;
    }
}
