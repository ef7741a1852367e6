package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.timeout.Cancellable;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

/**
 * A reference to a service.
 *
 * @param <C> The command type
 * @param <R> The response type
 */
public interface ServiceReference<C, R> {

    /**
     * Send a command.
     *
     * @param request the request
     * @param callback the callback to notify
     * @return A cancellable for the request
     */
    Cancellable sendCommand(C request, ReferenceCallback<R> callback);

    /**
     * Send a command.
     *
     * @param request the request
     * @return A promise that satisfies when the reply is received
     */
    CompletableFuture<R> sendCommand(C request);

    /**
     * Send a command, specifying an exception translation.
     *
     * @param request The request
     * @param errorRecovery The exception translation
     * @return A promise that satisfies when the reply is received
     */
    CompletableFuture<R> sendCommand(C request, UnaryOperator<Throwable> errorRecovery);

}
