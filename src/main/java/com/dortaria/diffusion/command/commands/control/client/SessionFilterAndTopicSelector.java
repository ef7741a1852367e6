package com.dortaria.diffusion.command.commands.control.client;

import net.jcip.annotations.Immutable;

/**
 * Request carrying a session filter and a topic selector expression.
 */
@Immutable
public final class SessionFilterAndTopicSelector {

    private final String sessionFilter;
    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param sessionFilter the session filter
     * @param selectorExpression the topic selector expression
     */
    public SessionFilterAndTopicSelector(String sessionFilter, String selectorExpression) {
        this.sessionFilter = sessionFilter;
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the session filter
     */
    public String getSessionFilter() {
        return sessionFilter;
    }

    /**
     * @return the topic selector expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public int hashCode() {
        // Both strings must be non-null. For example, filter "a" with selector "b" hashes to 31 *
        // 97 + 98 = 3105.
        return 31 * sessionFilter.hashCode() + selectorExpression.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The class is final, so instanceof admits only this class and equals stays symmetric.
        if (!(o instanceof SessionFilterAndTopicSelector)) {
            return false;
        }
        final SessionFilterAndTopicSelector other = (SessionFilterAndTopicSelector) o;
        // Both strings are compared exactly, so selectors that differ only in spacing or case are
        // unequal.
        return sessionFilter.equals(other.sessionFilter)
            && selectorExpression.equals(other.selectorExpression);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s]",
            getClass().getSimpleName(),
            sessionFilter,
            selectorExpression);
    }
}
