/*
 * Decides whether a topic path matches a path pattern that has been split into one predicate per
 * path component. confirmSelects skips the selector's path prefix and counts the remaining
 * components. It then rejects the path if that count does not suit the descendant qualifier.
 * Finally it tests each predicate against the next component in turn. The predicate array is set
 * once in the constructor and is only read after that.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import net.jcip.annotations.Immutable;

/**
 * Implementation of a {@link com.dortaria.diffusion.client.topics.TopicSelector} for a path pattern
 * where the parts of the selector has been split into an array of
 * {@link AbstractTopicSelectorParserImpl.StringPredicate}
 *
 */
@Immutable
/* package */ class SplitPathPatternSelector extends
        AbstractNonSetTopicSelector {

    /**
     * One predicate per expected component after the prefix; index i is tested against component i
     * of the suffix.
     */
    private final AbstractTopicSelectorParserImpl.StringPredicate[] predicates;

    /**
     * Constructor.
     */
    /* package */ SplitPathPatternSelector(
        AbstractTopicSelectorParserImpl.StringPredicate[] predicates,
        String[] literals,
        SelectorComponents components) {
        super(components);
        this.predicates = predicates;
    }

    @Override
    public final boolean confirmSelects(String topicPath) {
        // Only the prefix length is used here, so the path's actual prefix characters are never
        // compared.
        int start = suffixStart();
        // Example: prefix "a" and path "a/b/c" give start 2, and counting from there finds one
        // separator, so the count is 2.
        int numComponentsInPath = TopicPathUtilities.countParts(topicPath, start);
        // MATCH needs exactly one component per predicate. DESCENDANTS_OF_MATCH needs at least one
        // extra component. Any other qualifier accepts equal or more.
        switch (getDescendantQualifier()) {
            case MATCH:
                if (numComponentsInPath != predicates().length) {
                    return false;
                }
                break;
            case DESCENDANTS_OF_MATCH:
                if (numComponentsInPath <= predicates().length) {
                    return false;
                }
                break;
            default:
                if (numComponentsInPath < predicates().length) {
                    return false;
                }
                break;
        }

        // With more components than predicates, the loop ends before the last component is
        // reached, and trailing components are accepted without being tested.
        for (AbstractTopicSelectorParserImpl.StringPredicate predicate : predicates()) {
            int separatorIndex = topicPath.indexOf('/', start);
            // The count check guarantees this branch is only reached at the final predicate when
            // counts are equal.
            if (separatorIndex == -1) { //last one
                return predicate.test(topicPath, start, topicPath.length());
            }
            if (!predicate.test(topicPath, start, separatorIndex)) {
                return false;
            }
            start = separatorIndex + 1;
        }
        return true;
    }

    /**
     * Skips the prefix and its following separator, so prefix "a/b" gives 4; an empty prefix means
     * the pattern starts at index 0.
     */
    private int suffixStart() {
        String prefix = getPathPrefix();
        return prefix.isEmpty() ? 0 : prefix.length() + 1;
    }

    protected final AbstractTopicSelectorParserImpl.StringPredicate[] predicates() {
        return predicates;
    }
}
