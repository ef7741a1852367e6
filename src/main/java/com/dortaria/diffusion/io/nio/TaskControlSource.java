package com.dortaria.diffusion.io.nio;

import java.util.concurrent.CompletableFuture;

/**
 * Single shot interface for controlling read behaviour. A read task must call
 * one method on this when it completes.
 *
 * @param <C> the marker type
 * @param <H> the handler type
 *
 */
interface TaskControlSource<C, H> {

    /**
     * Switch the handler used for reads.
     *
     * @param handler the new handler
     * @return a complete state control object
     */
    C switchHandler(H handler);

    /**
     * Run a process that will produce a new handler, then switch to it when
     * available.
     *
     * @param newHandler the future for the new handler
     * @return a suspension state control object
     */
    C suspendedSwitchHandler(CompletableFuture<? extends H> newHandler);

    /**
     * Partially consumed the data. Continue with this handler.
     *
     * @return a partial state control object
     */
    C partial();

    /**
     * The handler has completed.
     *
     * @return a complete state control object
     */
    C complete();

    /**
     * Run a process that will complete then deliver a switchHandler state.
     *
     * @param newHandler the future
     * @return a suspension state control object
     */
    C suspendedComplete(CompletableFuture<?> newHandler);

    /**
     * Close the channel.
     *
     * @return a closed state control object
     */
    C close();
}
