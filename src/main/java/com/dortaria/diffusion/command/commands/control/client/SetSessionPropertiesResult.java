package com.dortaria.diffusion.command.commands.control.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The success result for setting session properties.
 *
 */
@Immutable
public final class SetSessionPropertiesResult {

    private final Map<String, String> changedProperties;

    private final List<String> addedProperties;

    /**
     * Private, so instances come only from createResult, which wraps the changed map read-only;
     * the added list is stored as passed.
     */
    private SetSessionPropertiesResult(
        Map<String, String> properties,
        List<String> addedProperties) {
        this.changedProperties = properties;
        this.addedProperties = addedProperties;
    }

    /**
     * Static factory to create a result instance.
     *
     * @param properties map of the properties who's value has changed to their new value
     * @param addedProperties list of the properties that have been added
     * @return success result for set session properties
     */
    public static SetSessionPropertiesResult createResult(
        Map<String, String> properties,
        List<String> addedProperties) {
        return new SetSessionPropertiesResult(
            Collections.unmodifiableMap(properties),
            addedProperties);
    }

    public Map<String, String> getChangedProperties() {
        return changedProperties;
    }

    public List<String> getAddedProperties() {
        return addedProperties;
    }

    /**
     * Returns a new map with all properties.
     *
     * @return new map containing all properties
     */
    public Map<String, String> getAllProperties() {
        // Starts from a copy, so the returned map can be modified without touching this result.
        // Added keys map to null. For example, changed {a=2} with added [b] gives {a=2, b=null}. A
        // key present in both ends up null, because added keys are put last.
        final Map<String, String> result = new HashMap<>(changedProperties);
        for (String s : addedProperties) {
            result.put(s, null);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = changedProperties.hashCode();
        result = 31 * result + addedProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SetSessionPropertiesResult other = (SetSessionPropertiesResult) o;
        return changedProperties.equals(other.changedProperties) && addedProperties.equals(other.addedProperties);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append(getClass().getSimpleName()).append(" : ");
        // Prints, for example, as SetSessionPropertiesResult : {a=2}:[b].
        sb.append(changedProperties).append(':');
        sb.append(addedProperties);
        return sb.toString();
    }
}
