package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.command.ErrorReasonException;

import java.util.concurrent.CompletableFuture;

/**
 * An abstract implementation of {@link ServiceReference} that implements the
 * single-argument send in terms of the two-argument one, using the default
 * exception translation.
 *
 * @param <C> the request type
 * @param <R> the response type
 */
public abstract class AbstractServiceReference<C, R> implements ServiceReference<C, R> {

    @Override
    public final CompletableFuture<R> sendCommand(C request) {
        // Because this is final, the single-argument send always uses
        // ErrorReasonException::toApiException. Subclasses supply only the two two-argument forms.
        return sendCommand(request, ErrorReasonException::toApiException);
    }

}
