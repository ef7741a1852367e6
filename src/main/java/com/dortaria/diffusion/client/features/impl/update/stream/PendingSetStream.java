/*
 * Holds an update stream while its first set request is in flight, queuing any further set calls
 * until the server answers. Each queued call records its value and a fresh future, and get returns
 * the latest value requested. On success, onSetComplete installs a SetStream built from the
 * response, then sends the queued values either as one combined update or as one request each. On
 * failure, onSetFailed installs an InvalidSetStream and fails every queued future. The set and
 * handler methods change the queue and latest value while holding the owning stream's monitor.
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
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A set stream that is waiting for a set call to complete.
 * <p>
 * This class is <code>@ThreadSafe</code>
 *
 * @param <T> The type of data that can be changed using the update stream.
 */
@ThreadSafe
final class PendingSetStream<T> implements InternalUpdateStream<T> {
    private final UpdateStreamImpl<T> stream;
    private final CompletableFuture<TopicCreationResult> pendingResult;
    /**
     * Value carried by the first set; it is the base for the combined update sent after success.
     */
    private final T initialValue;
    private final DataType<T> dataType;
    /**
     * Serializes the whole second argument and ignores the first; the SetStream uses it when the
     * server does not retain the value.
     */
    private final BiFunction<T, T, IBytes> toValueBytes;
    private final BiFunction<T, T, IBytes> toValueOrDeltaBytes;
    private final ServiceReference<UpdateStreamId, Void> validateService;
    private final ServiceReference<UpdateStreamRequest, Void> updateService;
    private final ServiceReference<UpdateStreamRequest, Void> setService;

    /**
     * Latest value requested, starting at the initial value; get returns it, and it seeds the next
     * delegate.
     */
    @GuardedBy("stream")
    private T nextValue;
    /**
     * Set calls made while the first request is pending, each future paired with its value, kept
     * in call order.
     */
    @GuardedBy("stream")
    private final List<Pair<CompletableFuture<TopicCreationResult>, T>> deferredUpdates;

    PendingSetStream(UpdateStreamImpl<T> stream,
                     CompletableFuture<TopicCreationResult> pendingResult,
                     T initialValue,
                     DataType<T> dataType,
                     BiFunction<T, T, IBytes> toValueBytes,
                     BiFunction<T, T, IBytes> toValueOrDeltaBytes,
                     ServiceReference<UpdateStreamId, Void> validateService,
                     ServiceReference<UpdateStreamRequest, Void> updateService,
                     ServiceReference<UpdateStreamRequest, Void> setService) {
        this.stream = stream;
        this.pendingResult = pendingResult;
        this.initialValue = initialValue;
        this.dataType = dataType;
        this.toValueBytes = toValueBytes;
        this.toValueOrDeltaBytes = toValueOrDeltaBytes;
        this.validateService = validateService;
        this.updateService = updateService;
        this.setService = setService;
        this.nextValue = initialValue;
        this.deferredUpdates = new ArrayList<>(0);
    }

    @Override
    public T get() {
        synchronized (stream) {
            return nextValue;
        }
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {

        // Same null rule as the starting state: null is allowed only for int64, double and string
        // data types, and anything else throws before a value is queued.
        if (value == null &&
            !(dataType instanceof Int64DataTypeImpl) &&
            !(dataType instanceof DoubleDataTypeImpl) &&
            !(dataType instanceof StringDataTypeImpl)) {
            throw new IllegalArgumentException("null can only be passed for int64, double or string topics");
        }

        // Each queued call gets its own future, completed later by a processPendingUpdates method
        // or by onSetFailed.
        final CompletableFuture<TopicCreationResult> result = new WaitProtectedCompletableFuture<>();
        synchronized (stream) {
            deferredUpdates.add(Pair.of(result, value));
            nextValue = value;
        }
        return result;
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        synchronized (stream) {
            // When the server retains the value, later updates go through the update service with
            // delta-or-value bytes; otherwise they go through the set service with whole values.
            // The SetStream starts from nextValue, the last value requested.
            stream.setDelegate(new SetStream<>(stream,
                response,
                validateService,
                response.isRetainsValue() ? updateService : setService,
                response.isRetainsValue() ? toValueOrDeltaBytes : toValueBytes,
                nextValue));
            if (!deferredUpdates.isEmpty()) {
                // Conflation applies only when the server both retains the value and supports
                // conflation; a retaining server without conflation support takes the per-value
                // path.
                if (response.isRetainsValue() && response.isSupportsConflation()) {
                    processPendingUpdatesRetainsValue(response);
                } else {
                    processPendingUpdatesDoesntRetainValue(response);
                }
            }
        }
        return true;
    }

    private void processPendingUpdatesRetainsValue(CreateUpdateStreamResponse response) {
        // Only the last queued value is sent, as one update from the initial value. For example,
        // initial 1 with queued sets 2, 3 and 4 sends a single update from 1 to 4, and all three
        // futures share its outcome.
        final T last = deferredUpdates.get(deferredUpdates.size() - 1).getSecond();
        if (!Objects.equals(initialValue, last)) {
            updateService.sendCommand(new UpdateStreamRequest(
                response.getStreamId(),
                toValueOrDeltaBytes.apply(initialValue, last)))
                .whenComplete((id, e) -> {
                    if (e != null) {
                        stream.onSetFailed(e);
                        deferredUpdates.forEach(update -> update.getFirst().completeExceptionally(e));
                    } else {
                        stream.onSetComplete(response);
                        deferredUpdates.forEach(update -> update.getFirst().complete(TopicCreationResult.EXISTS));
                    }
                });
        } else {
            // When the last queued value equals the initial value, every future completes with
            // EXISTS and no request is sent; for example, initial 5 with queued sets 7 then 5.
            deferredUpdates.forEach(update -> update.getFirst().complete(TopicCreationResult.EXISTS));
        }
    }

    private void processPendingUpdatesDoesntRetainValue(CreateUpdateStreamResponse response) {
        // Each queued value is sent whole in its own request. Each future completes or fails with
        // its own request, and every outcome is reported to the owning stream.
        deferredUpdates.forEach(update ->
            setService
                .sendCommand(
                    new UpdateStreamRequest(
                        response.getStreamId(),
                        (IBytes) dataType.toBytes(update.getSecond())))
                .thenAccept(r -> {
                    stream.onSetComplete(response);
                    update.getFirst().complete(TopicCreationResult.EXISTS);
                })
                .exceptionally(e -> {
                    stream.onSetFailed(e);
                    update.getFirst().completeExceptionally(e);
                    return null;
                })
        );
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        // Succeeds with the first set's creation result, or fails with
        // InvalidUpdateStreamException wrapping its error; no request is sent.
        return pendingResult.exceptionally(ex -> {
            throw new InvalidUpdateStreamException(ex);
        });
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        // Only a set request can be outstanding in this state, so any validate response means an
        // unexpected call order.
        throw new IllegalStateException("No validate request has been sent");
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        throw new IllegalStateException("No validate request has been sent");
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        synchronized (stream) {
            // The InvalidSetStream keeps the latest requested value, so get still returns it;
            // every queued future fails with the cause wrapped.
            stream.setDelegate(new InvalidSetStream<>(ex, nextValue));
            deferredUpdates.forEach(update -> update.getFirst()
                .completeExceptionally(new InvalidUpdateStreamException(ex)));
        }
        return true;
    }
}
