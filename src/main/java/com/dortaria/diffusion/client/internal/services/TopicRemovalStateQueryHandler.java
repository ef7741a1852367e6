package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Query the state of topic removal on the server.
 */
public interface TopicRemovalStateQueryHandler {

    /**
     * Query the topic removal state.
     *
     * @param selector the topic selector to query
     *
     * @return the topic removal state response
     */
    CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(
            String selector);
}
