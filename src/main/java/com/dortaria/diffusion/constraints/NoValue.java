/*
 * Singleton constraint that the topic must have no value. The private constructor and get() keep a
 * single instance, so the identity-based equals and hashCode inherited from Object suffice.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import net.jcip.annotations.Immutable;

/**
 * Constraint when the update has no defined value.
 *
 */
@Immutable
public final class NoValue implements UpdateConstraint {

    private static final NoValue INSTANCE = new NoValue();

    private NoValue() {
    }

    @Override
    public UpdateConstraint and(UpdateConstraint other) {
        return new Conjunction(this, other);
    }

    @Override
    public String toString() {
        return "NoValue";
    }

    /**
     * @return the instance
     */
    public static NoValue get() {
        return INSTANCE;
    }

}
