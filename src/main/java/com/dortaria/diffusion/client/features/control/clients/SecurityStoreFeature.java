package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * Common feature for updating a security store at the server with a
 * command script.
 */
public interface SecurityStoreFeature extends Feature {

    /**
     * Send a command script to update the store.
     *
     * @param commandScript the script
     * @return a future that completes when the store has been updated
     */
    CompletableFuture<?> updateStore(String commandScript);

    /**
     * Send a command script to update the store.
     *
     * @param commandScript the script
     * @param callback the callback to notify
     * @throws IllegalArgumentException if the script is invalid
     * @throws SessionClosedException if the session is closed
     */
    void updateStore(String commandScript, UpdateStoreCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a command script to update the store, with a context.
     *
     * @param commandScript the script
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws IllegalArgumentException if the script is invalid
     * @throws SessionClosedException if the session is closed
     */
    <C> void updateStore(String commandScript, C context, UpdateStoreContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Callback for a store update.
     */
    interface UpdateStoreCallback extends Callback {

        /**
         * Called when the store has been updated.
         */
        void onSuccess();

        /**
         * Called when the server rejected the script.
         *
         * @param errors the errors found in the script
         */
        void onRejected(Collection<ErrorReport> errors);
    }

    /**
     * Callback for a store update, with a context.
     *
     * @param <C> the context type
     */
    interface UpdateStoreContextCallback<C> extends ContextCallback<C> {

        /**
         * Called when the store has been updated.
         *
         * @param context the context
         */
        void onSuccess(C context);

        /**
         * Called when the server rejected the script.
         *
         * @param context the context
         * @param errors the errors found in the script
         */
        void onRejected(C context, Collection<ErrorReport> errors);
    }
}
