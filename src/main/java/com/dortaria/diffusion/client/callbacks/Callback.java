package com.dortaria.diffusion.client.callbacks;

/**
 * Base interface for callbacks that are notified of errors.
 *
 */
public interface Callback {

    /**
     * Called when the operation fails.
     *
     * @param errorReason The reason for the failure
     */
    void onError(ErrorReason errorReason);
}
