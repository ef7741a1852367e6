package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of a request to add a topic and create an update stream for it.
 */
@Immutable
public final class UpdateStreamAddTopicResponse extends CreateUpdateStreamResponse {
    /**
     * May be null. It is compared with == and hashed with Objects.hash, both of which accept null.
     */
    private final TopicCreationResult creationResult;

    /**
     * Constructor.
     *
     * @param creationResult Whether the topic was created or already existed.
     * @param streamId The stream identifier.
     * @param retainsValue true if the topic type retains value
     * @param supportsConflation true if the stream supports conflation
     */
    public UpdateStreamAddTopicResponse(
            TopicCreationResult creationResult,
            UpdateStreamId streamId,
            boolean retainsValue,
            boolean supportsConflation) {
        super(streamId, retainsValue, supportsConflation);
        this.creationResult = creationResult;
    }

    /**
     * @return Whether the topic was created or already existed.
     */
    public TopicCreationResult getCreationResult() {
        return creationResult;
    }

    /**
     * The creation result is compared with ==, so it matches only the identical instance or
     * another null.
     */
    @Override
    public boolean equals(Object o) {
        // The base check includes the exact class, so the cast below cannot fail.
        return super.equals(o) && creationResult == ((UpdateStreamAddTopicResponse) o).creationResult;
    }

    @Override
    public int hashCode() {
        // The base hash and the creation result are combined, so results differing only in
        // creation result usually hash apart.
        return Objects.hash(super.hashCode(), creationResult);
    }

    @Override
    public String toString() {
        return "UpdateStreamAddTopicResponse{" +
            "creationResult=" + creationResult +
            ", streamId=" + getStreamId() +
            ", retainsValue=" + isRetainsValue() +
            ", supportsConflation=" + isSupportsConflation() +
            '}';
    }
}
