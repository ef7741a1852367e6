package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Package-private base class for Selector implementations.
 *
 */
@Immutable
/* package */abstract class AbstractTopicSelector implements TopicSelector {

    private final String remainder;

    private final String prefix;

    private final Type type;

    private final int hash;

    /**
     * For use by implementations as they can make assumptions regarding the
     * validity of the component elements.
     *
     * @param remainder of the selector expression after the type prefix
     * @param prefix canonical path sub-string known to start all selections
     * @param type of selector
     */
    protected AbstractTopicSelector(final String remainder, final String prefix, final Type type) {
        this.remainder = remainder;
        this.prefix = prefix;
        this.type = type;
        // The hash is worked out once at construction from the same two fields that equals
        // compares, so equal selectors hash alike.
        hash = 31 * type.hashCode() + remainder.hashCode();
    }

    @Override
    public final Type getType() {
        return type;
    }

    @Override
    public final String getPathPrefix() {
        return prefix;
    }

    @Override
    public final String getExpression() {
        // The expression is rebuilt each call from the type's prefix and the stored remainder.
        return type.getExpressionPrefix() + remainder;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Exact class comparison means selectors of different subclasses are never equal, even
        // with matching type and remainder.
        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }

        final AbstractTopicSelector other = (AbstractTopicSelector) o;
        // The prefix is left out of equality, as it is not part of the hash either.
        return type.equals(other.type) && remainder.equals(other.remainder);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        // Formats as type, colon, remainder, which is not always the same string as getExpression.
        return type + ":" + remainder;
    }
}
