package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for sending messages to clients.
 */
public interface FilterResponseListener {

    /**
     * Send a new request to a given path and filter.
     *
     * @param filter the filter to use
     * @param path the path to send to
     * @param request the message to send
     * @param requestType the type of the request to send
     * @param responseType the type of the responses to expect
     * @param callback the callback to be invoked
     * @param <T> the request type
     * @param <R> the response type to expect
     * @return the future status of the request
     */
    <T, R> CompletableFuture<CountOrParserErrors> sendFilterRequest(
            String filter,
            String path,
            T request,
            Class<T> requestType,
            Class<R> responseType,
            Messaging.FilteredRequestCallback<? super R> callback);
}
