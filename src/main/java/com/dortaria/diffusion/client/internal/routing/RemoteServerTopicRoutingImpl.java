/*
 * Extends topic routing with a reverse index from topic path to topic ID, kept in step with the
 * cache by overriding putCached and removeCached. getTopicId reads that index.
 * queryTopicRemovalState turns an ID back into a path through the cache and hands it to a handler
 * set separately, so the handler must be installed before queries arrive for topics that are
 * cached.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link RemoteServerTopicRouting}.
 * 
 *
 */
@ThreadSafe
public final class RemoteServerTopicRoutingImpl extends TopicRoutingImpl implements RemoteServerTopicRouting {

    /**
     * Maps each cached topic's path to its ID, so lookups by path need no scan of the cache.
     */
    private final ConcurrentMap<String, Integer> byPath;

    /**
     * Volatile so that a handler set on one thread is seen by the inbound thread that queries it.
     */
    private volatile TopicRemovalStateQueryHandler topicRemovalStateQueryHandler;

    /**
     * Constructor.
     * 
     * @param dataTypes the data types
     * @param threadPools the thread pools
     * @param internedSpecifications interned specifications
     */
    public RemoteServerTopicRoutingImpl(DataTypes dataTypes,
        CommonThreadPools threadPools,
        InternSet<TopicSpecification> internedSpecifications) {
        super(dataTypes, threadPools, internedSpecifications);
        byPath = new ConcurrentHashMap<>(INITIAL_CAPACITY, 0.75f);
    }

    @Override
    protected TopicCacheEntry putCached(int topicId, TopicCacheEntry entry) {
        // The path is indexed only when the ID had no entry before, so replacing an existing entry
        // leaves the original mapping in place.
        TopicCacheEntry previousEntry = super.putCached(topicId, entry);
        if (previousEntry == null) {
            byPath.put(entry.getTopicPath(), topicId);
        }
        return previousEntry;
    }

    @Override
    protected TopicCacheEntry removeCached(int topicId) {
        TopicCacheEntry removedEntry = super.removeCached(topicId);
        // The path is unindexed only when an entry was actually removed.
        if (removedEntry != null) {
            byPath.remove(removedEntry.getTopicPath());
        }
        return removedEntry;
    }

    @Override
    public int getTopicId(String path) {
        // Returns -1 for a path that has no cached topic.
        return byPath.getOrDefault(path, -1);
    }

    @Override
    public void setTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler handler) {
        this.topicRemovalStateQueryHandler = handler;
    }

    @Override
    @InboundThreadOnly
    public CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(int topicId) {
        TopicCacheEntry cached = getCached(topicId);
        if (cached != null) {
            // The cache is the only source of the path, so a query can reach the handler only
            // while the topic is cached.
            return topicRemovalStateQueryHandler.queryTopicRemovalState(cached.getTopicPath());
        } else {
            /*
             * The path for the topic ID is not known, so report the removal
             * as satisfied with no subscriptions.
             */
            return CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }
    }
}
