// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the rest of publishing: update streams (create, create and set, add topic, add and set,
// check, set, apply a binary delta), JSON patches, and the binary deltas sent to subscribers.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Update streams, JSON patches and deltas to subscribers.
 * <p>
 * An update stream is made by CREATE_UPDATE_STREAM(_AND_SET) for an existing topic of the named
 * type, or by STREAM_ADD_(AND_SET_)TOPIC, which adds the topic if there is none; its constraint is
 * checked then. Its id is the topic id and a number new to each stream. The answer tells the client
 * whether the topic retains its value (unless {@code DONT_RETAIN_VALUE}): if so, the client sends
 * later values as binary deltas (STREAM_APPLY_DELTA), which are applied here with the topic's data
 * type; and whether values may be conflated (unless {@code CONFLATION=unconflated}). A stream stays
 * valid while the topic's updates are all its own: any other update of the topic (a set, another
 * stream, a patch) or the topic's removal invalidates it, and its next use is answered with
 * INVALID_UPDATE_STREAM. Only the session that made a stream can use it.
 * <p>
 * APPLY_JSON_PATCH applies a {@link JsonPatch} to a JSON topic's value. The answer is -1 if every
 * operation applied (and the topic is set), or the index of the operation that failed (and the
 * topic is unchanged). A patch that cannot be parsed is answered with INVALID_JSON_PATCH; a topic
 * whose value is missing or not CBOR with APPLY_PATCH_FAIL.
 * <p>
 * {@link TopicsService#publish} calls {@link #deltaFor} for every new value: a subscriber has the
 * previous value, so it is sent a binary delta instead of the value when the topic's data type has
 * binary deltas, the topic is not {@code PUBLISH_VALUES_ONLY}, and the delta is smaller.
 */
public final class TopicUpdateService implements FeatureGroup, TopicsService.TopicTreeListener {

    /** The key of a topic's update count. */
    private static final Object UPDATE_COUNT = new Object();

    private final Map<UpdateStreamId, Stream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextInstance = new AtomicInteger(1);
    private StandInServer server;
    private TopicTypeToDataType topicDataTypes;

    /** An update stream: its session, its topic and the topic's update count after its last use. */
    private static final class Stream {
        private final StandInSession session;
        private final StandInTopic topic;
        private long updates;

        Stream(StandInSession session, StandInTopic topic) {
            this.session = session;
            this.topic = topic;
            this.updates = updateCount(topic).get();
        }
    }

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        topicDataTypes = new TopicTypeToDataType(server.getDataTypes());
        server.feature(TopicsService.class).addTreeListener(this);
        dispatcher.register(StandardServices.CREATE_UPDATE_STREAM, (session, request, callback) ->
            callback.respond(create(session, request.getPath(), request.getTopicType(), request.getConstraint(), null)));
        dispatcher.register(StandardServices.CREATE_UPDATE_STREAM_AND_SET, (session, request, callback) ->
            callback.respond(create(
                session, request.getPath(), request.getTopicType(), request.getConstraint(), request.getValue())));
        dispatcher.register(StandardServices.STREAM_ADD_TOPIC, (session, request, callback) ->
            callback.respond(addAndCreate(
                session, request.getPath(), request.getTopicSpecification(), request.getConstraint(), null)));
        dispatcher.register(StandardServices.STREAM_ADD_AND_SET_TOPIC, (session, request, callback) ->
            callback.respond(addAndCreate(
                session, request.getPath(), request.getTopicSpecification(), request.getConstraint(),
                request.getValue())));
        dispatcher.register(StandardServices.CHECK_UPDATE_STREAM, (session, streamId, callback) -> {
            synchronized (topics().getLock()) {
                validStream(session, streamId);
            }
            callback.respond(null);
        });
        dispatcher.register(StandardServices.STREAM_SET_TOPIC, (session, request, callback) -> {
            set(session, request, false);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.STREAM_APPLY_DELTA, (session, request, callback) -> {
            set(session, request, true);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.APPLY_JSON_PATCH, (session, request, callback) ->
            callback.respond(applyJsonPatch(session, request)));
    }

    @Override
    public void sessionClosed(StandInSession session) {
        streams.values().removeIf(stream -> stream.session == session);
    }

    private TopicsService topics() {
        return server.feature(TopicsService.class);
    }

    private CreateUpdateStreamResponse create(
        StandInSession session,
        String path,
        TopicType type,
        UpdateConstraint constraint,
        IBytes value) {

        final TopicsService topics = topics();
        synchronized (topics.getLock()) {
            final StandInTopic topic = topics.requireTopic(path, type, ErrorReasonException.INCOMPATIBLE_UPDATE);
            topics.checkConstraint(session, topic, constraint);
            final UpdateStreamId streamId = newStream(session, topic, value);
            return new CreateUpdateStreamResponse(streamId, TopicsService.retainsValue(topic), supportsConflation(topic));
        }
    }

    private UpdateStreamAddTopicResponse addAndCreate(
        StandInSession session,
        String path,
        TopicSpecification specification,
        UpdateConstraint constraint,
        IBytes value) {

        final TopicsService topics = topics();
        synchronized (topics.getLock()) {
            topics.checkConstraint(session, topics.getTopic(path), constraint);
            final AddTopicResult result = topics.addTopic(path, specification);
            final StandInTopic topic = topics.getTopic(path);
            final UpdateStreamId streamId = newStream(session, topic, value);
            return new UpdateStreamAddTopicResponse(
                result == AddTopicResult.CREATED ? TopicCreationResult.CREATED : TopicCreationResult.EXISTS,
                streamId,
                TopicsService.retainsValue(topic),
                supportsConflation(topic));
        }
    }

    /** Sets the first value, if any, and registers the stream. Called under the topics lock. */
    private UpdateStreamId newStream(StandInSession session, StandInTopic topic, IBytes value) {
        if (value != null) {
            topics().publish(topic, value);
        }
        final UpdateStreamId streamId = new UpdateStreamId(topic.getId(), nextInstance.getAndIncrement());
        streams.put(streamId, new Stream(session, topic));
        return streamId;
    }

    private static boolean supportsConflation(StandInTopic topic) {
        return !"unconflated".equals(topic.getSpecification().getProperties().get(TopicSpecification.CONFLATION));
    }

    /**
     * @return the session's stream if it is still valid; an invalid stream is forgotten
     * @throws Dispatcher.Failure (INVALID_UPDATE_STREAM) if it is not
     */
    private Stream validStream(StandInSession session, UpdateStreamId streamId) {
        final Stream stream = streams.get(streamId);
        if (stream == null || stream.session != session) {
            throw new Dispatcher.Failure(ErrorReasonException.INVALID_UPDATE_STREAM, "No update stream " + streamId);
        }
        if (stream.topic.isRemoved() || stream.updates != updateCount(stream.topic).get()) {
            streams.remove(streamId);
            throw new Dispatcher.Failure(
                ErrorReasonException.INVALID_UPDATE_STREAM,
                "Update stream " + streamId + " is no longer valid: the topic " +
                (stream.topic.isRemoved() ? "has been removed" : "has been updated by another updater"));
        }
        return stream;
    }

    private void set(StandInSession session, UpdateStreamRequest request, boolean delta) {
        final TopicsService topics = topics();
        synchronized (topics.getLock()) {
            final Stream stream = validStream(session, request.getStreamId());
            final IBytes value = delta ? applyDelta(stream.topic, request.getUpdate()) : request.getUpdate();
            topics.publish(stream.topic, value);
            stream.updates = updateCount(stream.topic).get();
        }
    }

    private IBytes applyDelta(StandInTopic topic, IBytes delta) {
        final IBytes current = topic.getValue();
        if (current == null) {
            throw new Dispatcher.Failure(
                ErrorReasonException.DELTA_WITHOUT_VALUE, "Topic " + topic.getPath() + " has no value");
        }
        final DataType<?> dataType = topicDataTypes.get(topic.getType());
        if (dataType == null || dataType.binaryDeltaType() == null) {
            throw new Dispatcher.Failure(
                ErrorReasonException.INCOMPATIBLE_UPDATE, "Topic " + topic.getPath() + " does not take deltas");
        }
        try {
            return apply(dataType, current, delta);
        }
        catch (InvalidDataException e) {
            throw new Dispatcher.Failure(ErrorReasonException.UPDATE_FAILED, "Cannot apply the delta: " + e.getMessage());
        }
    }

    private static <V> IBytes apply(DataType<V> dataType, IBytes value, IBytes delta) {
        final DeltaType<V, BinaryDelta> deltaType = dataType.binaryDeltaType();
        return IBytes.toIBytes(dataType.toBytes(deltaType.apply(dataType.readValue(value), deltaType.readDelta(delta))));
    }

    private int applyJsonPatch(StandInSession session, ApplyJSONPatchRequest request) {
        final JsonPatch patch;
        try {
            patch = JsonPatch.parse(request.getPatch());
        }
        catch (JsonPatch.InvalidPatchException e) {
            throw new Dispatcher.Failure(ErrorReasonException.INVALID_JSON_PATCH, e.getMessage());
        }
        final TopicsService topics = topics();
        synchronized (topics.getLock()) {
            final StandInTopic topic =
                topics.requireTopic(request.getPath(), TopicType.JSON, ErrorReasonException.INCOMPATIBLE_UPDATE);
            topics.checkConstraint(session, topic, request.getConstraint());
            final JsonNode document;
            try {
                if (topic.getValue() == null) {
                    throw new IOException("The topic has no value");
                }
                document = JsonPatch.read(topic.getValue());
            }
            catch (IOException e) {
                throw new Dispatcher.Failure(ErrorReasonException.APPLY_PATCH_FAIL, e.getMessage());
            }
            try {
                topics.publish(topic, JsonPatch.write(patch.apply(document)));
                return -1;
            }
            catch (JsonPatch.FailedOperationException e) {
                return e.getIndex();
            }
        }
    }

    private static AtomicLong updateCount(StandInTopic topic) {
        return topic.attachment(UPDATE_COUNT, t -> new AtomicLong());
    }

    /**
     * Counts an update of a topic, which invalidates its update streams but the one that made it.
     */
    @Override
    public void valuePublished(StandInTopic topic, IBytes value) {
        updateCount(topic).incrementAndGet();
    }

    /**
     * The binary delta to send to subscribers in place of a new value. Called by
     * {@link TopicsService#publish} under its lock.
     *
     * @param topic the topic
     * @param previous the value the subscribers have, or null
     * @param value the new value
     * @return the delta, or null to send the value
     */
    IBytes deltaFor(StandInTopic topic, IBytes previous, IBytes value) {
        final DataType<?> dataType = topicDataTypes.get(topic.getType());
        if (previous == null ||
            dataType == null ||
            dataType.binaryDeltaType() == null ||
            "true".equals(topic.getSpecification().getProperties().get(TopicSpecification.PUBLISH_VALUES_ONLY))) {
            return null;
        }
        try {
            return diff(dataType, previous, value);
        }
        catch (InvalidDataException e) {
            return null;
        }
    }

    private static <V> IBytes diff(DataType<V> dataType, IBytes previous, IBytes value) {
        final DeltaType<V, BinaryDelta> deltaType = dataType.binaryDeltaType();
        final V newValue = dataType.readValue(value);
        final BinaryDelta delta = deltaType.diff(dataType.readValue(previous), newValue);
        return deltaType.isValueCheaper(newValue, delta) ? null : IBytes.toIBytes(deltaType.toBytes(delta));
    }
}
