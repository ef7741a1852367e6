package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import net.jcip.annotations.Immutable;

/**
 * A non-discriminating constraint.
 */
@Immutable
public final class Unconstrained implements UpdateConstraint {

    /**
     * The single instance of {@link Unconstrained}.
     */
    private static final Unconstrained INSTANCE = new Unconstrained();

    /**
     * Constructor.
     */
    private Unconstrained() {
    }

    @Override
    public UpdateConstraint and(UpdateConstraint other) {
        // Combining always builds a Conjunction with this instance first; it does not return other
        // unchanged.
        return new Conjunction(this, other);
    }

    @Override
    public String toString() {
        return "Unconstrained";
    }

    /**
     * Extract the single instance.
     *
     * @return the unique {@link Unconstrained} instance
     */
    public static Unconstrained get() {
        // The constructor is private, so every caller shares this one instance.
        return INSTANCE;
    }
}
