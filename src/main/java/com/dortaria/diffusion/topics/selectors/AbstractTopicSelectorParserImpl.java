package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelector.Type;
import com.dortaria.diffusion.java7.Streams;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * A helper class for parsing selectors based on their 'set' type.
 *
 */
@ThreadSafe
@Immutable
public abstract class AbstractTopicSelectorParserImpl<T extends TopicSelector> implements TopicSelectorParser {

    /**
     * String used to delimit multiple selector expressions in a single compound expression.
     */
    public static final String DELIMITER = "////";

    /**
     * The negative lookahead splits on the last four slashes of a longer run, so "a/////b" yields
     * "a/" and "b", keeping the trailing slash as a descendant qualifier.
     */
    private static final Pattern DELIMITER_SPLIT_PATTERN = Pattern.compile("////(?!/)");

    /**
     * Caps how many extra selectors the disjunction expansion in a split path pattern may create
     * across one parse; further disjunctions are compiled as regular expressions instead.
     */
    private static final int EXPANSION_LIMIT =
            Integer.getInteger("diffusion.split_path_disjunction_expansion_limit", 128);


    private final Cache<String,T> cache;
    private final Function<SelectorComponents,T> createPathSelector;
    private final CreateSplitPathSelector<T> createSplitPathSelector;
    private final CreateFullPathSelector<T> createFullPathSelector;
    private final CreateSetSelector<T> createSetSelector;

    /**
     * Create a parser for topic selector expressions. Handles caching of parsed expressions.
     *
     * @param cache the cache to use to memoize parsed selectors
     * @param createPathSelector the function for creating full and partial path selectors
     * @param createSplitPathSelector the function for creating split path selectors
     * @param createFullPathSelector the function for creating full path selectors
     * @param createSetSelector the function for creating selector sets
     */
    protected AbstractTopicSelectorParserImpl(Cache<String,T> cache,
            Function<SelectorComponents, T> createPathSelector,
            CreateSplitPathSelector<T> createSplitPathSelector,
            CreateFullPathSelector<T> createFullPathSelector,
            CreateSetSelector<T> createSetSelector) {

        this.cache = cache;
        this.createPathSelector = createPathSelector;
        this.createSplitPathSelector = createSplitPathSelector;
        this.createFullPathSelector = createFullPathSelector;
        this.createSetSelector = createSetSelector;
    }

    @Override
    public T parse(String expression) throws IllegalArgumentException {
        // Each top-level parse gets a fresh context, so the expansion count is shared only by the
        // sub-selectors of one expression.
        return parseInternal(expression, new ParseContext());
    }

    private T parseInternal(String expression, ParseContext context) {
        // Sub-expressions are cached too, so the same expression text always maps to the same
        // selector instance.
        return cache.computeIfAbsent(expression, k -> parseExpression(k, context));
    }

    @Override
    public TopicSelector selectorSet(List<? extends TopicSelector> selectors) {
        @SuppressWarnings("unchecked")
        CreateSetSelector<TopicSelector> factory = (CreateSetSelector<TopicSelector>) SelectorSet::new;
        return selectorSet(factory, selectors);
    }

    /**
     * Create a selector set from a list of selectors.
     *
     * @param factory the function to use to construct the selector set's instance
     * @param selectors the selectors
     * @return the selector set
     */
    @SuppressWarnings("javadoc")
    protected static final <X extends TopicSelector> X selectorSet(CreateSetSelector<X> factory,
            List<? extends X> selectors) {

        // A single selector is returned as is, even if it is itself a set, so no set of one is
        // ever built.
        if (selectors.size() == 1) {
            return selectors.get(0);
        }

        // Nested sets are flattened one level and duplicates dropped, so two expressions parsing
        // to the same cached selector appear once.
        List<X> expanded = flattenSelectors(Streams.stream(selectors));

        if (expanded.size() == 1) {
            return expanded.get(0);
        }

        // The expression is rebuilt from the flattened parts joined by the delimiter; thirty
        // characters per part is only a capacity guess.
        StringBuilder remainder = new StringBuilder(expanded.size() * 30);
        for (TopicSelector s : expanded) {
            if (remainder.length() > 0) {
                remainder.append(AbstractTopicSelectorParserImpl.DELIMITER);
            }
            remainder.append(s.getExpression());
        }

        return factory.apply(expanded, remainder.toString(), Type.SELECTOR_SET);
    }

    private static <X extends TopicSelector> List<X> flattenSelectors(Stream<? extends X> selectors) {
        // Only one level is flattened; this holds because every set built here already has
        // flattened components.
        return selectors.flatMap(s -> {
            if (s instanceof SelectorSet) {
                Collection<X> nested = ((SelectorSet<X>) s).getComponentSelectors();
                return Streams.stream(nested);
            }
            return Streams.streamOf(s);
        })
        .distinct()
        .collect(Collectors.toList());
    }

