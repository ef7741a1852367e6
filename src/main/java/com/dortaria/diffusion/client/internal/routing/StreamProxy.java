package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * Interface for the client specific implementation of a <tt>Stream</tt>.
 *
 */
@InboundThreadOnly
public interface StreamProxy {

    /**
     * Notify the stream of a topic subscription.
     *
     * @param topicPath the topic path
     * @param topicSpecification the topic specification
     */
    void onSubscription(
            String topicPath,
            TopicSpecification topicSpecification);

    /**
     * Notify the stream of a topic unsubscription.
     *
     * @param topicPath the topic path
     */
    void onUnsubscription(
            String topicPath,
            TopicSpecification topicSpecification,
            Topics.UnsubscribeReason reason);

    /**
     * @return a flag indicating if this stream is closed
     */
    boolean isClosed();

    /**
     * Notify the stream of an error.
     *
     * @param errorReason the error reason
     */
    void onError(ErrorReason errorReason);

    /**
     * @return the wrapped stream
     */
    Topics.SubscriberStream getStream();
}
