package com.dortaria.diffusion.multiplexer.impl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Padding for cache lines.
 */
// Unused fields are intentional; they exist for padding to prevent false sharing
@SuppressFBWarnings("UUF_UNUSED_FIELD")
/*package*/ class CacheLinePadding {

    /**
     * Fifteen longs (120 bytes) of padding placed ahead of subclass fields.
     */
    long p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15;
}
