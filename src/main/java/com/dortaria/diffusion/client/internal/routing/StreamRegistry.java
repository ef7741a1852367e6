package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.topics.TopicSelector;

/**
 * Registry of streams associated with topics.
 *
 */
public interface StreamRegistry {

    /**
     * Add a topic stream for topics matching the topic selector.
     *
     * @param topicSelector topic path or parsed selector expression
     * @param stream the subscriber stream to add
     */
    void addStream(TopicSelector topicSelector, InternalTopics.TopicStream stream);

    /**
     * Add a value stream for topics matching the topic selector.
     *
     * @param topicSelector topic path or parsed selector expression
     * @param valueClass value class
     * @param stream the subscriber stream to add
     */
    <V> void addStream(TopicSelector topicSelector, Class<? extends V> valueClass, Topics.ValueStream<V> stream);

    /**
     * Add a value stream for topics with the specified data type.
     *
     * @param valueClass value class
     * @param stream the subscriber stream to add
     */
    <V> void addFallbackStream(Class<? extends V> valueClass, Topics.ValueStream<V> stream);

    /**
     * Add a time series stream.
     *
     * @param topicSelector topic path or parsed selector expression
     * @param eventValueClass time series event value class
     * @param stream the subscriber stream to add
     */
    <V> void addTimeSeriesStream(
        TopicSelector topicSelector,
        Class<? extends V> eventValueClass,
        Topics.ValueStream<TimeSeries.Event<V>> stream);

    /**
     * Remove a stream.
     *
     * @param stream the stream to remove
     */
    void removeStream(Stream stream);
}
