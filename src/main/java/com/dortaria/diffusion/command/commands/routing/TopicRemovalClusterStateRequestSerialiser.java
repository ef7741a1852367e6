/*
 * Writes a TopicRemovalClusterStateRequest as its topic path string alone. It reads the request
 * back by wrapping the decoded string in a new request, so the path is the only state carried.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Request serialiser for {@link TopicRemovalClusterStateRequest}.
 */
@CommandSerialiser(
    spec = "topic-removal-cluster-state-request",
    valueType = TopicRemovalClusterStateRequest.class)
public final class TopicRemovalClusterStateRequestSerialiser
    extends AbstractSerialiser<TopicRemovalClusterStateRequest> {

    @Override
    public void write(OutputStream out, TopicRemovalClusterStateRequest request) throws IOException {
        // This one string is the whole encoding. Any field added here needs a matching read in
        // readUnchecked at the same position.
        EncodedDataCodec.writeString(out, request.getTopicPath());
    }

    @Override
    protected TopicRemovalClusterStateRequest readUnchecked(InputStream in) throws IOException {
        return new TopicRemovalClusterStateRequest(EncodedDataCodec.readString(in));
    }

}
