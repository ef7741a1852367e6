/*
 * Holds an update stream that has been created but not yet given a value, acting as one delegate
 * state of an UpdateStreamImpl that it can move to other states. set sends the first value and
 * swaps the owner's delegate to a SetStream, while validate asks the server to check the stream
 * id, and both route the server's reply back through the owner. Calls that need an existing value
 * throw IllegalStateException.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

@Immutable
final class ValidatedStream<T> implements InternalUpdateStream<T> {
    /**
     * Owning stream whose delegate this object replaces, and through which server replies are
     * routed.
     */
    private final UpdateStreamImpl<T> stream;
    private final CreateUpdateStreamResponse createUpdateStreamResponse;
    private final ServiceReference<UpdateStreamId, Void> validateService;
    private final ServiceReference<UpdateStreamRequest, Void> setService;
    private final ServiceReference<UpdateStreamRequest, Void> updateService;
    private final DataType<T> dataType;
    /**
     * Not used here; passed unchanged to the SetStream created by set.
     */
    private final BiFunction<T,T, IBytes> toBytes;

    ValidatedStream(
        UpdateStreamImpl<T> stream,
        CreateUpdateStreamResponse createUpdateStreamResponse,
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        DataType<T> dataType,
        BiFunction<T, T, IBytes> toBytes) {
        this.stream = stream;
        this.createUpdateStreamResponse = createUpdateStreamResponse;
        this.validateService = validateService;
        this.setService = setService;
        this.updateService = updateService;
        this.dataType = dataType;
        this.toBytes = toBytes;
    }

    @Override
    public T get() {
        throw new IllegalStateException("The set method has not been called");
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        IBytes bytes = (IBytes) dataType.toBytes(value);
        CompletableFuture<Void> serverResponse = setService.sendCommand(
            new UpdateStreamRequest(createUpdateStreamResponse.getStreamId(), bytes)
        );

        // The delegate is swapped as soon as the command is sent, before any reply, so calls made
        // while the set is in flight reach the SetStream holding value rather than this state.
        stream.setDelegate(
            new SetStream<>(
                stream,
                createUpdateStreamResponse,
                validateService,
                updateService,
                toBytes,
                value));

        // Replies go to the owning stream rather than to this object, whose own onSetComplete and
        // onSetFailed throw.
        serverResponse.whenComplete((id, ex) -> {
            if (ex != null) {
                stream.onSetFailed(ex);
            }
            else {
                stream.onSetComplete(createUpdateStreamResponse);
            }
        });
        // If the command fails, the returned future completes exceptionally, because thenApply
        // only maps a normal result.
        return serverResponse.thenApply(x -> TopicCreationResult.EXISTS);
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        throw new IllegalStateException("The set method has not been called");
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        throw new IllegalStateException("The set method has not been called");
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        // Only the stream id obtained at creation is sent; no value goes with it.
        CompletableFuture<Void> serverResponse = validateService.sendCommand(createUpdateStreamResponse.getStreamId());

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
        // Returns true without changing the delegate, so this state stays in place.
        return true;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        // The stream becomes invalid only if this object is still its delegate, so a failure that
        // arrives after set has installed a SetStream does not undo that set; the swap's result is
        // returned.
        return stream.casDelegate(this, new InvalidUnsetStream<>(ex));
    }
}
