package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Messaging;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Registration of request handlers.
 *
 */
public interface RequestReceiverRegistration {

    /**
     * Register a {@link Messaging.RequestHandler} to be notified of requests
     * for the given topic path.
     *
     * @param topicPath
     *            the topic that the handler is to manage requests messages
     *            for
     * @param requestType
     *            the request type the handler can manage
     * @param responseType
     *            the response type the handler can provide
     * @param handler
     *            the handler
     * @param sessionProperties
     *            the session property keys to deliver with each request
     * @param <T>
     *            the request type
     * @param <R>
     *            the response type
     * @return a Future that will be set, either success - registration is
     *         complete (a {@link Registration}) or failure - registration
     *         has failed (a {@link Throwable})
     */
    <T, R> CompletableFuture<Registration> registerRequestReceiver(
        String topicPath,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        Messaging.RequestHandler<T, R> handler,
        List<String> sessionProperties);

}
