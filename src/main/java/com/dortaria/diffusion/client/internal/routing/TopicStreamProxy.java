/*
 * Passes raw topic bytes (full values and deltas) to an internal topic stream, together with the
 * topic path and specification, with no conversion. Each delivery first calls assertNotClosed and
 * then forwards the call. Any exception the stream throws is logged instead of being passed back
 * to the routing caller.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * A wrapper for {@link InternalTopics.TopicStream}.
 *
 */
@InboundThreadOnly
final class TopicStreamProxy extends StreamProxyImpl {
    private final InternalTopics.TopicStream theStream;
    TopicStreamProxy(InternalTopics.TopicStream stream) {
        theStream = stream;
    }

    /**
     * TopicRoutingImpl.removeStream matches proxies by calling equals on this result, so it must
     * return the wrapped stream itself.
     */
    @Override
    public Topics.SubscriberStream getStream() {
        return theStream;
    }

    void onValue(String topicPath, TopicSpecification specification, IBytes newValue) {
        assertNotClosed();

        try {
            theStream.onValue(topicPath, specification, newValue);
        } catch (Exception ex) {
            logStreamException(ex);
        }
    }

    void onDelta(String topicPath, TopicSpecification specification, IBytes delta) {
        assertNotClosed();

        try {
            // The delta goes on as received, and no value is rebuilt here.
            theStream.onDelta(topicPath, specification, delta);
        } catch (Exception ex) {
            logStreamException(ex);
        }
    }
}
