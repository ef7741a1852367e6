/*
 * Starting state of an update stream over a topic addressed by path and topic type, where the
 * first set or validate call creates the update stream on the server instead of adding a topic.
 * Each call sends one create request, installs a pending delegate on the owning stream, and
 * reports the server response back through the owning stream's handlers, so the pending delegate
 * handles it. The caller's future completes with EXISTS on any successful response, because no
 * creation result is read from the response. The response handlers here do nothing and return
 * false.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.primitive.impl.DoubleDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.Int64DataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.StringDataTypeImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

/**
 * An update stream that has neither received a validate or set call yet.
 * <p>
 * This class is <code>@ThreadSafe</code>
 *
 * @param <T> The type of data that can be changed using the update stream.
 */
@Immutable
final class NewStream<T> implements InternalUpdateStream<T> {

    private final ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse> createStreamService;
    private final ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> createStreamAndSetService;
    private final ServiceReference<UpdateStreamId, Void> validateService;
    private final ServiceReference<UpdateStreamRequest, Void> setService;
    private final ServiceReference<UpdateStreamRequest, Void> updateService;
    private final String path;
    private final TopicType topicType;
    private final DataType<T> dataType;
    private final UpdateConstraint constraint;
    /**
     * Passed unchanged to the pending delegate, which uses it for later updates computed against
     * the previous value.
     */
    private final BiFunction<T, T, IBytes> toDeltaOrValueBytes;
    private final UpdateStreamImpl<T> stream;

    NewStream(ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse> createStreamService,
              ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> createStreamAndSetService,
              ServiceReference<UpdateStreamId, Void> validateService,
              ServiceReference<UpdateStreamRequest, Void> setService,
              ServiceReference<UpdateStreamRequest, Void> updateService,
              String path,
              TopicType topicType,
              DataType<T> dataType,
              UpdateConstraint constraint,
              BiFunction<T, T, IBytes> toDeltaOrValueBytes,
              UpdateStreamImpl<T> stream) {
        this.createStreamService = createStreamService;
        this.createStreamAndSetService = createStreamAndSetService;
        this.validateService = validateService;
        this.setService = setService;
        this.updateService = updateService;
        this.path = path;
        this.topicType = topicType;
        this.dataType = dataType;
        this.constraint = constraint;
        this.toDeltaOrValueBytes = toDeltaOrValueBytes;
        this.stream = stream;
    }

    @Override
    public T get() {
        throw new IllegalStateException("The set method has not been called");
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        // A null value is accepted only for the int64, double and string data types. For any other
        // data type, set fails at once with IllegalArgumentException, before any request is sent
        // or the delegate changes.
        if (value == null &&
            !(dataType instanceof Int64DataTypeImpl) &&
            !(dataType instanceof DoubleDataTypeImpl) &&
            !(dataType instanceof StringDataTypeImpl)) {
            throw new IllegalArgumentException("null can only be passed for int64, double or string topics");
        }

        // The first value is sent in full, because there is no earlier value to compare against.
        final IBytes bytes = (IBytes) dataType.toBytes(value);
        final CompletableFuture<CreateUpdateStreamResponse> serverResponse = createStreamAndSetService
            .sendCommand(new CreateUpdateStreamAndSetRequest(path, topicType, bytes, constraint));
        // The response content is ignored: a successful create always yields EXISTS, and a failed
        // request fails this future.
        final CompletableFuture<TopicCreationResult> result = serverResponse
            .thenApply(x -> TopicCreationResult.EXISTS);

        // The pending set delegate is installed before the callback is registered, so an already
        // completed response still reaches it rather than this object. Its value function ignores
        // the previous value and always serializes the whole value, while toDeltaOrValueBytes is
        // kept for later updates.
        stream.setDelegate(new PendingSetStream<>(stream, result, value, dataType,
            (ignored, v) -> (IBytes) dataType.toBytes(v),
            toDeltaOrValueBytes, validateService, updateService, setService));

        // The outcome goes to the owning stream, so whatever delegate is current at that moment
        // handles it.
        serverResponse.whenComplete((r, ex) -> {
            if (ex != null) {
                stream.onSetFailed(ex);
            } else {
                stream.onSetComplete(r);
            }
        });

        return result;
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        // False means the delegate is unchanged; while this is the delegate, no set request has
        // been sent.
        return false;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        return false;
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        // Validate creates the stream without a value, using the same path, type and constraint
        // that set would use.
        final CompletableFuture<CreateUpdateStreamResponse> serverResponse = createStreamService
            .sendCommand(new CreateUpdateStreamRequest(path, topicType, constraint));

        final CompletableFuture<TopicCreationResult> result = serverResponse
            .thenApply(x -> TopicCreationResult.EXISTS);

        // Same ordering as in set: the pending validate delegate is in place before the response
        // callback can run.
        stream.setDelegate(new PendingValidateStream<>(stream, validateService, setService, updateService,
            toDeltaOrValueBytes, dataType, result));

        serverResponse.whenComplete((r, ex) -> {
            if (ex != null) {
                stream.onValidateFailed(ex);
            } else {
                stream.onValidateComplete(r);
            }
        });

        return result;
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        // Nothing to do and false is returned, because no validate request is outstanding in this
        // state.
        return false;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        return false;
    }
}
