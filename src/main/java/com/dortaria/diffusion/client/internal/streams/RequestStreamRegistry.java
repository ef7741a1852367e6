package com.dortaria.diffusion.client.internal.streams;

import com.dortaria.diffusion.client.features.Messaging;

/**
 * Registry of request streams.
 *
 */
public interface RequestStreamRegistry {

    /**
     * Registers a new request stream at the given path and returns the stream that it replaces, if any.
     *
     * @param path The path to be registered.
     * @param requestType The request type.
     * @param responseType The class of the response.
     * @param requestStream The request stream to register.
     * @return The request stream previously registered at the given path, otherwise {@code null}.
     */
    <T, R> Messaging.RequestStream<?, ?> add(
            String path,
            Class<? extends T> requestType,
            Class<? super R> responseType,
            Messaging.RequestStream<T, R> requestStream);

    /**
     * Find the request stream to be notified for a specific path.
     *
     * @param path The path to search.
     * @return The request stream to be notified or {@code null} if there is no one.
     */
    <T, R> RequestStreamParameters<T, R> getStreamToNotify(String path);

    /**
     * Removes and returns the request stream found at the given path, if any.
     *
     * @param path The path to search.
     * @return The removed request stream.
     */
    Messaging.RequestStream<?, ?> remove(String path);

    /**
     * Remove and discard all registered request streams.
     */
    void discardAll();
}
