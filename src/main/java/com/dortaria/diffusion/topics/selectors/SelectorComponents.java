package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector.Type;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.BitSet;

import net.jcip.annotations.Immutable;

/**
 * Parsed components of a topic selector expression.
 *
 */
@Immutable
final class SelectorComponents {

    private static final BitSet META_CHARS = new BitSet();

    static {
        // Characters with specific meaning in regular expressions
        META_CHARS.set('*');
        META_CHARS.set('.');
        META_CHARS.set('+');
        META_CHARS.set('?');
        META_CHARS.set('^');
        META_CHARS.set('$');
        META_CHARS.set('{');
        META_CHARS.set('}');
        META_CHARS.set('(');
        META_CHARS.set(')');
        META_CHARS.set('[');
        META_CHARS.set(']');
        META_CHARS.set('\\');
        META_CHARS.set('|');
    }

    private final Type type;
    private final String base;
    private final String prefix;
    private final int suffixIndex;
    private final String remainder;
    private final DescendantQualifier qualifier;

    /**
     * Create the parsed components of a selector expression.
     *
     * @param type the type of selector
     * @param remainder the remainder of the expression, which varies in meaning based on type
     * @return the parsed components
     */
    static SelectorComponents create(Type type, String remainder) {
        final String prefix;
        final DescendantQualifier qualifier;
        final String base;
        final int suffixIndex;

        if (type == Type.PATH) {
            prefix = TopicPathUtilities.canonicalisePath(remainder);
            qualifier = DescendantQualifier.MATCH;
            base = remainder;
            suffixIndex = remainder.length();
        }
        else {
            if (remainder.endsWith("//")) {
                qualifier = DescendantQualifier.MATCH_AND_DESCENDANTS;
                base = TopicPathUtilities.canonicalisePath(
                        remainder.substring(0, remainder.length() - 2));
            }
            else if (remainder.endsWith("/")) {
                qualifier = DescendantQualifier.DESCENDANTS_OF_MATCH;
                base = TopicPathUtilities.canonicalisePath(
                        remainder.substring(0, remainder.length() - 1));
            }
            else {
                qualifier = DescendantQualifier.MATCH;
                base = TopicPathUtilities.canonicalisePath(remainder);
            }

            Pair<String,Integer> prefixAndSuffixIndex = extractPathPrefixFromRegex(base);
            prefix = prefixAndSuffixIndex.getFirst();
            suffixIndex = prefixAndSuffixIndex.getSecond();
        }

        return new SelectorComponents(type, base, prefix, suffixIndex, remainder, qualifier);
    }

    private SelectorComponents(Type type, String base, String prefix, int suffixIndex, String remainder,
            DescendantQualifier qualifier) {

        this.type = type;
        this.base = base;
        this.prefix = prefix;
        this.suffixIndex = suffixIndex;
        this.remainder = remainder;
        this.qualifier = qualifier;
    }

    /**
     * Get the descendant qualifier for this selector expression.
     *
     * @return the qualifier
     */
    DescendantQualifier getQualifier() {
        return qualifier;
    }

    /**
     * Get the remainder of the original expression.
     *
     * @return the remainder
     */
    String getRemainder() {
        return remainder;
    }

    /**
     * Get a prefix of the base that matches a valid syntactic topic path.
     * For 'path' selectors the prefix is the expression.
     * This prefix will be trimmed of trailing '/' character, regardless of whether that
     * represents a 'place'-holder for a child.
     * The prefix may be the empty string
     *
     * @return a prefix of the base expression that identifies a valid syntactic topic path.
     */
    String getPrefix() {
        return prefix;
    }

    /**
     * Get a suffix of the base that is a regular expression that can select all valid topic paths
     * that fall in the subtree identified by the prefix.
     * This suffix will NOT considered to start with a '/' character.
     *
     * @return the suffix of the base expression that identifies the possible child topic paths.
     */
    String getSuffix() {
        return suffixIndex == 0 ? base : base.substring(suffixIndex + 1);
    }

    /**
     * Get the base for a selector expression.
     * For 'path' selectors this is the expression.
     *
     * @return the base originally supplied.
     */
    String getBase() {
        return base;
    }

    /**
     * Get the type of selector.
     *
     * @return the type
     */
    Type getType() {
        return type;
    }

