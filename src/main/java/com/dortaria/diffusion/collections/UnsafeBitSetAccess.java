package com.dortaria.diffusion.collections;

import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.util.BitSet;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/* Iteration over the set bits of a BitSet using direct access to its internals. */
public final class UnsafeBitSetAccess {
    private static final long WORDS_FO;
    private static final long WORDS_IN_USE_FO;

    static {
        // Offsets of BitSet's private fields words and wordsInUse are looked up once. If the
        // running JDK lacks either field, class initialisation fails.
        try {
            WORDS_FO = UnsafeAccess.UNSAFE.objectFieldOffset(BitSet.class.getDeclaredField("words"));
            WORDS_IN_USE_FO = UnsafeAccess.UNSAFE.objectFieldOffset(BitSet.class.getDeclaredField("wordsInUse"));
        } catch (final NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UnsafeBitSetAccess() {
    }

    private static long[] getWords(final BitSet bs) {
        // Reads the BitSet's own word array; it is not a copy.
        return (long[]) UnsafeAccess.UNSAFE.getObject(bs, WORDS_FO);
    }

    private static int getWordsInUse(final BitSet bs) {
        return UnsafeAccess.UNSAFE.getInt(bs, WORDS_IN_USE_FO);
    }

    /**
     * 'forEach' over the set bits, choosing the dense or sparse strategy.
     *
     * @param bs the bitset
     * @param action the action
     */
    public static void forEach(final BitSet bs, final IntConsumer action) {
        final int wordsInUse = getWordsInUse(bs);

        final int cardinality = bs.cardinality();
        if (isDense(cardinality, wordsInUse)) {
            denseForEach(bs, action);
        } else {
            internalSparseForEach(wordsInUse, bs, action);
        }
    }

    private static boolean isDense(int cardinality, int wordsInUse) {
        // Dense when cardinality / 64 exceeds wordsInUse - wordsInUse / 16, that is, when nearly
        // every used word is full. With 32 words the limit is 30, so it takes at least 1984 set
        // bits of 2048. With 0 words it is never dense.
        return (cardinality >> 6) > wordsInUse - (wordsInUse >> 4);
    }

    /**
     * 'forEach' that steps over runs of set bits (dense).
     *
     * @param bs the bitset
     * @param action the action
     */
    public static void denseForEach(final BitSet bs, final IntConsumer action) {
        int j;
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(j + 1)) {
            // j is the first clear bit after the run that starts at i, so the whole run [i, j) is
            // visited with no per-bit search. The next search starts at j + 1, since j is known to
            // be clear.
            j = bs.nextClearBit(i + 1);
            for (int k = i; k < j; ++k) {
                action.accept(k);
            }
        }
    }

    /**
     * 'forEach' that steps over the words of the bitset (sparse).
     *
     * @param bs the bitset
     * @param action the action
     */
    public static void sparseForEach(final BitSet bs, final IntConsumer action) {
        internalSparseForEach(getWordsInUse(bs), bs, action);
    }

    private static void internalSparseForEach(
            final int wordsInUse,
            final BitSet bs,
            final IntConsumer action) {
        final long[] words = getWords(bs);
        // Only the first wordsInUse words are read; the array may be longer.
        for (int i = 0; i < wordsInUse; ++i) {
            final long w = words[i];
            // Word i covers bits 64 * i to 64 * i + 63; word 3 starts at bit 192.
            final int offset = i << 6;

            // A word of all ones (-1) yields all 64 indexes without scanning bits.
            if (w == -1) {
                forLong(offset, action);
            } else {
                wordForEach(offset, w, action);
            }
        }
    }

    private static void forLong(int start, final IntConsumer action) {
        for (int i = start; i < start + 64; ++i) {
            action.accept(i);
        }
    }

    private static void wordForEach(final int offset, final long word, final IntConsumer action) {
        long w = word;
        while (w != 0) {
            final int lastBit = Long.numberOfTrailingZeros(w);
            action.accept(offset + lastBit);
            // -2L << lastBit clears that bit and every lower one: 0b1010 with lastBit 1 becomes
            // 0b1000. At bit 63 the mask is 0, which ends the loop.
            w &= -2L << lastBit;
        }
    }

    /**
     * Count the set bits matching the predicate, choosing the dense or sparse strategy.
     *
     * @param bs the bitset
     * @param predicate the predicate
     * @return the number matching the predicate
     */
    public static int count(final BitSet bs, final IntPredicate predicate) {
        final int wordsInUse = getWordsInUse(bs);

        // Same dense or sparse choice as forEach; the predicate is tested once for each set bit.
        final int cardinality = bs.cardinality();
        if (isDense(cardinality, wordsInUse)) {
            return denseCount(bs, predicate);
        } else {
            return internalSparseCount(wordsInUse, bs, predicate);
        }
    }

    /**
     * {@link #count(BitSet, IntPredicate)} (dense).
     *
     * @param bs the bitset
     * @param predicate the predicate
     * @return the number matching the predicate
     */
    static int denseCount(final BitSet bs, final IntPredicate predicate) {
        int result = 0;
        int j;
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(j + 1)) {
            j = bs.nextClearBit(i + 1);
            for (int k = i; k < j; ++k) {
                result += predicate.test(k) ? 1 : 0;
            }
        }
        return result;
    }

    /**
     * {@link #count(BitSet, IntPredicate)} (sparse).
     *
     * @param bs the bitset
     * @param predicate the predicate
     * @return the number matching the predicate
     */
    static int sparseCount(final BitSet bs, final IntPredicate predicate) {
        return internalSparseCount(getWordsInUse(bs), bs, predicate);
    }

    private static int internalSparseCount(
            final int wordsInUse,
            final BitSet bs,
            final IntPredicate predicate) {
        int result = 0;
        final long[] words = getWords(bs);
        for (int i = 0; i < wordsInUse; ++i) {
            final long w = words[i];
            final int offset = i << 6;

            if (w == -1) {
                result += countLong(offset, predicate);
            } else {
                result += countWord(offset, w, predicate);
            }
        }
        return result;
    }

    private static int countLong(int start, final IntPredicate predicate) {
        int result = 0;
        for (int i = start; i < start + 64; ++i) {
            result += predicate.test(i) ? 1 : 0;
        }
        return result;
    }

    private static int countWord(
            final int offset,
            final long word,
            final IntPredicate predicate) {
        int result = 0;
        long w = word;
        while (w != 0) {
            final int lastBit = Long.numberOfTrailingZeros(w);
            result += predicate.test(offset + lastBit) ? 1 : 0;
            // Clears the lowest set bit, as in wordForEach.
            w &= -2L << lastBit;
        }
        return result;
    }
}
