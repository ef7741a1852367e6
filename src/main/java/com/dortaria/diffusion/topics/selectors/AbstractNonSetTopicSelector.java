package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import net.jcip.annotations.Immutable;

/**
 * Base class for non set selector implementations.
 *
 */
@Immutable
/* package */abstract class AbstractNonSetTopicSelector extends AbstractTopicSelector {

    /** The descendant qualifier. */
    private final DescendantQualifier descendantQualifier;

    /**
     * Construct from components.
     *
     * @param components representing the elements of a selector
     */
    /* package */ AbstractNonSetTopicSelector(SelectorComponents components) {
        // Only the qualifier is kept here; the remainder, prefix and type pass to the base class,
        // which uses the type and remainder for equality.
        this(components.getQualifier(), components.getRemainder(), components.getPrefix(), components.getType());
    }

    /**
     * Construct with parameters.
     *
     * @param descendantQualifier the descendant qualifier
     * @param remainder of the selector expression after the type prefix
     * @param prefix canonical path prefix
     * @param type of selector
     */
    private AbstractNonSetTopicSelector(
            final DescendantQualifier descendantQualifier,
            final String remainder,
            final String prefix,
            final TopicSelector.Type type) {
        super(remainder, prefix, type);
        this.descendantQualifier = descendantQualifier;
    }

    /**
     * Get the descendant qualifier.
     *
     * @return the descendant qualifier for this implementation
     */
    public final DescendantQualifier getDescendantQualifier() {
        return descendantQualifier;
    }

    @Override
    public final boolean selects(String topicPath) {
        // A null path is simply not selected rather than causing an error.
        if (topicPath == null) {
            return false;
        }

        // Paths are canonicalised first because both the prefix check and confirmSelects expect
        // canonical input.
        final String canonical = TopicPathUtilities.canonicalisePath(topicPath);
        // The cheap prefix check runs first so subclasses only see paths already known to lie
        // under the prefix.
        return sharesPrefixWithPath(canonical) && confirmSelects(canonical);
    }

    /**
     * Confirm that the selector selects the given topic path. The caller
     * guarantees that the given path is canonicalised.
     *
     * @param canonicalPath the topic path
     * @return {@code true} if the path is selected
     */
    protected abstract boolean confirmSelects(String canonicalPath);

    /**
     * Check if the given path starts with the selector's path prefix.
     *
     * @param path the topic path
     *
     * @return {@code true} if the path starts with the path prefix, {@code false} otherwise
     */
    public final boolean sharesPrefixWithPath(String path) {
        return startsWithPath(path, getPathPrefix());
    }

    /**
     * Check if {@code path} starts with {@code prefix} assuming that both
     * strings are canonical topic paths. If {@code prefix} is the empty string
     * it will also be considered a path and any other path will start with it.
     *
     * @param path the topic path
     * @param prefix the proposed topic path prefix
     * @return {@code true} if path starts with prefix, {@code false} otherwise
     */
    private static boolean startsWithPath(String path, String prefix) {
        // An empty prefix matches every path.
        if (prefix.isEmpty()) {
            return true;
        }
        final int prefixLength = prefix.length();
        // Requires the match to end at a segment boundary: with prefix "a/b", "a/b" and "a/b/c"
        // pass but "a/bc" fails, because character 3 must be '/' or the path must end there.
        return (path.length() == prefixLength || (path.length() > prefixLength && path.charAt(prefixLength) == '/'))
            && TopicPathUtilities.startsWith(path, prefix);
    }
}
