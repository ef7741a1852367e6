/*
 * Holds the state of a stream whose validation is still outstanding after at least one set call,
 * queuing each value with its own future until the server answers. The constructor seeds the queue
 * with the first value and its future. Set appends more entries under the monitor of the owning
 * UpdateStreamImpl, the same lock its synchronized methods take. When validation succeeds,
 * onValidateComplete installs a SetStream seeded with the latest value and then flushes the queue,
 * either as one set of the latest value or as one set per queued value. When validation fails,
 * every queued future fails and an InvalidSetStream takes over; set-outcome callbacks are not
 * expected here and throw.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.primitive.impl.DoubleDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.Int64DataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.StringDataTypeImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A stream that has not been validated yet and defers the calls to
 * {@link #set} made until validation completes.
 */
@ThreadSafe
final class PendingValidateAndSetStream<T> implements InternalUpdateStream<T> {
    /**
     * Owning wrapper, and also the lock guarding nextValue and deferredUpdates; the wrapper's own
     * synchronized methods share this lock.
     */
    private final UpdateStreamImpl<T> stream;
    /**
     * Future of the outstanding validation, shared with the PendingValidateStream this state
     * replaced, so validate reports the same outcome.
     */
    private final CompletableFuture<TopicCreationResult> pendingResult;
    private final DataType<T> dataType;
    /**
     * Maps previous and new value to delta or full bytes; it is handed to SetStream only when the
     * topic retains its value.
     */
    private final BiFunction<T, T, IBytes> toValueOrDeltaBytes;
    private final ServiceReference<UpdateStreamId, Void> validateService;
    private final ServiceReference<UpdateStreamRequest, Void> setService;
    private final ServiceReference<UpdateStreamRequest, Void> updateService;

    /**
     * Last value passed to set; get returns it, and the SetStream installed on success is seeded
     * with it.
     */
    @GuardedBy("stream")
    private T nextValue;

    /**
     * Each queued set call paired with the future returned to its caller, in call order; never
     * empty, because the constructor adds the first entry and nothing removes one.
     */
    @GuardedBy("stream")
    private final List<Pair<CompletableFuture<TopicCreationResult>, T>> deferredUpdates;

    PendingValidateAndSetStream(
        UpdateStreamImpl<T> stream,
        CompletableFuture<TopicCreationResult> pendingResult,
        CompletableFuture<TopicCreationResult> deferredResult,
        DataType<T> dataType,
        BiFunction<T, T, IBytes> toValueOrDeltaBytes,
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        T nextValue) {

        this.stream = stream;
        this.pendingResult = pendingResult;
        this.dataType = dataType;
        this.toValueOrDeltaBytes = toValueOrDeltaBytes;
        this.validateService = validateService;
        this.setService = setService;
        this.updateService = updateService;
        this.deferredUpdates = new ArrayList<>(1);
        this.nextValue = nextValue;
        // Safe to add without synchronizing as this is not yet published.
        deferredUpdates.add(Pair.of(deferredResult, nextValue));
    }

