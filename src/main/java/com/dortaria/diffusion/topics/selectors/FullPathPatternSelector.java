package com.dortaria.diffusion.topics.selectors;

import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Concrete topic selector implementation for the full path pattern case.
 *
 */
@Immutable
class FullPathPatternSelector extends AbstractNonSetTopicSelector {
    private final Pattern selectsPattern;

    /**
     * Constructor.
     *
     * @param selectTreePattern the pattern used to select the tree within the topic tree.
     * @param selectsPattern the pattern used to select the topics within the tree.
     * @param components the expression components
     */
    FullPathPatternSelector(Pattern selectTreePattern, Pattern selectsPattern, SelectorComponents components) {
        // The tree pattern is not kept; only the selects pattern is used for confirmation.
        super(components);
        this.selectsPattern = selectsPattern;
    }

    @Override
    public final boolean confirmSelects(String topicPath) {
        // The qualifier is already folded into this pattern, so a full match decides selection.
        return selectsPattern.matcher(topicPath).matches();
    }

}
