/*
 * Creates topic selectors by delegating to one TopicSelectorParser: a single expression is parsed
 * directly, and several are combined into a set through the parser's selectorSet.
 */
package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicSelectors}.
 */
@Immutable
public final class TopicSelectorsImpl implements TopicSelectors {

    private final TopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param parser
     *            - the parser
     */
    public TopicSelectorsImpl(TopicSelectorParser parser) {
        this.parser = parser;
    }

    @Override
    public TopicSelector parse(String expression) {
        return parser.parse(expression);
    }

    @Override
    public TopicSelector anyOf(String... expressions) throws IllegalArgumentException {
        // Parses every expression in order before building the set, so the first invalid one ends
        // the call; the list is sized to the number of expressions.
        List<TopicSelector> selectors = new ArrayList<>(expressions.length);
        for (String e : expressions) {
            selectors.add(parse(e));
        }
        return parser.selectorSet(selectors);
    }

    @Override
    public TopicSelector anyOf(TopicSelector... selectors) {
        // Passes the array to selectorSet as a fixed-size list view backed by the array.
        return parser.selectorSet(Arrays.asList(selectors));
    }

}
