package com.dortaria.diffusion.topics.tree;

/**
 * Utilities for topic paths.
 *
 */
public final class TopicPathUtilities {

    /**
     * The path separator character.
     */
    public static final char PATH_SEPARATOR = '/';

    /**
     * The path separator string.
     */
    // Always returns a 1 char long String
    @SuppressWarnings("boxing")
    public static final String PATH_SEPARATOR_STRING = Character.toString(PATH_SEPARATOR);

    /**
     * Private constructor for utility class.
     */
    private TopicPathUtilities() {
        // Utility class
    }

    /**
     * Removes leading and trailing {@link #PATH_SEPARATOR}s from the given path.
     *
     * @param topicPath
     *            a topic path possibly with leading and/or trailing {@code '/'}
     *            characters.
     *
     * @return a canonical path string with no leading or trailing
     *         {@link #PATH_SEPARATOR}s.
     */
    public static String canonicalisePath(String topicPath) {
        // Removes at most one separator from each end, so "//a//" becomes "/a/".
        int len = topicPath.length();
        int st = (len > 0 && topicPath.charAt(0) == PATH_SEPARATOR) ? 1 : 0;
        // len > 1 keeps "/" from being trimmed twice; "/" becomes "".
        int end = (len > 1 && topicPath.charAt(len - 1) == PATH_SEPARATOR) ? 1
                : 0;
        return topicPath.substring(st, len - end);
    }

    /**
     * Checks that a topic path is valid. A valid topic path is a string that
     * does not contain empty components - the constraint applies that a path
     * may not begin or end with {@link #PATH_SEPARATOR} and may not contain two
     * consecutive {@link #PATH_SEPARATOR}s, where the latter indicates an empty
     * component.
     *
     * @param topicPath
     *            a topic path.
     * @return {@code true} if the topic path is valid, otherwise {@code false}.
     */
    public static boolean isValidPath(String topicPath) {
        // A single "/" fails on the first-character test; "a//b" fails because it holds an empty
        // component.
        return !topicPath.isEmpty() && topicPath.charAt(0) != PATH_SEPARATOR
                && topicPath.charAt(topicPath.length() - 1) != PATH_SEPARATOR
                && !topicPath.contains(PATH_SEPARATOR_STRING + PATH_SEPARATOR_STRING);
    }

    /**
     * Whether a path starts with its prefix.
     *
     * @param path the topic path.
     * @param prefix the prefix.
     * @return {@code true} if startsWith, {@code false} otherwise.
     */
    public static boolean startsWith(String path, String prefix) {
        // Equivalent to String.startsWith, with no component-boundary check, so "ab" starts with
        // "a".
        int prefixLen = prefix.length();
        if (path.length() < prefixLen) {
            return false;
        }
        // Compares from the last character of the prefix to the first
        for (int i = prefixLen - 1; i >= 0; i--) {
            if (path.charAt(i) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static int countParts(String str) {
        return countParts(str,0);
    }

    /**
     * Counts separators from offset plus one, so "a/b/c" at offset 0 gives 3. An offset at or past
     * the end gives 0, the same result as an empty path.
     */
    public static int countParts(String str, int offset) {
        if (offset < str.length()) {
            int n = 1;
            // Every separator adds one, so a trailing separator counts as an empty final
            // component.
            for (int i = str.indexOf('/', offset); i >= 0; i = str.indexOf('/', i + 1)) {
                n++;
            }
            return n;
        } else {
            return 0;
        }
    }
}
