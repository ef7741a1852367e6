/*
 * Serves a validated stream that already holds a value. Get returns the cached value, and each set
 * immediately sends, through the update service, bytes built from the previous cache and the new
 * value. Server outcomes for set and validate are reported to the owning wrapper, which forwards
 * them back to the current delegate. In this state successes are simply accepted, while failures
 * swap in an InvalidSetStream carrying the cached value.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.ThreadSafe;

/**
 * A stream with a cached value that can be set immediately.
 */
@ThreadSafe
final class SetStream<T> implements InternalUpdateStream<T> {
    private final UpdateStreamImpl<T> stream;
    private final CreateUpdateStreamResponse createUpdateStreamResponse;
    private final ServiceReference<UpdateStreamId, Void> validateService;
    private final ServiceReference<UpdateStreamRequest, Void> updateService;
    private final BiFunction<T, T, IBytes> toBytes;
    /**
     * Last value passed to set; it is volatile so get sees it without the lock, and it is the base
     * for the next set's bytes.
     */
    private volatile T cache;

    SetStream(
        UpdateStreamImpl<T> stream,
        CreateUpdateStreamResponse createUpdateStreamResponse,
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        BiFunction<T, T, IBytes> toBytes,
        T cache) {

        this.stream = stream;
        this.createUpdateStreamResponse = createUpdateStreamResponse;
        this.validateService = validateService;
        this.updateService = updateService;
        this.toBytes = toBytes;
        this.cache = cache;
    }

    @Override
    public T get() {
        return cache;
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        // The bytes are computed before the cache is replaced, so they compare old with new. For
        // example, with a cache of 5, set(7) encodes the change from 5 to 7 when the function
        // produces deltas.
        IBytes bytes = toBytes.apply(cache, value);
        cache = value;

        CompletableFuture<Void> serverResponse =
            updateService.sendCommand(
                new UpdateStreamRequest(
                    createUpdateStreamResponse.getStreamId(),
                    bytes));

        serverResponse.whenComplete((id, ex) -> {
            if (ex != null) {
                stream.onSetFailed(ex);
            }
            else {
                stream.onSetComplete(createUpdateStreamResponse);
            }
        });

        // Callers get EXISTS on success; a failed request fails the returned future with the same
        // error.
        return serverResponse.thenApply(x -> TopicCreationResult.EXISTS);
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        return true;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        // Compare-and-set returns false if another state already replaced this one, and the
        // wrapper then retries on that state.
        return this.stream.casDelegate(
            this,
            new InvalidSetStream<>(ex, cache));
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        CompletableFuture<Void> serverResponse =
            validateService.sendCommand(
                createUpdateStreamResponse.getStreamId());

        serverResponse.whenComplete((id, ex) -> {
            if (ex != null) {
                stream.onValidateFailed(ex);
            }
            else {
                stream.onValidateComplete(createUpdateStreamResponse);
            }
        });

        return serverResponse.thenApply(x -> TopicCreationResult.EXISTS);
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        return true;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        return this.stream.casDelegate(
            this,
            new InvalidSetStream<>(ex, cache));
    }
}
