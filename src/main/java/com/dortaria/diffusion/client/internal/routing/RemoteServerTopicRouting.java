package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Definition of {@link TopicRouting} that is capable of tracking remote topics.
 * 
 *
 */
public interface RemoteServerTopicRouting extends TopicRouting {
    /**
     * Apply handler that can provide the state of topic removal, to be
     * queried by {@link #queryTopicRemovalState(int)}.
     *
     * @param handler the handler
     */
    void setTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler handler);

    /**
     * Return the unique ID for a fully qualified path if it is known, otherwise
     * return -1.
     * 
     * @param path the fully-qualified topic path
     * @return the topic ID or -1
     */
    int getTopicId(String path);

    /**
     * Query the removal state of the path associated with the supplied topic
     * ID.
     * 
     * @param topicId the topic ID
     * @return the future removal state response
     */
    CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId);
}
