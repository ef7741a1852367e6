/*
 * Starting state of an update stream whose topic is added on first use. The first set or validate
 * call sends one request that adds the topic at the path with the given specification; for set,
 * the request also carries the first value. It then replaces itself on the owning stream with a
 * pending delegate. The server response is reported back through the owning stream's handlers, so
 * the pending delegate handles it, not this object. Its own response handlers do nothing and
 * return false, because no request is outstanding while this object is the delegate.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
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
final class NewAddAndSetStream<T> implements InternalUpdateStream<T> {

    private final ServiceReference<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> streamAddTopicService;
    private final ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> streamAddAndSetTopicService;
    private final ServiceReference<UpdateStreamId, Void> validateService;
    private final ServiceReference<UpdateStreamRequest, Void> setService;
    private final ServiceReference<UpdateStreamRequest, Void> updateService;
    private final String path;
    private final TopicSpecification topicSpecification;
    private final DataType<T> dataType;
    private final UpdateConstraint constraint;
    /**
     * Turns a (previous, next) pair into update bytes; it is passed on unchanged to whichever
     * pending delegate is installed.
     */
    private final BiFunction<T, T, IBytes> toDeltaOrValueBytes;
    /**
     * Owning stream; each state change goes through its setDelegate, and server responses are
     * reported back through it.
     */
    private final UpdateStreamImpl<T> stream;

    NewAddAndSetStream(
        ServiceReference<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> streamAddTopicService,
        ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> streamAddAndSetTopicService,
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        String path,
        TopicSpecification topicSpecification,
        DataType<T> dataType,
        UpdateConstraint constraint,
        BiFunction<T, T, IBytes> toDeltaOrValueBytes,
        UpdateStreamImpl<T> stream) {
        this.streamAddTopicService = streamAddTopicService;
        this.streamAddAndSetTopicService = streamAddAndSetTopicService;
        this.validateService = validateService;
        this.setService = setService;
        this.updateService = updateService;
        this.path = path;
        this.topicSpecification = topicSpecification;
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
        // The first value is serialized whole, because there is no earlier value to compute a
        // delta against.
        final IBytes bytes = (IBytes) dataType.toBytes(value);
        final CompletableFuture<UpdateStreamAddTopicResponse> serverResponse = streamAddAndSetTopicService
            .sendCommand(new AddAndSetTopicRequest(path, topicSpecification, bytes, constraint));
        // Only the creation result reported by the server reaches the caller; a failed request
        // fails this future as well.
        final CompletableFuture<TopicCreationResult> result = serverResponse
            .thenApply(UpdateStreamAddTopicResponse::getCreationResult);

        // The delegate is swapped before the response callback is registered, so a response that
        // has already arrived is handled by the pending delegate and not by this object. The value
        // function passed first ignores its previous-value argument and always sends the full
        // value.
        stream.setDelegate(new PendingSetStream<>(stream, result, value, dataType,
            (ignored, v) -> (IBytes) dataType.toBytes(v),
            toDeltaOrValueBytes, validateService, updateService, setService));
        // Success and failure go to the owning stream rather than to this object, so whichever
        // delegate is current at that moment reacts.
        serverResponse.whenComplete((response, ex) -> {
            if (ex != null) {
                stream.onSetFailed(ex);
            } else {
                stream.onSetComplete(response);
            }
        });
        return result;
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        // Returning false tells the caller the delegate is unchanged; no set request can be
        // outstanding while this is the delegate.
        return false;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        return false;
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        // Validate adds the topic without a value; unlike set, no bytes are sent.
        final CompletableFuture<UpdateStreamAddTopicResponse> serverResponse =
            streamAddTopicService.sendCommand(new UpdateStreamAddTopicRequest(path, topicSpecification, constraint));
        final CompletableFuture<TopicCreationResult> result = serverResponse
            .thenApply(UpdateStreamAddTopicResponse::getCreationResult);

        // Same order as in set: the pending validate delegate is installed before the callback can
        // run.
        stream.setDelegate(new PendingValidateStream<>(stream, validateService, setService, updateService,
            toDeltaOrValueBytes, dataType, result));

        serverResponse.whenComplete((response, ex) -> {
            if (ex != null) {
                stream.onValidateFailed(ex);
            } else {
                stream.onValidateComplete(response);
            }
        });

        return result;
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        return false;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        return false;
    }
}
