/*
 * Immutable pairing of an update stream identifier with the bytes of one update, compared by
 * value: equals and hashCode combine both fields, so two requests match only when id and bytes
 * both match.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A stream id and an update.
 */
@Immutable
public final class UpdateStreamRequest {

    /**
     * The constructor does not check for null, so equals and hashCode throw NullPointerException
     * on a request built with a null argument.
     */
    private final UpdateStreamId streamId;
    private final IBytes update;

    /**
     * Constructor.
     */
    public UpdateStreamRequest(UpdateStreamId streamId,
            IBytes update) {

        this.streamId = streamId;
        this.update = update;
    }

    /**
     * @return the stream id
     */
    public UpdateStreamId getStreamId() {
        return streamId;
    }

    /**
     * @return the update
     */
    public IBytes getUpdate() {
        return update;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UpdateStreamRequest that = (UpdateStreamRequest) o;
        return streamId.equals(that.streamId) && update.equals(that.update);
    }

    @Override
    public int hashCode() {
        int result = streamId.hashCode();
        // For example, a stream id hash of 2 and an update hash of 5 give 31 * 2 + 5 = 67.
        result = 31 * result + update.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "StreamSetTopicRequest[" +
                "streamId=" + streamId +
                ", update=" + update +
                ']';
    }
}
