/*
 * Wraps a subscriber stream, supplied by each subclass through getStream(), and forwards
 * subscription, unsubscription and error notifications to it. Each forwarding method first calls
 * assertNotClosed, which throws IllegalStateException once the proxy is closed. Exceptions thrown
 * by the wrapped stream are logged, not propagated. onError is terminal: it closes the proxy, so
 * any later forwarding call throws. Equality, hashing and toString are derived from the wrapped
 * stream and the concrete proxy class.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import org.slf4j.Logger;

/**
 * Base class for implementations of a <tt>Stream</tt>.
 *
 */
@InboundThreadOnly
abstract class StreamProxyImpl implements StreamProxy {
    private static final Logger LOG = I18nLogger.getLogger(StreamProxyImpl.class);

    /**
     * Set only by onError and never cleared, so a proxy cannot be reopened.
     */
    private boolean closed = false;

    /**
     * Constructor.
     */
    protected StreamProxyImpl() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onSubscription(String topicPath, TopicSpecification topicSpecification) {
        // A notification after onError is reported by exception, not silently dropped.
        assertNotClosed();
        try {
            getStream().onSubscription(topicPath, topicSpecification);
        }
        catch (Exception ex) {
            // Caught so that a failing user stream does not propagate out of the notifying caller.
            logStreamException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onUnsubscription(String topicPath, TopicSpecification topicSpecification, Topics.UnsubscribeReason reason) {
        assertNotClosed();
        try {
            getStream().onUnsubscription(topicPath, topicSpecification, reason);
        }
        catch (Exception ex) {
            logStreamException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isClosed() {
        return closed;
    }

    /**
     * Notify the stream of an error.
     *
     * @param errorReason the error reason
     */
    @Override
    public final void onError(ErrorReason errorReason) {
        assertNotClosed();
        // Set before delivery, so the proxy counts as closed even if the stream's onError throws.
        closed = true;
        final Topics.SubscriberStream stream = getStream();
        try {
            stream.onError(errorReason);
        }
        catch (Exception e) {
            LOG.error("TOPICS_STREAM_EXCEPTION", stream, e);
        }
    }

    /**
     * @param ex the exception
     */
    protected final void logStreamException(Exception ex) {
        final Topics.SubscriberStream stream = getStream();
        LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
    }

    /**
     * Assert that the stream proxy is not closed.
     */
    protected final void assertNotClosed() {
        if (closed) {
            throw new IllegalStateException(this + " is closed");
        }
    }

    @Override
    public final int hashCode() {
        // Mixes in the concrete class, matching equals: two proxies of different subclasses
        // wrapping one stream compare unequal and usually hash differently.
        return getStream().hashCode() * 17 + getClass().hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class comparison rather than instanceof keeps equals symmetric between
        // different subclasses.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final StreamProxyImpl other = (StreamProxyImpl) o;
        return this.getStream().equals(other.getStream());
    }

    @Override
    public final String toString() {
        return new StringBuilder(32)
                .append(getClass().getSimpleName()).append('[')
                .append(getStream())
                .append(']')
                .toString();
    }
}
