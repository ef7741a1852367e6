/*
 * Singleton constraint that the topic must not exist. The private constructor and get() keep a
 * single instance, so the identity-based equals and hashCode inherited from Object treat every use
 * as the same constraint.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import net.jcip.annotations.Immutable;

/**
 * Constrains that there is no topic.
 *
 */
@Immutable
public final class NoTopic implements UpdateConstraint {

    private static final NoTopic INSTANCE = new NoTopic();

    private NoTopic() {
    }

    @Override
    public UpdateConstraint and(UpdateConstraint other) {
        return new Conjunction(this, other);
    }

    @Override
    public String toString() {
        return "NoTopic";
    }

    /**
     * @return the instance
     */
    public static NoTopic get() {
        return INSTANCE;
    }

}
