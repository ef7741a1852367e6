/*
 * Binds the generic selector parser to the TopicSelector types by handing it the given cache and a
 * constructor reference for each selector kind. These are path, split pattern, full pattern and
 * selector set.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.topics.TopicSelector;

/**
 * A parser for topic selects.
 *
 *
 */
public final class TopicSelectorParserImpl
        extends AbstractTopicSelectorParserImpl<TopicSelector> {

    /**
     * Constructor
     */
    public TopicSelectorParserImpl(Cache<String, TopicSelector> cache) {
        super(
            cache,
            PathSelector::new,
            SplitPathPatternSelector::new,
            FullPathPatternSelector::new,
            SelectorSet::new);
    }
}
