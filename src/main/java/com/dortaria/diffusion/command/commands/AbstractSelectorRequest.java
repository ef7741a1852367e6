/*
 * Makes the selector expression the whole identity of a request: equality, hash code and string
 * form are final and derived only from it and the concrete class.
 */
package com.dortaria.diffusion.command.commands;

/**
 * Skeleton implementation of a selector request.
 *
 */
public abstract class AbstractSelectorRequest {

    private final String selectorExpression;


    /**
     * Constructor.
     */
    protected AbstractSelectorRequest(String topicSelectorExpression) {
        selectorExpression = topicSelectorExpression;
    }


    /**
     * Returns the selector expression used with this request.
     *
     * @return the expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }


    @Override
    public final int hashCode() {
        // Assumes a non-null expression; a null one makes both this method and equals throw.
        return selectorExpression.hashCode();
    }


    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Requires an exact class match rather than instanceof, so two different subclasses
        // holding the same expression are never equal.
        if (o != null && getClass().equals(o.getClass())) {
            AbstractSelectorRequest other = (AbstractSelectorRequest) o;
            return selectorExpression.equals(other.selectorExpression);
        }
        else {
            return false;
        }
    }


    @Override
    public final String toString() {
        // Produces the concrete subclass's simple name, then ": ", then the expression.
        return getClass().getSimpleName() + ": " + selectorExpression;
    }

}
