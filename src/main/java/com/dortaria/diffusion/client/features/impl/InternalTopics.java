package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMappingTable;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for internal Topics implementation.
 *
 */
public interface InternalTopics extends Topics {

    /**
     * Update the topic details level for the session.
     *
     * @return completed when the topic details level has been updated.
     */
    CompletableFuture<Object> setTopicDetailsLevel();

    /**
     * Disable value caching.
     */
    void disableValueCaching();

    /**
     * @param handler the new topic removal handler
     */
    void setTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler handler);

    /**
     * @return true if the server supports missing topic notifications
     */
    boolean supportsMissingTopicNotifications();

    /**
     * Notify a missing topic for the session.
     *
     * @param sessionId the session the notification is for
     * @param topicSelector the missing topic
     * @return completed with true if there are streams interested in this topic
     */
    CompletableFuture<Boolean> notifyMissingTopic(InternalSessionId sessionId, TopicSelector topicSelector);

    /**
     * Notify the topic removal state for a topic for the session.
     *
     * @param topicPath the topic being notified about
     * @param isRemoved is the topic already removed
     * @return a {@link CompletableFuture} for the notification
     */
    CompletableFuture<Void> notifyTopicRemovalState(
        String topicPath,
        boolean isRemoved);

    /**
     * Propagate value updates to topic stream.
     */
    interface TopicStream extends SubscriberStream {

        /**
         * On value update for a topic.
         *
         * @param topicPath a string that is the topic's path, never null
         * @param specification a TopicSpecification that describes the topic, never null
         * @param value a {@link IBytes}, never null
         */
        void onValue(String topicPath, TopicSpecification specification, IBytes value);

        /**
         * On delta update for a topic.
         *
         * @param topicPath a string that is the topic's path, never null
         * @param specification a TopicSpecification that describes the topic, never null
         * @param delta an {@link IBytes}, never null
         */
        void onDelta(String topicPath, TopicSpecification specification, IBytes delta);
    }


    /**
     * Add a {@link TopicStream} for a topic selector.
     *
     * @param topicSelector the {@link TopicSelector}
     * @param stream a {@link TopicStream}, never null
     */
    void addTopicStream(TopicSelector topicSelector, TopicStream stream);

    /**
     * Install a branch mapping table for this session.
     *
     * @param branchMappingTable the {@link ExternalBranchMappingTable}, never null
     * @return completed when the mapping table has been activated.
     */
    CompletableFuture<ErrorReportList> putBranchMappingTable(ExternalBranchMappingTable branchMappingTable);
}
