package com.dortaria.diffusion.client.features;

import java.util.concurrent.CompletableFuture;

/**
 * A stream of values that update a single topic.
 *
 * @param <T> The type of the values
 *
 */
public interface UpdateStream<T> {

    /**
     * Set the topic to a value.
     *
     * @param value The value
     * @return A future that completes with the result of adding the topic,
     *         when the topic has been set
     */
    CompletableFuture<TopicCreationResult> set(T value);

    /**
     * Return the latest value set through this stream.
     *
     * @return The latest value
     * @throws IllegalStateException if no value has been set
     */
    T get();

    /**
     * Validate the stream against the topic and its constraint without
     * setting a value.
     *
     * @return A future that completes with the result of adding the topic,
     *         when the stream is valid
     */
    CompletableFuture<TopicCreationResult> validate();
}