    private T parseExpression(String expression, ParseContext context) throws IllegalArgumentException {
        SelectorComponents components = parseComponents(expression);

        // A pattern whose prefix matches the whole base selects a single path and becomes a path
        // selector, avoiding any regular expression work.
        if (components.usePathSelector()) {
            return createPathSelector.apply(components);
        }

        switch (components.getType()) {
        case SPLIT_PATH_PATTERN:
            return parseSplitPatternSelector(components, context);
        case FULL_PATH_PATTERN:
            return parseFullPatternSelector(components);
        // Any other type is treated like a set; for a path expression this splits on the
        // delimiter, so "a////b" parses as a set of two paths.
        default:
            // falls through
        case PATH:
        case SELECTOR_SET:
            return parseSetSelector(components, context);
        }
    }

    /**
     * Parse a split path pattern selector.
     *
     * @param components parsed selector components
     * @param parseContext state tracked across the parsing of all sub-selectors
     * @return the selector instance
     */
    private T parseSplitPatternSelector(SelectorComponents components, ParseContext parseContext) {
        // Used only to number parts in error messages relative to the whole path, e.g. prefix
        // "a/b" makes the first suffix part "part #2".
        int prefixParts = TopicPathUtilities.countParts(components.getPrefix(), 0);

        // The limit of -1 keeps trailing empty strings, so a trailing or doubled separator
        // produces an empty part that is rejected below.
        String[] partExpressions = components.getSuffix().split(TopicPathUtilities.PATH_SEPARATOR_STRING, -1);
        StringPredicate[] predicates = new StringPredicate[partExpressions.length];
        String[] literals = new String[partExpressions.length];

        for (int i = 0; i < partExpressions.length; ++i) {
            String part = partExpressions[i];
            String context = "part #" + (prefixParts + i) + " of \"" + components.getRemainder() + "\"";
            if (part.isEmpty()) {
                throw new IllegalArgumentException("An empty regular expression will never match. [" + context + "]");
            }

            if (SelectorComponents.containsRegexMetaCharacters(part)) {
                // Only the first suffix part is expanded, because the rebuilt expressions splice
                // the remaining suffix on unchanged.
                if (i == 0 && parseContext.getExpandedCount() < EXPANSION_LIMIT) {
                    T expanded = maybeExpandDisjunctionsToSelectorSet(components, part, parseContext);
                    if (expanded != null) {
                        return expanded;
                    }
                }

                predicates[i] = compilePredicate(part, context);
            }
            else {
                predicates[i] = (p, s, e) -> hasPathSuffix(p, s, e, part);
                // The literal includes the leading separator, e.g. part "x" gives "/x".
                literals[i] = '/' + part;
            }
        }

        return createSplitPathSelector.apply(predicates, literals, components);
    }

    private T maybeExpandDisjunctionsToSelectorSet(
            SelectorComponents components, String part, ParseContext parseContext) {

        Stream<String> disjunctParts = maybeExpandPartToDisjunctParts(part);
        if (disjunctParts == null) {
            return null;
        }

        String prefix = components.getPrefix();
        // Each expansion is rebuilt as a split path pattern; the prefix gets a trailing separator
        // only when it is not empty.
        String partTypeAndPrefix = prefix.isEmpty() ? "?" : '?' + prefix + '/';
        String partSuffix = components.getSuffix().substring(part.length());

        List<String> expressions = disjunctParts
                .map(p -> partTypeAndPrefix + p + partSuffix + components.getQualifier().getSuffix())
                .collect(Collectors.toList());

        // Counts only the additional selectors: expanding into three adds two, so the count starts
        // at one for the original selector.
        parseContext.addToExpandedCount(expressions.size() - 1);

        // Each alternative is parsed recursively with the same context, so nested expansions share
        // the limit.
        return createSetSelector.apply(
                flattenSelectors(Streams.stream(expressions).map(e -> parseInternal(e, parseContext))),
                components.getRemainder(), Type.SPLIT_PATH_PATTERN);
    }

    private static StringPredicate compilePredicate(String expression, String context) {
        // These patterns match every non-empty string and the part is never empty, so no regular
        // expression is compiled.
        if (selectsAnything(expression)) {
            return (p, s, e) -> true;
        }
        Pattern pattern = compileRegularExpression(expression, context);
        // Matching runs on the substring only, so the pattern must match the whole part and cannot
        // see neighbouring parts.
        return (path, s, e) -> pattern.matcher(path.substring(s, e)).matches();
    }

    private static boolean selectsAnything(String expression) {
        return ".*".equals(expression) ||
               ".*+".equals(expression) ||
               ".+".equals(expression) ||
               ".++".equals(expression);
    }

