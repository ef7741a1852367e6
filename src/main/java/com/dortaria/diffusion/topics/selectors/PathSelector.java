package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicPathSelector;

import net.jcip.annotations.Immutable;

/**
 * Concrete implementation of the {@link TopicPathSelector} type for the path case.
 *
 */
@Immutable
class PathSelector
        extends AbstractNonSetTopicSelector
        implements TopicPathSelector {

    /**
     * Constructor.
     *
     * @param components the expression components
     */
    PathSelector(SelectorComponents components) {
        super(components);

        String prefix = components.getPrefix();

        // An empty canonical prefix means there is no part, e.g. ">" alone or "/".
        if (prefix.isEmpty()) {
            throw new IllegalArgumentException("Topic path must have at least one part: \""
                    + components.getRemainder() + "\"");
        }

        if (prefix.contains("//")) {
            throw new IllegalArgumentException("Topic path contains empty part: \""
                    + components.getRemainder() + "\"");
        }
    }

    @Override
    public final String getPath() {
        return getPathPrefix();
    }

    @Override
    public final boolean confirmSelects(String topicPath) {
        // selects() passes only paths starting with the selector's path, so charAt(s) is in range
        // when the lengths differ.
        int s = getPath().length();
        boolean match = s == topicPath.length();

        switch (getDescendantQualifier()) {
        case MATCH:
            return match;
        case DESCENDANTS_OF_MATCH:
            // The separator check stops "a" from selecting "ab" while still selecting "a/b".
            return !match && topicPath.charAt(s) == '/';
        default:
            // Falls through
        case MATCH_AND_DESCENDANTS:
            return match || topicPath.charAt(s) == '/';
        }
    }

}
