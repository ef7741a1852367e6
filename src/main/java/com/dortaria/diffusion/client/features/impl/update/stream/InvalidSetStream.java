package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * A set stream that has become invalid. All methods will complete with {@link InvalidUpdateStreamException}.
 * <p>
 * This class is <code>@ThreadSafe</code>
 *
 * @param <T> The type of data that can be changed using the update stream.
 */
@Immutable
final class InvalidSetStream<T> implements InternalUpdateStream<T> {

    /**
     * One future is shared by every call, so all callers observe the same failure; it is completed
     * in the constructor before any caller can see it.
     */
    private final CompletableFuture<TopicCreationResult> result = new CompletableFuture<>();
    private final T currentValue;

    InvalidSetStream(Throwable e, T currentValue) {
        result.completeExceptionally(new InvalidUpdateStreamException(e));
        this.currentValue = currentValue;
    }

    @Override
    public T get() {
        // Keeps returning the last value known when the stream became invalid, unlike the unset
        // variant which has no value to give.
        return currentValue;
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        return result;
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        // Returning true reports a change so callers stop treating this stream as the live
        // delegate.
        return true;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        return true;
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        return result;
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        return true;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        return true;
    }
}
