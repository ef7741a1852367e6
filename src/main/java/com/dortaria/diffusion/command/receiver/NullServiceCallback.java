package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

import net.jcip.annotations.Immutable;

/**
 * A null implementation of ServiceCallback.
 *
 * @param <R> the Response type
 */
@Immutable
public final class NullServiceCallback<R> implements CommandService.ServiceCallback<R> {

    /**
     * Singleton instance.
     */
    private static final NullServiceCallback<Object> INSTANCE = new NullServiceCallback<>();

    /**
     * @return A type safe instance of the null callback
     */
    @SuppressWarnings("unchecked")
    public static <T> CommandService.ServiceCallback<T> nullServiceCallback() {
        // The unchecked cast holds because the instance keeps no R and ignores every argument, so
        // one shared instance serves all response types.
        return (CommandService.ServiceCallback<T>) INSTANCE;
    }

    /**
     * Private constructor.
     */
    private NullServiceCallback() {
    }

    /**
     * Responses and failures are discarded. The sender variants use the interface defaults, so
     * they are discarded too.
     */
    @Override
    public void respond(R response) {
        // Do nothing
    }

    @Override
    public void fail(ErrorReason errorReason, String description) {
        // Do nothing
    }

}
