package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import org.picocontainer.Disposable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Routing of messages for all types of stream.
 * No need to lock {@link #byId}, {@link #streamProxies} or {@link #fallbackProxies} as accessed in notify event
 * implementations which run on a single thread.
 *
 */
@ThreadSafe
@SuppressWarnings("synthetic-access")
public class TopicRoutingImpl implements TopicRouting, Disposable {
    private static final Logger LOG = I18nLogger.getLogger(TopicRoutingImpl.class);

    /**
     * Initial capacity of map used to keep track of subscribed topics
     */
    static final int INITIAL_CAPACITY =
            Integer.getInteger("diffusion.topic_routing.initial_capacity", 1024).intValue();

    /** Topic types for which value processing is implemented */
    private static final EnumSet<TopicType> TOPIC_TYPES =
            EnumSet.of(TopicType.BINARY, TopicType.DOUBLE, TopicType.INT64, TopicType.JSON, TopicType.STRING,
                       TopicType.TIME_SERIES, TopicType.RECORD_V2);

    private final InternSet<TopicSpecification> internedSpecifications;
    private final DataTypes dataTypes;

    /** Thread pool used to execute commands on the inbound thread. */
    private final ExecutionPool inboundThreadPool;

    /** Routing information keyed by topic id */
    @InboundThreadOnly
    private final Map<Integer, TopicCacheEntry> byId = new HashMap<>(INITIAL_CAPACITY, 0.75f);
    /** Stream proxies keyed by selector */
    @InboundThreadOnly
    private final Map<TopicSelector, ImmutableSet<StreamProxy>> streamProxies = new HashMap<>();
    /** Fall-back stream proxies */
    @InboundThreadOnly
    private ImmutableSet<StreamProxy> fallbackProxies = ImmutableSet.empty();

    /** For temporary use only */
    @InboundThreadOnly
    private final Set<StreamProxy> temporaryHashSet = new HashSet<>();

    private volatile boolean cacheDisabled = Boolean.getBoolean("diffusion.disabletopicvaluecache");
    private volatile boolean closed = false;

    /**
     * Create a new instance of the routing handler.
     *
     * @param dataTypes data types
     * @param threadPools the thread pools
     * @param internedSpecifications the interned specifications
     */
    public TopicRoutingImpl(DataTypes dataTypes, CommonThreadPools threadPools,
                            InternSet<TopicSpecification> internedSpecifications) {
        this.dataTypes = dataTypes;
        this.internedSpecifications = internedSpecifications;
        inboundThreadPool = threadPools.getDefaultInboundThreadPool();
    }

    @InboundThreadOnly
    @Override
    public final void notifySubscription(
            int id,
            String topicPath,
            TopicSpecification spec) {
        // Specifications are interned so that topics sharing an equal specification hold one
        // shared instance.
        TopicSpecification interned = internedSpecifications.intern(spec);
        ImmutableSet<StreamProxy> streams = streamsForTopicPath(topicPath);
        TopicCacheEntry entry;

        TopicType type = interned.getType();
        // Value-converting entries are built only when caching is enabled and the type has value
        // processing; any other type, or a disabled cache, gets an entry that passes bytes through
        // unconverted.
        if (!cacheDisabled && TOPIC_TYPES.contains(type)) {
            if (type == TopicType.TIME_SERIES) {
                // For time series topics the cached values are events, so the data type comes from
                // the event value type property rather than from the topic type name.
                String eventType = interned.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE");
                DataType<?> evtType = dataTypes.getByName(eventType);
                entry = new TimeSeriesTopicCacheEntry<>(topicPath, interned, evtType, dataTypes, streams);
            } else {
                // Relies on each supported topic type name, lower-cased, matching a registered
                // data type name; for example JSON looks up "json".
                DataType<?> dataType = dataTypes.getByName(type.name().toLowerCase());
                entry = new DataTypeTopicCacheEntry<>(topicPath, interned, dataType, dataTypes, streams);
            }
        } else {
            entry = new NoConversionTopicCacheEntry(topicPath, interned, streams);
        }

        // A topic id must be subscribed only once; a second subscription without an unsubscription
        // in between is treated as a broken protocol state rather than silently replacing the
        // entry.
        TopicCacheEntry existing = putCached(id, entry);
        if (existing != null) {
            throw new IllegalStateException("Existing entry "
                                            + existing
                                            + " found for id "
                                            + id
                                            + " when adding "
                                            + entry);
        }
        // Done after the entry is stored, so streams that remove themselves during notification
        // act on the current routing state.
        entry.notifyInitialStreamsOfSubscription(fallbackProxies,
                                                 this::removeStreamProxy,
                                                 this::removeFallbackStreamProxy);
    }

    @Override
    public final void notifyUnsubscriptionOfAllTopics() {
        // Runs on the inbound thread because byId is only touched there; it is cleared after every
        // entry has been notified, so no stream misses its unsubscription.
        runIfNotClosed(() -> {
            for (TopicCacheEntry entry : byId.values()) {
                notifyStreamsOfUnsubscription(entry, Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH);
            }
            byId.clear();
        });
    }

    @Override
    @InboundThreadOnly
    public final void notifyValue(InternalSession session, int topicId, IBytes newValue) {
        // If closing or closed, ignore
        if (closed) {
            return;
        }

        TopicCacheEntry entry = getCached(topicId);
        // A value for an unknown id means the client's view of its subscriptions is out of step
        // with the server, so the session is failed rather than losing data silently.
        if (entry == null) {
            // This could mean we have a disconnect in the middle, so fail the session
            session.getErrorHandler().notifyError(
                new SessionErrorImpl("Data loss on topic with ID " + topicId
                                     + " - possibly due to reconnection : session closing", null));
            session.close();
            return;
        }

        handleValue(newValue, entry);
    }

    /** Get a cache entry for a topic id */
    @InboundThreadOnly
    protected final TopicCacheEntry getCached(int id) {
        // A new Integer is boxed on each lookup; HashMap compares keys with equals, so this finds
        // the entry stored under the same int value.
        return byId.get(new Integer(id));
    }

    /** Store a cache entry for a topic id */
    @InboundThreadOnly
    protected TopicCacheEntry putCached(int id, TopicCacheEntry entry) {
        return byId.put(new Integer(id), entry);
    }

    /** Remove a cache entry for a topic id */
    @InboundThreadOnly
    protected TopicCacheEntry removeCached(int id) {
        return byId.remove(new Integer(id));
    }


    /**
     * Handle a new value from the server and notify streams listening on that topic.
     *
     * @param newValue
     *            New value received from server
     * @param entry
     *            The topic entry storing the data for this object
     */
    private void handleValue(IBytes newValue, TopicCacheEntry entry) {
        entry.handleValue(newValue,
                          fallbackProxies,
                          this::removeStreamProxy,
                          this::removeFallbackStreamProxy);
    }

    @Override
    @InboundThreadOnly
    public final void notifyDelta(InternalSession session, int topicId, IBytes delta) {
        // If closing or closed, ignore
        if (closed) {
            return;
        }

        TopicCacheEntry entry = getCached(topicId);
        if (entry == null) {
            // This could mean we have a disconnect in the middle, so fail the session
            session.getErrorHandler().notifyError(
                new SessionErrorImpl("Data loss on topic with ID " + topicId
                                     + " - possibly due to reconnection : session closing", null));
            session.close();
            return;
        }

        handleDelta(delta, entry);
    }

    /**
     * Handle a delta from the server and notify streams listening on that topic.
     *
     * @param delta
     *            Delta received from server
     * @param entry
     *            The topic entry storing the data for this object
     */
    private void handleDelta(IBytes delta, TopicCacheEntry entry) {
        entry.handleDelta(delta,
                          fallbackProxies,
                          this::removeStreamProxy,
                          this::removeFallbackStreamProxy);
    }

    @Override
    @InboundThreadOnly
    public final void notifyUnsubscription(int id, Topics.UnsubscribeReason reason) {

        // An unknown id is ignored, so a repeated unsubscription for the same topic is harmless.
        TopicCacheEntry removed = removeCached(id);
        if (removed != null) {
            notifyStreamsOfUnsubscription(removed, reason);
        }
    }

    private void notifyStreamsOfUnsubscription(TopicCacheEntry topicCacheEntry, Topics.UnsubscribeReason reason) {
        topicCacheEntry.notifyStreamsOfUnsubscription(reason,
                                                      fallbackProxies,
                                                      this::removeStreamProxy,
                                                      this::removeFallbackStreamProxy);
    }

    @Override
    public final <V> void addStream(
            final TopicSelector t,
            final Class<? extends V> valueClass,
            final Topics.ValueStream<V> stream) {
        addStreamProxy(t, () -> new ValueStreamProxy<>(valueClass, stream));
    }

    @Override
    public final void addStream(final TopicSelector t, final InternalTopics.TopicStream stream) {
        addStreamProxy(t, () -> new TopicStreamProxy(stream));
    }


    /**
     * Add a generic stream proxy.
     *
     * @param t the topic selector
     * @param proxyMaker function to return a new proxy
     */
    private void addStreamProxy(final TopicSelector t, final Supplier<StreamProxy> proxyMaker) {
        runIfNotClosed(() -> {
            // The selector is matched by equality, so adding a second stream for an equal selector
            // extends the existing set.
            ImmutableSet<StreamProxy> oldSet = streamProxies.get(t);
            StreamProxy newProxy = proxyMaker.get();
            ImmutableSet<StreamProxy> newSet;

            if (oldSet == null) {
                newSet = ImmutableSet.of(newProxy);
            } else {
                newSet = oldSet.with(newProxy);
                // ImmutableSet.with returns the same instance when the proxy is already present;
                // nothing changes, so existing topics are not notified twice.
                if (oldSet == newSet) {
                    // No need to recompute, just abort this is a duplicate
                    return;
                }
            }

            streamProxies.put(t, newSet);

            // Topics that are already subscribed and selected by the new selector get the new
            // stream at once, rather than waiting for their next subscription.
            for (TopicCacheEntry cacheEntry : byId.values()) {
                if (t.selects(cacheEntry.getTopicPath())) {
                    cacheEntry.addStream(newProxy,
                                         fallbackProxies,
                                         this::removeStreamProxy,
                                         this::removeFallbackStreamProxy);
                }
            }
        });
    }

    @Override
    public final <V> void addFallbackStream(final Class<? extends V> valueClass, final Topics.ValueStream<V> stream) {
        addFallbackStreamProxy(() -> new ValueStreamProxy<>(valueClass, stream));
    }

    private void addFallbackStreamProxy(final Supplier<StreamProxy> proxyMaker) {
        runIfNotClosed(() -> {
            ImmutableSet<StreamProxy> oldSet = fallbackProxies;
            StreamProxy newProxy = proxyMaker.get();
            ImmutableSet<StreamProxy> newSet = oldSet.with(newProxy);
            if (oldSet == newSet) {
                // No need to recompute, just abort this is a duplicate
                return;
            }

            fallbackProxies = newSet;

            for (TopicCacheEntry cacheEntry : byId.values()) {
                // Every existing entry is told about the new fallback stream; the entry decides
                // whether it applies, for example when it has no other streams.
                cacheEntry.notifyFallbackSubscription(newProxy, this::removeFallbackStreamProxy);
            }
        });
    }

    @Override
    public final <V> void addTimeSeriesStream(
            final TopicSelector t,
            final Class<? extends V> eventValueClass,
            final Topics.ValueStream<TimeSeries.Event<V>> stream) {
        addStreamProxy(t, () -> new TimeSeriesEventStreamProxy<>(eventValueClass, stream));
    }

    @Override
    public final void removeStream(final Stream s) {
        final Predicate<StreamProxy> isProxyForStream = v -> v.getStream().equals(s);

        runIfNotClosed(() -> {
            // Fallback proxies are removed first, so the per-topic removal below already sees the
            // reduced fallback set.
            boolean compacted = removeFallbackStreamProxy(isProxyForStream);
            if (removeStreamProxy(isProxyForStream)) {
                compacted = true;
                // Only when a selector-based proxy was removed do the cache entries need updating;
                // a fallback-only stream is not held inside the entries.
                for (TopicCacheEntry t : byId.values()) {

                    t.removeStream(isProxyForStream, fallbackProxies, this::removeFallbackStreamProxy);
                }
            }
            if (compacted) {
                // onClose is called once, and only if the stream was registered; an exception from
                // user code is logged so that the inbound task keeps running.
                try {
                    s.onClose();
                } catch (Exception ex) {
                    LOG.error("TOPICS_STREAM_EXCEPTION", s, ex);
                }
            }
        });
    }

    /**
     * Remove a specific fallback stream proxy.
     *
     * @param sp
     *            The stream proxy to remove
     */
    @SuppressWarnings("boxing")
    @InboundThreadOnly
    private void removeFallbackStreamProxy(StreamProxy sp) {
        // Matches by identity, so only this exact proxy is removed, not another proxy that wraps
        // an equal stream.
        removeFallbackStreamProxy(x -> x == sp);
    }

    /**
     * Remove any fallback stream proxy matching predicate.
     *
     * @param isProxyForStream
     *            filter to match proxy
     */
    @InboundThreadOnly
    private boolean removeFallbackStreamProxy(Predicate<StreamProxy> isProxyForStream) {
        ImmutableSet<StreamProxy> oldSet = fallbackProxies;
        // withoutFirst removes at most one match and returns the same instance when nothing
        // matches, which is how a change is detected.
        ImmutableSet<StreamProxy> newSet = fallbackProxies.withoutFirst(isProxyForStream);

        if (newSet != oldSet) {
            fallbackProxies = newSet;
            return true;
        }
        return false;
    }

    /**
     * Remove a stream proxy.
     * <p>
     * Note that this only allows the removal of one proxy per call.
     *
     * @param sp
     *            The proxy to remove
     */
    @InboundThreadOnly
    private void removeStreamProxy(StreamProxy sp) {
        removeStreamProxy(x -> x == sp);
    }

    /**
     * Remove a stream proxy.
     *
     * Note that this only allows the removal of one proxy per call.
     * @param isProxyForStream defines which proxy to remove
     */
    @InboundThreadOnly
    private boolean removeStreamProxy(Predicate<StreamProxy> isProxyForStream) {
        boolean compacted = false;

        for (Iterator<Map.Entry<TopicSelector, ImmutableSet<StreamProxy>>>
                iter = streamProxies.entrySet().iterator();
                iter.hasNext();) {
            Map.Entry<TopicSelector, ImmutableSet<StreamProxy>> e = iter.next();

            ImmutableSet<StreamProxy> current = e.getValue();
            ImmutableSet<StreamProxy> filtered = current.withoutFirst(isProxyForStream);

            // An empty set is removed along with its selector, so selectors with no streams are
            // not matched against every new topic path.
            if (filtered.isEmpty()) {
                iter.remove();
                compacted = true;
            } else if (filtered != current) {
                e.setValue(filtered);
                compacted = true;
            }
        }

        return compacted;
    }

    /**
     * Get a collection of streams that match this id.
     * @param topicPath The topic path to check.
     * @return A collection of streams that apply to the topic
     */
    @InboundThreadOnly
    private ImmutableSet<StreamProxy> streamsForTopicPath(String topicPath) {
        final Map<TopicSelector, ImmutableSet<StreamProxy>> proxies = streamProxies;
        if (proxies.isEmpty()) {
            return ImmutableSet.empty();
        }

        // Reuses one set to collect proxies without allocating each time; a proxy registered under
        // several matching selectors is counted only once.
        Set<StreamProxy> selected = temporaryHashSet;

        for (Map.Entry<TopicSelector, ImmutableSet<StreamProxy>> candidate : proxies.entrySet()) {
            if (candidate.getKey().selects(topicPath)) {
                selected.addAll(candidate.getValue());
            }
        }

        ImmutableSet<StreamProxy> result = ImmutableSet.from(selected);
        // little garbage in, little garbage out...
        selected.clear();
        return result;
    }

    @Override
    public final void disableValueCaching() {
        this.cacheDisabled = true;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public final void dispose() {
        runIfNotClosed(() -> {
            // Setting closed first makes value and delta notifications that arrive later return
            // early.
            closed = true;
            byId.clear();
            // Any open streams are notified that the session has closed
            Set<StreamProxy> toClose = temporaryHashSet;
            toClose.addAll(fallbackProxies);
            for (ImmutableSet<StreamProxy> proxySubset : streamProxies.values()) {
                toClose.addAll(proxySubset);
            }
            // Each proxy gets SESSION_CLOSED once, even if it was registered under several
            // selectors or also as a fallback.
            for (StreamProxy s : toClose) {
                s.onError(ErrorReason.SESSION_CLOSED);
            }
            // Make certain all refs cleared
            toClose.clear();
            streamProxies.clear();
            fallbackProxies = ImmutableSet.empty();
        });
    }

    /** Execute a task on the inbound thread as long as dispose hasn't been called */
    private void runIfNotClosed(Runnable r) {
        // Checked both before queuing and again on the inbound thread, because dispose may run
        // between the two; a task queued before dispose never runs after it.
        if (!closed) {
            inboundThreadPool.execute(this, () -> {
                if (!closed) {
                    r.run();
                }
            });
        }
    }
}
