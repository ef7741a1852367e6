// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: one topic of the stand-in's topic tree: id, path, specification, current value,
// subscribers and per-feature state.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A topic. It is created, changed and removed through {@link TopicsService}; its value is the
 * serialised form the updater sent, kept as is.
 */
public final class StandInTopic {

    private final int id;
    private final String path;
    private final TopicSpecification specification;
    private final Set<StandInSession> subscribers = ConcurrentHashMap.newKeySet();
    private final Map<Object, Object> attachments = new ConcurrentHashMap<>();
    private volatile IBytes value;
    private volatile boolean removed;

    StandInTopic(int id, String path, TopicSpecification specification) {
        this.id = id;
        this.path = path;
        this.specification = specification;
    }

    /**
     * @return the id subscribers know the topic by
     */
    public int getId() {
        return id;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the specification
     */
    public TopicSpecification getSpecification() {
        return specification;
    }

    /**
     * @return the topic type
     */
    public TopicType getType() {
        return specification.getType();
    }

    /**
     * @return the current value, or null if the topic has none
     */
    public IBytes getValue() {
        return value;
    }

    /**
     * @return true once the topic has been removed
     */
    public boolean isRemoved() {
        return removed;
    }

    /**
     * @return the sessions subscribed to the topic (read-only view)
     */
    public Set<StandInSession> getSubscribers() {
        return Collections.unmodifiableSet(subscribers);
    }

    /**
     * Returns state a feature group keeps for this topic (e.g. time series events), creating it on
     * first use.
     */
    @SuppressWarnings("unchecked")
    public <T> T attachment(Object key, Function<StandInTopic, T> create) {
        return (T) attachments.computeIfAbsent(key, k -> create.apply(this));
    }

    void setValue(IBytes newValue) {
        value = newValue;
    }

    void markRemoved() {
        removed = true;
    }

    Set<StandInSession> subscribers() {
        return subscribers;
    }

    @Override
    public String toString() {
        return "StandInTopic[" + id + ", " + path + ", " + specification.getType() + "]";
    }
}
