package com.dortaria.diffusion.datatype.diff;

import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import net.jcip.annotations.NotThreadSafe;

/**
 * An object that records activity for a series of time periods
 * that are collectively referred to as the "history".
 * 
 * All time values are measured by {@link SystemTime}.
 */
@NotThreadSafe
final class ActivityHistory {
    
    /**
     * Activity time in milliseconds per bucket, used as a ring indexed by mask.
     */
    private final long[] buckets;
    private final long bucketWidth;
    private final int bucketShift;
    private final int mask;
    /**
     * Absolute bucket number, time shifted right by bucketShift, of the last start.
     */
    private long lastBucket;
    private long lastStart;
    /**
     * Running sum of all buckets; every bucket write must also update this.
     */
    private long cumulative;
    private final int normaliseShift;

    /**
     * Constructor.
     * 
     * @param bucketCount the number of buckets, this is rounded up to the
     * next power of two.
     * @param bucketMillis the widths of each bucket in milliseconds, this is
     * rounded up to the next power of two.
     */
    ActivityHistory(int bucketCount, long bucketMillis) {
        // A power-of-two width lets a bucket number be found by a shift, e.g. 100 ms becomes 128
        // and shift 7.
        bucketWidth = DiffusionMath.findNextPowerOfTwo(bucketMillis);
        bucketShift = DiffusionMath.highestBit(bucketWidth) - 1;
        int bc = DiffusionMath.findNextPowerOfTwo(bucketCount);
        // Scales the full total, width times count, down to 256; e.g. width 128 and 8 buckets give
        // 7+4-9=2, and 1024>>2=256.
        normaliseShift = bucketShift + DiffusionMath.highestBit(bc) - 9;
        buckets = new long[bc];
        // The bucket count is a power of two, so the mask wraps bucket numbers into the array.
        mask = buckets.length - 1;
    }
    
    private long bucket(long t) {
        return t >> bucketShift;
    }
    
    private int mask(long bucket) {
        return (int) (bucket & mask);
    }
    
    /**
     * Get the utilisation of all buckets, normalised to give
     * a value between {@code 0} and {@code 256} inclusive.
     * 
     * @return the utilisation value, {@code 0} indicates
     * bottom (no utilisation) and {@code 256} indicates full utilisation.
     */
    int utilisation() {
        // Swaps the current, still-filling bucket for the previous one so a partly filled bucket
        // does not drag the value down.
        long cumulativeWithoutLastBucket = cumulative 
                - buckets[mask(lastBucket)] + buckets[mask(lastBucket - 1)];
        // The int cast assumes the sum fits in an int.
        return ((int) cumulativeWithoutLastBucket) >> normaliseShift;
    }
    
    /**
     * Record the start of an activity.
     */
    void start() {
        long now = SystemTime.currentTimeMillis();
        long bucket = bucket(now);
        // Oldest bucket still inside the history window.
        long oldestBucket = bucket - buckets.length + 1;
        // Only buckets entered since the last start are cleared, at most the whole ring.
        long b = Math.max(lastBucket + 1, oldestBucket);
        while (b <= bucket) {
            int i = mask(b);
            cumulative -= buckets[i];
            buckets[i] = 0;
            b += 1;
        }
        lastBucket = bucket;
        lastStart = now;
    }
    
    /**
     * Record the stop of an activity.
     */
    void stop() {
        long now = SystemTime.currentTimeMillis();
        long t = now - lastStart;
        // Short activities all count in the bucket where they started.
        if (t < bucketWidth) {
            /* Duration accurate within a single bucket.
             * The expectation is that this will generally be the case 
             * when the bucket width is large enough compared to activity update 
             * periods to avoid excessive dilution.
             */
            cumulative += t;
            buckets[mask(lastBucket)] += t;
        }
        else {
            accumulateLarge(now);
        }
    }

    private void accumulateLarge(long now) {
        long bucket = bucket(now);
        long oldestBucket = bucket - buckets.length + 1;
        // Starting from lastBucket, every bucket the activity covered is marked as fully busy.
        long b = Math.max(lastBucket, oldestBucket);
        while (b <= bucket) {
            int i = mask(b);
            // Adjusts cumulative by the difference so it matches the new bucket value.
            cumulative += bucketWidth - buckets[i];
            buckets[i] = bucketWidth;
            b += 1;
        }
        lastBucket = bucket;
    }
    
}
