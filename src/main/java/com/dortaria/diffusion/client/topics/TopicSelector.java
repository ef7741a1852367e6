package com.dortaria.diffusion.client.topics;

/**
 * Implemented by the Diffusion model topic found-set. A topic selector may
 * be created using the {@link TopicSelectors}.
 * <p>
 * Supported selectors are:
 * <ul>
 * <li>Path: A topic path, e.g <b>&gt;foo</b>
 * <li>Selector set: A set of topic selectors.
 * The selector set prefix is '#', each selector within the set is prefixed by
 * its selector prefix.
 * </ul>
 *
 */
public interface TopicSelector {
    /**
     * The path type prefix '>'.
     */
    public static final char PATH_PREFIX = '>';
    /**
     * The split path pattern type prefix '?'.
     */
    public static final char SPLIT_PATH_PATTERN_PREFIX = '?';
    /**
     * The full path pattern type prefix '*'.
     */
    public static final char FULL_PATH_PATTERN_PREFIX = '*';
    /**
     * The selector set prefix '#'
     */
    public static final char SELECTOR_SET_PREFIX = '#';

    /**
     * The supported topic selector types
     *
     */
    public static enum Type {
        /**
         * Path selector.
         */
        PATH(PATH_PREFIX),
        /**
         * Split path selector.
         */
        SPLIT_PATH_PATTERN(SPLIT_PATH_PATTERN_PREFIX),
        /**
         * Full path selector.
         */
        FULL_PATH_PATTERN(FULL_PATH_PATTERN_PREFIX),
        /**
         * Selector set.
         */
        SELECTOR_SET(SELECTOR_SET_PREFIX);

        /**
         * This is the single character that leads a selector expression of this type, for example
         * '>' for a path.
         */
        private final char expressionPrefix;

        /**
         * Each constant takes its prefix from the character constants above, so the enum and those
         * constants cannot drift apart.
         */
        private Type(char expressionPrefix) {
            this.expressionPrefix = expressionPrefix;
        }

        /**
         * @return the character that prefixes this type in a selector expression
         */
        public char getExpressionPrefix() {
            return expressionPrefix;
        }
    }

    /**
     * @return the selector type
     */
    public Type getType();

    /**
     * @return the selector expression as a custom formatted query string that
     * describes the selected topic paths. This string can be parsed by
     * {@link TopicSelectors#parse(String)}.
     */
    public String getExpression();

    /**
     * Get the prefix of every topic selected by this selector.
     * <p>
     * This is the prefix up to the first wildcard character.
     *
     * @return the prefix
     */
    public String getPathPrefix();

    /**
     * Determine if a specific topic path is selected by this selector.
     *
     * @param path the topic path to test
     * @return {@code true} if the selector selects the <code>path</code>.
     */
    public boolean selects(String path);
}
