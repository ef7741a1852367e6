package com.dortaria.diffusion.topics.update.update.stream;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of a create stream request.
 */
@Immutable
public class CreateUpdateStreamResponse {
    private final UpdateStreamId streamId;
    /**
     * The protocol 19 serialisers carry this flag in bit 0x1 of a flags byte. The protocol 15
     * serialiser always reads it as true.
     */
    private final boolean retainsValue;
    private final boolean supportsConflation;

    /**
     * Constructor.
     *
     * @param streamId The stream identifier.
     * @param retainsValue true if the topic type retains value
     * @param supportsConflation true if the stream supports conflation
     */
    public CreateUpdateStreamResponse(UpdateStreamId streamId, boolean retainsValue, boolean supportsConflation) {
        this.streamId = streamId;
        this.retainsValue = retainsValue;
        this.supportsConflation = supportsConflation;
    }

    /**
     * @return The output stream identifier.
     */
    public UpdateStreamId getStreamId() {
        return streamId;
    }

    public boolean isRetainsValue() {
        return retainsValue;
    }

    public boolean isSupportsConflation() {
        return supportsConflation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        CreateUpdateStreamResponse that = (CreateUpdateStreamResponse) o;
        // This compares the same three fields that hashCode passes to Objects.hash. streamId must
        // not be null.
        return retainsValue == that.retainsValue &&
                supportsConflation == that.supportsConflation &&
                streamId.equals(that.streamId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(streamId, retainsValue, supportsConflation);
    }

    @Override
    public String toString() {
        // The label reads "retainsValues" although the field is retainsValue.
        return "CreateUpdateStreamResponse{" +
            "streamId=" + streamId +
            ", retainsValues=" + retainsValue +
            ", supportsConflation=" + supportsConflation +
            '}';
    }
}
