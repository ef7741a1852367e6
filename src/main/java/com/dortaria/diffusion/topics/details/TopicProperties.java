package com.dortaria.diffusion.topics.details;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The properties of a topic, by key.
 */
@Immutable
public final class TopicProperties {

    /**
     * The property keys. The names match those of the topic specification properties.
     */
    public enum Key {
        /** Publish values only. */
        PUBLISH_VALUES_ONLY,
        /** Validate values. */
        VALIDATE_VALUES,
        /** Time series event value type. */
        TIME_SERIES_EVENT_VALUE_TYPE,
        /** Time series retained range. */
        TIME_SERIES_RETAINED_RANGE,
        /** Time series subscription range. */
        TIME_SERIES_SUBSCRIPTION_RANGE,
        /** Schema. */
        SCHEMA,
        /** Don't retain value. */
        DONT_RETAIN_VALUE,
        /** Persistent. */
        PERSISTENT,
        /** Removal. */
        REMOVAL,
        /** The session that created the topic. */
        _CREATOR,
        /** Conflation. */
        CONFLATION,
        /** Owner. */
        OWNER
    }

    /**
     * A read-only view of the caller's map. Changes the caller makes afterwards still show
     * through.
     */
    private final Map<Key, String> propertyMap;

    /**
     * Constructor.
     *
     * @param propertyMap the property values, by key
     */
    public TopicProperties(Map<Key, String> propertyMap) {
        // Collections.unmodifiableMap throws NullPointerException on null, so an empty map must be
        // passed for no properties.
        this.propertyMap = Collections.unmodifiableMap(propertyMap);
    }

    /**
     * @return the property values, by key
     */
    public Map<Key, String> getPropertyMap() {
        return propertyMap;
    }

    @Override
    public int hashCode() {
        return propertyMap.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Equality is by map contents only, so two instances with the same key/value pairs are
        // equal whatever map type backs them.
        return propertyMap.equals(((TopicProperties) o).propertyMap);
    }

    @Override
    public String toString() {
        // The map's own toString follows the class name directly. For a standard map, one
        // persistent property prints as TopicProperties{PERSISTENT=true}.
        return getClass().getSimpleName() + propertyMap;
    }
}
