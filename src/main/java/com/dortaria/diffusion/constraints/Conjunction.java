/*
 * Immutable flat list of update constraints that must all hold. The two-argument constructor,
 * reached through each constraint's and method, splices in the members of any Conjunction operand
 * instead of nesting it, so (a and b) and c holds [a, b, c]. It then rejects any list with more
 * than one constraint on the topic itself. The collection constructor copies the given collection
 * into an array as it stands. equals and hashCode compare the arrays element by element, in order.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A conjunction of <code>UpdateConstraint</code>s.
 *
 */
@Immutable
public final class Conjunction implements UpdateConstraint {

    private final UpdateConstraint[] constraints;

    /**
     * Constructor.
     *
     * @param left LHS constraint
     * @param right RHS constraint
     */
    Conjunction(UpdateConstraint left, UpdateConstraint right) {
        // Example: left [a, b] and right [c, d] give the four-element array [a, b, c, d]. Order is
        // preserved, which matters for equals.
        if (left instanceof Conjunction && right instanceof Conjunction) {
            final UpdateConstraint[] leftConstraints = ((Conjunction) left).constraints;
            final UpdateConstraint[] rightConstraints = ((Conjunction) right).constraints;
            constraints = new UpdateConstraint[leftConstraints.length + rightConstraints.length];
            System.arraycopy(leftConstraints, 0, constraints, 0, leftConstraints.length);
            System.arraycopy(rightConstraints, 0, constraints, leftConstraints.length, rightConstraints.length);
        } else if (left instanceof Conjunction) {
            final UpdateConstraint[] leftConstraints = ((Conjunction) left).constraints;
            constraints = new UpdateConstraint[leftConstraints.length + 1];
            System.arraycopy(leftConstraints, 0, constraints, 0, leftConstraints.length);
            constraints[leftConstraints.length] = right;
        } else if (right instanceof Conjunction) {
            final UpdateConstraint[] rightConstraints = ((Conjunction) right).constraints;
            constraints = new UpdateConstraint[rightConstraints.length + 1];
            constraints[0] = left;
            System.arraycopy(rightConstraints, 0, constraints, 1, rightConstraints.length);
        } else {
            constraints = new UpdateConstraint[2];
            constraints[0] = left;
            constraints[1] = right;
        }
        // Runs after flattening, so topic constraints brought in from a nested Conjunction are
        // counted as well.
        checkSatisfiability(constraints);
    }

    /**
     * Constructor.
     *
     * @param constraints the collection of constraints
     */
    Conjunction(Collection<UpdateConstraint> constraints) {
        // toArray produces a new array, so later changes to the collection do not reach this
        // instance.
        this.constraints = constraints.toArray(new UpdateConstraint[0]);
    }

    /**
     * @return a list view of the constraints
     */
    public List<UpdateConstraint> getConstraints() {
        // Arrays.asList returns a fixed-size list backed by the internal array, without copying
        // it.
        return Arrays.asList(constraints);
    }

    @Override
    public UpdateConstraint and(UpdateConstraint other) {
        return new Conjunction(this, other);
    }

    @Override
    public String toString() {
        return "Conjunction" + Arrays.toString(constraints);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Conjunction that = (Conjunction) o;

        return Arrays.equals(constraints, that.constraints);

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(constraints);
    }

    /**
     * Example: [Locked, NoValue, BinaryValue] throws at BinaryValue because NoValue was already
     * seen. Locked is not a topic constraint, so any number of Locked constraints may appear.
     */
    private static void checkSatisfiability(UpdateConstraint[] constraints) {
        UpdateConstraint previousConstraintOnTopic = null;
        for (final UpdateConstraint constraint : constraints) {
            if (isConstraintOnTopic(constraint)) {
                if (previousConstraintOnTopic != null) {
                    throw new IllegalArgumentException("Multiple topic constraints found: " + previousConstraintOnTopic + " and " + constraint);
                }
                previousConstraintOnTopic = constraint;
            }
        }
    }

    /**
     * Only these four types count as topic constraints, and PartialJSON covers every
     * implementation of that interface, including PartialJSONImpl.
     */
    private static boolean isConstraintOnTopic(UpdateConstraint constraint) {
        return
            constraint instanceof NoTopic ||
            constraint instanceof BinaryValue ||
            constraint instanceof NoValue ||
            constraint instanceof PartialJSON;
    }
}
