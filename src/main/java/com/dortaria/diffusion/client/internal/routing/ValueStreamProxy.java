/*
 * Adapts a typed value stream for routing, which supplies old and new values already converted to
 * the stream's type. It records the value class requested at registration. Both delivery paths end
 * in onValue, which checks the proxy is open and logs any exception the stream throws.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * A wrapper for {@link Topics.ValueStream}.
 *
 */
@InboundThreadOnly
class ValueStreamProxy<V> extends StreamProxyImpl {
    /**
     * This is the class given to addStream or addFallbackStream, returned by getValueClass.
     */
    private final Class<? extends V> valueClass;
    private final Topics.ValueStream<V> theStream;

    ValueStreamProxy(Class<? extends V> valueClass, Topics.ValueStream<V> stream) {
        this.valueClass = valueClass;
        theStream = stream;
    }

    @Override
    public final Topics.SubscriberStream getStream() {
        return theStream;
    }

    /** As specified in {@link Topics.ValueStream#onValue} */
    final void onValue(String topicPath, TopicSpecification topicSpecification, V oldValue, V newValue) {
        assertNotClosed();

        // Catching here keeps a failing listener's exception from reaching the caller on the
        // inbound thread.
        try {
            theStream.onValue(topicPath, topicSpecification, oldValue, newValue);
        } catch (Exception ex) {
            logStreamException(ex);
        }
    }

    /** Forwards the new value to the stream; the delta itself is not passed on */
    @SuppressWarnings("unused")
    final void onDelta(String topicPath, TopicSpecification topicSpecification, BinaryDelta delta, V oldValue, V newValue) {
        // Delta updates are reported like full values, with old and new values, and onValue makes
        // the closed check.
        onValue(topicPath, topicSpecification, oldValue, newValue);
    }

    final Class<? extends V> getValueClass() {
        return valueClass;
    }
}
