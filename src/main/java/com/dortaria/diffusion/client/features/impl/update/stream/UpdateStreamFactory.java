/*
 * Builds update streams wrapped in UpdateStreamImpl, with the initial state chosen by which method
 * is called: one works on an existing topic path, the other also adds the topic from a
 * specification. Both look up the data type for the value class. From that type's binary delta
 * type they derive the byte encoder and the service used for later sets: full values on the set
 * service when there is no delta type, binary deltas on the delta service otherwise. The services
 * and type lookups are supplied once in the constructor and shared by every stream the factory
 * creates.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.Locale;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

/**
 * Factory for creating update streams.
 */
@Immutable
public final class UpdateStreamFactory {
    /**
     * Creates a stream on an existing topic; it is passed to NewStream as that stream's first
     * state's service.
     */
    private final ServiceReference<CreateUpdateStreamRequest,
        CreateUpdateStreamResponse> createStreamService;
    private final ServiceReference<CreateUpdateStreamAndSetRequest,
        CreateUpdateStreamResponse> createStreamAndSetService;
    private final ServiceReference<UpdateStreamAddTopicRequest,
        UpdateStreamAddTopicResponse> streamAddTopicService;
    private final ServiceReference<AddAndSetTopicRequest,
        UpdateStreamAddTopicResponse> streamAddAndSetTopicService;
    /**
     * Validates an existing stream by its id; states use it to recheck the stream.
     */
    private final ServiceReference<UpdateStreamId, Void>
        validateService;
    /**
     * Carries full-value requests; it is used for sets when no delta type exists or the topic does
     * not retain values.
     */
    private final ServiceReference<UpdateStreamRequest, Void> setService;
    /**
     * Carries delta requests; it is chosen as the update service only when the data type has a
     * binary delta type.
     */
    private final ServiceReference<UpdateStreamRequest, Void> deltaService;
    private final TopicTypeToDataType topicTypeToDataType;
    private final DataTypes dataTypes;

    public UpdateStreamFactory(
        ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse>
            createStreamService,
        ServiceReference<CreateUpdateStreamAndSetRequest,
            CreateUpdateStreamResponse>
            createStreamAndSetService,
        ServiceReference<UpdateStreamAddTopicRequest,
            UpdateStreamAddTopicResponse>
            streamAddTopicService,
        ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse>
            streamAddAndSetTopicService,
        ServiceReference<UpdateStreamId, Void>
            validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> deltaService,
        TopicTypeToDataType topicTypeToDataType,
        DataTypes dataTypes) {

        this.createStreamService = createStreamService;
        this.createStreamAndSetService = createStreamAndSetService;
        this.streamAddTopicService = streamAddTopicService;
        this.streamAddAndSetTopicService = streamAddAndSetTopicService;
        this.validateService = validateService;
        this.setService = setService;
        this.deltaService = deltaService;
        this.topicTypeToDataType = topicTypeToDataType;
        this.dataTypes = dataTypes;
    }

    /**
     * Creates a new stream to an existing path.
     *
     * @param path The topic path
     * @param valueClass The expected class for {@link UpdateStream#set}
     * @param constraint An optional constraint to verify the stream
     * @return a new update stream
     */
    public <T> UpdateStream<T> createUpdateStream(
            String path,
            Class<T> valueClass,
            UpdateConstraint constraint) {
        // Resolves the data type from the value class; the topic type is then derived from that
        // type's name.
        DataType<T> dataType = dataTypes.getByClass(valueClass);
        // Upper-cases with the root locale so the name matches the enum constant whatever the
        // default locale is; a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        TopicType topicType =
            TopicType.valueOf(dataType
                .getTypeName()
                .toUpperCase(Locale.ROOT));
        DeltaType<T, BinaryDelta> deltaType = dataType.binaryDeltaType();
        BiFunction<T, T, IBytes> toDeltaOrValueBytes =
            getToBytesFunction(dataType, deltaType);
        ServiceReference<UpdateStreamRequest, Void> updateService =
            getUpdateService(deltaType);
        // The factory function receives the wrapper being built, so the first state can call back
        // into it, and the wrapper stores that state as its first delegate.
        return new UpdateStreamImpl<>(stream ->
            new NewStream<>(createStreamService,
                createStreamAndSetService,
                validateService,
                setService,
                updateService,
                path,
                topicType,
                dataType,
                constraint,
                toDeltaOrValueBytes,
                stream));
    }

    /**
     * Creates a stream that will add a topic.
     * @param path The topic path
     * @param specification The specification of the topic to add
     * @param valueClass The expected class for {@link UpdateStream#set}
     * @param constraint An optional constraint to verify the stream
     * @return a new update stream
     */
    public <T> UpdateStream<T> createUpdateStream(
            String path,
            TopicSpecification specification,
            Class<T> valueClass,
            UpdateConstraint constraint) {

        DataType<?> specDataType =
            topicTypeToDataType.get(specification.getType());
        DataType<T> valueDataType = dataTypes.getByClass(valueClass);

        // Data types are compared by instance; a mismatch throws unless the specification is a
        // time series topic, for which the check is skipped entirely.
        if (specDataType != valueDataType
            && specification.getType() != TopicType.TIME_SERIES) {
            throw new IllegalArgumentException(
                "The specification and value have different data types");
        }

        // The delta type comes from the value's data type, not the specification's, so encoding
        // follows the value class even for time series topics.
        DeltaType<T, BinaryDelta> deltaType =
            valueDataType.binaryDeltaType();
        BiFunction<T, T, IBytes> toDeltaOrValueBytes =
            getToBytesFunction(valueDataType, deltaType);
        ServiceReference<UpdateStreamRequest, Void> updateService =
            getUpdateService(deltaType);
        return new UpdateStreamImpl<>(stream ->
            new NewAddAndSetStream<>(streamAddTopicService,
                streamAddAndSetTopicService,
                validateService,
                setService,
                updateService,
                path,
                specification,
                valueDataType,
                constraint,
                toDeltaOrValueBytes,
                stream));
    }

    private <T> ServiceReference<UpdateStreamRequest, Void> getUpdateService(
        DeltaType<T, BinaryDelta> deltaType) {

        // A null delta type means this type offers no binary deltas, so sets fall back to full
        // values on setService.
        if (deltaType == null) {
            return setService;
        }
        return deltaService;
    }

    private static <T> BiFunction<T, T, IBytes> getToBytesFunction(
        DataType<T> dataType,
        DeltaType<T, BinaryDelta> deltaType) {

        // Without deltas the old value is ignored; for example, the pair (5, 7) encodes just 7.
        if (deltaType == null) {
            return (oldValue, newValue) ->
                (IBytes) dataType.toBytes(newValue);
        }
        // With deltas, each call diffs the old value against the new one and serialises the
        // resulting binary delta.
        return (oldValue, newValue) -> {
            BinaryDelta delta = deltaType.diff(oldValue, newValue);
            return (IBytes) deltaType.toBytes(delta);
        };
    }
}