    private static boolean hasPathSuffix(String path, int start, int end, String suffix) {
        // A literal part matches only when the region has exactly its length and the same
        // characters, with no partial match.
        int length = end - start;
        return length == suffix.length() && path.regionMatches(start, suffix, 0, length);
    }

    /**
     * Returns null unless the part is plain text around a single non-capturing group of plain
     * alternatives, e.g. "x(?:a|b)y" yields "xay" and "xby".
     */
    private static Stream<String> maybeExpandPartToDisjunctParts(String part) {
        List<String> disjunctParts = null;
        int prefixEnd = 0;
        int s = 0;

        for (int i = 0; i < part.length(); ++i) {
            char c = part.charAt(i);
            // Only the first "(?:" opens a group; a later one is treated as a metacharacter and
            // abandons the expansion.
            if (disjunctParts == null && c == '(' && part.regionMatches(i + 1, "?:", 0, 2)) {
                // Start of disjunctions
                prefixEnd = i;
                s = i + 3;
                // Skips the "?:" so those metacharacters do not cause rejection.
                i += 2;
            }
            else if (c == '|') {
                // A disjunct
                if (disjunctParts == null) {
                    disjunctParts = new ArrayList<>();
                }
                disjunctParts.add(part.substring(s, i));
                s = i + 1;
            }
            else if (disjunctParts != null && c == ')') {
                // End of disjunction
                String suffix = part.substring(i + 1);
                // Text after the group must be plain, or the alternatives could not be rebuilt as
                // simple strings.
                if (SelectorComponents.containsRegexMetaCharacters(suffix)) {
                    return null; // Not handled
                }
                disjunctParts.add(part.substring(s, i));
                String prefix = part.substring(0, prefixEnd);
                return Streams.stream(disjunctParts).map(d -> prefix + d + suffix);

            }
            else if (SelectorComponents.isRegexMetaCharacter(c)) {
                return null; // Doesn't match pattern
            }
        }

        // The loop reaches here only with top-level alternatives and no group, e.g. "a|b", and the
        // caller only passes parts with a metacharacter, so at least one '|' was seen.
        assert disjunctParts != null : part;
        disjunctParts.add(part.substring(s));
        String prefix = part.substring(0, prefixEnd);
        return Streams.stream(disjunctParts).map(d -> prefix + d);
    }

    /**
     * Parse a full-path-pattern expression.
     *
     * @param components parsed selector components
     * @return the parsed selector
     */
    private T parseFullPatternSelector(SelectorComponents components) {
        String baseRegex = components.getBase();
        // The delimiter inside a full path pattern would be ambiguous with set splitting, so it is
        // rejected.
        if (baseRegex.contains(DELIMITER)) {
            throw new IllegalArgumentException(
                    "Regular expression contains illegal sequence \"" + DELIMITER + "\"");
        }

        String context = "in full path pattern \"" + components.getRemainder() + '"';
        // The tree pattern uses the bare base without the qualifier.
        Pattern selectTreePattern = compileRegularExpression(baseRegex, context);

        String regex;
        switch (components.getQualifier()) {
        case MATCH:
            regex = baseRegex;
            break;

        case DESCENDANTS_OF_MATCH:
            regex = "(?:" + baseRegex + ")/.+";
            break;

        default:
            // Falls through
        case MATCH_AND_DESCENDANTS:
            // Matches the path itself or any descendant: "$" ends the match and "/.+" requires a
            // non-empty child.
            regex = "(?:" + baseRegex + ")(?:$|/.+)";
            break;
        }

        Pattern selectsPattern = compileRegularExpression(regex, context);

        return createFullPathSelector.apply(selectTreePattern, selectsPattern, components);
    }

    /**
     * Parse a sub-set of selectors.
     *
     * @param components parsed selector components
     * @param context state tracked across the parsing of all selectors
     * @return the parsed selector
     */
    private T parseSetSelector(SelectorComponents components, ParseContext context) {
        String[] split = splitRemainder(components.getRemainder());
        List<T> selectors = new ArrayList<>(split.length);
        for (String e : split) {
            selectors.add(parseInternal(e, context));
        }

        return selectorSet(createSetSelector, selectors);
    }

