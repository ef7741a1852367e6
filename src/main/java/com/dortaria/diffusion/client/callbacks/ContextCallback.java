package com.dortaria.diffusion.client.callbacks;

/**
 * Base interface for callbacks with an application context that are
 * notified of errors.
 *
 * @param <C> The context type
 *
 */
public interface ContextCallback<C> {

    /**
     * Called when the operation fails.
     *
     * @param context The context provided when the operation was called
     * @param errorReason The reason for the failure
     */
    void onError(C context, ErrorReason errorReason);
}
