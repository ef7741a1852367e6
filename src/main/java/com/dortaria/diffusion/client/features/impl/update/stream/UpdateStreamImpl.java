package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * A single point to synchronize around, delegating to the current stream
 * state, such as:
 * <ul>
 * <li>{@link PendingValidateStream PendingValidateStream}</li>
 * <li>{@link PendingValidateAndSetStream PendingValidateAndSetStream}</li>
 * <li>{@link ValidatedStream ValidatedStream}</li>
 * <li>{@link SetStream SetStream}</li>
 * <li>{@link InvalidUnsetStream InvalidUnsetStream}</li>
 * <li>{@link InvalidSetStream InvalidSetStream}</li>
 * </ul>
 */
@ThreadSafe
final class UpdateStreamImpl<T> implements InternalUpdateStream<T> {
    private volatile InternalUpdateStream<T> delegate;

    UpdateStreamImpl(
        Function<UpdateStreamImpl<T>, InternalUpdateStream<T>>
            internalStreamFactory) {
        // The factory gets this instance so the initial state can call back into it; the delegate
        // is assigned before the constructor returns.
        this.delegate = internalStreamFactory.apply(this);
    }

    @Override
    public synchronized CompletableFuture<TopicCreationResult> set(
        T value
    ) {
        try {
            return delegate.set(value);
        }
        catch (IllegalArgumentException e) {
            // Delegates reject null values for other topic types with
            // IllegalArgumentException
            throw new NullPointerException(
                "null can only be passed for int64, double or string topics");
        }
    }

    @Override
    public synchronized T get() {
        return delegate.get();
    }

    @Override
    public synchronized CompletableFuture<TopicCreationResult> validate() {
        return delegate.validate();
    }

    @Override
    public boolean onSetComplete(
        CreateUpdateStreamResponse response
    ) {
        // A delegate returns false when its CAS lost to a newer state; the loop re-reads the
        // volatile delegate so the callback reaches the current state.
        while (!delegate.onSetComplete(response)) {
            // Repeat until the current delegate accepts the callback
        }
        return true;
    }

    @Override
    public boolean onSetFailed(
        Throwable ex
    ) {
        while (!delegate.onSetFailed(ex)) {
            // Repeat until the current delegate accepts the callback
        }
        return true;
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        while (!delegate.onValidateComplete(response)) {
            // Repeat until the current delegate accepts the callback
        }
        return true;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        while (!delegate.onValidateFailed(ex)) {
            // Repeat until the current delegate accepts the callback
        }
        return true;
    }

    @InboundThreadOnly
    synchronized void setDelegate(
        InternalUpdateStream<T> newDelegate
    ) {
        delegate = newDelegate;
    }

    /**
     * Replaces the delegate only if it is still the expected one, so stale callbacks cannot
     * overwrite a newer state.
     */
    @InboundThreadOnly
    synchronized boolean casDelegate(
        InternalUpdateStream<T> oldDelegate,
        InternalUpdateStream<T> newDelegate
        ) {
        if (delegate != oldDelegate) {
            return false;
        }
        delegate = newDelegate;
        return true;
    }

    synchronized InternalUpdateStream<T> getDelegate() {
        return delegate;
    }
}
