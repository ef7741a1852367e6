package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelector.Type;
import com.dortaria.diffusion.java7.Streams;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.Collection;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Concrete implementation of the {@link TopicSelector} type for the selector set case.
 *
 * @param <T> the type of the selectors in the collection
 */
@Immutable
class SelectorSet<T extends TopicSelector> extends AbstractTopicSelector {

    private final Collection<T> selectors;

    /**
     * Constructor.
     *
     * @param selectors all of the selectors to match against
     * @param remainder the remainder of the expression
     * @param type the type of selector
     */
    SelectorSet(Collection<T> selectors, String remainder, Type type) {
        // Prefixes are not made unique here despite the parameter name; duplicates do not change
        // the common prefix.
        this(selectors, Streams.stream(selectors).map(TopicSelector::getPathPrefix).collect(Collectors.toList()),
                remainder, type);
    }

    /**
     * Constructor.
     *
     * @param selectors all of the selectors to match against
     * @param uniquePrefixes the unique prefixes of all the selectors
     * @param remainder the remainder of the expression
     * @param type the type of the selector
     */
    protected SelectorSet(Collection<T> selectors, Collection<String> uniquePrefixes, String remainder,
            Type type) {

        // The set's prefix is the longest run of whole parts shared by all members, so it bounds
        // the subtree any member can select.
        super(remainder, extractCommonPathPrefix(uniquePrefixes), type);
        this.selectors = selectors;
    }

    /**
     * Get all of the component selectors of the set.
     *
     * @return the selectors.
     */
    public final Collection<T> getComponentSelectors() {
        return selectors;
    }

    @Override
    public final boolean selects(String topicPath) {
        // Members are tried in order and the first to select wins; an empty set selects nothing.
        for (TopicSelector s : selectors) {
            if (s.selects(topicPath)) {
                return true;
            }
        }

        return false;
    }

    private static String extractCommonPathPrefix(Collection<String> prefixes) {
        // An empty collection gives the empty prefix, matching the whole tree.
        if (prefixes.isEmpty()) {
            return "";
        }

        String[][] prefixParts = new String[prefixes.size()][];
        int minimum = Integer.MAX_VALUE;
        int i = 0;
        for (String prefix : prefixes) {
            // A leading separator gives an empty first element, which compares equal across
            // prefixes.
            String[] part = prefix.split(TopicPathUtilities.PATH_SEPARATOR_STRING);
            minimum = Math.min(minimum, part.length);
            prefixParts[i++] = part;
        }

        StringBuilder composite = new StringBuilder();
        for (int j = 0; j < minimum; ++j) {
            String part = prefixParts[0][j];
            for (int k = 1; k < prefixParts.length; ++k) {
                // The common prefix stops at the first differing part, e.g. "a/b/c" and "a/b/d"
                // give "a/b", while "a/bc" and "a/bd" give "a".
                if (!part.equals(prefixParts[k][j])) {
                    return TopicPathUtilities.canonicalisePath(composite.toString());
                }
            }

            composite.append(part);
            composite.append('/');
        }

        return TopicPathUtilities.canonicalisePath(composite.toString());
    }
}
