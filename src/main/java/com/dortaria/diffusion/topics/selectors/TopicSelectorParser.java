package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.List;

/**
 * Interface for classes able to parse @{@link TopicSelector} expressions
 *
 */
public interface TopicSelectorParser {

    /**
     * @param selectors A non empty list of selectors
     * @return a {@link SelectorSet} of size selectors.size()
     */
    TopicSelector selectorSet(List<? extends TopicSelector> selectors);

    /**
     * Converts a String into a TopicSelector instance.
     * @param expression to convert
     * @return the corresponding TopicSelector instance
     * @throws IllegalArgumentException if the expression is not a valid selector expression
     */
    TopicSelector parse(String expression) throws IllegalArgumentException;

    /**
     * Returns {@code true} if a string contains regex symbols.
     *
     * @param string The string.
     * @return {@code true} if the string has regex symbols.
     */
    static boolean containsRegexMetaCharacters(String string) {
        // Delegates so the parser interface and selector components share one definition of regex
        // metacharacters.
        return SelectorComponents.containsRegexMetaCharacters(string);
    }
}