    /**
     * Does this selector fully represent a single topic path?
     *
     * @return true iff the selector should be a {@link PathSelector}
     */
    boolean usePathSelector() {
        if (type == Type.PATH) {
            return true;
        }

        if (type == Type.SELECTOR_SET || prefix.isEmpty()) {
            return false;
        }

        // Is there only one possible path depth, and if so does the prefix fully specify the path.
        return prefix.matches(base);
    }

    private static enum Parser {
        NORMAL {
            @Override
            public boolean isValid(char c) {
                // In 'normal' mode only non-meta characters are valid
                return !META_CHARS.get(c);
            }
        },
        QUOTED {
            @Override
            public boolean isValid(char c) {
                // In "quoted" mode all characters are valid
                return true;
            }
        };


        /**
         * Test a character in context of the parser.
         *
         * @param c the character to validate
         * @return true if valid for current state.
         */
        abstract boolean isValid(char c);
    }

    /**
     * Is a character a regular expression meta character?
     *
     * @param c the character to test
     * @return true iff special to regular expressions.
     */
    static boolean isRegexMetaCharacter(char c) {
        return META_CHARS.get(c);
    }

    /**
     * Does a specific string contain reserved regular expression meta characters.
     *
     * @param s the string to check
     * @return true iff string contains characters special to regular expressions.
     */
    static boolean containsRegexMetaCharacters(String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (isRegexMetaCharacter(s.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * <p>
     * Extract a valid topic path prefix and suffix pair for the entire base.
     * </p>
     * <p>
     * A topic prefix is a topic path that conforms to the rules of the topic path syntax.
     * The selector will only match topics that have paths that start with the prefix.
     * <p>
     * A topic suffix is a partial topic path that conforms to the rules of the topic path syntax,
     * with the exception that components may contain the '*' character.
     * Topics that start with the prefix, followed by a '/' delimiter, and then path that can be
     * completely matched by the suffix's regular expression represent the set of selected topics.
     *
     * @param remainder the topic selector
     * @return the prefix and the index at which the suffix starts
     */
    static Pair<String,Integer> extractPathPrefixFromRegex(String remainder) {
        int firstSeparator = remainder.length();
        int lastSeparator = 0;

        for (int i = 0; i < remainder.length(); ++i) {
            char c = remainder.charAt(i);
            if (c == '\\') {
                return extractPathPrefixFromEscapedRegex(remainder, lastSeparator);
            }
            else if (isRegexMetaCharacter(c)) {
                return Pair.of(remainder.substring(0, lastSeparator), lastSeparator);
            }
            else if (c == '/') {
                firstSeparator = Math.min(firstSeparator, i);
                lastSeparator = i;
            }
            else {
                firstSeparator = remainder.length();
            }
        }

        return Pair.of(remainder.substring(0, firstSeparator), firstSeparator);
    }

    private static Pair<String,Integer> extractPathPrefixFromEscapedRegex(String remainder, int start) {
        StringBuilder result = new StringBuilder(remainder.length());
        result.append(remainder, 0, start);

        Parser parser = Parser.NORMAL;
        int lastSeparator = start;
        int prefixLength = start;

        for (int i = start; i < remainder.length(); ++i) {
            char c = remainder.charAt(i);

            if (c == '\\' && i < remainder.length() - 1) {
                char next = remainder.charAt(i + 1);

                if (parser == Parser.NORMAL) {
                    ++i;
                    if (next == 'Q') {
                        parser = Parser.QUOTED;
                    }
                    else if (isAsciiAlpha(next)) {
                        // In Java :
                        // Other ASCII letters are reserved for future use or used to handle escapes as described
                        // String anything = "\\v"; ==> "\u000B" sets ID 11 as U+000B VERTICAL TAB
                        return Pair.of(result.substring(0, prefixLength), lastSeparator);
                    }
                    else {
                        result.append(next);
                    }
                }
                else {
                    // In 'quoted' mode we view all escaped characters as part of the literal
                    assert parser == Parser.QUOTED : parser;
                    if (next == 'E') {
                        ++i;
                        parser = Parser.NORMAL;
                    }
                    else {
                        result.append(c);
                    }
                }
            }
            else if (c == '/') {
                lastSeparator = i;
                prefixLength = result.length();
                result.append(c);
            }
            else if (parser.isValid(c)) {
                result.append(c);
            }
            else {
                return Pair.of(result.substring(0, prefixLength), lastSeparator);
            }
        }

        return Pair.of(result.toString(), lastSeparator);
    }

    private static boolean isAsciiAlpha(char next) {
        return next >= 'a' && next <= 'z' || next >= 'A' && next <= 'Z';
    }

}
