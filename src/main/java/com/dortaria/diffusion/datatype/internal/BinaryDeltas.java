package com.dortaria.diffusion.datatype.internal;

/**
 * Useful implementations of binary deltas.
 *
 */
public final class BinaryDeltas {

    /**
     * The "No change" delta.
     */
    public static final InternalBinaryDelta NO_CHANGE =
            new BinaryDeltaImpl(new byte[] {(byte) 0xF6}, 0, 1);

    /**
     * Private constructor to prevent instantiation.
     */
    private BinaryDeltas() {
    }
}
