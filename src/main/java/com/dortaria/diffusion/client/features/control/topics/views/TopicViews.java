package com.dortaria.diffusion.client.features.control.topics.views;

import com.dortaria.diffusion.client.session.Feature;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Session feature for managing topic views; each operation completes asynchronously through the
 * returned future.
 */
public interface TopicViews extends Feature {

    /**
     * Create a topic view.
     *
     * @param name the name for the topic view
     * @param specification the topic view specification
     * @return completed with the {@link TopicView}
     */
    CompletableFuture<TopicView> createTopicView(String name, String specification);

    /**
     * List all topic views.
     *
     * @return completed with a list of topic views
     */
    CompletableFuture<List<TopicView>> listTopicViews();

    /**
     * Remove a topic view.
     *
     * @param name for the topic view
     * @return completed when the removal has been performed.
     */
    CompletableFuture<?> removeTopicView(String name);
}
