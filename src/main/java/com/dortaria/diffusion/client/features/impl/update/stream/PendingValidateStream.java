/*
 * Represents a stream whose validation request is outstanding and which holds no value yet, so get
 * throws. The first set builds a PendingValidateAndSetStream that shares the same validation
 * future and queues the value with a fresh future, then installs it as the wrapper's delegate. If
 * validation finishes while this state is still current, its outcome moves the wrapper to a
 * ValidatedStream or an InvalidUnsetStream by compare-and-set. That swap returns false if set has
 * already replaced this delegate, and the wrapper then retries the callback on the new delegate.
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

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

/**
 * A stream whose validation is pending and on which no value has been set; it moves to
 * PendingValidateAndSetStream on the first set, or is replaced once validation ends.
 */
@Immutable
final class PendingValidateStream<T> implements InternalUpdateStream<T> {
    private final UpdateStreamImpl<T> stream;
    private final ServiceReference<UpdateStreamId, Void> validateService;
    private final ServiceReference<UpdateStreamRequest, Void> setService;
    private final ServiceReference<UpdateStreamRequest, Void> updateService;
    private final BiFunction<T, T, IBytes> toDeltaOrValueBytes;
    private final DataType<T> dataType;
    /**
     * Future of the outstanding validation; it is handed on to the next state so validate keeps
     * reporting the same outcome.
     */
    private final CompletableFuture<TopicCreationResult> pendingResult;


    PendingValidateStream(
        UpdateStreamImpl<T> stream,
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        BiFunction<T, T, IBytes> toDeltaOrValueBytes,
        DataType<T> dataType,
        CompletableFuture<TopicCreationResult> pendingResult) {
        this.stream = stream;
        this.validateService = validateService;
        this.updateService = updateService;
        this.setService = setService;
        this.toDeltaOrValueBytes = toDeltaOrValueBytes;
        this.dataType = dataType;
        this.pendingResult = pendingResult;
    }

    @Override
    public T get() {
        // No value exists until set is called, so there is nothing to return.
        throw new IllegalStateException(
            "The set method has not been called");
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        // Same null rule as the queued state: only int64, double and string accept null, and the
        // wrapper turns this exception into NullPointerException.
        if (value == null
            && !(dataType instanceof Int64DataTypeImpl)
            && !(dataType instanceof DoubleDataTypeImpl)
            && !(dataType instanceof StringDataTypeImpl)) {
            throw new IllegalArgumentException(
                "null can only be passed for int64, double or string topics");
        }
        CompletableFuture<TopicCreationResult> newResult =
            new WaitProtectedCompletableFuture<>();
        // A plain setDelegate is enough here: the wrapper calls set while holding its own monitor,
        // which is the same lock casDelegate takes.
        this.stream.setDelegate(
            new PendingValidateAndSetStream<>(
                this.stream,
                pendingResult,
                newResult,
                dataType,
                toDeltaOrValueBytes,
                validateService,
                setService,
                updateService,
                value));
        return newResult;
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        throw new IllegalStateException("No set request has been sent");
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        throw new IllegalStateException("No set request has been sent");
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        return pendingResult.exceptionally(ex -> {
            throw new InvalidUpdateStreamException(ex);
        });
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        // Retained topics keep the delta-or-value function; otherwise every set encodes only the
        // new value.
        BiFunction<T, T, IBytes> bf = response.isRetainsValue()
            ? toDeltaOrValueBytes
            : (ignored, v) -> (IBytes) dataType.toBytes(v);
        // Returns false if set swapped the delegate first; the wrapper then repeats the callback
        // on PendingValidateAndSetStream, which handles it.
        return this.stream.casDelegate(
            this,
            new ValidatedStream<>(
                this.stream,
                response,
                validateService,
                setService,
                response.isRetainsValue() ? updateService : setService,
                dataType,
                bf));
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        // Same compare-and-set as on success, so a failure that races a set is redelivered to the
        // queued state.
        return this.stream.casDelegate(
            this,
            new InvalidUnsetStream<>(ex));
    }
}
