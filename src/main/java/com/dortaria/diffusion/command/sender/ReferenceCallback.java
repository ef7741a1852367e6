package com.dortaria.diffusion.command.sender;

/**
 * Represents the response and failure handlers for an asynchronous call to the service.
 *
 * @param <R> the Response type
 */
public interface ReferenceCallback<R> {

    /**
     * Handle a response.
     *
     * @param response The response
     */
    void onResponse(R response);

    /**
     * Handle an error.
     *
     * @param error The error
     */
    void onFailure(Throwable error);
}
