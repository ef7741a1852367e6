package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.java7.Streams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * A set of common methods used for manipulating java properties values
 *
 */
@Immutable
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * Converts a string of escaped quoted strings separated by commas into a
     * set of strings.
     * <p>
     * Characters outside the quoted strings are ignored. Quoted strings are
     * delimited by either double or single quotes. Any character within the
     * strings, including the delimiting quote, can be escaped with a leading
     * backslash.
     * <p>
     * This method is the inverse of {@link #setToString(Set)}.
     *
     * @param stringValue what to convert
     * @return The set
     */
    public static Set<String> stringToSet(String stringValue) {
        // Duplicates collapse in the set.
        return ImmutableSet.from(stringToList(stringValue));
    }

    /**
     * Converts a string of escaped quoted strings separated by commas into a
     * List of string values.
     * <p>
     * Characters outside the quoted strings are ignored. Quoted strings are
     * delimited by either double or single quotes. Any character within the
     * strings, including the delimiting quote, can be escaped with a leading
     * backslash.
     * <p>
     * This method is the inverse of {@link #setToString(Set)}.
     *
     * @param stringValue what to convert
     * @return The list of values converted from the escaped strings.
     */
    public static List<String> stringToList(String stringValue) {
        List<String> values = new ArrayList<>();
        stringToCollection(stringValue, values);
        return values;
    }

    /**
     * Convert a string of escaped quoted strings separated by commas into a
     * collection of string values.
     * <p>
     * Characters outside the quoted strings are ignored. Quoted strings are
     * delimited by either double or single quotes. Any character within the
     * strings, including the delimiting quote, can be escaped with a leading
     * backslash.
     *
     * @param stringValue what to convert
     * @param collection the collection the values are added to
     * @throws IllegalArgumentException if a quoted string is not closed.
     */
    private static void stringToCollection(
        String stringValue,
        Collection<String> collection) {
        StringBuilder sb = new StringBuilder();
        // Text outside quotes, such as commas and spaces, is skipped; an empty input gives an
        // empty collection.
        for (int pos = 0; pos < stringValue.length(); ++pos) {
            char c = stringValue.charAt(pos);
            if (isQuote(c)) {
                pos++;
                // The buffer is reused for each quoted value.
                sb.setLength(0);
                boolean escaped = false;
                for (;;) {
                    if (pos >= stringValue.length()) {
                        // No matching quote
                        throw new IllegalArgumentException("Mis-quoted input");
                    }
                    char vc = stringValue.charAt(pos);

                    // A backslash makes the next char literal, even the closing quote or another
                    // backslash.
                    if (escaped) {
                        sb.append(vc);
                        escaped = false;
                    } else if (vc == '\\') {
                        escaped = true;
                    } else if (vc == c) {
                        collection.add(sb.toString());
                        break;
                    } else {
                        sb.append(vc);
                    }
                    pos++;
                }
            }
        }
    }


    /**
     * Converts a set of strings to a string representation where the strings
     * are enclosed in quotes and escaped, separated by commas.
     * <p>
     * This method is the inverse of {@link #stringToSet(String)}.
     *
     * @param values what to convert
     * @return The string representation of the set
     */
    public static String setToString(Set<String> values) {
        // Sorting makes the output deterministic whatever order the set iterates in; for example
        // {"b","a"} gives "a","b".
        return Streams.stream(values)
            .map(PropertyUtils::quoteAndEscape)
            .sorted()
            .collect(Collectors.joining(","));
    }

    /**
     * Given a String add 'quotes' around it, and escape sufficient
     * characters to ensure parseable array or map.
     *
     * @param string unquoted string.
     * @return quoted, escaped string.
     */
    public static String quoteAndEscape(String string) {
        return '"' + escape(string) + '"';
    }

    /**
     * Escape quotes and backslashes in a string.
     * @param string unescaped string
     * @return escaped string
     */
    public static String escape(String string) {
        for (int i = 0; i < string.length(); i++) {
            char ci = string.charAt(i);
            // The copy starts only at the first char that needs escaping; a string with no such
            // chars is returned as is.
            if (isQuote(ci) || ci == '\\') {
                // The extra 10 in the capacity is only a sizing hint for a few escapes.
                StringBuilder sb = new StringBuilder(string.length() + 10);
                sb.append(string, 0, i);
                for (; i < string.length(); i++) {
                    char cj = string.charAt(i);
                    switch (cj) {
                        case '\'':
                            sb.append("\\'");
                            break;
                        case '\"':
                            sb.append("\\\"");
                            break;
                        case '\\':
                            sb.append("\\\\");
                            break;
                        default:
                            sb.append(cj);
                            break;
                    }
                }
                return sb.toString();
            }
        }
        return string;
    }

    /**
     * The inverse of {@link #quoteAndEscape(String)}.
     *
     * @param s quoted and escaped string.
     * @return unquoted, unescaped string.
     * @throws IllegalArgumentException if not properly quoted.
     */
    public static String unquoteAndUnescape(String s) {
        // The two quotes are not required to match, so 'x" is accepted.
        if (s.length() >= 2 &&
            isQuote(s.charAt(0)) && isQuote(s.charAt(s.length() - 1))) {
            return unescape(s.substring(1, s.length() - 1));
        }
        throw new IllegalArgumentException("Invalid input: " + s);
    }

    /**
     * Test if a character is a quote.
     *
     * @param c character to test.
     * @return true if it is a quote.
     */
    private static boolean isQuote(char c) {
        return c == '\'' || c == '\"';
    }

    /**
     * The inverse of {@link #escape(String)}.
     *
     * @param escaped escaped string.
     * @return unescaped string.
     * @throws IllegalArgumentException if not properly escaped.
     */
    public static String unescape(String escaped) {
        // A string with no backslash is returned as is.
        if (escaped.indexOf('\\') < 0) {
            return escaped;
        }
        boolean escapeNext = false;
        StringBuilder sb = new StringBuilder(escaped.length());
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            // Any escaped char is kept literally; for example \n gives n, not a newline.
            if (!escapeNext && c == '\\') {
                escapeNext = true;
            } else {
                sb.append(c);
                escapeNext = false;
            }
        }
        // A trailing lone backslash is rejected.
        if (escapeNext) {
            throw new IllegalArgumentException("Invalid input: " + escaped);
        }
        return sb.toString();
    }

    /**
     * Convert a map to to a string with map entries separated by commas.
     * Each entry is the quoted, escaped key and value separated by a colon,
     * and the whole is enclosed in braces.
     *
     * @param map to convert.
     * @return string
     */
    public static String mapToString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');

        boolean separator = false;
        // The entry order follows the map's iteration order; the result is not sorted, unlike
        // setToString.
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (separator) {
                sb.append(',');
            } else {
                separator = true;
            }
            sb.append(quoteAndEscape(e.getKey()))
                .append(':')
                .append(quoteAndEscape(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Test if a session property name denotes a fixed session property,
     * that is one starting with '$'.
     *
     * @param key session property name
     * @return true if a fixed session property.
     */
    public static boolean isFixedSessionProperty(String key) {
        // The empty check avoids charAt(0) failing on an empty key.
        return !key.isEmpty() && key.charAt(0) == '$';
    }

}
