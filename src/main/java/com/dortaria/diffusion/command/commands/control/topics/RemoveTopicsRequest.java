package com.dortaria.diffusion.command.commands.control.topics;

import net.jcip.annotations.Immutable;

/**
 * A single request to remove topics
 */
@Immutable
public final class RemoveTopicsRequest {

    /**
     * Must be non-null, because equals and hashCode call methods on it.
     */
    private final String selectorExpression;

    /**
     * Constructor
     * @param selectorExpression The expression to select which topics to remove
     */
    public RemoveTopicsRequest(final String selectorExpression) {
        this.selectorExpression = selectorExpression;
    }

    /**
     * Retrieve the selector expression
     * @return The selector expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compares exact classes. Equality then depends only on the selector expression.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final RemoveTopicsRequest other = (RemoveTopicsRequest) obj;
        return selectorExpression.equals(other.selectorExpression);
    }

    @Override
    public int hashCode() {
        // Seeded with 17, so a selector hash h gives 17 * 31 + h = 527 + h.
        int result = 17;
        result = result * 31 + selectorExpression.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Remove Topics :" + selectorExpression;
    }
}
