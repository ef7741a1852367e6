package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * Client-side topic router.
 * <p>
 * Not thread-safe, routing operations must be invoked from the server read-thread.
 *
 */
public interface TopicRouting extends StreamRegistry {

    /**
     * Notify the addition of a topic subscription.
     *
     * @param topicId the topic ID
     * @param topicPath the topic path
     * @param topicSpecification the topic specification
     */
    void notifySubscription(int topicId, String topicPath, TopicSpecification topicSpecification);

    /**
     * Notify the value of a topic.
     *
     * @param session the session
     * @param id the identifier of the topic
     * @param record the topic value in RECORD_V2 format
     */
    @InboundThreadOnly
    void notifyValue(
            InternalSession session,
            int id,
            IBytes record);

    /**
     * Notify a delta for a topic.
     *
     * @param session the session
     * @param id the identifier of the topic
     * @param recordDelta the topic delta in RECORD_V2 format
     */
    @InboundThreadOnly
    void notifyDelta(
            InternalSession session,
            int id,
            IBytes recordDelta);

    /**
     * Notify the unsubscription of a topic.
     *
     * @param id the identifier of the topic
     * @param reason the unsubscribe reason
     */
    @InboundThreadOnly
    void notifyUnsubscription(
            int id,
            Topics.UnsubscribeReason reason);

    /**
     * Disable caching of topic values.
     */
    void disableValueCaching();

    /**
     * Notify subscriptions of topic unsubscriptions.
     */
    void notifyUnsubscriptionOfAllTopics();
}
