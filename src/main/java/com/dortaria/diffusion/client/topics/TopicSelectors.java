package com.dortaria.diffusion.client.topics;

/**
 * Provides methods to construct and parse topic selectors to use when
 * filtering found topics.
 * <p>
 * A topic selector follows the syntax:<br>
 * <table>
 * <tr><td>Selector</td><td>::</td><td>Path | Set</td></tr>
 * <tr><td>Path</td><td>::</td><td>[prefix]/topic path/</td></tr>
 * <tr><td>Set</td><td>::</td><td>Selector{Selector}</td></tr>
 * <tr><td>Prefix</td><td>::</td><td>&gt;|?|*</td></tr>
 * </table><br>
 * Where <b>prefix</b> is one of:
 * <ul>
 * <li><b>&gt;</b>For an exact path match, e.g. <b>&gt;foo</b></li>
 * <li><b>?</b>For a wildcard selector e.g. <b>?foo</b>.<br>
 * Wildcard characters are interpreted as they are in file system wildcards;
 * where '*' will match ANY recorded topic path, '/' divides path components.
 * An example of this would be: &quot;<b>?foo/*bar/far</b>&quot; which would
 * match paths such as &quot;foo/bar/far&quot; and
 * &quot;foo/morebar/far&quot; but would NOT match
 * &quot;foo/extra/bar/far&quot; or &quot;foo/far&quot;.
 * </ul>
 *
 */
public interface TopicSelectors {
    /**
     * Creates a topic selector from a topic selector query string. The
     * expression must be one of the supported <a
     * href="TopicSelector.html#syntax">topic selectors</a>
     *
     * @param expression selector expression
     * @return a Topic Selector
     * @throws IllegalArgumentException if the String contains an invalid
     * topic selection query
     */
    public TopicSelector parse(String expression)
        throws IllegalArgumentException;

    /**
     * Using the custom formatted string expression: <br>
     * <b>&quot;exactPath&quot; | &quot;?wildcardPattern&quot;</b>.
     *
     * @param selectors selector expressions
     * @return a topic selector
     * @throws IllegalArgumentException if any of the
     * expressions are invalid
     */
    public TopicSelector anyOf(String ... selectors)
        throws IllegalArgumentException;

    /**
     * Select based on any of a set of topic selectors.
     *
     * @param selectors an array of selectors
     * @return a selector that selects topics of any of the supplied
     * {@code selectors}.
     */
    public TopicSelector anyOf(TopicSelector ... selectors);
}