    /**
     * Parse and compile a regular expression.
     *
     * @param expression regular expression to parse
     * @param context the selector expression and other context to include in any message.
     * @return the compiled {@link Pattern}
     */
    private static Pattern compileRegularExpression(String expression, String context) {
        if (expression.isEmpty()) {
            throw new IllegalArgumentException("An empty regular expression will never match. [" + context + "]");
        }

        try {
            return Pattern.compile(expression);
        }
        catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("Bad regular expression [" + e.getMessage() + ", " + context + "]", e);
        }
    }

    /**
     * Split the remainder to get any sub-selectors.
     *
     * @param remainder the remainder of the selector expression
     * @return array of sub-selector expressions.
     */
    private static String[] splitRemainder(String remainder) {
        if (remainder.isEmpty()) {
            // An empty remainder becomes an empty array rather than one empty sub-expression.
            return new String[0];
        }

        return DELIMITER_SPLIT_PATTERN.split(remainder, -1);
    }

    /**
     * Parse the components of the selector expression.
     *
     * @param expression expression to parse
     * @return components of the expression
     * @throws IllegalArgumentException if parameter is invalid.
     */
    private static SelectorComponents parseComponents(String expression) {
        if (expression.isEmpty()) {
            throw new IllegalArgumentException("Empty expression");
        }

        Type type;
        String remainder;

        char first = expression.charAt(0);
        // The first character selects the type; any unreserved character makes the whole
        // expression a path.
        switch (first) {
        case '>':
            type = Type.PATH;
            remainder = expression.substring(1);
            break;
        case '*':
            type = Type.FULL_PATH_PATTERN;
            remainder = optimiseFullPathSuffix(expression.substring(1));
            break;
        case '?':
            type = Type.SPLIT_PATH_PATTERN;
            remainder = optimiseSplitPathSuffix(expression.substring(1));
            break;
        case '#':
            type = Type.SELECTOR_SET;
            remainder = expression.substring(1);
            break;
        case '$':
        case '%':
        case '&':
        case '<':
            // Reserved
            throw new IllegalArgumentException("Unknown expression type: " + expression);
        default:
            type = Type.PATH;
            remainder = expression;
            break;
        }

        return SelectorComponents.create(type, remainder);
    }

    private static String optimiseFullPathSuffix(String path) {
        if (path.length() > 5 && path.endsWith("/.*//")) {
            return path.substring(0, path.length() - 4);
        }
        // "/.*" selects every child, the same as the descendants qualifier "/"; e.g. "a/.*"
        // becomes "a/".
        if (path.length() > 3 && path.endsWith("/.*")) {
            return path.substring(0, path.length() - 2);
        }
        return path;
    }

    private static String optimiseSplitPathSuffix(String path) {
        // Only the "//" form is rewritten here; a trailing "/.*" means exactly one level in a
        // split pattern and must stay.
        if (path.length() > 5 && path.endsWith("/.*//")) {
            return path.substring(0, path.length() - 4);
        }
        return path;
    }

    /**
     * Function to create a SPLIT_PATH_PATTERN selector.
     *
     * @param <T> the type of the selector.
     */
    @FunctionalInterface
    protected interface CreateSplitPathSelector<T extends TopicSelector> {

        /**
         * Create a SPLIT_PATH_PATTERN selector.
         *
         * @param predicates the string predicates to use when confirming selection
         * @param literals the literal forms of text-only selectors
         * @param components the parsed selector components
         * @return the new selector instance
         */
        T apply(StringPredicate[] predicates, String[] literals, SelectorComponents components);

    }

    /**
     * Function to create a FULL_PATH_PATTERN selector.
     *
     * @param <T> The type of the selector.
     */
    @FunctionalInterface
    protected interface CreateFullPathSelector<T extends TopicSelector> {

        /**
         * Create a FULL_PATH_PATTERN selector.
         *
         * @param selectTreePattern the pattern to use when selecting the tree
         * @param selectsPattern the pattern to use when confirming selection
         * @param components the parsed selector components
         * @return the new selector instance
         */
        T apply(Pattern selectTreePattern, Pattern selectsPattern, SelectorComponents components);

    }

    /**
     * Function to create a SELECTOR_SET selector.
     *
     * @param <T> the type of the selector.
     */
    @FunctionalInterface
    protected interface CreateSetSelector<T extends TopicSelector> {

        /**
         * Create a SELECTOR_SET selector.
         *
         * @param selectors the sub-selectors
         * @param remainder the remainder of the selector expression
         * @param type the type of the parent selector set.
         * @return the new selector instance
         */
        T apply(Collection<T> selectors, String remainder, Type type);
    }

    /**
     * Predicate over a region of a string.
     */
    @FunctionalInterface
    protected interface StringPredicate {
        /**
         * Test a sub-string.
         *
         * @param s string to test
         * @param start first character in s to test
         * @param end index after the last character in s to test
         * @return true if substring matches.
         */
        boolean test(String s, int start, int end);
    }

    /**
     * A context belongs to one parse on one thread and is never shared.
     */
    @NotThreadSafe
    private static class ParseContext {
        private int expanded = 1;

        int getExpandedCount() {
            return expanded;
        }

        void addToExpandedCount(int i) {
            expanded += i;
        }
    }
}
