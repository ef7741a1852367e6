package com.dortaria.diffusion.topics.selectors;

/**
 * Enumeration of ways that the matching topic paths can be qualified by other paths.
 *
 */
enum DescendantQualifier {

    /**
     * Only paths matching are selected.
     */
    MATCH(""),

    /**
     * Paths that are descendants of the matching paths are selected.
     */
    DESCENDANTS_OF_MATCH("/"),

    /**
     * The matching paths and their descendants are selected.
     */
    MATCH_AND_DESCENDANTS("//");

    private final String suffix;

    DescendantQualifier(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Are matching paths to be included?
     *
     * @return true if matches selected; false otherwise.
     */
    boolean includesMatch() {
        // True for MATCH and MATCH_AND_DESCENDANTS.
        return !equals(DESCENDANTS_OF_MATCH);
    }

    /**
     * Are descendants of matching paths to be included?
     *
     * @return true if descendants selected; false otherwise.
     */
    boolean includesDescendants() {
        return !equals(MATCH);
    }

    /**
     * Get the selector expression suffix used to represent the qualifier.
     *
     * @return the suffix
     */
    String getSuffix() {
        // Appended when expanded split patterns are rebuilt, so it must round trip with the
        // endings parsed in SelectorComponents.
        return suffix;
    }

}
