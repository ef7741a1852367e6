package com.dortaria.diffusion.utils.listener;

/**
 * Factory for wrapping informers with exception-handling logic.
 *
 */
public final class ExceptionHandlingInformers {

    private ExceptionHandlingInformers() {
    }

    /**
     * Returns a version of {@code delegate} where exceptions from the delegate will be handled
     * by {@code exceptionHandler.handle}.
     *
     * @param delegate the delegate informer to wrap
     * @param exceptionHandler the exception handler
     * @param <K> the listener type
     * @return the wrapped informer
     */
    public static <K> ListenerSupport.Informer<K> handleExceptions(
        final ListenerSupport.Informer<K> delegate,
        final ExceptionHandler exceptionHandler) {

        // Only RuntimeExceptions are handed to the handler. Errors still propagate and stop the
        // remaining listeners.
        return new ListenerSupport.Informer<K>() {
            @Override
            public void inform(final K listener) {
                try {
                    delegate.inform(listener);
                }
                catch (final RuntimeException e) {
                    // Catching the exception here lets notification continue with the remaining
                    // listeners.
                    exceptionHandler.handle(e);
                }
            }
        };
    }

    /**
     * Returns a version of {@code delegate} where exceptions from the delegate will be handled
     * by {@code exceptionHandler.handle}.
     *
     * @param delegate the delegate informer to wrap
     * @param exceptionHandler the exception handler
     * @param <K> the listener type
     * @return the wrapped informer
     */
    public static <K, A> ListenerSupport.OneParameterInformer<K, A> handleExceptions(
        final ListenerSupport.OneParameterInformer<K, A> delegate,
        final ExceptionHandler exceptionHandler) {

        return new ListenerSupport.OneParameterInformer<K, A>() {
            @Override
            public void inform(final K listener, final A parameter) {
                try {
                    delegate.inform(listener, parameter);
                }
                catch (final RuntimeException e) {
                    // Catching the exception here lets notification continue with the remaining
                    // listeners.
                    exceptionHandler.handle(e);
                }
            }
        };
    }
}
