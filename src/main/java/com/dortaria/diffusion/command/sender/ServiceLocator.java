package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.timeout.Cancellable;

import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

/**
 * Can be used to get a reference to something for executing a service.
 */
public interface ServiceLocator {

    /**
     * A null service reference that always fails with an {@link UnsupportedServiceRequestException}.
     */
    ServiceReference<?, ?> UNSUPPORTED_SERVICE = new AbstractServiceReference<Object, Object>() {

        @Override
        public Cancellable sendCommand(Object request, ReferenceCallback<Object> callback) {
            // The failure is reported on the caller's thread before sendCommand returns. Nothing
            // is pending, so there is nothing to cancel.
            callback.onFailure(new UnsupportedServiceRequestException());
            return Cancellable.NONE;
        }

        @Override
        public CompletableFuture<Object> sendCommand(Object request, UnaryOperator<Throwable> exceptionTranslation) {
            // exceptionTranslation is not applied. The future is already failed with the
            // untranslated exception when it is returned.
            CompletableFuture<Object> result = new CompletableFuture<>();
            result.completeExceptionally(new UnsupportedServiceRequestException());
            return result;
        }
    };

    /**
     * Obtain a reference to a command service.
     *
     * @param service The service to obtain a reference to
     * @param <C>  the Command type
     * @param <R>  the Response type
     * @return A reference to the service
     */
    <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> service);

}
