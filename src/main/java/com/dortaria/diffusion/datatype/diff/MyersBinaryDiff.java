package com.dortaria.diffusion.datatype.diff;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * An {@link BinaryDiff} implementation that uses Myers' algorithm.
 * <p>
 * This class maintains internal state so instances should not be shared between threads. The preferred mechanism for
 * getting a thread-local instance is to call {@link #threadLocal()}.
 *
 */
@SuppressWarnings("ThreadLocalNotStaticFinal")
@NotThreadSafe
public final class MyersBinaryDiff implements BinaryDiff {
    private static final Logger LOG = I18nLogger.getLogger(MyersBinaryDiff.class);
    /**
     * The number of iterations of the inner loop after which to 'bail out' and use an heuristic diff.
     */
    private static final int INITIAL_LIMIT = Integer.getInteger(
        "diffusion.binarydiff.initialLimit",
        Integer.getInteger(
            "diffusion.binarydiff.bailoutfactor",
            10000));

    /** Activity threshold under which maximum diff quality is used. */
    private static final int THRESHOLD_1 = Integer.getInteger(
        "diffusion.binarydiff.utilization_threshold_1",
        128);

    /** Activity threshold under which diff quality is high. */
    private static final int THRESHOLD_2 = Integer.getInteger(
        "diffusion.binarydiff.utilization_threshold_2",
        166);

    /** Activity threshold under which diff quality is moderate. */
    private static final int THRESHOLD_3 = Integer.getInteger(
        "diffusion.binarydiff.utilization_threshold_3",
        204);

    /** Activity threshold under which diff quality is low. */
    private static final int THRESHOLD_4 = Integer.getInteger(
        "diffusion.binarydiff.utilization_threshold_4",
        243);

    /**
     * The number of minor (single step) quality changes to suppress before one is reported.
     */
    private static final int MINOR_QUALITY_CHANGE_REPORT_THRESHOLD = Integer.getInteger(
        "diffusion.binarydiff.minor_quality_change_report_threshold",
        5);

    /** Key function for the forward part. */
    private static final StorageKeyFn F = StorageKeyFn.FORWARD;

    /** Key function for the reverse part. */
    private static final StorageKeyFn R = StorageKeyFn.REVERSE;

    /**
     * @return An {@link BinaryDiff} that is safe for use by the current thread only. It will typically be reused on
     *     each call by the same thread.
     */
    public static MyersBinaryDiff threadLocal() {
        return THREAD_LOCAL.get();
    }

    /**
     * {@link FastThreadLocal} for creating on-demand thread-local storage.
     */
    private static final FastThreadLocal<MyersBinaryDiff> THREAD_LOCAL =
        FastThreadLocal.<MyersBinaryDiff>withInitial(MyersBinaryDiff::new);

    /** The recent activity used to measure utilisation. */
    private final ActivityHistory history = new ActivityHistory(16, 1024L);

    /** The underlying storage for this thread-local instance. */
    private final Storage storage;

    /** The initial execution limit. */
    private final int initialLimit;

    /** The quality last logged. */
    private Quality lastReportedQuality = Quality.HIGHEST;

    /** The number of suppressed quality reports. */
    private int suppressedQualityReports = 0;

    /**
     * Don't allow construction by code in other packages.
     */
    MyersBinaryDiff() {
        this(Integer.MAX_VALUE, INITIAL_LIMIT);
    }

    /**
     * @param maximumStorage
     *          see {@link Storage#Storage(int)}
     * @param initialLimit
     *          see {@link Quality#limit(int, int, int)}
     */
    public MyersBinaryDiff(int maximumStorage, int initialLimit) {
        storage = new Storage(maximumStorage);
        this.initialLimit = initialLimit;
    }

    @Override
    public Result diff(byte[] a, int aoff, int n, byte[] b, int boff, int m, EditScript script) {
        // start() and stop() bracket every call, even one that fails its bounds check, so the time
        // spent always reaches the utilisation measure.
        history.start();
        try {
            int utilisation = history.utilisation();
            Quality quality = qualityForUtilisation(utilisation);
            reportQualityChanges(utilisation, quality);
            return diff(a, aoff, n, b, boff, m, script, quality);
        } finally {
            history.stop();
        }
    }

    /**
     * Log changes in {@link Quality}, optionally ignoring minor changes.
     *
     * @param utilisation the current history utilisation
     * @param quality the new {@link Quality} level
     */
    private void reportQualityChanges(int utilisation, Quality quality) {
        if (LOG.isInfoEnabled()) {
            // Ordinals run from HIGHEST (0) to LOWEST (4), so a negative difference means quality
            // is rising.
            int qualityDifference = quality.ordinal() - lastReportedQuality.ordinal();
            if (qualityDifference == 0) { // no change to report
                return;
            }

            if (qualityDifference == 1 || qualityDifference == -1) { // minor change
                // A one-step change is logged only when MINOR_QUALITY_CHANGE_REPORT_THRESHOLD of
                // them have been counted since the last report. With the default of 5, the first
                // four are dropped. Larger jumps are logged at once.
                if (++suppressedQualityReports < MINOR_QUALITY_CHANGE_REPORT_THRESHOLD) {
                    return;
                }
            }

            // Change in quality we want to report
            LOG.info("BINARY_DIFF_CPU_MONITORING",
                    qualityDifference < 0 ? "Increasing" : "Reducing",
                    lastReportedQuality,
                    quality,
                    100 * utilisation / 255);

            lastReportedQuality = quality;
            suppressedQualityReports = 0;
        }
    }

    /**
     * @return as {@link #diff}, with an explicit {@link Quality} threshold
     */
    /* package */ Result diff(byte[] a, int aoff, int n, byte[] b, int boff, int m, EditScript script,
            Quality quality) {
        checkBounds(a, aoff, n);
        checkBounds(b, boff, m);

        CoalescingScript editScript = new CoalescingScript(script, aoff, boff);
        Execution execution = new Execution(storage, quality.limit(initialLimit, n, m), a, b, editScript);
        boolean result;
        // LOWEST keeps only the common prefix and suffix and replaces the middle. Its limit of -1
        // never reaches middleSnake.
        if (quality == Quality.LOWEST) {
            result = execution.trimPrefixAndSuffix(aoff, n, boff, m);
        } else {
            result = execution.diff(aoff, n, boff, m);
        }
        // A failed or abandoned diff, or a delegate that rejects an operation, is reported as
        // REPLACE.
        return result ? editScript.close(n, m) : Result.REPLACE;
    }

    private static void checkBounds(byte[] array, int offset, int length) {
        if (offset < 0) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " < 0");
        } else if (length < 0) {
            throw new ArrayIndexOutOfBoundsException("length " + length + " < 0");
        } else if (offset + length > array.length || offset + length < 0) {
            // check sum for overflow
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " + " + length + " > " + array.length);
        }
    }

    private static class Execution {
        private final Storage storage;
        private final int executionLimit;
        private final byte[] a;
        private final byte[] b;
        private final CoalescingScript script;

        Execution(Storage storage, int executionLimit, byte[] a, byte[] b, CoalescingScript script) {
            this.storage = storage;
            this.executionLimit = executionLimit;
            this.a = a;
            this.b = b;
            this.script = script;
        }

        boolean diff(int aoff, int n, int boff, int m) {
            try {
                return diff(aoff, n, boff, m, executionLimit);
            } catch (StackOverflowError e) {
                // This can happen when there is insufficient stack space available for the algorithm. This is not
                // supposed to occur if the execution limit is appropriately set.
                LOG.warn("BINARY_DIFF_FAILURE", a.length, b.length, executionLimit, e);
                return false;
            }
        }

        /**
         * Scan rapidly from both ends.
         */
        boolean trimPrefixAndSuffix(int aoff, int n, int boff, int m) {
            int s = afterCommonPrefix(aoff, n, boff, m);
            boolean firstOp = script.match(aoff, s);
            assert firstOp; // because there is no invalid script
            int u = beforeCommonSuffix(aoff, n, boff, m, s);
            int v = u + m - n;

            final boolean r;
            if (s == u) {
                r = script.insert(boff + s, v - s);
            } else if (s == v) {
                r =  script.delete();
            } else {
                r = noDiff(boff + s, v - s);
            }

            return r && script.match(aoff + u, n - u);
        }

        private boolean diff(int aoff, int n, int boff, int m, int limit) {
            int s = afterCommonPrefix(aoff, n, boff, m);
            return script.match(aoff, s) && diffNoPrefix(aoff, n, boff, m, s, limit);
        }

        private int afterCommonPrefix(int aoff, int n, int boff, int m) {
            int end = Math.min(n, m);
            int p;
            for (p = 0; p < end && a[aoff + p] == b[boff + p]; p++) {
                // NO-OP
            }
            return p;
        }

        private int beforeCommonSuffix(int aoff, int n, int boff, int m, int s) {
            // inclusive index of last unmatched character (exclusive index of first matched character)
            int delta = n - m;
            int end = Math.max(0, delta) + s;

            // Look backwards to prevent index < 0 issues
            int abase = aoff - 1;
            int bbase = boff - delta - 1;

            // suffix (backwards)
            int u;
            for (u = n; u > end && a[abase + u] == b[bbase + u]; u--) {
                // NO-OP
            }
            return u;
        }

        private boolean diffNoPrefix(int aoff, int n, int boff, int m) {
            return diffNoPrefix(aoff, n, boff, m, 0, executionLimit);
        }

        private boolean diffNoPrefix(int aoff, int n, int boff, int m, int s, int limit) {
            int u = beforeCommonSuffix(aoff, n, boff, m, s);
            int v = u + m - n;

            final boolean r;
            if (s == u) {
                r = script.insert(boff + s, v - s);
            } else if (s == v) {
                r = script.delete();
            } else {
                // s is the index after the common prefix, therefore a[s] != b[s]
                assert a[aoff + s] != b[boff + s];
                // u and v are exclusive indices to previous character, therefore a[u-1] != b[v-1]
                assert a[aoff + u - 1] != b[boff + v - 1];
                r = middleSnake(aoff + s, u - s, boff + s, v - s, limit);
            }

            return r && script.match(aoff + u, n - u);
        }

        private boolean diffNoSuffix(int aoff, int n, int boff, int m) {
            return diffNoSuffix(aoff, n, boff, m, executionLimit);
        }

        private boolean diffNoSuffix(int aoff, int n, int boff, int m, int limit) {
            int p = afterCommonPrefix(aoff, n, boff, m);
            if (!script.match(aoff, p)) {
                return false;
            } else if (p == n) {
                return script.insert(boff + p, m - p);
            } else if (p == m) {
                return script.delete();
            } else {
                // p is the first unmatched character, ie p-1 <= last matched position
                assert a[aoff + p] != b[boff + p];
                // n and m are one past the end, therefore a[n-1] != b[m-1]
                assert a[aoff + n - 1] != b[boff + m - 1];
                return middleSnake(aoff + p, n - p, boff + p, m - p, limit);
            }
        }

        /**
         * Callers guarantee that the first bytes of the two ranges differ and so do the last
         * bytes. The recursion in recurse and bail relies on this.
         */
        private boolean middleSnake(int aoff, int n, int boff, int m, int limit) {
            final int delta = n - m;
            final boolean odd = (delta & 1) == 1;

            // Storage is shared by every nested call. vec is read only until recurse or bail is
            // entered, because nested middleSnake calls reinitialise the same array.
            int[] vec = storage.initialise(1);
            // Forward diagonal 0 starts at (0,0). Reverse diagonal 0 is forward diagonal -delta,
            // which ends at (n,m).
            F.set(vec, 0, 0);
            R.set(vec, 0, n);

            // d is the current length
            // l is the current limit on d
            int d = 1, l = limit;
            do {
                // For speed we loop directly in D so compute the loop bounds.
                int cornerN = corner(d, n);
                int cornerM = corner(d, m);

                // Forward
                for (int k = -cornerN; k <= cornerM; k += 2) {
                    int x = F.getNext(vec, k);
                    // u is the end of the common prefix following x on this diagonal
                    int u = x + afterCommonPrefix(aoff + x, n - x, boff + x + k, m - k - x);
                    // When delta is odd, paths can only meet in the forward pass. The reverse
                    // diagonal k+delta was filled in round d-1 only if |k+delta| <= d-1.
                    if (odd && Math.abs(k + delta) <= d - 1 && u >= R.get(vec, k + delta)) {
                        return recurse(aoff, n, boff, m, x, u, k);
                    }
                    F.set(vec, k, u);
                }

                // Reverse - this is built from the end of the strings backwards
                for (int k = -cornerM; k <= cornerN; k += 2) {
                    int u = R.getNext(vec, k);
                    int kd = k - delta;
                    // x is the start of the common suffix ending at u on this diagonal
                    int x = beforeCommonSuffix(aoff, u, boff, u + kd, 0);
                    // When delta is even, the overlap is detected in the reverse pass against
                    // forward values from this round.
                    if (!odd && Math.abs(kd) <= d && x <= F.get(vec, kd)) {
                        return recurse(aoff, n, boff, m, x, u, kd);
                    }
                    R.set(vec, k, x);
                }

                // Every 64 steps check for slow progress
                if (d % 64 == 0 && slowProgress(vec, n, m, cornerN, cornerM, d)) {
                    l -= 3 * 16;
                } else if (d > l) {
                    return bail(vec, aoff, n, boff, m, cornerN, cornerM, l);
                }
                d++;
                assert d <= ((long) n + (long) m) / 2 + 1;
            } while ((vec = storage.extend(d)) != null);

            // Storage ran out before the paths met; the caller turns this into REPLACE.
            return false;
        }

        /**
         * Estimates how much work the algorithm is doing, compared to communication complexity (which corresponds to
         * the number of corners).
         *
         * @return true if both combined are too similar to d^1.5, i.e. little global progress so far
         */
        private static boolean slowProgress(int[] vec, int n, int m, int cornerN, int cornerM, int d) {
            // Forward
            long xyforward = bestForward(vec, n, m, cornerN, cornerM);
            // Reverse
            final long xyreverse = bestReverse(vec, n, m, cornerN, cornerM);

            int fbest = x(xyforward) + y(xyforward);
            int rbest = n + m - x(xyreverse) - y(xyreverse);

            int progress = fbest + rbest;
            // For example, at d = 64 the bound is about 8 * 64 = 512 combined steps.
            return progress < DiffusionMath.approximateSquareRoot(d) * d;
        }

        /**
         * Return packed (x,y) point being the furthest end point on its k-diagonal.
         * <p>
         * Bounding box is defined by <tt>(0,0)</tt> to <tt>(n,m)</tt>.
         */
        private static long bestForward(int[] vec, int n, int m, int cornerN, int cornerM) {
            // Forward
            int xforward = 0, yforward = 0;
            for (int k = -cornerN; k <= cornerM; k += 2) {
                // End points are clipped to x <= n and y = x + k <= m.
                int x = Math.min(Math.min(F.get(vec, k), n), m - k);
                int y = x + k;
                if (x + y > xforward + yforward) {
                    xforward = x;
                    yforward = y;
                }
            }
            return intsToLong(xforward, yforward);
        }

        /**
         * Return packed (x,y) point being the shallowest k-diagonal end point.
         * <p>
         * Bounding box is defined by (0,0) to (n,m).
         */
        private static long bestReverse(int[] vec, int n, int m, int cornerN, int cornerM) {
            // Reverse
            int xreverse = n, yreverse = m;
            for (int k = -cornerM; k <= cornerN; k += 2) {
                int kd = k - (n - m);
                // Clipped so that x >= 0 and y = x + kd >= 0.
                int x = Math.max(Math.max(R.get(vec, k), 0), -kd);
                int y = x + kd;
                if (x + y < xreverse + yreverse) {
                    xreverse = x;
                    yreverse = y;
                }
            }
            return intsToLong(xreverse, yreverse);
        }

        private boolean recurse(int aoff, int n, int boff, int m, int x, int u, int k) {
            // At any recursion, either the string is smaller or a larger k is required
            assert x < n || x + k < m; // recursion on forward either on a (terminal) or b until the end
            assert u > 0 || u + k > 0; // recursion on reverse either on a (terminal) or b until the end

            // The leading part starts at this range's start and the trailing part ends at its end.
            // Both were mismatches, so the leading part needs no prefix scan and the trailing part
            // needs no suffix scan. These sub-diffs get the full execution limit again.
            return diffNoPrefix(aoff, x, boff, x + k)
                    && script.match(aoff + x, u - x)
                    && diffNoSuffix(aoff + u, n - u, boff + u + k, m - u - k);
        }

        private boolean bail(int[] vec, int aoff, int n, int boff, int m, int cornerN, int cornerM, int limit) {
            // Compute the best forward and reverse values
            long xyforward = bestForward(vec, n, m, cornerN, cornerM);
            final int xforward = x(xyforward);
            final int yforward = y(xyforward);
            final long xyreverse = bestReverse(vec, n, m, cornerN, cornerM);
            final int xreverse = x(xyreverse);
            final int yreverse = y(xyreverse);

            // The forward point lies strictly before the reverse point in both a and b, so the gap
            // between them is still a rectangle.
            if (xforward < xreverse && yforward < yreverse) {
                // Diff up to the best forward point, the gap between the two points, and from the best reverse point.
                return diffNoPrefix(aoff, xforward, boff, yforward)
                        && boundedDiff(aoff + xforward, xreverse - xforward,
                                       boff + yforward, yreverse - yforward,
                                       n, m, limit)
                        && diffNoSuffix(aoff + xreverse, n - xreverse,
                                        boff + yreverse, m - yreverse);

            }

            // Split at end that appears to have most progress.
            final int x;
            final int y;
            // Reverse progress is measured from (n,m); whichever end covered more of n + m is used
            // as the split.
            if (n + m - xreverse - yreverse > xforward + yforward) {
                x = xreverse;
                y = yreverse;
            } else {
                x = xforward;
                y = yforward;
            }

            return boundedSplitDiff(aoff, x, n, boff, y, m, limit);
        }

        /**
         * A split on the edge of the shorter side that also falls within an eighth of either end
         * of the longer side is moved to the middle of the longer side. For example, with n2 = 100
         * and m1 = 0, n1 = 10 becomes 50, but n1 = 20 is kept.
         */
        private boolean boundedSplitDiff(int aoff, int n1, int n2, int boff, int m1, int m2, int limit) {
            if (n2 > m2) {
                if ((m1 == 0 || m1 == m2) && !atLeastAnEighth(n1, n2)) {
                    return splitDiff(aoff, n2 / 2, n2, boff, m1, m2, limit / 2);
                }
            } else {
                if ((n1 == 0 || n1 == n2) && !atLeastAnEighth(m1, m2)) {
                    return splitDiff(aoff, n1, n2, boff, m2 / 2, m2, limit / 2);
                }
            }
            return splitDiff(aoff, n1, n2, boff, m1, m2);
        }

        private static boolean atLeastAnEighth(int x, int y) {
            // The long cast stops 8 * min from overflowing.
            return 8 * (long) Math.min(x, y - x) > y;
        }

        private boolean boundedDiff(int aoff, int n, int boff, int m, int totalN, int totalM, int limit) {
            // The gap gets a real search with a limit of at least 8. This happens only when both
            // sides are at least 8 long and the area is not large.
            if (Math.min(n, m) >= 8 && !largeSpace(n, m, totalN, totalM)) {
                // Significant work left in a space that is not too large, so search it with at least a small limit
                return middleSnake(aoff, n, boff, m, Math.max(8, limit));
            }
            if (limit <= 0) {
                // Always try to split so the algorithm continues to make progress.
                int n0 = n / 4;
                int n1 = n0 + n / 2;
                int m0 = m / 4;
                int m1 = m0 + m / 2;
                return noDiff(boff, m0) // NB. boff is still valid here
                        && diff(aoff + n0, n1 - n0, boff + m0, m1 - m0, limit / 2)
                        && noDiff(boff + m1, m - m1);
            }
            // Splits both sides at their midpoints and halves the limit for each half.
            return splitDiff(aoff, n / 2, n, boff, m / 2, m, limit / 2);
        }

        /**
         * Return true if the space is too large to search further.
         * <p>
         * This is a heuristic to reduce memory usage.
         */
        private static boolean largeSpace(int n, int m, int totalN, int totalM) {
            // very large nxm is large, small nxm is not
            long nm = (long) n * m;
            long totalSpace = (long) totalN * totalM;
            // the threshold grows with the total (m,n)
            long threshold = 16 * 1024 * 1024 + totalSpace / 2;
            // Because n*m can never exceed totalN*totalM, this holds only when the whole diff
            // covers at least 32 Mi cells.
            return nm >= threshold;
        }

        private boolean splitDiff(int aoff, int n1, int n2, int boff, int m1, int m2) {
            return diffNoPrefix(aoff, n1, boff, m1)
                    && diffNoSuffix(aoff + n1, n2 - n1, boff + m1, m2 - m1);
        }

        private boolean splitDiff(int aoff, int n1, int n2, int boff, int m1, int m2, int limit) {
            return diffNoPrefix(aoff, n1, boff, m1, 0, limit)
                    && diffNoSuffix(aoff + n1, n2 - n1, boff + m1, m2 - m1, limit);
        }

        private boolean noDiff(int boff, int m) {
            return script.insert(boff, m) && script.delete();
        }
    }

    /**
     * For example, d = 5 and length = 3 give 1: diagonals beyond that would leave the box.
     */
    private static int corner(int d, int length) {
        // Derivation: d is the sum of x and y, so if x is clamped to 0 or length then y is d-x.
        return d <= length ? d : 2 * length - d;
    }

    /**
     * x must be non-negative, because a negative x would be sign-extended into the y half.
     */
    private static long intsToLong(int x, int y) {
        return x + ((long) y << 32);
    }

    private static int x(long xy) {
        return (int) xy;
    }

    private static int y(long xy) {
        return (int) (xy >> 32);
    }

    /**
     * A growable vector holding the forward and reverse end points of each k-diagonal, interleaved by
     * {@link StorageKeyFn}.
     */
    private static final class Storage {
        /** The maximum storage requested (approx). */
        private final int maximum;

        /** The maximum d value that we are allowed to store. */
        private final int maximumD;

        /**
         * One past the highest key needed for the current d: 4 * (d + 1) + 3.
         */
        private int used;
        private int[] vector = new int[15];

        /**
         * @param maximum
         *          the maximum storage for a diff. This limit is approximate.
         */
        Storage(int maximum) {
            this.maximum = maximum;
            // Each increase in d uses four more entries
            maximumD = (maximum - 3) / 4;
        }

        private void fill(int start, int[] result) {
            // Starting at an index of the form 4j + 3, each group writes forward slots to -1 and
            // reverse slots to Integer.MAX_VALUE. Those sentinels make getNext prefer the
            // neighbouring diagonal that was reached.
            for (int i = start; i < used + 4; i += 4) {
                result[i + 0] = -1;
                result[i + 1] = -1;
                result[i + 2] = Integer.MAX_VALUE;
                result[i + 3] = Integer.MAX_VALUE;
            }
        }

        /**
         * Ensures that vector is sufficent for <tt>d</tt>. Automatically grows if needed.
         *
         * @return the vector
         */
        private int[] ensure(int d) {
            used = 4 * (d + 1) + 3 /* +ve and -ve*/;
            int[] result = vector;
            // The array always keeps 4 spare entries past used, because getNext reads diagonal d +
            // 1. Doubling used always satisfies this, since used >= 11.
            if (result.length < used + 4) {
                int[] bigger = Arrays.copyOf(result, used << 1);
                result = bigger;
                vector = bigger;
            }
            return result;
        }

        /**
         * Resets the vector with room for the specified value of d.
         */
        int[] initialise(int d) {
            int[] result = ensure(d);
            // Starts at 3 so keys 0 and 2 (diagonal 0) are left for middleSnake to set. Index 1 is
            // never a key.
            fill(3, result);
            return result;
        }

        /**
         * Extends the boundary to support the specified value of d
         */
        int[] extend(int d) {
            if (d <= maximumD) {
                int oldUsed = used;
                int[] result = ensure(d);
                // Resets only the new outer diagonals; values from earlier rounds are kept.
                fill(oldUsed, result);
                return result;
            } else {
                LOG.info("BINARY_DIFF_INSUFFICIENT_STORAGE", Integer.valueOf(maximum));
                return null;
            }
        }
    }

    /**
     * A function used to manipulate the storage vector.
     */
    private enum StorageKeyFn {
        FORWARD {
            @Override
            protected int key(int k) {
                // Forward keys are 0, 4, 8 for k = 0, 1, 2 and 3, 7, 11 for k = -1, -2, -3.
                // Reverse keys are the same plus 2, so the two never collide.
                return k < 0 ? -4 * k - 1 : 4 * k;
            }

            @Override
            int getNext(int[] vec, int k) {
                int left = get(vec, k + 1);
                int right = get(vec, k - 1);
                // Takes whichever neighbour reaches further in a. A tie steps from k + 1.
                if (left < right) {
                    return right;
                }
                return left + 1;
            }
        },
        REVERSE {
            @Override
            protected int key(int k) {
                return FORWARD.key(k) + 2;
            }

            @Override
            int getNext(int[] vec, int k) {
                int left = get(vec, k + 1);
                int right = get(vec, k - 1);
                // Mirror of FORWARD: takes whichever neighbour lies less far in a.
                if (left < right) {
                    return left;
                }
                return right - 1;
            }
        };

        protected abstract int key(int k);

        abstract int getNext(int[] vec, int k);

        int get(int[] v, int k) {
            return v[key(k)];
        }

        void set(int[] v, int k, int i) {
            v[key(k)] = i;
        }
    }

    /**
     * Not thread-safe script coalescing insert and match operations.
     */
    @NotThreadSafe
    private static final class CoalescingScript {
        private final EditScript delegate;
        private final int aOffset;
        private final int bOffset;

        private Op pendingOp;
        private int pendingStart;
        private int pendingLength;
        private boolean neverFlushed;

        CoalescingScript(EditScript delegate, int aOffset, int bOffset) {
            this.delegate = delegate;
            this.aOffset = aOffset;
            this.bOffset = bOffset;
            this.pendingOp = Op.NOOP;
            this.neverFlushed = true;
        }

        boolean insert(int bStart, int length) {
            return process(Op.INSERT, bStart - bOffset, length);
        }

        boolean match(int aStart, int length) {
            return process(Op.MATCH, aStart - aOffset, length);
        }

        boolean delete() {
            // A pending insert already separates the matches on either side, so it stays pending.
            // Otherwise the pending match is flushed so that the next match is not merged across
            // the deleted bytes.
            if (pendingOp == Op.INSERT) {
                return true;
            }
            boolean r = flushPending();
            pendingOp = Op.NOOP; // reset to no pending operation
            return r;
        }

        Result close(int aLength, int bLength) {
            // neverFlushed holds only while nothing but NOOP has been flushed, so at most one real
            // operation exists, still pending.
            if (neverFlushed) {
                // Only a single operation has been recorded, so detect the replace and no-change cases.
                if (pendingOp == Op.INSERT) {
                    // The whole of b is inserted
                    assert pendingStart == 0 && pendingLength == bLength : pendingLength;
                    return Result.REPLACE;
                } else if (pendingStart == 0 && pendingLength == aLength) {
                    return Result.NO_CHANGE;
                }
            }
            return flushPending() && delegate.close() ? Result.SUCCESS : Result.REPLACE;
        }

        private boolean flushPending() {
            // Once a real operation is flushed, neverFlushed stays false.
            neverFlushed &= pendingOp == Op.NOOP;
            return pendingOp.flush(delegate, pendingStart, pendingLength);
        }

        private boolean process(Op op, int start, int length) {
            // Zero-length operations are ignored. A same-kind operation is assumed to continue the
            // pending run contiguously, which is why delete() breaks runs of matches.
            if (length > 0) {
                if (pendingOp != op) {
                    if (!flushPending()) {
                        return false;
                    }
                    pendingOp = op;
                    pendingStart = start;
                    pendingLength = length;
                } else {
                    pendingLength += length;
                }
            }
            return true;
        }
    }

    private enum Op {
        INSERT {
            @Override
            boolean flush(EditScript script, int start, int length) {
                return script.insert(start, length);
            }
        },
        MATCH {
            @Override
            boolean flush(EditScript script, int start, int length) {
                return script.match(start, length);
            }
        },
        NOOP;

        boolean flush(EditScript script, int start, int length) {
            return true;
        }
    }

    /**
     * Diff quality levels, each giving the execution limit to use.
     */
    enum Quality {
        HIGHEST {
            @Override
            int limit(int defaultLimit, int n, int m) {
                return defaultLimit;
            }
        },
        HIGH {
            @Override
            int limit(int defaultLimit, int n, int m) {
                // For example, a default of 10000 with n = 1000 and m = 2000 gives 1000 >> 2 =
                // 250. The result is never below 64.
                return Math.max(Math.min(defaultLimit, Math.min(n, m)) >> 2, 64);
            }
        },
        MODERATE {
            @Override
            int limit(int defaultLimit, int n, int m) {
                // At least 64 >> 2 = 16.
                return HIGH.limit(defaultLimit, n, m) >> 2;
            }
        },
        LOW {
            @Override
            int limit(int defaultLimit, int n, int m) {
                return 1;
            }
        },
        LOWEST {
            @Override
            int limit(int defaultLimit, int n, int m) {
                return -1;
            }
        };

        abstract int limit(int defaultLimit, int n, int m);
    }

    /**
     * Get the {@link Quality} for a given utilisation value.
     *
     * @param utilisation the current history utilisation
     * @return the quality
     */
    private static Quality qualityForUtilisation(int utilisation) {
        // Utilisation is out of 255, so the default thresholds are about 50%, 65%, 80% and 95%.
        if (utilisation < THRESHOLD_1) {
            return Quality.HIGHEST;
        } else if (utilisation < THRESHOLD_2) {
            return Quality.HIGH;
        } else if (utilisation < THRESHOLD_3) {
            return Quality.MODERATE;
        } else if (utilisation < THRESHOLD_4) {
            return Quality.LOW;
        } else {
            return Quality.LOWEST;
        }
    }
}
