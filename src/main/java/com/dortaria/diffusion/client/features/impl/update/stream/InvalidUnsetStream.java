package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * An unset stream that has become invalid.  All methods will complete with {@link InvalidUpdateStreamException}.
 * <p>
 * This class is <code>@ThreadSafe</code>
 *
 * @param <T> The type of data that can be changed using the update stream.
 */
@Immutable
final class InvalidUnsetStream<T> implements InternalUpdateStream<T> {
    /**
     * Completed exceptionally in the constructor and shared by every set and validate call.
     */
    private final CompletableFuture<TopicCreationResult> result = new CompletableFuture<>();

    InvalidUnsetStream(Throwable e) {
        result.completeExceptionally(new InvalidUpdateStreamException(e));
    }

    @Override
    public T get() {
        // No value was ever set on this stream, so there is nothing to return.
        throw new IllegalStateException();
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        return result;
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        // Late server responses are absorbed; true signals the delegate is no longer the one that
        // sent the request.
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