    @Override
    public T get() {
        synchronized (stream) {
            return nextValue;
        }
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        // Null is allowed only for int64, double and string data types; a null on any other type
        // throws here, and the wrapper rethrows it as NullPointerException.
        if (value == null
            && !(dataType instanceof Int64DataTypeImpl)
            && !(dataType instanceof DoubleDataTypeImpl)
            && !(dataType instanceof StringDataTypeImpl)) {
            throw new IllegalArgumentException(
                "null can only be passed for int64, double or string topics");
        }
        CompletableFuture<TopicCreationResult> result = new WaitProtectedCompletableFuture<>();
        synchronized (stream) {
            // Queued and recorded in one locked step, so the last queue entry always holds
            // nextValue, which onValidateComplete asserts.
            deferredUpdates.add(Pair.of(result, value));
            nextValue = value;
            return result;
        }
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        // No set request is sent while in this state, so there is no set outcome to accept.
        throw new IllegalStateException("No set request has been sent");
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        // A failed validation surfaces as InvalidUpdateStreamException, while success passes
        // through; the returned future does not wait for the queued sets.
        return pendingResult.exceptionally(ex -> {
            throw new InvalidUpdateStreamException(ex);
        });
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        synchronized (stream) {
            assert !deferredUpdates.isEmpty() : "deferredUpdates were empty";
            assert deferredUpdates.get(deferredUpdates.size() - 1).getSecond()
                == nextValue;
            // With a retained value, later sets may send deltas from the previous value; otherwise
            // each set sends the full bytes of the new value and ignores the old one.
            BiFunction<T, T, IBytes> bf = response.isRetainsValue()
                ? toValueOrDeltaBytes
                : (ignored, v) -> (IBytes) dataType.toBytes(v);
            // Installed under the lock before the flush, so set calls made afterwards reach
            // SetStream, which is seeded with nextValue.
            this.stream.setDelegate(
                new SetStream<>(
                    this.stream,
                    response,
                    validateService,
                    response.isRetainsValue() ? updateService : setService,
                    bf,
                    nextValue));
            // Collapsing to one send needs both retention and conflation. For example, queued
            // values 1, 2 and 3 send only 3 here, while the else branch sends 1, 2 and 3 as three
            // full-value requests.
            if (response.isRetainsValue() && response.isSupportsConflation()) {
                processPendingUpdatesRetainsValue(response);
            }
            else {
                processPendingUpdatesDoesntRetainValue(response);
            }
        }
        return true;
    }

    // Only the latest value is sent; every deferred update is completed
    // with the outcome of that single set.
    private void processPendingUpdatesRetainsValue(
            CreateUpdateStreamResponse response) {

        // Sends the complete encoding of the latest value through setService, not a delta.
        this.setService.sendCommand(
            new UpdateStreamRequest(
                response.getStreamId(),
                (IBytes) dataType.toBytes(nextValue))
        ).whenComplete((r, e) -> {
            // On failure the wrapper is notified once, then every queued future fails with the
            // same error.
            if (e != null) {
                this.stream.onSetFailed(e);
                deferredUpdates.forEach(
                    (update) -> update.getFirst().completeExceptionally(e));
            }
            else {
                // The wrapper is told of success once, and then each queued future reports EXISTS.
                this.stream.onSetComplete(response);
                deferredUpdates.forEach(
                    (update) -> update
                        .getFirst()
                        .complete(TopicCreationResult.EXISTS));
            }
        });
    }

    private void processPendingUpdatesDoesntRetainValue(
            CreateUpdateStreamResponse response) {

        // One request per queued entry, issued in queue order; each request completes only its own
        // future and notifies the wrapper of its own outcome.
        deferredUpdates
            .forEach((update) -> this.setService
                .sendCommand(
                    new UpdateStreamRequest(
                        response.getStreamId(),
                        (IBytes) dataType.toBytes(update.getSecond())))
                .thenAccept(r -> {
                    this.stream.onSetComplete(response);
                    update
                        .getFirst()
                        .complete(TopicCreationResult.EXISTS);
                })
                .exceptionally(e -> {
                    // A failed request reports to the wrapper and fails only its own entry's
                    // future; returning null ends the exceptionally chain.
                    this.stream.onSetFailed(e);
                    update.getFirst().completeExceptionally(e);
                    return null;
                }));
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        synchronized (this.stream) {
            // The replacement keeps the last queued value, which equals nextValue, so get still
            // returns it after the failure.
            this.stream.setDelegate(
                new InvalidSetStream<>(ex, deferredUpdates
                    .get(deferredUpdates.size() - 1)
                    .getSecond()));
            // Every queued future fails with the cause wrapped in InvalidUpdateStreamException.
            deferredUpdates
                .forEach(
                    (update) -> update.getFirst().completeExceptionally(
                        new InvalidUpdateStreamException(ex)));
        }
        return true;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        // As with onSetComplete, no set has been sent in this state.
        throw new IllegalStateException("No set request has been sent");
    }
}
